/*
 * Collects the server's file layout, branding strings and configuration keys, all fixed when the
 * class loads from one resolved server home. SERVER_HOME is resolved first from system properties.
 * The path constants and the nested HA paths are then built by joining names onto it. Branding
 * fields pick one of two name and email sets based on the product name from InstallTxt. Static
 * fields are set in declaration order, so a field can only build on fields declared above it. The
 * enums map stored strings to cache, database, IAM service and OS types, and the database enum
 * also carries one configuration handler per engine.
 */
package com.zoho.servicelauncher.util;

import com.zoho.conf.Configuration;
import com.zoho.creator.op.db.util.DBConfigurationHandler;
import com.zoho.creator.op.db.util.MSSQLHandler;
import com.zoho.creator.op.db.util.MySQLHandler;
import com.zoho.creator.op.db.util.PGSQLHandler;
import com.zoho.creator.op.db.variant.MickeyLiteDBVariant;

import java.io.File;
import java.nio.file.Paths;
import java.util.Locale;

public class OPConstants {

	public static final String SUPPORT_EMAIL_ID_TRAIL = "eval@vendor-one.example";
	public static final String ME_PRODUCT_NAME = "AppCreator", ZOHO_PRODUCT_NAME = "Zoho Creator";

	public static final String ME_SALES_EMAIL = "sales@vendor-one.example", ZOHO_SALES_EMAIL = "sales@vendor-two.example";
	public static final String ME_SUPPORT_EMAIL = "support@vendor-one.example", ZOHO_SUPPORT_EMAIL = "support@vendor-two.example";

	/**
	 * Normalization runs before toAbsolutePath, so a leading ".." is kept. For example, the
	 * default "../" with a working directory of /opt/app/bin becomes "/opt/app/bin/..", while
	 * "/opt/app/bin/.." becomes "/opt/app".
	 */
	public static final String SERVER_HOME = Paths.get(fetchSERVER_HOMEValue()).normalize().toAbsolutePath().toString();

	/**
	 * The match is case-sensitive on the "Zoho" prefix, and a null product name gives false. Every
	 * branding choice below depends on this flag.
	 */
	public static final boolean IS_ZOHO_PRODUCT = InstallTxt.getProductName() != null && InstallTxt.getProductName().startsWith("Zoho");
	public static final String PRODUCT_NAME = IS_ZOHO_PRODUCT ? ZOHO_PRODUCT_NAME: ME_PRODUCT_NAME;
	/**
	 * Both fields switch on the same flag, so support and sales addresses always come from the
	 * same vendor set.
	 */
	public static final String SUPPORT_EMAIL = IS_ZOHO_PRODUCT ? ZOHO_SUPPORT_EMAIL : ME_SUPPORT_EMAIL, SALES_EMAIL = IS_ZOHO_PRODUCT ? ZOHO_SALES_EMAIL : ME_SALES_EMAIL;

	// Server home from system properties, falling back to the configured app or server home
	private static String fetchSERVER_HOMEValue() {
		// The keys are tried in this order: an explicit server.home wins over user.dir, the JVM's
		// working directory.
		String[] systemPropertyKeys = { "server.home", "user.dir" };
		// This default is kept only when neither property is set or both are empty.
		String serverHome = ".." + File.separator;
		for (String key : systemPropertyKeys) {
			// An empty value is skipped as if it were absent, so the loop falls through to the
			// next key.
			if (System.getProperty(key) != null && !System.getProperty(key).isEmpty()) {
				serverHome = System.getProperty(key);
				break;
			}
		}
		if (serverHome == null || serverHome.isEmpty()) {
			if(!Configuration.getString("app.home", "").isEmpty()){
				return Configuration.getString("app.home");
			}
			else{
				return Configuration.getString("server.home");
			}
		}
		return serverHome;
	}

	/**
	 * The relative constants used by this and the next three helpers are ordinary static fields
	 * set further down. These helpers therefore return a path ending in "null" if called from a
	 * static initializer before class loading finishes. For example, "/srv/op" gives
	 * "/srv/op/conf/MasterKey".
	 */
	public static String getMasterKeyFilePath(String serverPath) {
		return serverPath + File.separator + MASTER_KEY_CONF;
	}

	public static String getMasterIVFilePath(String serverPath) {
		return serverPath + File.separator + MASTER_IV_CONF;
	}

	public static String getSecurityPrivateKeyPath(String serverPath) {
		return serverPath + File.separator + SECURITY_PRIVATE_KEY_XML;
	}

