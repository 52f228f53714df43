/*
 * Holds the constants of the MAS configuration console. These are relative conf file paths and
 * numeric codes for architecture models, server roles and menu choices. They also include the
 * prompts and banners the console prints, and tables from module ids to module names. Static
 * initializers fill the module maps and the menu-number maps when each class is first initialised.
 * The two methods derive the conf and license paths from the file storage directory, so every
 * server that shares that directory resolves the same locations.
 */
package com.zoho.servicelauncher.mas;

import java.io.File;
import java.util.HashMap;

public class MASConstants {

	/**
	 * Built with the platform separator and holding no base directory, e.g.
	 * conf/customer-config.xml on Unix and conf\customer-config.xml on Windows.
	 */
	static final String CUSTOMER_CONFIG = "conf"+File.separator+"customer-config.xml";
	static final String SECURITY_PRIVATE_KEY_XML = "conf"+File.separator+"security-privatekey.xml";

	/**
	 * LICENSE and SSL reuse the values 1 and 2 that IAM and CREATOR also hold, so a value's
	 * meaning comes only from the call it is passed to.
	 */
	public static final int LICENSE = 1;
	public static final int SSL = 2;

	/**
	 * These field initializers run before the static block at the end of the class, because Java
	 * runs static initializers in textual order; the block fills them, and nothing in this class
	 * clears them.
	 */
	static HashMap<String, String> creatorModules = new HashMap<>();
	static HashMap<String, String> iamModules = new HashMap<>();
	/**
	 * Architecture model codes; package-private, unlike the public role and file codes.
	 */
	static final int SINGLE_APP_SERVER_MODEL = 1;
	static final int NON_STANDALONE_MODEL = 2;
	public static final int IAM = 1;
	public static final int CREATOR = 2;

	/**
	 * Menu and choice codes for the interactive console. Several groups reuse the same numbers:
	 * STANDALONE_ARCH, CREATOR_SERVER, VIEW_CONF, POSTGRES and REDIS_TYPE are all 1, so a value
	 * has meaning only together with the prompt it answers.
	 */
	public static class UIOptions{
		/**
		 * Numbered in the order of the two choices in ScriptConsoleTexts.ARCH_OPT.
		 */
		static final int STANDALONE_ARCH = 1;
		static final int NON_STANDALONE_ARCH = 2;
		/**
		 * Match the order of SM_OPTIONS: 1 for the Creator server, 2 for the IAM server.
		 */
		static final int CREATOR_SERVER = 1;
		static final int IAM_SERVER = 2;
		/**
		 * Codes 1 to 10 follow the lines of COMMON_CONF. ARCH_CHANGE, REVERSE_SYNC and EXIT have
		 * no fixed menu number; they are printed through the {0} templates WARM_START_OPTIONS,
		 * COLD_START_OPTIONS_2 and EXIT.
		 */
		static final int VIEW_CONF = 1;
		static final int CREATOR_HOST_INFO = 2;
		static final int IAM_HOST_INFO = 3;
		static final int STATIC_SERVER_HOST_INFO = 4;
		static final int INSTANCE_HOST_INFO = 5;
		static final int SCHEDULER = 6;
		static final int CACHE = 7;
		static final int DB = 8;
		static final int FS_PATH = 9;
		static final int REDIS = 10;
		static final int ARCH_CHANGE = 11;
		static final int REVERSE_SYNC = 12;
		static final int EXIT = 13;
		/**
		 * Follow DB_CONF_CHOOSE_TYPE: 1 for PostgreSQL, 2 for MySQL.
		 */
		static final int POSTGRES = 1;
		static final int MYSQL = 2;
		/**
		 * Follow CACHE_CONF_CHOOSE_TYPE: 1 for Redis, 2 for DB.
		 */
		static final int REDIS_TYPE = 1;
		static final int DB_TYPE = 2;
		/**
		 * Translate the number a user types into an option code; HashMap.get returns null for a
		 * number that has no entry, such as 11 in the Creator map or 6 in the IAM map.
		 */
		static HashMap<Integer, Integer> creatorOptionsMap = new HashMap<Integer, Integer>();
		static HashMap<Integer, Integer> iamOptionsMap = new HashMap<Integer, Integer>();

