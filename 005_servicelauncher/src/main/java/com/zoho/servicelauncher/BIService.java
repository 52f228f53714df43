/*
 * Prepares the server's files when the service is created and unpacks the web app and opens a
 * browser when it starts. create runs up to three independent blocks, each keyed on a marker file
 * under the server home: an OEM merge of property and CSS files, a conf update driven by
 * updateProperties.txt, and a properties change for a plugin setup. start extracts ROOT.war when
 * web.xml is absent, deletes the OEM marker and launches a browser. create reads the OEM marker
 * and only start deletes it, so the merge repeats on every create until a start removes the
 * marker.
 */
package com.zoho.servicelauncher;

import com.adventnet.mfw.service.Service;
import com.adventnet.persistence.DataObject;
import com.adventnet.zoho.db.onpremise.ha.OPHAUtil;
import com.adventnet.zoho.db.onpremise.qa.ZROPInitialSetup;
import com.zoho.servicelauncher.tools.conffileupdater.ConfFileChanges;
import com.zoho.servicelauncher.util.ChangeHostPort;
import com.zoho.servicelauncher.util.ExtractWar;
import com.zoho.servicelauncher.util.ISCKeyGenerator;
import com.zoho.servicelauncher.util.LaunchBrowser;
import com.zoho.servicelauncher.util.Util;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class BIService implements Service{
    private static final Logger LOGGER = Logger.getLogger( BIService.class.getName() );
    /**
     * The SERVER_HOME environment variable wins over the server.home system property; if both are
     * null, every path built below begins with the text "null".
     */
    private static String server_home = System.getenv("SERVER_HOME") != null ? System.getenv("SERVER_HOME") : System.getProperty("server.home");
    private static String sharedFolder = server_home+File.separator+"shared";
    private static String lockFileOEM = server_home+File.separator+"doOEMMerge.lck";
    private static String jiraPluginLockFile = server_home+File.separator+"quicksetupjira.lock";
    private static String appPropsFile = (server_home+File.separator+"conf"+File.separator+"app.properties");
    private static String appPropsOEMFile = (server_home+File.separator+"conf"+File.separator+"app_oem.properties");
    private static String zaDomainFile = (server_home+File.separator+"conf"+File.separator+"domain"+File.separator+"zadomain.properties");
    private static String zaDomainOEMFile = (server_home+File.separator+"conf"+File.separator+"domain"+File.separator+"zadomain.properties_oem");
    private static String langDir = server_home+File.separator+"lib"+File.separator+"iam"+File.separator+"resources";
    private static String zrsbodyFileOEM = server_home+File.separator+"webapps"+File.separator+"ROOT"+File.separator+"zdbjs"+File.separator+"templates"+File.separator+"models"+File.separator+"ZRSBody_oem.js";
    private static String zrsbodyFile = server_home+File.separator+"webapps"+File.separator+"ROOT"+File.separator+"zdbjs"+File.separator+"templates"+File.separator+"models"+File.separator+"ZRSBody.js";
    private static String zrsbodyFileAPLUS = server_home+File.separator+"webapps"+File.separator+"ROOT"+File.separator+"zdbjs"+File.separator+"templates"+File.separator+"models"+File.separator+"ZRSBody_aplus.js";
    private static String zrsbodyFileZROP = server_home+File.separator+"webapps"+File.separator+"ROOT"+File.separator+"zdbjs"+File.separator+"templates"+File.separator+"models"+File.separator+"ZRSBody_zrop.js";
    private static File webXmlFile = new File(server_home+File.separator+"webapps"+File.separator+"ROOT"+File.separator+"WEB-INF"+File.separator+"web.xml");
    private static File rootWar = new File(server_home+File.separator+"webapps"+File.separator+"ROOT.war");
    private static File rootDir = new File(server_home+File.separator+"webapps"+File.separator+"ROOT");
    private static String iamLoginCss = server_home+File.separator+"webapps"+File.separator+"iam"+File.separator+"static"+File.separator+"iam3login.css";
    private static String zropLoginOEMCss = server_home+File.separator+"op_files"+File.separator+"iam3login_oem.css";
    private static final String I18N_RESOURCE_FILE = server_home+File.separator+"lib"+File.separator+"iam"+File.separator+"resources"+File.separator+"I18NResources_en.properties";
    private static final String ZADOMAINFILEPATH = server_home+File.separator+"conf"+File.separator+"domain"+File.separator+"zadomain.properties";

    /**
     * Marker file whose presence makes create run the conf update; it is deleted once that update
     * succeeds.
     */
    String lckFileName = server_home+File.separator+"bin"+File.separator+"updatemanagerissue.lck";
    /**
     * Key=value file read as Properties and handed to the conf updater; it is deleted together
     * with the marker.
     */
    String propFileName = server_home+File.separator+"conf"+File.separator+"updateProperties.txt";
    /**
     * Replaced with a new instance on each call to doConfFileChanges.
     */
    ConfFileChanges confChanges =null;
    @Override
    public void create(DataObject serviceDO) throws Exception {
        LOGGER.info("###About to create BIService###");
        // mkdir creates only the last directory and reports failure by returning false, which is
        // ignored here.
        if(!new File(sharedFolder).exists()){
            new File(sharedFolder).mkdir();
            LOGGER.info("###BIService : Folder created  : "+sharedFolder);
        }
        // The OEM files are merged into the live app.properties, zadomain.properties and login
        // CSS.
        if (new File(lockFileOEM).exists()) {
                LOGGER.info("File : "+lockFileOEM+" * exists.  About to perform file merge");
                Util.mergePropertyFiles(appPropsFile, appPropsOEMFile);
                LOGGER.info("Successfully merged file : "+appPropsOEMFile+" into "+appPropsFile);
                Util.mergePropertyFiles(zaDomainFile, zaDomainOEMFile);
                LOGGER.info("Successfully merged file : "+zaDomainOEMFile+" into "+zaDomainFile);
                Util.mergeFiles(iamLoginCss,zropLoginOEMCss);
                LOGGER.info("Successfully merged file : "+iamLoginCss+" into "+zropLoginOEMCss);
        } else {
                   LOGGER.info("File : "+lockFileOEM+" * does not exist.");
        }
        // The marker and updateProperties.txt are deleted further down, so this block runs once
        // per update. A failed conf update throws before the deletion, so it is tried again.
        if(new File(lckFileName).exists()) {
            LOGGER.info("###About to do Mandatory Fix for UpdateManager issue###");
            if (OPHAUtil.isHAEnabled()) {
                LOGGER.info("[HA] Going to update serverpath in updateProperties.txt");
                OPHAUtil.updateServerPathInUpdatePropertiesFile(propFileName);
            }
            Properties prop = Util.readTxtFile(propFileName);
            doConfFileChanges(prop);
            LOGGER.info("###Done fixing Mandate UpdateManager issue###");
            // In HA mode the file paths in app.properties are reset after the conf changes have
            // been written.
            if (OPHAUtil.isHAEnabled()) {
                LOGGER.info("[HA] Resetting file path is app.properties");
                ChangeHostPort.updateReportsAppProperties();
            }
            // The return values of both deletes are ignored, so a file that cannot be deleted
            // makes this block run again on the next create.
            new File(lckFileName).delete();
            new File(propFileName).delete();
            // Extraction must come first: Files.copy in copyPrivateKeyFile throws if WEB-INF/conf
            // does not exist yet.
            if(!webXmlFile.exists()){
                ExtractWar.extract(rootWar,rootDir);
                copyPrivateKeyFile();
            }
            // Runs on every update, whether or not the war was just extracted.
            Util.copyFile(server_home+File.separator+"webapps"+File.separator+"security-properties.xml", rootDir+File.separator+"WEB-INF"+File.separator+"security-properties.xml");
        }
        // This marker is not deleted here, so these two properties are rewritten on every create
        // while it exists.
        if(new File(jiraPluginLockFile).exists()) {
            LOGGER.info("###About to do Jira plugin BIService tasks###");
            // The read sits outside the try, so only failures while setting or writing are caught;
            // those are logged and create carries on.
            Properties properties = Util.readPropertiesFile(appPropsFile);
            try{
                properties.setProperty("TABLAYER","2");
                properties.setProperty("hide.header.tab", "true");
                Util.writeIntoPropertyFile(appPropsFile, properties,true);
                LOGGER.info("###Done updating Jira Plugin related properties change task###");
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Exception in changing properties for jira plugin while updating file - {0} : {1} ", new Object[]{appPropsFile, e});
            }
        }
        LOGGER.info("###BIService created###");
    }

    @Override
    public void start() throws Exception {
        LOGGER.info("###About to start BIService###");
        
        // Same web.xml check as in create, but this path does not copy the private key.
        if(!webXmlFile.exists()){
            ExtractWar.extract(rootWar,rootDir);
        }
        // Removing the marker stops later creates from repeating the OEM merge.
        if (new File(lockFileOEM).exists()) {
            Util.deleteFile(lockFileOEM);
        }
        String osName = System.getProperty("os.name");
        LOGGER.info("###BIService osName###  : "+osName);
        LOGGER.info("###BIService Started###");
        // The browser is skipped during pre-packaging, although the log line below is still
        // written.
        if (!ZROPInitialSetup.isPrePackaging()) {
            LaunchBrowser.launchWebBrowser(osName);
        }
        LOGGER.info("###Browser launched###");
    }

    @Override
    public void stop() throws Exception {
       
    }

    @Override
    public void destroy() throws Exception {
        
    }

    /**
     * Copies conf/security-privatekey.xml, located through ISCKeyGenerator, into the extracted web
     * app's WEB-INF/conf and overwrites any file already there.
     */
    private  void copyPrivateKeyFile() throws Exception {
        Path sourceKeyFile = ISCKeyGenerator.getPrivateKeyPath();
        Path targetFilePath = Paths.get(server_home, "webapps", "ROOT", "WEB-INF", "conf", "security-privatekey.xml");
        Files.copy(sourceKeyFile, targetFilePath, StandardCopyOption.REPLACE_EXISTING);
        LOGGER.log(Level.INFO,"[ISC] private key file copied from {0} to {1}", new Object[] { sourceKeyFile, targetFilePath });
    }
    // Runs the conf file updater from the parent of the working directory, restoring user.dir afterwards
    private void  doConfFileChanges(Properties prop) throws Exception {
         // 3600 is used when the property is missing. A non-numeric value makes parseInt throw,
         // which the catch below logs and throws again.
         String oldBuildNumber = prop.getProperty("PreviousBuildNumber","3600");
         // The working directory is saved so the finally block can put it back.
         String userDir = System.getProperty("user.dir");
         // Appended without normalising, so "/srv/app/bin" becomes "/srv/app/bin/.."; it is set
         // before ConfFileChanges is constructed, so both the constructor and updateChanges run
         // with it.
         System.setProperty("user.dir", userDir+File.separator+".." );
         confChanges =new ConfFileChanges();
         LOGGER.log(Level.INFO,"build no" + oldBuildNumber);
         try {
            // With PreviousBuildNumber=3600 the updater is called with the int 3600 and the full
            // property set.
            confChanges.updateChanges(Integer.parseInt(oldBuildNumber),prop);
         } catch(Exception e) {
            LOGGER.log(Level.SEVERE,"!!!!!!!!!!!!!!Error in updating conf file");
            e.printStackTrace();
            // The finally block still restores user.dir.
            throw e;
         }finally{
            System.setProperty("user.dir", userDir);
         }
    }
    /**
     * For each old key present in app.properties, its value is copied to the new key and the old
     * key is kept. The file is rewritten even when no old key is found. Exceptions are logged and
     * not rethrown.
     */
    private void replaceKeyInAppProps() {
        try{
            Map<String, String> oldVsCurrentKeyName = new HashMap<>();
            oldVsCurrentKeyName.put("conn.passwordmanagerpro.template.dbid", "conn.passwordmanager.template.dbid");
            Properties props = Util.readPropertiesFile(appPropsFile);
            for(Map.Entry<String, String> entry : oldVsCurrentKeyName.entrySet())
            {
                String oldKeyName = entry.getKey();
                String newKeyName = entry.getValue();
                if (props.containsKey(oldKeyName)) {
                    String value = props.getProperty(oldKeyName);
                    props.setProperty(newKeyName, value);
                }
            }
            Util.writeIntoPropertyFile(appPropsFile, props, true);
            LOGGER.log(Level.INFO, "Successfully done with appendConnPrefixToTempIds in the app.properties");
            }catch(Exception e){
                LOGGER.log(Level.SEVERE, "Problem in appending conn. prefix to the template.dbid keys..");
            }
    }
    
}