	public static String getCreatorOpConfPath(String serverPath) {
		return serverPath + File.separator + CREATOR_OP_CONF_JSON;
	}
	
	/**
	 * CONF_PATH already ends with a separator, so the file name is appended directly, giving
	 * SERVER_HOME/conf/server.keystore.
	 */
	public static String getServerKeystorePath(){
		return CONF_PATH + KEYSTORE_FILE_NAME;
	}
	
	/**
	 * This overload builds the same conf/server.keystore layout under a caller-supplied root
	 * instead of SERVER_HOME.
	 */
	public static String getServerKeystorePath(String serverPath){
		return serverPath + File.separator + "conf" + File.separator + KEYSTORE_FILE_NAME;
	}
	
	/**
	 * This points at the running JVM's default truststore under java.home/lib/security.
	 */
	public static String getTrustStorePath(){
		return JAVA_HOME + File.separator + "lib" + File.separator + "security" + File.separator + TRUSTSTORE_FILE_NAME;
	}
	
	/**
	 * Unlike the no-argument form, this places cacerts directly under the given root, with no conf
	 * or lib/security subfolders.
	 */
	public static String getTrustStorePath(String serverPath){
		return serverPath + File.separator + TRUSTSTORE_FILE_NAME;
	}
	
	public static final String JAVA_HOME = System.getProperty("java.home");
	/**
	 * The trailing separator lets the constants below append a file or folder name without adding
	 * one.
	 */
	public static final String CONF_PATH = SERVER_HOME + File.separator +"conf"+ File.separator;
	/**
	 * CREATOR_CONF_PATH has no trailing separator, so the constants built on it add File.separator
	 * themselves.
	 */
	public static final String CREATOR_CONF_PATH = CONF_PATH + "appcreator";
	public static final String OP_UTILITY_CONF_PATH = CONF_PATH + "OPUtility";
	public static final String ROOT_PATH = SERVER_HOME + File.separator + "webapps" + File.separator + "ROOT" + File.separator;
	public static final String INSTALL_TXT = CONF_PATH+"install.txt";
	public static final String DB_PARAMS_CONF = CONF_PATH + "database_params.conf";
	public static final String SERVER_XML = CONF_PATH + "server.xml";
	public static final String SYS_PROP = CONF_PATH + "system_properties.conf";
	public static final String WRAPPER_CONF_FILE = CONF_PATH + "wrapper.conf";
	public static final String WRAPPER_LINUX_CONF_FILE = CONF_PATH + "wrapper_linux.conf";
	public static final String WIN_TRAY_ICON_CONF_PATH = CONF_PATH + "trayicon.conf";
	public static final String CONF_PROPS = CONF_PATH + "configuration.properties";
	public static final String MODULE_XML = CONF_PATH + "module.xml";
	public static final String PRODUCT_CONFIG_XML = CONF_PATH + "product-config.xml";
	public static final String UPDATE_CONF_XML = CONF_PATH + "update_conf.xml";
	public static final String MODULE_STARTSTOP_PROCESSOR_PATH = CONF_PATH + "Persistence" + File.separator + "module-startstop-processors.xml"; //No I18n
	/**
	 * This forces OSType to load and uses its cached OS check. Mac and any other non-Windows
	 * system get the Linux wrapper file.
	 */
	public static final String WRAPPER_CONF = OSType.isWindows() ? WRAPPER_CONF_FILE : WRAPPER_LINUX_CONF_FILE;
	public static final String ZC_PROPERTIES = CREATOR_CONF_PATH + File.separator + "zohocreator.properties";
	public static final String ZCL_SHARDS_PROPERTIES = CREATOR_CONF_PATH + File.separator + "zcl-shards.properties";
	public static final String CACHE_CONF_XML =  CREATOR_CONF_PATH + File.separator + "cache-conf.xml";
	/**
	 * The bundled PostgreSQL data and extension config files are expected under SERVER_HOME/pgsql.
	 */
	public static final String PG_HBA_CONF = SERVER_HOME + File.separator + "pgsql" + File.separator + "data" + File.separator + "pg_hba.conf";
	public static final String PG_CONF = SERVER_HOME + File.separator + "pgsql" + File.separator + "data" + File.separator + "postgresql.conf";
	public static final String PGSQL_EXT_CONF = SERVER_HOME + File.separator + "pgsql" + File.separator + "ext_conf" + File.separator + "00framework_ext.conf";
	public static final String CREATOR_SECURITY_PROPERTIES_XML = ROOT_PATH + "WEB-INF" + File.separator + "security-properties.xml";