		static{
			// Creator menu numbers map to equal codes, e.g. typing 7 gives CACHE, which is also 7.
			creatorOptionsMap.put(1,VIEW_CONF);
			creatorOptionsMap.put(2,CREATOR_HOST_INFO);
			creatorOptionsMap.put(3,IAM_HOST_INFO);
			creatorOptionsMap.put(4,STATIC_SERVER_HOST_INFO);
			creatorOptionsMap.put(5,INSTANCE_HOST_INFO);
			creatorOptionsMap.put(6,SCHEDULER);
			creatorOptionsMap.put(7,CACHE);
			creatorOptionsMap.put(8,DB);
			creatorOptionsMap.put(9,FS_PATH);
			creatorOptionsMap.put(10,REDIS);


			// The IAM menu is shorter and skips some options, so numbers and codes part ways after
			// 3. Typing 4 gives INSTANCE_HOST_INFO (5) and typing 5 gives DB (8), matching the
			// lines of STANDALONE_IAM_OPTIONS.
			iamOptionsMap.put(1,VIEW_CONF);
			iamOptionsMap.put(2,CREATOR_HOST_INFO);
			iamOptionsMap.put(3,IAM_HOST_INFO);
			iamOptionsMap.put(4,INSTANCE_HOST_INFO);
			iamOptionsMap.put(5,DB);
		}
	}

	/**
	 * Text the console prints. Strings containing {0} or {1} are templates whose placeholders the
	 * caller fills. For example, DB_CONF_DONE_INFO takes a host and a port, and
	 * SCHEDULE_SERVER_CONFIGURED_ALREADY takes a host and an installation directory.
	 */
	public static class ScriptConsoleTexts{
		static final String ARCH_OPT = "                  --------- Choose Architecture Model ---------\n "+
		"                      1. Standalone Model (Recommended for Heavy load requirements) \n"+
		"                       2. Non-Standalone Model";
		/**
		 * SM_INFO and NSM_INFO give the required setup order for each model. The first
		 * installation is configured and started before any additional server, and additional
		 * servers take their settings from it.
		 */
		static final String SM_INFO = "       Standalone Model      : Install Creator in a machine, run this script & configure as Standalone IAM and start the service\n"+
									  "                               Then install Creator in another machine, run this script & configure as Standalone Creator and start the service\n"+
									  "                               Then install Creator in all the other machines and run this script & configure as additional server. Configurations done in the first standalone Creator installation will be used automatically!\n";
		static final String NSM_INFO = "       Non-Standalone Model  : Install Creator in a machine, run this script & configure it as MAS non-standalone mode and start the service\n"+
									  "                               Then install Creator in all the other machines and and run this script & configure as additional server. Configurations done in the first installation will be used automatically!\n\n"+
									  "                               In both cases IAM redirection should be handled in Load Balancer\n";

		static final String SM_OPTIONS = "   1. Configure as Creator Server \n   2. Configure as IAM Server\n";

		static final String COMMON_CONF = "   "+"**********  Creator Configuration  ***********\n\n"+
										"           1. View all Configurations\n"+
										"           2. Update Creator URL\n"+
										"           3. Update IAM URL\n"+
										"           4. Update Static Server URL\n"+
										"           5. Modify Installation Details\n"+
										"           6. Scheduler configuration\n"+
										"           7. Change Cache Type\n"+
										"           8. Update DB Configuration\n"+
										"           9. Modify File Storage Path\n"+
										"          10. Update Redis Server Details\n";

