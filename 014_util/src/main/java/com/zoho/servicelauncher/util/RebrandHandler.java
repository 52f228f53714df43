/*
 * Runs the post-install configuration of a server installation by editing files under the server
 * home directory, in the fixed order set by main. Install-time values such as the product name,
 * support mail id and HTTPS port come from InstallTxt, and the file reading and writing goes
 * through Util helpers. The steps cover the IAM YAML configuration, branding properties,
 * application properties, PostgreSQL settings, system and configuration properties, an XML upload
 * limit and persistence settings. Several methods each read, change and write back the same
 * onpremise_configurations.yml, re-reading it every time. The remaining public helpers are not
 * called from main.
 */
package com.zoho.servicelauncher.util;

import com.zoho.accounts.AccountsConstants;
import com.zoho.onprem.fw.util.executor.CodeBlockExecutor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RebrandHandler 
{
	private static final Logger LOGGER = Logger.getLogger(RebrandHandler.class.getName());
	
	/**
	 * Resolved once when the class loads: the SERVER_HOME environment variable wins over the
	 * server.home system property. If neither is set, string concatenation makes every path below
	 * begin with the text "null".
	 */
	private static String server_home = System.getenv("SERVER_HOME") != null ? System.getenv("SERVER_HOME") : System.getProperty("server.home");
	/**
	 * ZDB_HOME already ends with a separator, so paths built from it append their first segment
	 * directly, e.g. "conf".
	 */
	private static final String ZDB_HOME = server_home+File.separator;
	private static final String IAM_HOME = server_home+File.separator;
	private static final String ZADOMAINFILEPATH = ZDB_HOME+"conf"+File.separator+"domain"+File.separator+"zadomain.properties";
	private static final String ZRBUILDINFOFILEPATH = ZDB_HOME+"conf"+File.separator+"build_info.properties";
	private static final String SLBUILDINFOFILEPATH = server_home+File.separator+"conf"+File.separator+"build_info.properties";
	private static final String REBRAND_DIR = IAM_HOME+"lib"+File.separator+"iam"+File.separator+"resources"+File.separator;
	private static final String I18N_RESOURCE_FILE = IAM_HOME+"lib"+File.separator+"iam"+File.separator+"resources"+File.separator+"I18NResources_en.properties";
	private static final String ZDB_FAVICON = ZDB_HOME + "webapps" + File.separator + "ROOT" + File.separator + "favicon.ico";
	private static final String IAM_FAVICON = IAM_HOME + "webapps" + File.separator + "iam" + File.separator + "favicon.ico";
	private static final String IAM_STYLE_CSS = IAM_HOME + File.separator + "webapps" + File.separator + "iam" + File.separator + "styles" + File.separator + "style.css";
	private static final String IAM_ZTOPBAR_CSS = IAM_HOME + File.separator + "webapps" + File.separator + "iam" + File.separator + "styles" + File.separator + "ztopbar.css";
	private static final String IAM_LOGIN_CSS = IAM_HOME + File.separator + "webapps" + File.separator + "iam" + File.separator + "static" + File.separator + "iam3login.css";
	private static final String IAM_WEBLOGIN_CSS = IAM_HOME + File.separator + "webapps" + File.separator + "iam" + File.separator + "static" + File.separator + "weblogin.css";
	private static final String IAM_ACCOUNTSSTYLE_CSS = IAM_HOME + File.separator + "webapps" + File.separator + "iam" + File.separator + "v2" + File.separator + "components" + File.separator + "css" + File.separator + "accountsstyle.css";
	private static final String ZROP_ACCOUNTSSTYLE_CSS = server_home+File.separator+"op_files"+ File.separator + "iam_op_accountsstyle.css";
	private static final String ZROP_SERVICELOGO_CSS = server_home+File.separator+"op_files"+ File.separator + "iam_op_servicelogo.css";
	private static final String IAM_SERVICELOGO_CSS = IAM_HOME + File.separator + "webapps" + File.separator + "iam" + File.separator + "static" + File.separator + "servicelogo.css";
	private static final String OP_COMMON_JS = server_home+File.separator+"op_files"+ File.separator + "op_common.js";
	private static final String IAM_COMMON_JS = server_home + File.separator + "webapps" + File.separator + "iam" + File.separator + "v2" + File.separator + "components" + File.separator + "js" + File.separator + "common_profile.js";
	private static final String IAM_MOBILELOGIN_CSS = IAM_HOME + File.separator + "webapps" + File.separator + "iam" + File.separator + "static" + File.separator + "mobilelogin.css";
	private static final String IAM_NEW_MOBILELOGIN_CSS = IAM_HOME + File.separator + "webapps" + File.separator + "iam" + File.separator + "static" + File.separator + "newmobilelogin.css";
	
	private static final String ZROP_STYLE_CSS = server_home + File.separator + "op_files"+ File.separator + "iam_op_style.css";
	private static final String ZROP_ZTOPBAR_CSS = server_home + File.separator + "op_files"+ File.separator + "iam_op_ztopbar.css";
	private static final String ZROP_LOGIN_CSS = server_home + File.separator + "op_files"+ File.separator + "reportsop-login.css";
	private static final String ZROP_MOBILELOGIN_CSS = server_home + File.separator + "op_files"+ File.separator + "iam_op_mobilelogin.css";
	private static final String ZROP_NEW_MOBILELOGIN_CSS = server_home + File.separator + "op_files"+ File.separator + "iam_op_newmobilelogin.css";
	private static final String APPPROPFILEPATH = server_home + File.separator + "conf" + File.separator + "app.properties";
	private static final String IAM_OPCONF_YAML = server_home + File.separator + "conf" + File.separator + "onpremise_configurations.yml";
	private static final String IAM_OAUTH_YAML = server_home + File.separator + "conf" + File.separator + "oauth_configurations.yml";
	
	private static final String PGSQL_EXT_CONF = server_home + File.separator + "pgsql" + File.separator + "ext_conf" + File.separator + "00framework_ext.conf";
	private static final String PG_HBA = server_home+ File.separator + "pgsql" + File.separator +"data"+ File.separator + "pg_hba.conf";
	private static final String SYS_PROP = server_home + File.separator + "conf" + File.separator + "system_properties.conf";
	private static final String CONFIGURATION_PROP = server_home + File.separator + "conf" + File.separator + "configuration.properties";
	private static final String IAM_SECURITY_UNAUTH = server_home + File.separator + "webapps" + File.separator + "iam" + File.separator + "WEB-INF" + File.separator + "security-unauth.xml";
	private static final String OSNAME = System.getProperty("os.name");
	private static final String ZDBWRAPPERCONF = server_home+File.separator+"conf"+File.separator+"wrapper.conf";
	private static final String ZDBWRAPPERLINUXCONF = server_home+File.separator+"conf"+File.separator+"wrapper_linux.conf";
	private static final String SECURITY_IMPORT =server_home + File.separator + "webapps" + File.separator + "ROOT" + File.separator + "WEB-INF" + File.separator + "securityxmls" + File.separator + "security-import.xml";
	private static final String ZDB_PERS_CONF = ZDB_HOME+"conf"+File.separator+"Persistence"+File.separator+"persistence-configurations.xml";
	
	
	
	//JRE policy jar related
	private static final String JRE_EAR_LOCAL_POLICY_JAR = server_home + File.separator  + "op_files"+ File.separator +"local_policy.jar";
	private static final String JRE_EAR_US_EXPORT_JAR = server_home+ File.separator + "op_files" + File.separator +"US_export_policy.jar";
	private static final String ZR_JRE_EAR_JAR1_MAC_PATH = server_home + File.separator + "jre" + File.separator + "Contents" + File.separator + "Home" + File.separator + "jre" + File.separator + "lib" + File.separator + "security" + File.separator + "local_policy.jar";
	private static final String ZR_JRE_EAR_JAR2_MAC_PATH = server_home + File.separator + "jre" + File.separator + "Contents" + File.separator + "Home" + File.separator + "jre" + File.separator + "lib" + File.separator + "security" + File.separator + "US_export_policy.jar";
	private static final String ZR_JRE_EAR_JAR1_WIN_LIN_PATH = server_home + File.separator + "jre" + File.separator + "lib"  + File.separator + "security" + File.separator + "policy" + File.separator + "limited" + File.separator + "local_policy.jar";
	private static final String ZR_JRE_EAR_JAR2_WIN_LIN_PATH = server_home + File.separator + "jre" + File.separator + "lib" + File.separator + "security" + File.separator + "policy" + File.separator + "limited" + File.separator + "US_export_policy.jar";

	//libreadline.so.6 related
	private static final String LIBREADLINE_SO_SOURCE_FILE_PATH = server_home + File.separator  + "op_files" + File.separator + "libreadline.so.6";
	private static final String LIBREADLINE_SO_TARGET_FILE_PATH = server_home + File.separator + "pgsql" + File.separator + "lib" + File.separator + "libreadline.so.6";

	/**
	 * Index constants that match the order of the list built by getIpAddress: host name at 0,
	 * address at 1.
	 */
	static int HOST_NAME = 0;
	static int IP_ADDRESS = 1;
	/**
	 * handleFileOverwrites checks the two security-properties.xml locations in turn: the one under
	 * ROOT/WEB-INF first, then this one directly under webapps.
	 */
	static String SECURITY_PROP_PPM_FILE_PATH = server_home + File.separator + "webapps" + File.separator + "security-properties.xml";
	static String SECURITY_PROP_WEBAPPS_FILE_PATH = server_home + File.separator + "webapps" + File.separator + "ROOT" + File.separator +"WEB-INF" +File.separator+ "security-properties.xml";

	/**
	 * Runs every step in sequence with no catch. An exception escaping any step stops main, and
	 * the steps after it are not run. updateReportsAppProperties is the only step that catches its
	 * own errors.
	 */
	public static void main(String[] args) throws Exception
	{
		handleIAMChanges();
		
		handleRebrandingChanges();
			
		updateReportsAppProperties();
		
		handleAddtionalChanges();
		
		handlePgsqlConfChanges();
		
		handlePgsqlSSLChanges();
		
		handleSysPropChanges();
		
		handleConfigurationPropChanges();
		
		handleImportFileSizeLimitChanges();

		handlePersistenceConfChanges();
	}
	
	/**
	 * The lock file is created in the server home directory itself, next to the conf and webapps
	 * directories.
	 */
	private static void handleAddtionalChanges() {

		//create new lock file named as aplugin.lock in server home dir
		Util.createNewFile(server_home+ File.separator +"aplugin.lock");
	}

	public static void handleImportFileSizeLimitChanges(){
		//set the max size of the imported file in security-import.xml to 1000000
		Util.updatePropInXMLFile(SECURITY_IMPORT, "file", "name","FILENAME", "max-size","1000000");
	}

	/**
	 * Both edits are plain text replacements, so they only match when the attribute text and
	 * spacing are exactly as written. A file that already holds true and 1800, or that is
	 * formatted differently, is left unchanged, so running this again does nothing.
	 */
	public static void handlePersistenceConfChanges(){
		Util.findAndReplaceInFile(ZDB_PERS_CONF ,"name=\"StartDBServer\" value=\"false\"", "name=\"StartDBServer\" value=\"true\"");
		Util.findAndReplaceInFile(ZDB_PERS_CONF ,"name=\"TransactionTimeOut\" value=\"300\"", "name=\"TransactionTimeOut\" value=\"1800\"");
	}

	/**
	 * Edits two PostgreSQL files: the host-based authentication file and the extension
	 * configuration file that the server includes.
	 */
	public static void handlePgsqlConfChanges(){
		//switch pg_hba authentication from trust to md5
		Util.findAndReplaceInFile(PG_HBA, "  trust", "  md5");
		
		// The values are stored as literal text. Quotes such as those around * and the log prefix
		// stay part of the value, so they are written out as quoted strings the way the database
		// config syntax expects.
		Properties properties = new Properties();
		// Accepts connections on every interface. The md5 switch above makes those connections
		// authenticate with a password.
		properties.put("listen_addresses",  "'*'");
		properties.put("escape_string_warning" , "off");
		properties.put("standard_conforming_strings",  "off");
		properties.put("shared_buffers", "512MB");
		properties.put("work_mem" , "128MB");
		properties.put("log_line_prefix", "'[%m]|[%p]: '" );
		properties.put("wal_keep_size", "10");
		properties.put("extra_float_digits", "0");
		
		//write the settings into the pgsql ext conf, rolled back on failure
		CodeBlockExecutor.runAsUnchecked(()->Util.updatePropsWithRollback(Path.of(PGSQL_EXT_CONF), properties));
	}

	/**
	 * Sets owner-only read and write on the server certificate and root key. Unix-like systems
	 * need this and Windows has no chmod, so any OS name containing "win" skips the step.
	 */
	public static void handlePgsqlSSLChanges() throws Exception {

		// The match ignores case, so "Windows 10" lowercases to a name containing "win" and the
		// chmod calls are skipped.
		if(!OSNAME.toLowerCase().contains("win")) {
			Util.executeCommand(
					"chmod 600 " + server_home + File.separator + "pgsql" + File.separator + "sslcerts"+File.separator+"server.crt");
			Util.executeCommand(
					"chmod 600 " + server_home + File.separator + "pgsql" + File.separator + "sslcerts"+File.separator+"root.key");
		}
	}
	
	/**
	 * Writes the same ten keys as handleConfigurationPropChanges, but into system_properties.conf.
	 * A key changed in one method should be changed in the other to keep the two files in step.
	 */
	public static void handleSysPropChanges() throws Exception {

		Util.updateKeyValuePair(SYS_PROP, "dbobject.namelength", "255");
		Util.updateKeyValuePair(SYS_PROP, "accounts.setup.class", "com.zoho.accounts.onprem.util.OnPremiseAccountsSetup");
		Util.updateKeyValuePair(SYS_PROP, "isPostgreBuild" , "true");
		Util.updateKeyValuePair(SYS_PROP, "com.adventnet.mfw.bean.BeanProxy", "com.adventnet.mfw.bean.BeanProxy");
		Util.updateKeyValuePair(SYS_PROP, "service.name", "AaaServer");
		Util.updateKeyValuePair(SYS_PROP, "disable.isc.signature", "true");
		Util.updateKeyValuePair(SYS_PROP, "accounts.query.set.distinct", "true");
		Util.updateKeyValuePair(SYS_PROP, "AuthInterface","com.adventnet.persistence.IAMAuth");
		Util.updateKeyValuePair(SYS_PROP, "license.validator.class", "com.zoho.mickey.license.DefaultLicenseValidator");
		Util.updateKeyValuePair(SYS_PROP, "force.restore", "true");
	}

	/**
	 * Builds the property set in memory and hands it to Util in one write. It adds
	 * ignore.tinyint.validation, which handleSysPropChanges does not set.
	 */
	public static void handleConfigurationPropChanges() throws Exception {
		LOGGER.log(Level.INFO, "About to update file : {0}", CONFIGURATION_PROP);
		// Install values are loaded here before anything reads them. handleZRDomainChanges repeats
		// this load.
		InstallTxt.loadProps();
		Properties newzrprops = new Properties();
		
		newzrprops.put("dbobject.namelength", "255");
		newzrprops.put("accounts.setup.class", "com.zoho.accounts.onprem.util.OnPremiseAccountsSetup");
		newzrprops.put("isPostgreBuild", "true");
		newzrprops.put("com.adventnet.mfw.bean.BeanProxy", "com.adventnet.mfw.bean.BeanProxy");
		newzrprops.put("service.name", "AaaServer");
		newzrprops.put("disable.isc.signature", "true");
		newzrprops.put("accounts.query.set.distinct","true");
		newzrprops.put("AuthInterface","com.adventnet.persistence.IAMAuth");
		newzrprops.put("license.validator.class", "com.zoho.mickey.license.DefaultLicenseValidator");
		newzrprops.put("force.restore", "true");
		newzrprops.put("ignore.tinyint.validation","true");
		
		Util.writeIntoPropertyFile(CONFIGURATION_PROP, newzrprops, false);
		LOGGER.log(Level.INFO, "Successfully updated file : {0}", CONFIGURATION_PROP);
	}
	

	/**
	 * Runs first from main and does the IAM setup: default users from user.emailid, the server app
	 * and app-accounts entries, defaults in the IAM YAML, file overwrites, CSS merges and finally
	 * the port rewrite in op_common.js. The port rewrite comes after the file steps, so it is
	 * applied to op_common.js as it stands once the merges are done.
	 */
	public static void handleIAMChanges() throws Exception{
		Util.addDefaultUsersInOrgXml(InstallTxt.getProp("user.emailid"));
		Util.updateConfigInAaaServerApp();
		Util.addAppInAppAccounts();
		setDefaultConfigInIAMConf(InstallTxt.getProp("support.emailid"));
		handleFileOverwrites();
		handleCssMergeFileMerge();
		handlePortChangeInCommonJs();
	}

	/**
	 * Folds the two stylesheets shipped in op_files together with their IAM counterparts. The IAM
	 * path is passed as the first argument to Util.mergeFiles.
	 */
	public static void handleCssMergeFileMerge(){
		Util.mergeFiles(IAM_ACCOUNTSSTYLE_CSS, ZROP_ACCOUNTSSTYLE_CSS);
		Util.mergeFiles(IAM_SERVICELOGO_CSS, ZROP_SERVICELOGO_CSS);
	}

	/**
	 * If reports.https.port is missing, the string concatenation inserts the text "null" as the
	 * port.
	 */
	public static void handlePortChangeInCommonJs(){

		String reportsHttpsPort = InstallTxt.getProp("reports.https.port");
		// The pattern is written as a regular expression. It matches a quoted port of three to
		// five digits, e.g. ':8443' becomes ':9443' when reports.https.port is 9443.
		Util.findAndReplaceInFile(OP_COMMON_JS,"':\\d{3,5}'",  "':" + reportsHttpsPort + "'");
	}

	/**
	 * Not called from main. It merges the IAM common_profile.js with op_common.js and then
	 * reapplies the port rewrite, so the port in op_common.js reflects the configured HTTPS port
	 * after the merge.
	 */
	public static void handleJsFileMerge(){
		File opCommonJs = new File(OP_COMMON_JS);
		Util.mergeFiles(IAM_COMMON_JS, opCommonJs.getAbsolutePath(), true);
		handlePortChangeInCommonJs();
	}

	/**
	 * Because of the else-if, antivirus.host and antivirus.port are removed from only one
	 * security-properties.xml. When both files exist, only the one under ROOT/WEB-INF is edited.
	 * When neither exists, no properties are removed.
	 */
	public static void handleFileOverwrites() throws Exception{
		//remove the antivirus configuration from security-properties.xml under webapps/ROOT/WEB-INF if present
		if(new File(SECURITY_PROP_WEBAPPS_FILE_PATH).exists()) 
		{
			Util.deletePropInXMLFile(SECURITY_PROP_WEBAPPS_FILE_PATH, "property", "name", "antivirus.host");
			Util.deletePropInXMLFile(SECURITY_PROP_WEBAPPS_FILE_PATH, "property", "name", "antivirus.port");
		}
		//else from security-properties.xml directly under webapps
		else if(new File(SECURITY_PROP_PPM_FILE_PATH).exists())
		{	
			Util.deletePropInXMLFile(SECURITY_PROP_PPM_FILE_PATH, "property", "name", "antivirus.host");
			Util.deletePropInXMLFile(SECURITY_PROP_PPM_FILE_PATH, "property", "name", "antivirus.port");
		}

		// The favicon is copied only when the source icon exists, so a missing icon is not an
		// error.
		File favicon = new File(ZDB_FAVICON);
		if(favicon.exists())
		{
			Util.copyFile(ZDB_FAVICON, IAM_FAVICON);
		}
		//public apikey ratelimit handling
		Util.updatePropInXMLFile(IAM_SECURITY_UNAUTH,"url", "path", "/apiauthtoken/nb/create", "threshold", "100" );

		//libreadline.so.6 only for non-windows systems
		if(System.getProperty("os.name").toLowerCase().indexOf("windows") == -1) {
			// The library is copied only when the target is absent. A rerun therefore keeps an
			// existing copy and only logs that it is already there.
			File libreadlineTarget = new File(LIBREADLINE_SO_TARGET_FILE_PATH);
			if (!libreadlineTarget.exists()) {
				LOGGER.log(Level.SEVERE, "[COLDB]: Copying libreadline.so.6");
				Util.copyFile(LIBREADLINE_SO_SOURCE_FILE_PATH, LIBREADLINE_SO_TARGET_FILE_PATH);
			} else {
				LOGGER.log(Level.SEVERE, "[COLDB]: libreadline.so.6 already exists");
			}
		}
	}
	
	/**
	 * Called second from main. handleZRDomainChanges runs first because it reloads the install
	 * values that the later steps read through InstallTxt.getProductName.
	 */
	public static void handleRebrandingChanges() throws Exception
	{
		LOGGER.log(Level.INFO, "RebrandHandler ** Changes START");
		handleZRDomainChanges();
		changeProdNameInIAMConf(InstallTxt.getProductName());
		handleIAMLinks();
		Util.updateKeyValuePair(ZRBUILDINFOFILEPATH, "PRODUCT_NAME", InstallTxt.getProductName());
		Util.updateKeyValuePair(SLBUILDINFOFILEPATH, "PRODUCT_NAME", InstallTxt.getProductName());
		handleProdNameInWrapper(InstallTxt.getProductName());
		LOGGER.log(Level.INFO, "RebrandHandler ** Changes END");
	}
	
	/**
	 * The service name is the product name with all whitespace removed plus "Server", while the
	 * display name and description keep the spaces. For example, "My App" gives the service name
	 * MyAppServer and the display name "My App Server". The same three keys are written to both
	 * the general and the Linux wrapper conf.
	 */
	public static void handleProdNameInWrapper(String productName) throws Exception
	{
		LOGGER.log(Level.INFO, "About to perform wrapper changes");
		// \s matches every whitespace character, so tabs are removed as well as spaces.
		String serviceName = productName.replaceAll("\\s", "");

		Util.updateWrapperConf(ZDBWRAPPERCONF, "wrapper.ntservice.name",serviceName+"Server");
		Util.updateWrapperConf(ZDBWRAPPERCONF, "wrapper.ntservice.displayname", productName+" Server");
		Util.updateWrapperConf(ZDBWRAPPERCONF, "wrapper.ntservice.description",productName+" Server");
		
		Util.updateWrapperConf(ZDBWRAPPERLINUXCONF, "wrapper.ntservice.name",serviceName+"Server");
		Util.updateWrapperConf(ZDBWRAPPERLINUXCONF, "wrapper.ntservice.displayname", productName+" Server");
		Util.updateWrapperConf(ZDBWRAPPERLINUXCONF, "wrapper.ntservice.description",productName+" Server");
		LOGGER.log(Level.INFO, "Successfully performed wrapper changes");
	}
	
	/**
	 * Reads app.properties, blanks four admin and user lists, sets the alert mail id, points three
	 * mail ids at the support address and writes the file back. Any failure is logged here and not
	 * rethrown, so main goes on to the next step.
	 */
	public static void updateReportsAppProperties()
	{
	  LOGGER.log(Level.INFO, "About to update file : " + APPPROPFILEPATH);
	  try
	  {
		Properties properties = Util.readPropertiesFile(APPPROPFILEPATH);
		// Setting a list to an empty string clears it but keeps the key present in the file.
		properties.setProperty("zr.dm.adminlist","");
		properties.setProperty("adminconsole.userslist","");
		properties.setProperty("coldb.alert.mail.id", "alert-template@vendor.example");
		properties.setProperty("zdb.coldb.adminlist","");
		properties.setProperty("sysprop.userslist","");
	    // Properties rejects null values, so a missing support.emailid throws a
	    // NullPointerException. The catch below handles it, and the file is then never written.
	    properties.setProperty("zdb.sysgen.mailid", InstallTxt.getProp("support.emailid"));
	    properties.setProperty("mail.smtp.from", InstallTxt.getProp("support.emailid"));
	    properties.setProperty("crmplus.support.mailid", InstallTxt.getProp("support.emailid"));
	    Util.writeIntoPropertyFile(APPPROPFILEPATH, properties, false);
	    LOGGER.log(Level.INFO, "Successfully updated file : " + APPPROPFILEPATH);
	  }
	  catch(Exception e)
	  {
		LOGGER.log(Level.SEVERE, "Exception while updating file : " + APPPROPFILEPATH);
	    e.printStackTrace();
	  }
	}
		
	/**
	 * Uses the default IAM YAML path. Tests or other callers can pass a different file to the
	 * two-argument form.
	 */
	public static void setDefaultConfigInIAMConf(String supportEmailId) throws Exception {
		setDefaultConfigInIAMConf(supportEmailId, IAM_OPCONF_YAML);
	}
	
	/**
	 * Reads the YAML into nested maps, sets defaults in aaaserver → system.configurations, makes
	 * sure a zrop section exists and writes the whole map back to the same file. Only the listed
	 * keys are replaced; other keys in the file are kept.
	 */
	public static void setDefaultConfigInIAMConf(String supportEmailId, String file) throws Exception {
		Map iamConfMap = Util.readConfYamlFile(file);
		// The casts assume the sections exist. A missing aaaserver or system.configurations
		// section gives a null map, and the next get or put throws a NullPointerException before
		// anything is written.
		Map aaaServerMap = (Map) iamConfMap.get("aaaserver");
		Map sysConfMap = (Map) aaaServerMap.get("system.configurations");
		sysConfMap.put("smtp.auth.enable", "false");
		sysConfMap.put("support.emailid", supportEmailId);
		sysConfMap.put("iam.copyright.year", String.valueOf(Calendar.getInstance().get(Calendar.YEAR)));
		sysConfMap.put("block.emaildomain", "@xyz.com");
		sysConfMap.put("min.username.length", "2");	
		sysConfMap.put("deactivateuser.notify.email", "test@test.com");
		sysConfMap.put("notify.email", "test@test.com");
		sysConfMap.put("alert.picker", "test@test.com");
		sysConfMap.put("iam.multidc.blockdomains", "false");
		sysConfMap.put("iamtickets.threshold", "10");
		sysConfMap.put("enable.weblogin.throttle", "true");
		sysConfMap.put("weblogin.threshold", "10");
		sysConfMap.put("hide.headerlinks", "true");
		sysConfMap.put("weblogin.allowed.threshold.percentage", "80");
		sysConfMap.put("weblogin.allowed.skipoption.percentage", "100");
		sysConfMap.put("securemode.default.value", "true");
		sysConfMap.put("disable.login.csrf.check", "true");
		sysConfMap.put("password.strength.threshold", "50");
		sysConfMap.put("proxyapi.iterator.threshold", "40000");
		sysConfMap.put("supportedlanguages", "en,zh,ja,fr,it,es,pt,de,nl,ru,pl,tr,hu,br,tw,ro,ka,ar,ar-EG");
		sysConfMap.put("iam.excluded.langauges","ps,es-BO,ar-SY,el-GR,nl-NL,sr-CS,de-GR,en-AU,he-IL,mk-MK,ar-TN,aa,"
				+ "ab,hu-HU,ae,qu,af,es-SV,ak,es-CR,am,es-CL,an,es-CO,as,pt-PT,av,es-CU,ay,az,en-SG,ar-DZ,rm,rn,ba,be,bg,rw,"
				+ "es-PR,bh,bi,bm,bn,es-PY,bo,sa,sc,bs,sd,se,sg,si,sk,sl,sm,sn,so,en-PH,ca,sq,sr,ss,st,ce,su,sv,"
				+ "sw,ch,ko-KR,co,ta,cr,cs,te,ru-RU,cu,cv,tg,th,es-AR,ti,cy,tk,tl,tn,da-DK,to,da,ts,tt,ty,lv-LV,en-MT,nl-BE,dv,ug,dz,uk,"
				+ "hi-IN,ur,el-CY,de-CH,ee,uz,el,ar-QA,eo,nn-NO,et,ve,eu,es-PE,en-NZ,vi,es-PA,vo,tr-TR,fa,fr-FR,vi-VN,ff,fi,fj,fo,wa,"
				+ "ar-AE,sl-SI,fy,fr-CH,wo,ga,gd,ar-SA,de-DE,sr-BA,gl,zh-HK,pt-BR,ar-SD,sr-RS,gn,ar-BH,gu,es-MX,gv,xh,it-IT,id-ID,"
				+ "ha,he,es-NI,th-TH,hi,en-IE,ar-KW,ho,ms-MY,en-IN,hr,en-ZA,ht,no-NO,yi,hy,hz,yo,ia,ar-LB,id,"
				+ "ie,ig,ii,ik,ar-LY,io,za,is,iu,fr-CA,fr-BE,ga-IE,zu,ar-MA,es-HN,hr-HR,jv,sr-ME,de-AT,is-IS,bg-BG,kg,cs-CZ,ki,kj,"
				+ "kk,kl,km,kn,ko,zh-TW,kr,ks,sk-SK,ku,kv,kw,ky,ar-OM,sq-AL,la,lb,sv-SE,lg,li,uk-UA,"
				+ "ln,lo,en-US,lt,lu,lv,zh-CN,mg,mh,mi,mk,ja-JP,ml,mn,mo,ar-YE,mr,ms,mt,es-GT,my,be-BY,"
				+ "na,nb,ro-RO,zh-SG,nd,ne,mt-MT,ng,et-EE,it-CH,en-GB,nn,fi-FI,no,en-CA,nr,nv,lt-LT,ny,es-DO,"
				+ "ar-IQ,oc,es-EC,es-US,oj,om,ca-ES,or,os,es-UY,es-ES,ar-JO,es-VE,pa,pi,de-LU,fr-LU,pl-PL");
		sysConfMap.put("check.portal.unconfirmeduser", "false");
		sysConfMap.put("plus.character.allowed.domain.regex", "(zaop|op|vendorcorp|vendortest).example");
		sysConfMap.put("onpremise.clear.previous.sessions", "true");
		sysConfMap.put("iam.context.path", "iam");
		sysConfMap.put("trusted.domain.pattern", "localhost");
		sysConfMap.put("blocked.emaildomains.pattern", "");
		sysConfMap.put("enable.tfa", "true");
		sysConfMap.put("mail.no.reply", "");
		sysConfMap.put("ipinfo.enabled", "false");
		sysConfMap.put("iam.adt.cookie.name", "_zropiamadt");
		sysConfMap.put("iam.bdt.cookie.name", "_zropiambdt");
		sysConfMap.put("ignore.username.email.post", "true");
		sysConfMap.put("iam.cookie.domain", "");
		sysConfMap.put("mail.mode", "SMTP");
		sysConfMap.put("mail.authtype", "Basic");
		sysConfMap.put("abuse.emailid", supportEmailId);
		sysConfMap.put("api.tfa.ticket.disable", "false");
		sysConfMap.put("hide.mfa.mode.mzadevice", "true");
		sysConfMap.put("hide.mfa.mode.yubikey", "true");
		sysConfMap.put("hide.mfa.mode.otp", "true");
		sysConfMap.put("trusted.domain.check","true");
		// These two values are stored as a Boolean and an Integer, unlike the string values around
		// them. The YAML writer therefore receives them as typed values.
		sysConfMap.put("reauth.v1.force.redirect", false);
		sysConfMap.put("max.org.users.update", 5000);
		sysConfMap.put("assignuser.domaincheck.enabled", "false");
		sysConfMap.put("iam.apiconsole.newurl", "/developerconsole/");
		sysConfMap.put("default.admin.username", "");
		sysConfMap.put("enable.bruteforce.controller", "true");
		sysConfMap.put("default.reauth.interval.seconds", "-1");
		sysConfMap.put("enable.routing.policy.flow", "false");
		// putAll runs last, so the block.mfa.mode.* entries override any earlier value with the
		// same key.
		sysConfMap.putAll(getDisabledMFAMap());
		// When the file has no zrop section, an empty one is created and stored, so the file
		// written back always has a zrop key.
		Map zropMap = (Map) iamConfMap.get("zrop");
		
		if (zropMap == null) {
			zropMap = new HashMap();
		}
		LOGGER.log(Level.INFO, "After updating oauthscopes {0}", zropMap);
		iamConfMap.put("zrop", zropMap);

		Util.writeIntoConfYamlFile(iamConfMap, file);
	}

	/**
	 * Builds one entry per listed MFA mode, keyed "block.mfa.mode." plus the enum constant name
	 * with the value "true". For example, SMS gives block.mfa.mode.SMS=true. Being a map, a name
	 * listed twice yields one entry.
	 */
	public static HashMap<String, String> getDisabledMFAMap() {
		HashMap<String, String> hashMap = new HashMap<String, String>();
		String key = "block.mfa.mode.";
		String disabledMode[] = {
				AccountsConstants.MFAPreference.SMS.name(),
				AccountsConstants.MFAPreference.ONEAUTH_TOUCH_ID.name(),
				AccountsConstants.MFAPreference.ONEAUTH_SCAN_QR.name(),
				AccountsConstants.MFAPreference.ONEAUTH_PUSH_NOTIF.name(),
				AccountsConstants.MFAPreference.ONEAUTH_TOTP.name(),
				AccountsConstants.MFAPreference.ONEAUTH_FACE_ID.name(),
				AccountsConstants.MFAPreference.ONEAUTH_OFFLINE_CODE.name(),
				AccountsConstants.MFAPreference.HARDWARE_KEY.name(),
				AccountsConstants.MFAPreference.EXO_STAR.name(),
				AccountsConstants.MFAPreference.MYZOHO_BIOMETRIC.name(),
				AccountsConstants.MFAPreference.MYZOHO_APP.name(),
				AccountsConstants.MFAPreference.SMS.name(),
				AccountsConstants.MFAPreference.PASSKEY.name(),
				AccountsConstants.MFAPreference.PASS_PHRASE.name(),
				AccountsConstants.MFAPreference.EMAIL.name()
		};
		// Every key gets the same prefix, so the result holds only block.mfa.mode.* keys.
		for (int i = 0; i < disabledMode.length; i++) {
			hashMap.put(key+disabledMode[i], "true");
		}
		return hashMap;
	}

	/**
	 * Not called from main. It builds the scope tree with an empty starting map and writes a
	 * document whose single top-level key is zrop to the OAuth YAML file.
	 */
	public static void getOAuthScopes() throws Exception {
		Map<String, Object> zropMap = new HashMap<String, Object>();
		zropMap.put("zrop", getOAuthScopes(IAM_OAUTH_YAML, new HashMap()));
		Util.writeIntoConfYamlFile(zropMap, IAM_OAUTH_YAML);
	}

	/**
	 * Adds two entries to the given map and returns that same map. oauthscopes holds one sub-map
	 * per scope, with a type, the operations list and a label per operation. subscopes maps
	 * fullaccess to all eleven scope names joined by commas. Any existing oauthscopes or subscopes
	 * entries are replaced.
	 */
	public static Map getOAuthScopes(String file, Map zropMap) throws Exception {
		LOGGER.log(Level.INFO, "Before updating oauthscopes {0}", zropMap);
		String scopes[] = { "data", "usermanagement", "embed", "share", "modeling", "metadata", "mobileapi", "mobilebi", "dashboardapi", "nlp", "fullaccess" };
		Map oauthMap = new HashMap();
		for (String scope : scopes) {
			Map confMap = new HashMap();
			// fullaccess is the only scope with type 4; every other scope gets type 2.
			if (scope.equals("fullaccess")) {
				confMap.put("type", 4);
			} else {
				confMap.put("type", 2);
			}
			confMap.put("operations", "READ,CREATE,UPDATE,DELETE,ALL");
			confMap.put("READ", scope + " - READ");
			confMap.put("UPDATE", scope + " - UPDATE");
			confMap.put("CREATE", scope + " - CREATE");
			confMap.put("DELETE", scope + " - DELETE");
			confMap.put("ALL", scope + " - ALL");
			oauthMap.put(scope, confMap);
		}
		zropMap.put("oauthscopes", oauthMap);
		Map subScope = new HashMap();
		// The joined list includes fullaccess itself, giving
		// "data,usermanagement,...,nlp,fullaccess".
		subScope.put("fullaccess", String.join(",", scopes));
		zropMap.put("subscopes", subScope);
		LOGGER.log(Level.INFO, "OAuthMap returned {0}", oauthMap);
		return zropMap;
	}


	//IAM Brand names
	public static void changeProdNameInIAMConf(String productName) throws Exception {
		// Re-reads the IAM YAML so that the defaults written earlier in handleIAMChanges are kept.
		// It then sets the three product-name keys and writes the file back. The cast chain fails
		// with a NullPointerException if either section is missing.
		Map iamConfMap = Util.readConfYamlFile(IAM_OPCONF_YAML);
		Map aaaServerMap = (Map) iamConfMap.get("aaaserver");
		Map sysConfMap = (Map) aaaServerMap.get("system.configurations");
		
		sysConfMap.put("partner.name", productName);
		sysConfMap.put("partneraccount.defaultname", productName);
		sysConfMap.put("send.iam3.mail.templates", productName);
		
		Util.writeIntoConfYamlFile(iamConfMap, IAM_OPCONF_YAML);
	}
	

	//IAM Links
	public static void handleIAMLinks() throws Exception
	{
		// All four link values start as empty strings. On the OEM path nothing assigns them, so
		// the keys are written out empty.
		Map iamConfMap = Util.readConfYamlFile(IAM_OPCONF_YAML);
		Map aaaServerMap = (Map) iamConfMap.get("aaaserver");
		Map sysConfMap = (Map) aaaServerMap.get("system.configurations");

		String iamHelpLink="";
		String iamTrustedBrowserFAQLink="";
		String iamTrustedBrowserTrbsHelpGuide="";
		String contactSupportLink="";

		// For non-OEM installs, the product name picks one of two fixed link sets, and the exact
		// product-name match decides which set applies.
		if(InstallTxt.isOpOEM()){
			//OEM specific
			LOGGER.fine("Use this block to update OEM specific links");
		}
		else{
			if(InstallTxt.getProductName().equals("Zoho Analytics")) {
				iamHelpLink = "https://help.product-a.example/onpremise/overview.html";
				iamTrustedBrowserFAQLink = "https://help.product-a.example/onpremise/trusted-browsers.html";
				iamTrustedBrowserTrbsHelpGuide = "https://help.product-a.example/onpremise/troubleshooting/mfa-issues.html";
				contactSupportLink="https://support.product-a.example/kb/articles/password-reset-for-server-administrator";
			}
			else{
				iamHelpLink = "https://help.product-b.example/index.html";
				iamTrustedBrowserFAQLink = "https://help.product-b.example/trusted-browsers.html";
				iamTrustedBrowserTrbsHelpGuide = "https://help.product-b.example/troubleshooting/mfa-issues.html";
				contactSupportLink = "https://support.product-b.example/kb/articles/adminpassword";
			}
		}

		sysConfMap.put("iam.helplink", iamHelpLink);
		sysConfMap.put("iam.trustedbrowser.faq.link", iamTrustedBrowserFAQLink);
		sysConfMap.put("mfa.trbs.helpguide", iamTrustedBrowserTrbsHelpGuide);
		sysConfMap.put("iam.pwd.rec.faq", contactSupportLink);
		Util.writeIntoConfYamlFile(iamConfMap, IAM_OPCONF_YAML);
	}


	/**
	 * Reloads the install values and writes branding and contact properties to the domain file.
	 * The product name is used for three keys: name, rebranded name and browser text. Because
	 * Properties rejects null values, a missing install value throws a NullPointerException before
	 * the file is written, and main stops there.
	 */
	public static void handleZRDomainChanges()
	{
		LOGGER.log(Level.INFO, "About to update file : {0}", ZADOMAINFILEPATH);
		InstallTxt.loadProps();
		Properties newzrprops = new Properties();
		
		newzrprops.put("PRODUCT_NAME", InstallTxt.getProductName());
		newzrprops.put("REBRANDED_PRODUCT_NAME", InstallTxt.getProductName());
		newzrprops.put("BROWSER_TXT", InstallTxt.getProductName());
		newzrprops.put("PRODUCT_EDITION", InstallTxt.getProp("product.edition"));
		// The support mail id is written to three keys and the user mail id to the audit key, so
		// all of them change together when the install values change.
		newzrprops.put("SUPPORT_MAIL_ID", InstallTxt.getProp("support.emailid"));
		newzrprops.put("INTEG_AUDIT_MAIL_ID", InstallTxt.getProp("support.emailid"));
		newzrprops.put("CONTACT_NUMBER", InstallTxt.getProp("contact.number"));
		newzrprops.put("SHARETO_SUPPORT_MAILID", InstallTxt.getProp("support.emailid"));
		newzrprops.put("SALES_MAIL_ID", InstallTxt.getProp("sales.emailid"));
		newzrprops.put("AUDIT_MAIL_ID", InstallTxt.getProp("user.emailid"));
		
		Util.writeIntoPropertyFile(ZADOMAINFILEPATH, newzrprops, false);
		LOGGER.log(Level.INFO, "Successfully updated file : {0}", ZADOMAINFILEPATH);
	}
	
	/**
	 * Not called from main. The property set holds only IS_REBRANDED=false and is written with the
	 * same Util call as handleZRDomainChanges.
	 */
	public static void resetRebranding()
	{
		LOGGER.log(Level.INFO, "About to update file : {0}", ZADOMAINFILEPATH);
				
		Properties newzrprops = new Properties();
		newzrprops.put("IS_REBRANDED", "false");
		
		Util.writeIntoPropertyFile(ZADOMAINFILEPATH, newzrprops, false);
		LOGGER.log(Level.INFO, "Successfully updated file : {0}", ZADOMAINFILEPATH);
		
	}
		
	/**
	 * Sets key to value in every .properties file in the IAM resources directory whose name starts
	 * with filePrefix. For example, the prefix "I18NResources" matches
	 * I18NResources_en.properties. A file is rewritten only when it already has the key with a
	 * non-blank value, so blank or absent keys are never added. Properties.store rewrites the
	 * whole file, which drops the original comments and key order.
	 */
	public static void modifyTextInLangFile(final String filePrefix, final String key, final String value)
    {
        LOGGER.log(Level.INFO, "RebrandHandler ** entering modifyTextInLangFile");
        File dir = new File(REBRAND_DIR);

        // The anonymous filter keeps names that begin with the prefix and end in ".properties".
        // The prefix is final so the filter can capture it.
        File[] files = dir.listFiles(new FilenameFilter() 
        { 
            public boolean accept(File dir, String name) 
            {
                return name.startsWith(filePrefix) && name.endsWith(".properties");
            }
        } );
		
        FileInputStream in = null;
        FileOutputStream out = null;
		Properties props = null;
		boolean toModify;
		// Errors are handled per file: a failure on one file is logged and the loop moves on to
		// the next.
		for(File langFile : files)
		{
			try 
			{
				in = new FileInputStream(langFile);
				props = new Properties();
				props.load(in);
				toModify = false;
				String valString = props.getProperty(key);
				// A value of only whitespace counts as blank, so "   " leaves the file untouched.
				if(valString != null && !valString.trim().equals(""))
				{
					//Modify the prop text
					toModify = true;
					props.put(key,value);
				}
				if(toModify)
				{
					out = new FileOutputStream(langFile);
					props.store(out, null);
					LOGGER.log(Level.INFO, "modifyTextInLangFile ** Successfully modified properties in file "+langFile.getAbsolutePath());
				}
			}
			catch (Exception ie)
			{
				LOGGER.log(Level.SEVERE, "modifyTextInLangFile ** Exception while modifying file "+langFile.getAbsolutePath()+" * Reason : "+ie.getMessage());
				ie.printStackTrace();
			}
			finally
			{
				try
				{
					in.close();
					out.close();
				}
				catch(Exception e){}
			}
		}
		LOGGER.log(Level.INFO, "RebrandHandler ** exiting modifyTextInLangFile");
	}

	/**
	 * Returns the local host name and its address, in the order given by HOST_NAME and IP_ADDRESS.
	 */
	public static List<String> getIpAddress() 
	{
		List<String> hostNameInfo = null;

		InetAddress ip;
		String hostName = null;
		String ipAddress = null;
		try {
			// The list is created before the lookup. If the lookup throws UnknownHostException,
			// the caller gets an empty list rather than null.
			hostNameInfo = new ArrayList<String>();
			ip = InetAddress.getLocalHost();
			hostName = ip.getHostName();
			ipAddress = ip.getHostAddress();
			hostNameInfo.add(hostName);
			hostNameInfo.add(ipAddress);
		} catch (UnknownHostException e) {
			LOGGER.log(Level.SEVERE,"Error while fetching the ip address :: {0}",new Object[]{e.getMessage()});
		}
		// Callers should check the size before reading index 1, because an empty list means the
		// lookup failed.
		return hostNameInfo;
	}
}