	private static final String CREATOR_OP_CONF_JSON = "conf" + File.separator + "CreatorOPConf.json";
	
	private static final String MASTER_KEY_CONF = "conf" + File.separator + "MasterKey", MASTER_IV_CONF = "conf"+ File.separator + "MasterIv";

	private static final String SECURITY_PRIVATE_KEY_XML = "conf" + File.separator + "security-privatekey.xml";
	
	private static final String KEYSTORE_FILE_NAME = "server.keystore";
	
	private static final String TRUSTSTORE_FILE_NAME = "cacerts";

	public static final String ACCOUNTS_BEAN_XML = CONF_PATH + "Accounts" + File.separator + "bean.xml";
	public static final String SAS_UTILS_BEAN_XML = CONF_PATH + "SAS_Utils" + File.separator + "bean.xml";
	public static final String OP_CONF_YAML = CONF_PATH + "onpremise_configurations.yml";
	public static final String APP_ACCOUNT_XML = CONF_PATH + "Accounts" + File.separator + "data" + File.separator + "system" + File.separator + "app-accounts.xml";
	public static final String ORG_XML = CONF_PATH + "Accounts" + File.separator + "data" + File.separator + "system" + File.separator + "org.xml";
	public static final String OAUTH_CONF_YAML = CONF_PATH + "oauth_configurations.yml";
	public static final String OAUTH_XML = CONF_PATH + "Accounts" + File.separator + "data" + File.separator + "oauth" + File.separator + "oauth.xml";
	public static final String IAM_SECURITY_PROPERTIES_XML = SERVER_HOME + File.separator + "webapps" + File.separator + "iam" + File.separator + "WEB-INF" + File.separator + "security-properties.xml";
	public static final String IAM_PORTAL_SECURITY_PROPERTIES_XML = SERVER_HOME + File.separator + "webapps" + File.separator + "iamportal" + File.separator + "WEB-INF" + File.separator + "security-properties.xml";
	public static final String CREATOR_ORG_XML = CONF_PATH + "Accounts" + File.separator + "data" + File.separator + "system" + File.separator + "creator-org.xml";
	public static final String ACCOUNT_NAME = "account_name";
	public static final String ZOHOCREATOR = "ZohoCreator";
	public static final String APP_CODE = "APP_CODE";
	/**
	 * replaceAll treats " " as a regex that matches single spaces only, so "Zoho Creator" becomes
	 * "ZohoCreator" and "AppCreator" is unchanged.
	 */
	public static final String TRIMMED_PRODUCT_NAME = PRODUCT_NAME.trim().replaceAll(" ", "");
	/**
	 * The custom URI scheme follows the same branding flag as PRODUCT_NAME.
	 */
	public static final String REDIRECT_URI = IS_ZOHO_PRODUCT ? "zcreatoronpremiseaccounts://" : "meappcreatoraccounts://";
	public static final String DEFAULT_HTTPS_PORT = "443";
	public static final String TEMP_FILE = SERVER_HOME + File.separator + "op_files" + File.separator + "temp.txt";

	// ZCP IN OP Configuration Key
	public static final String ZCP_CACHE_FACTORY_KEY = "cacheFactory";
	public static final String ZCP_STRATUS_CDN_KEY = "stratusCDNDomain";

	// ZC Configuration Key
	public static final String ZCL_SHARDS_ENABLE_KEY = "load.shards";

	public static final String FILE_STORAGE_FOLDER_NAME = "zcfs";
	public static final String ZC_FILE_STORAGE_FOLDER_PATH_KEY = "zcfsFilePath";

	public static final String CONF_REDIS_HOST_KEY = "redis-server";
	public static final String CONF_REDIS_PORT_KEY = "redis-port";
	public static final String CONF_REDIS_SSL_ENABLED = "redis-ssl";
	public static final String CONF_REDIS_USER_NAME_KEY = "redis-username";
	public static final String CONF_REDIS_PASSWORD_KEY = "redis-password";
	public static final String SERVICE_NAME = "service.name";
	public static final String REDIS = "redis";
	public static final String FG_REDIS = "fg_redis";
	public static final String DB = "db";
	public static final String NONE = "none";
	/**
	 * The fully qualified factory class names are kept as plain strings, so these classes are not
	 * loaded when OPConstants loads.
	 */
	public static final String REDIS_CACHE_FACTORY = "com.zoho.creator.edc.CloudCacheFactory";
	public static final String CACHE_FACTORY_DISABLED = "com.zoho.creator.cache.OnPremiseCacheFactory";