		/**
		 * The {0} here is left to the caller because these options have no fixed number in
		 * COMMON_CONF or STANDALONE_IAM_OPTIONS.
		 */
		static final String WARM_START_OPTIONS ="           {0}. Reverse Sync Configurations\n";
		static final String COLD_START_OPTIONS_2 = "           {0}. Change MAS Model\n";
		static final String STANDALONE_IAM_OPTIONS = "       *********  IAM Configuration *********\n\n"+
													 "           1. View all Configurations\n"+
													 "           2. Update Creator URL\n"+
													 "           3. Update IAM URL\n"+
													 "           4. Modify Installation Details\n"+
													 "           5. Update DB Configuration\n";

		static final String EXIT = "           {0}. Exit";

		static final String USE_MAS = "Switch to Multiple App Server Mode? (Y/N)";
		/**
		 * A separator followed by indentation; the *_TITLE banners below end with the same
		 * indentation, so the prompt printed after a banner starts indented.
		 */
		static final String LINES = "\n----------------------------------------------------------------------------------------------------------------------------------------------------------"
									+ "\n                      ";
		static final String SA_CONFIGURED_ALREADY = "\nThis server is already configured as standalone {0}!";
		static final String SA_AC_DONE = "This installation is configured to be used as Creator!";
		static final String SEC_CONFIRMATION = "Is this an additional Creator Server(First installation already done & configured as Creator and started. This is an additional server)? (Y/N)";
		static final String COLD_START_INITIAL_SERVER_ONCE = "Please start the first installation of Creator server once and then configure other Creator servers!\n";
		static final String SA_IAM_DONE = "This installation is configured to be used as IAM!";
		static final String NSA_CONFIRMATION ="Note : \n   You are trying to upgrade your existing Single App Server setup to Multiple App Server Mode.\n   Is this your old server? (Y/N)";

		/**
		 * Each banner is a separator, a heading, a second separator and then indentation.
		 */
		static final String CHI_TITLE = "\n----------------------------------------------------------------------------------------------------------------------------------------------------------"+
											   "\n                      Creator URL Configuration"+
											   "\n----------------------------------------------------------------------------------------------------------------------------------------------------------"+
											   "\n                      ";
		static final String CHI_NOTE = "****** NOTE : Load balancer URL should be configured as the Creator URl *****";
		static final String CHI_INPUT_NEEDED = "Please enter the Creator Access URL (Eg: https://creator.com:8443, https://creator.com) :";
		static final String CHI_CMN_CONFIRMATION = "Use same URL for IAM? (Y/N)";
		static final String CHI_IAM_CONF_CONFIRMATION = "Configure IAM URL? (Y/N)";
		static final String CHI_CMN_NOTE = "****** NOTE : If a common URL is configured in MAS Mode, You'll have to redirect all requests to /iam urls to IAM server in the load balancer ******";

		static final String IHI_TITLE = "\n----------------------------------------------------------------------------------------------------------------------------------------------------------"+
				   							   "\n                      IAM Host Info Configuration"+
				   							   "\n----------------------------------------------------------------------------------------------------------------------------------------------------------"+
				   							   "\n                      ";
		static final String IHI_INPUT_NEEDED = "Please enter the IAM URL(Eg: https://iam.com:8443, https://iam.com) :";

		static final String SHI_TITLE = "\n----------------------------------------------------------------------------------------------------------------------------------------------------------"+
										"\n                      Static Server Info Configuration"+
										"\n----------------------------------------------------------------------------------------------------------------------------------------------------------"+
										"\n                      ";
		static final String SHI_CONFIRMATION = "Using a separate static server for serving static content? (Y/N)";
		static final String SHI_INPUT_NEEDED = "Please enter the Static Server URL :";

