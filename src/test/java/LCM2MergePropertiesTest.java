/*
 * Exercises LCM2MergeProperties against files laid out in a JUnit temporary folder. Two tests run
 * main with the folder as home. They check that backup values replace matching target lines in
 * place and which marker file appears at the home root. The remaining tests call mergeProperties
 * and createFile directly to pin down the rules those runs rest on.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LCM2MergePropertiesTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Path write(String name, String text) throws Exception
    {
        Path file = tmp.getRoot().toPath().resolve(name);
        // Fixtures use nested paths such as backup/dslcm/config, so the parents must exist before
        // writing.
        Files.createDirectories(file.getParent());
        Files.write(file, text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private void runMain()
    {
        // The fixtures place the backup under backup/dslcm/config and the target under config,
        // both named by the last argument.
        LCM2MergeProperties.main(new String[] {tmp.getRoot().getPath(), "amber", "dslcm", "LifecycleManager.properties"});
    }

    @Test
    public void upgradeMergesBackupValuesAndCreatesUpgradeMarker() throws Exception
    {
        // In the file text the path value reads C:\\temp\nx, using properties escapes; "Café"
        // checks that UTF-8 survives the round trip.
        write("backup/dslcm/config/LifecycleManager.properties", "host=backuphost\nport=9090\nname=Café\npath=C:\\\\temp\\nx\n");
        Path target = write("config/LifecycleManager.properties",
                "# comment\nhost=localhost\nport = 8080\nname=default\npath=D:\\\\old\nextra=keep\n");
        runMain();
        // Each matched key keeps its position, "port = 8080" comes back as "port=9090", and the
        // value keeps its escaped form; the comment and unmatched "extra" stay as they were.
        assertEquals(Arrays.asList("# comment", "host=backuphost", "port=9090", "name=Café", "path=C:\\\\temp\\nx",
                "extra=keep"),
                Files.readAllLines(target, StandardCharsets.UTF_8));
        assertTrue(new File(tmp.getRoot(), "doDefaultLCMGroup_upgrade.tmp").isFile());
        assertFalse(new File(tmp.getRoot(), "doDefaultLCMGroup_new.tmp").exists());
    }

    @Test
    public void freshInstallLeavesTargetAndCreatesNewMarker() throws Exception
    {
        // With no backup file present, CRLF line ends and a missing final newline must come
        // through byte for byte.
        Path target = write("config/LifecycleManager.properties", "host=localhost\r\nport = 8080");
        byte[] before = Files.readAllBytes(target);
        runMain();
        assertArrayEquals(before, Files.readAllBytes(target));
        assertTrue(new File(tmp.getRoot(), "doDefaultLCMGroup_new.tmp").isFile());
        assertFalse(new File(tmp.getRoot(), "doDefaultLCMGroup_upgrade.tmp").exists());
    }

    // The rules the two jobs rest on.

    @Test
    public void colonLineKeepsTargetValue() throws Exception
    {
        Path backup = write("backup.properties", "host=backuphost\n");
        Path target = write("target.properties", "host: localhost\n");
        new LCM2MergeProperties().mergeProperties(backup.toString(), target.toString());
        // The key matches the backup, yet the line with a colon separator is left unchanged.
        assertEquals(Arrays.asList("host: localhost"), Files.readAllLines(target, StandardCharsets.UTF_8));
    }

    @Test
    public void createFileAnswersFalseForExistingMarker() throws Exception
    {
        // dsHome is static, so this value stays set for any later test in the same run.
        LCM2MergeProperties.dsHome = tmp.getRoot().getPath();
        write("marker.tmp", "");
        assertFalse(new LCM2MergeProperties().createFile("marker.tmp"));
    }

    @Test
    public void missingBackupLeavesTargetUnchanged() throws Exception
    {
        Path target = write("target.properties", "host=localhost");
        new LCM2MergeProperties().mergeProperties(tmp.getRoot() + "/missing.properties", target.toString());
        assertEquals("host=localhost", new String(Files.readAllBytes(target), StandardCharsets.UTF_8));
    }
}