    /**
     * These three values must match the strings held by DBType below, because DBType.getDBType
     * looks types up by exact equality.
     */
    public static final String PGSQL = "postgres";
	public static final String MYSQL = "mysql";
	public static final String MSSQL = "mssql";
	public static final String WORK_ENGINE_CONF_XML = CONF_PATH + "WorkEngine" + File.separator + "conf-files.xml";
	public static final String HTTPS_URL_PREFIX = "https://";
	public static final String IAM_CONTEXT = "/iam";
	public static final String DEFAULT_DB_PORT = "37788";

	/**
	 * These are the JSON field names used in the on-premise configuration document, kept apart
	 * from the flat property keys in the outer class.
	 */
	public static class OPJsonConstants {
		public static final String IS_MULTIPLE_APPSERVER = "isMultipleAppServer";
 		public static final String IS_STANDALONE = "isStandalone";
		public static final String IAM_SERVER_ID = "iamServerId"; //No I18n
		public static final String OS_TYPE = "OSType";
        public static final String PRODUCT_VERSION = "productVersion";
        public static final String HOST_INFO = "hostInfo";
        public static final String CREATOR_URL = "creatorUrl";
        public static final String IAM_URL = "iamUrl";
		public static final String STATIC_SERVER_URL = "staticServerUrl";
		public static final String SCHEDULER_SERVER_ID = "schedulerServerId"; //No I18n
		public static final String DB_CONF = "dbConf";
		public static final String DB_TYPE = "dbType";
		public static final String USERNAME = "username";
		public static final String PASSWORD = "password";
		public static final String HOST_NAME = "hostName";
		public static final String PORT = "port";
		public static final String IS_SSL_ENABLED = "sslEnabled";
		public static final String CACHE_TYPE = "cacheType";
		public static final String REDIS_CONF = "redisConf";
		public static final String SERVER_INFO = "serverInfo";
		public static final String SERVER_ID = "serverId";
		public static final String ALL_SERVERS = "allServers";
		public static final String FILE_STORAGE_DIRECTORY = "fileStorageDir";
		public static final String CONF_VERSION = "confVersion";
		/**
		 * This int NONE is separate from the outer String NONE, so a bare NONE in code depends on
		 * which class is in scope.
		 */
		public static final int NONE = 0;
		/**
		 * VALUE_SEPARATOR is "#" and is used to join several values into one string field.
		 */
		public static final String VALUE_SEPARATOR = "#";
		public static final String SCHEDULER_DISABLE_KEY = "ignore.scheduler";
		public static final String DB_DRIVER_NAME_KEY = "drivername";
		public static final String DB_JDBC_URL_KEY = "url";
		public static final String DB_EXCEPTION_SORTER_CLASS_NAME_KEY = "exceptionsorterclassname";
	}

	/**
	 * Each constant pairs a numeric option with the stored string, and those strings match the
	 * REDIS, DB and NONE constants in the outer class.
	 */
	public enum CacheType {
		REDIS(1, "redis"),
		DB(2, "db"),
		NONE(3, "none");

		/**
		 * option is package-private and has no getter, so only code in this package can read it.
		 */
		final int option;
		private final String value;

		CacheType(int option, String value) {
			this.option = option;
			this.value = value;
		}

		public String getValue() {
			return this.value;
		}

		/**
		 * The lookup is an exact, case-sensitive match. "redis" returns REDIS, "Redis" throws
		 * IllegalArgumentException, and a null value throws NullPointerException from
		 * value.equals.
		 */
		public static CacheType getCacheType(String value) {
			for (CacheType cacheType : values()) {
				if (value.equals(cacheType.value)) {
					return cacheType;
				}
			}
			throw new IllegalArgumentException("Invalid cache type: " + value);
		}
	}

	public enum DBType {
		/**
		 * Each handler is built once when the enum loads, and every caller of getHandler shares
		 * that same instance.
		 */
		PGSQL("postgres", new PGSQLHandler()),
        MYSQL("mysql", new MySQLHandler()),
        MSSQL("mssql", new MSSQLHandler());

        private final String value;
        private final DBConfigurationHandler<? extends MickeyLiteDBVariant> handler;

        DBType(String value, DBConfigurationHandler<? extends MickeyLiteDBVariant> handler) {
            this.value = value;
            this.handler = handler;
        }

		public String getValue() {
            return this.value;
        }