		static final String II_TITLE = "\n----------------------------------------------------------------------------------------------------------------------------------------------------------"+
										"\n                      Installation Info"+
										"\n----------------------------------------------------------------------------------------------------------------------------------------------------------"+
										"\n                      ";
		static final String II_LOCAL_ADDRESS = "\n Local address : {0}";
		static final String II_HOST_CONFIRMATION = "Please confirm if the above is the Hostname/IP of this machine. (Y/N)";
		static final String II_HOST_INPUT_NEEDED = "\nPlease enter this machine's HostName/IP :";
		static final String II_PORT = "\n Service listening port : {0}";
		static final String II_PORT_CONFIRMATION = "Creator service is configured to listen in the above port.\nUse the same port? (Y/N)";
		static final String II_PORT_INPUT_NEEDED = "\nPlease enter the port for this installation(port in which the installation will listen in this server machine) :";

		static final String DB_CONF_TITLE = "\n----------------------------------------------------------------------------------------------------------------------------------------------------------"+
											"\n                      Database Configuration"+
											"\n----------------------------------------------------------------------------------------------------------------------------------------------------------"+
											"\n                      ";
		/**
		 * DB_NOTE and DB_CONF_MODIFY_CONFIRMATION both warn that changing DB details after cold
		 * start may lose data.
		 */
		static final String DB_NOTE = "\n****** IMPORTANT : If DB info is changed after cold start, all the data might be lost. Please configure it with at-most care ******";
		static final String DB_CONF_DONE_INFO = "Configured DB info :: Host/IP:{0}  port:{1}";
		static final String DB_CONF_MODIFY = "Modify the host/port for DB Connection? (Y/N)";
		static final String DB_CONF_MODIFY_CONFIRMATION = "****** IMPORTANT : If DB is changed after cold start, all the data might be lost ******";
		static final String USE_EXISTING_DB_CONF = "Use the existing DB Configuration? (Y/N)";
		static final String IS_EXTERNAL_DB = "Use a Database which you have already installed separately? (Y/N)";
		static final String DB_CONF_CHOOSE_TYPE = "Choose DB Type :\n  1. PostgreSQL\n  2. MySQL";
		static final String DB_HOSTNAME = "Enter DB Hostname/IP(it should be reachable from all servers) : ";
		static final String DB_PORT = "Enter DB port : ";
		static final String DB_USERNAME = "Enter DB username : ";
		static final String DB_PASSWORD = "Enter DB user's password : ";
		static final String DB_USE_BUNDLED_CONFIRMATION = "Use PGSQL from this installation as DataBase? (Y/N)";
		static final String CACHE_CONF_TITLE = "\n----------------------------------------------------------------------------------------------------------------------------------------------------------"+
											   "\n                      Cache Configuration"+
											   "\n----------------------------------------------------------------------------------------------------------------------------------------------------------"+
											   "\n                      ";
		static final String CACHE_CONF_CHOOSE_TYPE = "Choose the cache option to be used : \n  1. Redis \n  2. DB \n";
		static final String CACHE_CONF_DB_WARNING = "\n****** IMPORTANT : DB cache type might cause inconsistencies in production environment. So it is not recommended for production setup ******";
		static final String CACHE_CONF_DB_CONFIRMATION = "Configure DB as Cache type? (Y/N)";
		static final String REDIS_CONF_TITLE = "\n----------------------------------------------------------------------------------------------------------------------------------------------------------"+
				   								"\n                      Configuring Redis Info"+
				   								"\n----------------------------------------------------------------------------------------------------------------------------------------------------------"+
				   								"\n                      ";
		static final String CHANGE_TO_REDIS = "Redis is not the current cache Option. Change to Redis now? (Y/N)";
		static final String UPDATE_REDIS_SERVER_INFO = "Modify Redis server Info? (Y/N)";
		static final String INPUT_REDIS_IP = "Enter Redis server Hostname/IP : ";
		static final String INPUT_REDIS_PORT = "Enter Redis server Port : ";
		static final String INPUT_REDIS_USER_NAME = "Enter Redis server username : ";
		static final String INPUT_REDIS_PASSWORD = "Enter Redis server password : ";
		static final String SCHEDULER_CONF_TITLE = "\n----------------------------------------------------------------------------------------------------------------------------------------------------------"+
											   	   "\n                      Configuring Scheduler Server"+
											   	   "\n----------------------------------------------------------------------------------------------------------------------------------------------------------"+
											   	   "\n                      ";
		/**
		 * Paired with SCHEDULE_SERVER_CONFIGURED_ALREADY, which names the host and installation
		 * directory already holding the scheduler role.
		 */
		static final String SCHEDULER_USAGE_NOTE = "\n****** IMPORTANT : In Multiple App Servers setup, we should use (only)one server for scheduler operations ******";
		static final String SCHEDULE_ENGINE_ENABLED = "Schedule Engine is Enabled in this server!";
		static final String DISABLE_SCHEDULE_ENGINE = "Disable schedule engine in this server? (Y/N)";
		static final String SCHEDULE_SERVER_CONFIGURED_ALREADY = " Configured scheduler server host: {0} Installation_Dir:{1}\nThe above server is already configured to be used for scheduler operations\nPlease disable scheduler in that server first to enable another server to be used for scheduled operations!";
		static final String USE_AS_SCHEDULER_SERVER = "Use this server for scheduler operations? (Y/N) ";
		static final String SCHEDULER_NOT_CONFIGURED_YET = "\n****** NOTE : Seems a server is yet to be configured to be used for scheduler operations. Please configure any one of the servers before using the product ******\n";
		static final String FS_TITLE = "\n----------------------------------------------------------------------------------------------------------------------------------------------------------"+
									   "\n                      Configuring File Storage Path"+
									   "\n----------------------------------------------------------------------------------------------------------------------------------------------------------"+
										"\n                      ";
		/**
		 * The path must be a folder shared by every server, because getSharedConfPath and
		 * getSharedLicensePath build the shared conf and license paths from it.
		 */
		static final String ENTER_FS_PATH ="Please enter the mount path of network shared disk/folder to use for file storage : ";
		/**
		 * The {0} takes the directory that was checked; CHECK_FS_FOLDER gives the follow-up
		 * advice.
		 */
		static final String FS_NOT_REACHABLE = "File Storage dir : {0} \nThe above file storage directory unreachable.";
		static final String FS_SERVER_HOME_ENTERED = "Seems Service installation path is specified!";
		static final String USE_FS = "Is this the network shared folder to be used by all the servers in MAS for File Storage? (Y/N)";
		static final String FS_CS_RECONFIGURE_CONFIRMATION = "Seems initial cold start is not done. Do you want to reconfigure the File Storage Path?(Y/N)";
		static final String CHECK_FS_FOLDER = "Please ensure it is properly shared and reachable and try again.";

