/*
 * Copies property values from a backup of a properties file into the current config file when
 * installing over an existing setup. main builds the backup path under
 * dsHome/backup/backupDir/config and the config path under dsHome/config from its arguments. If
 * the backup exists, mergeProperties replaces each config line whose key the backup defines with
 * the backup's value, and a marker file for the upgrade case is created in dsHome; otherwise a
 * marker for a fresh install is created. The backup properties are held in an instance field that
 * loadOrgProperties fills and mergeProperties then reads. Errors are printed, not thrown.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.Properties;
import java.util.Set;

public class LCM2MergeProperties
{
    /**
     * Properties.load adds to this object, so loading a second file keeps earlier keys and
     * overwrites duplicates.
     */
    private Properties _orgProperties= new Properties();
    
    /**
     * load org props
     * 
     * @param filename
     * @return the property names, or null if the file could not be read
     */
    public Set<String> loadOrgProperties(String filename)
    {
        try
        {
            this._orgProperties.load(new InputStreamReader(new FileInputStream(filename),Charset.forName("UTF-8")));
            return this._orgProperties.stringPropertyNames();

        } catch (FileNotFoundException e)
        {
            this.log("FileNotFoundException"+e.getMessage());
        } catch (IOException e)
        {
            this.log("IOException"+e.getMessage());
        }
        // On null, mergeProperties fails on the key set and its catch logs it, so the target file
        // is never opened.
        return null;
    }

    /**
     * check if this is an upgrade
     * @param backupFile
     * @return true if the backup file exists
     */
    public boolean isUpgrade(String backupFile)
    {
        // False for a directory as well as for a missing path.
        return new File(backupFile).isFile();
    }
    
    /**
     * merge properties
     * @param orgfile
     * @param tarfile
     */
    public void mergeProperties(String orgfile,String tarfile)
    {
        try
        {
            String content  = "";
            Set<String> orgpropnames = this.loadOrgProperties(orgfile);
            String[] keys = orgpropnames.toArray(new String[orgpropnames.size()]);

            try (FileInputStream fin = new FileInputStream(tarfile);
                 BufferedReader reader = new BufferedReader(new InputStreamReader(fin,Charset.forName("UTF-8"))))
            {
                String line = "";       
                while ((line = reader.readLine()) != null) 
                {
                    // A line matches a key only if, after trimming, the key is followed by "=" or
                    // by one space and "="; with key "a.b", "a.b=1" and " a.b =1" match, while
                    // "a.b:1", "a.b  =1" and key "a" against "a.b=1" do not. Unmatched lines,
                    // comments included, are copied unchanged.
                    for (String key : keys)
                    {
                        if (line.trim().startsWith(key+"=")||line.trim().startsWith(key+" ="))
                        {
                            String orgvalue = this._orgProperties.getProperty(key);

                            // Written escaped, as a properties file needs, so the target reads back the backup's value.
                            line = key+ "="+ orgvalue.replace("\\", "\\\\").replace("\n", "\\n").replace("\r", "\\r")
                                    .replace("\t", "\\t").replace("\f", "\\f").replaceFirst("^ ", "\\\\ ");
                        }
                    }
                    // Every line gets the platform separator, so the output's line endings are the
                    // platform's and the last line always ends with one.
                    content += line + System.getProperty("line.separator");
                }
            }
            
            // The reader is closed and the content is fully built before this stream truncates the
            // same file.
            try (FileOutputStream fos= new FileOutputStream(tarfile))
            {
                fos.write(content.getBytes(Charset.forName("UTF-8")));
            }
            this.log("finished merge properties.");
           
        } catch (Exception e)
        {
            this.log("mergeProperties Exception"+e.getMessage());
        }
       
    }
    
    /**
     * logging
     * @param message
     */
    public void log(String message)
    {
        // println adds its own line end, so each message is followed by a blank line.
        System.out.println(message+"\n");
    }

    static String dsHome = ".";
    static String amberDir = "amber";
    static String configDir = "config";
    static String backupDir="dslcm";
    static String targetFile="LifecycleManager.properties";
    
    /**
     * createFile
     * @param filename
     * @return true if the file was newly created
     */
    public boolean createFile(String filename)
    {
        // The path is relative to dsHome, not to the config directory.
        File file = new File(LCM2MergeProperties.dsHome+File.separator+filename);
        try
        {
            // createNewFile returns false if the file already exists, so rerunning leaves an
            // existing marker as it is.
            if (file.createNewFile())
            {
                     this.log("File is created!");
                     return true;
            }else{
                    this.log("File already exists.");
                    return false;
            }
        } catch (IOException e)
        {
            
            this.log("createFile IOException"+e.getMessage());
        }
        return false;

    }

    public static void main(String[] args)
    {
        int index=0;
        // Four arguments are read in order, and fewer throw ArrayIndexOutOfBoundsException;
        // configDir keeps "config". With ". amber dslcm LifecycleManager.properties" and "/" as
        // separator, the backup is ./backup/dslcm/config/LifecycleManager.properties and the
        // config is ./config/LifecycleManager.properties.
        LCM2MergeProperties.dsHome = args[index++];
        LCM2MergeProperties.amberDir = args[index++];
        LCM2MergeProperties.backupDir = args[index++];
        LCM2MergeProperties.targetFile = args[index++];
        
        String backupFile=LCM2MergeProperties.dsHome+File.separator
                          +"backup"+File.separator
                          +LCM2MergeProperties.backupDir+File.separator
                          +LCM2MergeProperties.configDir+File.separator
                          +LCM2MergeProperties.targetFile;  // backup file name
        String configFile=LCM2MergeProperties.dsHome+File.separator
                           +LCM2MergeProperties.configDir+File.separator
                           +LCM2MergeProperties.targetFile; // target config file name
        
        System.out.println(backupFile+"\n"+configFile);        
         
        LCM2MergeProperties lcmobj = new LCM2MergeProperties();
        if (lcmobj.isUpgrade(backupFile))
        {
            lcmobj.log("start to merge properties.");
            lcmobj.mergeProperties(backupFile, configFile);
            // Reached even when the merge failed, since mergeProperties only logs its errors.
            lcmobj.createFile("doDefaultLCMGroup_upgrade.tmp");
        }else{
            lcmobj.log("this is the fresh install.");
            lcmobj.createFile("doDefaultLCMGroup_new.tmp");
        }
    }
    
}