		/**
		 * Like CacheType lookup, this needs a non-null, exact lower-case match such as "postgres".
		 * Any other value throws IllegalArgumentException.
		 */
		public static DBType getDBType(String value) {
            for (DBType dbType : values()) {
                if (value.equals(dbType.value)) {
                    return dbType;
                }
            }
            throw new IllegalArgumentException("Invalid DB type: " + value);
		}

		public DBConfigurationHandler<? extends MickeyLiteDBVariant> getHandler() {
            return this.handler;
        }
    }
	
	/**
	 * Represents the supported IAM service types in the on-premise system.
	 */
	public enum IAMServices {
		/**
		 * The service names are stored in mixed case. getOPConfServiceName lower-cases them, for
		 * example "AaaServer" to "aaaserver".
		 */
		AAA_SERVER("AaaServer"),
		ZOHO_CREATOR("ZohoCreator");
		private final String serviceName;

		IAMServices(String serviceName) {
			this.serviceName = serviceName;
		}

		public String getServiceName() {
			return this.serviceName;
		}

		/**
		 * Returns the service name in lowercase.
		 *
		 * @return the service name in lowercase
		 */
		public String getOPConfServiceName() {
			return getServiceName().toLowerCase();
		}
	}

	public static enum OSType {
		WINDOWS("Windows"),
		LINUX("Linux"),
		MAC("Mac");

		private final String type;

		OSType(String type) {
			this.type = type;
		}

		/**
		 * Overriding toString makes the display name, such as "Windows", the value that getOSType
		 * matches against.
		 */
		public String toString() {
			return this.type;
		}
		
		/**
		 * The match is case-sensitive against "Windows", "Linux" or "Mac", not the constant names.
		 * A null type throws NullPointerException.
		 */
		public static OSType getOSType(String type) {
			for (OSType os : OSType.values()) {
				if (type.equals(os.toString())) {
					return os;
				}
			}
			throw new IllegalArgumentException("Invalid OS type: " + type);
		}

		/**
		 * These fields come after the constants, as Java requires for enums, so they are set after
		 * WINDOWS, LINUX and MAC exist.
		 */
		public static final String OS_NAME = System.getProperty("os.name");
		/**
		 * The check is computed once per JVM. Any name containing "windows" maps to WINDOWS, names
		 * starting with "mac" (for example "Mac OS X") map to MAC, and every other system is
		 * treated as LINUX. Locale.ENGLISH keeps the lower-casing independent of the default
		 * locale.
		 */
		private static final OSType CURRENT_OS = OS_NAME.toLowerCase(Locale.ENGLISH).contains("windows") ? WINDOWS : OS_NAME.toLowerCase(Locale.ENGLISH).startsWith("mac") ? MAC : LINUX;

		public static OSType getCurrentOSType() {
			return CURRENT_OS;
		}

		public static boolean isWindows() {
			return CURRENT_OS == WINDOWS;
		}
	}

	/**
	 * This nested class loads on first use, after OPConstants, so SERVER_HOME is already resolved
	 * when these paths are built.
	 */
	public static class HAConstants {

		/**
		 * The path is written out as SERVER_HOME/conf rather than through CONF_PATH, but it points
		 * to the same folder.
		 */
		public static final String HA_DIR_PATH = OPConstants.SERVER_HOME + File.separator + "conf" + File.separator + "ha";
		public static final String HA_CONF_PATH = OPConstants.SERVER_HOME + File.separator + "conf" + File.separator + "ha.conf";
		public static final String HA_SAMPLE_CONF_PATH = OPConstants.SERVER_HOME + File.separator + "conf" + File.separator + "ha_sample.conf";
		/**
		 * The backup file lives inside the ha folder, while the live and sample conf files sit
		 * directly in conf.
		 */
		public static final String HA_CONF_BACKUP_PATH = HA_DIR_PATH + File.separator + "ha_backup.conf";
		/**
		 * Constructing a File only sets its path; nothing is created on disk here.
		 */
		public static File standbyDownLockFile = new File(OPConstants.SERVER_HOME + File.separator + "conf" + File.separator + "hastandbydown.lock");
		/**
		 * The HA and PostgreSQL tool folders live under SERVER_HOME/tools, not conf.
		 */
		public static final String HA_TOOLS_PATH = OPConstants.SERVER_HOME + File.separator + "tools" + File.separator + "ha";
		public static final String POSTGRES_TOOLS_PATH = OPConstants.SERVER_HOME + File.separator + "tools" + File.separator + "postgres";
	}
}