		static final String TRY_AGAIN = "\nPlease try again!";
	}

	/**
	 * Module ids are String keys, not integers, so a lookup must pass the id as text, e.g. "120"
	 * rather than 120. Creator and IAM modules are kept in separate maps.
	 */
	static
	{
		creatorModules.put("70","CustomView");
		creatorModules.put("90","WorkEngine");
		creatorModules.put("112","ZCL");
		creatorModules.put("115","Deluge");
		creatorModules.put("120","appcreator");
		creatorModules.put("140","appcreatorgen");
		creatorModules.put("145","platform");
		creatorModules.put("146","PushNotifier");
		creatorModules.put("161","Canvas");

		iamModules.put("80","Accounts");

	}
	/**
	 * Joins the file storage directory and conf with the platform separator, e.g. a storage
	 * directory of /mnt/share gives /mnt/share/conf on Unix. The path is recomputed on each call
	 * rather than cached.
	 */
	public static String getSharedConfPath()
	{
		return MASUtil.getFileStorageDirectory()+File.separator+"conf";
	}


	/**
	 * Path of the license file in the shared conf directory, which is accessible from
	 * all the MAS servers.
	 */
	public static String getSharedLicensePath()
	{
		// Continuing the same example, /mnt/share gives /mnt/share/conf/license.xml.
		return getSharedConfPath() + File.separator+"license.xml";
	}
}
