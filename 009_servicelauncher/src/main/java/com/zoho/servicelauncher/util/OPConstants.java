/*
 * Holds fixed file paths, configuration keys and product strings for the service launcher. Its
 * static initialiser first resolves the install root from JVM system properties. The conf,
 * webapps, pgsql and HA paths are then built from that root, so the order of the declarations is
 * the order in which they are computed. Product name, support and sales addresses and the redirect
 * scheme each pick between two fixed values using one flag derived from the installed product
 * name. Nested enums map OS names, database kinds, service names and cache kinds to strings, and
 * three of them parse those strings back, throwing IllegalArgumentException on unknown input.
 */
package com.zoho.servicelauncher.util;

import com.zoho.conf.Configuration;

import java.io.File;
import java.nio.file.Paths;
import java.util.Locale;

public class OPConstants {
       public static final String SUPPORT_EMAIL_ID_TRAIL = "trial-support@vendor-one.example";
       /**
        * One value per product variant; PRODUCT_NAME, SUPPORT_EMAIL and SALES_EMAIL further down
        * pick one of each pair when the class loads.
        */
       public static final String ME_PRODUCT_NAME = "AppCreator";
       public static final String ZOHO_PRODUCT_NAME = "Zoho Creator";
       
       public static final String ME_SUPPORT_EMAIL = "support@vendor-one.example";
       public static final String ZOHO_SUPPORT_EMAIL = "onprem-support@vendor-two.example";
       
       public static final String ME_SALES_EMAIL = "sales@vendor-one.example";
       public static final String ZOHO_SALES_EMAIL = "onprem-sales@vendor-two.example";
       
       /**
        * Blank final assigned exactly once by the static block below; static initialisers run in
        * textual order, so it is set before CONF_PATH and the other derived paths read it.
        */
       public static final String SERVER_HOME;
       static {
              // Default used when neither property is set: the parent of the working directory,
              // still relative at this point.
              String path = ".." + File.separator;
              // Checked in this order, so server.home wins over user.dir; a property set to an
              // empty string is treated like an unset one and skipped.
              String[] propertyNames = { "server.home", "user.dir" };
              for (String propertyName : propertyNames) {
                     if (System.getProperty(propertyName) != null && !System.getProperty(propertyName).isEmpty()) {
                           path = System.getProperty(propertyName);
                           break;
                     }
              }

              if (path == null || path.isEmpty()) {
                     path = Configuration.getString("app.home", "").isEmpty() ? Configuration.getString("server.home") : Configuration.getString("app.home");
              }

              // normalize removes '.' and 'name/..' segments before the path is made absolute, so
              // server.home '/opt/app/./bin/..' becomes '/opt/app'; a relative value is resolved
              // against the process working directory.
              SERVER_HOME = Paths.get(path).normalize().toAbsolutePath().toString();
       }
       /**
        * False when InstallTxt reports no product name; otherwise true only if that name begins
        * with the prefix tested here, and the comparison is case-sensitive.
        */
       public static final boolean IS_ZOHO_PRODUCT = InstallTxt.getProductName() != null && InstallTxt.getProductName().startsWith("Zoho");
       public static final String PRODUCT_NAME = IS_ZOHO_PRODUCT ? ZOHO_PRODUCT_NAME : ME_PRODUCT_NAME;
       
       public static final String SUPPORT_EMAIL = IS_ZOHO_PRODUCT ? ZOHO_SUPPORT_EMAIL : ME_SUPPORT_EMAIL;
       
       public static final String SALES_EMAIL = IS_ZOHO_PRODUCT ? ZOHO_SALES_EMAIL : ME_SALES_EMAIL;
       
       /**
        * The running JVM's own home directory, used by getTrustStorePath to locate its default
        * trust store.
        */
       public static final String JAVA_HOME = System.getProperty("java.home");
       /**
        * Ends with a separator, so file names below are appended directly, e.g. '/opt/app/conf/'
        * plus 'install.txt'; CREATOR_CONF_PATH does not end with one, so its children add
        * File.separator themselves.
        */
       public static final String CONF_PATH = SERVER_HOME + File.separator + "conf" + File.separator;
       public static final String CREATOR_CONF_PATH = CONF_PATH + "appcreator";
       public static final String ROOT_PATH = SERVER_HOME + File.separator + "webapps" + File.separator + "ROOT" + File.separator;
       public static final String INSTALL_TXT = CONF_PATH + "install.txt";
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
       public static final String MODULE_STARTSTOP_PROCESSOR_PATH = CONF_PATH + "Persistence" + File.separator + "module-startstop-processors.xml";
       /**
        * Reading OSType here initialises that enum, and with it the OS detection, while this class
        * is still loading.
        */
       public static final String WRAPPER_CONF = OSType.isWindows() ? WRAPPER_CONF_FILE : WRAPPER_LINUX_CONF_FILE;
       public static final String ZC_PROPERTIES = CREATOR_CONF_PATH + File.separator + "zohocreator.properties";
       public static final String ZCL_SHARDS_PROPERTIES = CREATOR_CONF_PATH + File.separator + "zcl-shards.properties";
       public static final String CACHE_CONF_XML = CREATOR_CONF_PATH + File.separator + "cache-conf.xml";
       public static final String PG_HBA_CONF = SERVER_HOME + File.separator + "pgsql" + File.separator + "data" + File.separator + "pg_hba.conf";
       public static final String PG_CONF = SERVER_HOME + File.separator + "pgsql" + File.separator + "data" + File.separator + "postgresql.conf";
       public static final String PGSQL_EXT_CONF = SERVER_HOME + File.separator + "pgsql" + File.separator + "ext_conf" + File.separator + "00framework_ext.conf";
       public static final String CREATOR_SECURITY_PROPERTIES_XML = ROOT_PATH + "WEB-INF" + File.separator + "security-properties.xml";
       /**
        * These relative names are joined to a home directory passed to the helper methods below,
        * not to SERVER_HOME, so the result depends on the caller's argument.
        */
       private static final String CREATOR_OP_CONF_JSON = "conf" + File.separator + "CreatorOPConf.json";
       private static final String MASTER_KEY_CONF = "conf" + File.separator + "MasterKey";
       private static final String MASTER_IV_CONF = "conf" + File.separator + "MasterIv";
       private static final String SECURITY_PRIVATE_KEY_XML = "conf" + File.separator + "security-privatekey.xml";
       private static final String KEYSTORE_FILE_NAME = "server.keystore";
       private static final String TRUSTSTORE_FILE_NAME = "cacerts";
       public static final String OP_CONF_YAML = CONF_PATH + "onpremise_configurations.yml";
       public static final String APP_ACCOUNT_XML = CONF_PATH + "Accounts" + File.separator + "data" + File.separator + "system" + File.separator + "app-accounts.xml";
       public static final String ORG_XML = CONF_PATH + "Accounts" + File.separator + "data" + File.separator + "system" + File.separator + "org.xml";
       public static final String OAUTH_CONF_YAML = CONF_PATH + "oauth_configurations.yml";
       
       public static final String OAUTH_XML = CONF_PATH + "Accounts" + File.separator+"data"+File.separator+"oauth"+File.separator + "oauth.xml";
       public static final String IAM_SECURITY_PROPERTIES_XML = SERVER_HOME+ File.separator+ "webapps" + File.separator + "iam" + File.separator + "WEB-INF"+ File.separator+"security-properties.xml";
       public static final String IAM_PORTAL_SECURITY_PROPERTIES_XML = SERVER_HOME+ File.separator+ "webapps" + File.separator + "iamportal" + File.separator + "WEB-INF"+ File.separator+"security-properties.xml";
       
       public static final String ACCOUNT_NAME = "account_name";
       public static final String ZOHOCREATOR = "ZohoCreator";
       public static final String APP_CODE = "APP_CODE";
       /**
        * Strips only space characters, because the regex is a single space: 'Ab Cd' gives 'AbCd',
        * while tabs or other whitespace inside the name are kept.
        */
       public static final String TRIMMED_PRODUCT_NAME = PRODUCT_NAME.trim().replaceAll(" ", "");
       
       /**
        * Custom URI scheme chosen by the same product flag as the names and addresses above.
        */
       public static final String REDIRECT_URI = IS_ZOHO_PRODUCT ? "zcreatoronpremiseaccounts://" : "meappcreatoraccounts://";

       public static final String DEFAULT_HTTPS_PORT = "443";
       
       public static final String TEMP_FILE = SERVER_HOME + File.separator + "op_files" + File.separator + "temp.txt";
       
       public static final String WORK_ENGINE_CONF_XML = CONF_PATH + "WorkEngine" + File.separator + "conf-files.xml";
       
       public static final String HTTPS_URL_PREFIX = "https://";
       
       public static final String IAM_CONTEXT = "/iam";
       
       /**
        * Held as a string, matching the String port parameter of DBType.getJdbcURL, which parses
        * it.
        */
       public static final String DEFAULT_DB_PORT = "37788";
       
       public static final String ZCP_CACHE_FACTORY_KEY = "cacheFactory";
       public static final String ZCP_STRATUS_CDN_KEY = "stratusCDNDomain";
       
       public static final String ZCL_SHARDS_ENABLE_KEY = "load.shards";
       public static final String FILE_STORAGE_FOLDER_NAME = "zcfs";
       public static final String ZC_FILE_STORAGE_FOLDER_PATH_KEY = "zcfsFilePath";
       public static final String CONF_REDIS_HOST_KEY = "redis-server";
	   public static final String CONF_REDIS_PORT_KEY = "redis-port";
       public static final String CONF_REDIS_USER_NAME_KEY = "redis-username";
	   public static final String CONF_REDIS_PASSWORD_KEY = "redis-password";
	   public static final String SERVICE_NAME = "service.name";
       /**
        * Cache type names; CacheType below reuses REDIS, DB and NONE as its string values, but
        * FG_REDIS has no CacheType constant, so CacheType.getCacheType rejects it.
        */
       public static final String REDIS = "redis";
       public static final String FG_REDIS = "fg_redis";
       public static final String DB = "db";
       public static final String NONE = "none";
       /**
        * Fully qualified class names kept as plain strings, so this class needs no compile-time
        * reference to those classes.
        */
       public static final String REDIS_CACHE_FACTORY = "com.zoho.creator.edc.CloudCacheFactory";
       public static final String CACHE_FACTORY_DISABLED = "com.zoho.creator.cache.OnPremiseCacheFactory";
       
       /**
        * Same text as the values of DBType.PGSQL and DBType.MYSQL, so either constant can be
        * passed to DBType.getDBType.
        */
       public static final String PGSQL = "postgres";
       public static final String MYSQL = "mysql";
       /**
        * String keys and markers used with the JSON configuration. Its NONE is an int and is
        * distinct from the outer class's String NONE, so references must be qualified to get the
        * intended one.
        */
       public static class OPJsonConstants {
              public static final String IS_MULTIPLE_APPSERVER = "isMultipleAppServer";
              public static final String IS_STANDALONE = "isStandalone";
              public static final String IAM_SERVER_ID = "iamServerId";
              public static final String OS_TYPE = "OSType";
              public static final String PRODUCT_VERSION = "productVersion";
              public static final String HOST_INFO = "hostInfo";
              public static final String CREATOR_URL = "creatorUrl";
              public static final String IAM_URL = "iamUrl";
              public static final String STATIC_SERVER_URL = "staticServerUrl";
              public static final String SCHEDULER_SERVER_ID = "schedulerServerId";
              public static final String DB_CONF = "dbConf";
              public static final String DB_TYPE = "dbType";
              public static final String USERNAME = "username";
              public static final String PASSWORD = "password";
              public static final String HOST_NAME = "hostName";
              public static final String PORT = "port";

              public static final String CACHE_TYPE = "cacheType";
              public static final String REDIS_CONF = "redisConf";

              public static final String SERVER_INFO = "serverInfo";

              public static final String SERVER_ID = "serverId";
              public static final String FILE_STORAGE_DIRECTORY = "fileStorageDir";
              public static final String ALL_SERVERS = "allServers";

              public static final String CONF_VERSION = "confVersion";

              public static final int NONE = 0;
              
              public static final String VALUE_SEPARATOR = "#";
              public static final String SCHEDULER_DISABLE_KEY = "ignore.scheduler";

              public static final String START_DB_SERVER = "StartDBServer";
              public static final String DS_ADAPTER = "DSAdapter";

              public static final String DB_NAME = "DBName";
              /**
               * USERNAME and DB_USER_NAME_KEY share the text 'username', and PASSWORD and
               * DB_PASSWORD_KEY share 'password', so both spellings address the same entry.
               */
              public static final String DB_DRIVER_NAME_KEY = "drivername";
              public static final String DB_USER_NAME_KEY = "username";
              public static final String DB_PASSWORD_KEY = "password";
              public static final String DB_JDBC_URL_KEY = "url";
              public static final String DB_EXCEPTION_SORTER_CLASS_NAME_KEY = "exceptionsorterclassname";

       }
       
       /**
        * Paths for the HA setup, all rooted at SERVER_HOME; as a nested class it is initialised on
        * first use, by which time OPConstants has already set SERVER_HOME.
        */
       public static class HAConstants {
              public static final String HA_DIR_PATH = SERVER_HOME + File.separator + "conf" + File.separator + "ha";
              public static final String HA_CONF_PATH = SERVER_HOME + File.separator + "conf" + File.separator + "ha.conf";
              public static final String HA_SAMPLE_CONF_PATH = SERVER_HOME + File.separator + "conf" + File.separator + "ha_sample.conf";
              /**
               * The backup sits inside the ha directory, not next to ha.conf.
               */
              public static final String HA_CONF_BACKUP_PATH = HA_DIR_PATH + File.separator + "ha_backup.conf";
              /**
               * Only a File handle; constructing it does not create the lock file on disk. The
               * field is not final, so it can be reassigned at runtime.
               */
              public static File standbyDownLockFile = new File(SERVER_HOME + File.separator + "conf" + File.separator + "hastandbydown.lock");
              public static final String HA_TOOLS_PATH = SERVER_HOME + File.separator + "tools" + File.separator + "ha";
              public static final String POSTGRES_TOOLS_PATH = SERVER_HOME + File.separator + "tools" + File.separator + "postgres";
       }

       public enum OSType {
              WINDOWS("Windows"), LINUX("Linux"), MAC("Mac");

              private final String type;
              /**
               * Read once when the enum is initialised; it must be declared before CURRENT_OS,
               * which reads it during the same static initialisation.
               */
              public static final String OS_NAME = System.getProperty("os.name");
              /**
               * Lower-cased with Locale.ENGLISH so the test does not depend on the default locale.
               * Any name containing 'windows' maps to WINDOWS and any starting with 'mac' maps to
               * MAC; everything else, for example 'Linux' or 'SunOS', falls back to LINUX.
               */
              private static final OSType CURRENT_OS = OS_NAME.toLowerCase(Locale.ENGLISH).contains("windows") ? WINDOWS : (OS_NAME.toLowerCase(Locale.ENGLISH).startsWith("mac") ? MAC : LINUX);

              OSType(String type) {
                     this.type = type;
              }

              @Override
              public String toString() {
                     return type;
              }

              /**
               * Case-sensitive match against the labels 'Windows', 'Linux' and 'Mac'; 'windows' or
               * any other text throws IllegalArgumentException, and null throws
               * NullPointerException from the equals call.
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
               * Returns the value fixed when the enum loaded; os.name is not read again.
               */
              public static OSType getCurrentOSType() {
                     return CURRENT_OS;
              }

              public static boolean isWindows() {
                     return CURRENT_OS == OSType.WINDOWS;
              }
       }

       public enum DBType {
              /**
               * Each constant carries its config value, JDBC driver class, URL subprotocol and the
               * query parameters that getJdbcURL appends.
               */
              PGSQL("postgres", "org.postgresql.Driver", "postgresql", "charSet=UTF-8"), MYSQL("mysql", "com.mysql.jdbc.Driver", "mysql", "useUnicode=true&characterEncoding=UTF-8");

              private final String value;
              private final String driverName;
              private final String jdbcUrlDbType;
              private final String jdbcParams;

              private DBType(String value, String driverName, String jdbcUrlDbType, String jdbcParams) {
                     this.value = value;
                     this.driverName = driverName;
                     this.jdbcUrlDbType = jdbcUrlDbType;
                     this.jdbcParams = jdbcParams;
              }

              public String getValue() {
                     return value;
              }

              public String getDriverName() {
                     return driverName;
              }

              public String getJdbcURL(String host, String port) {
                     return "jdbc:" + jdbcUrlDbType + "://" + host + ( port!=null && (Integer.parseInt(port) == 443 || Integer.parseInt(port) > 1024) ? ":" + port : "" ) + "/CreatorDB?" + jdbcParams;
              }

              /**
               * Matches the lower-case config value such as 'postgres' exactly, not the enum name
               * 'PGSQL'; unknown values throw IllegalArgumentException and null throws
               * NullPointerException.
               */
              public static DBType getDBType(String value) {
                     for (DBType dbType : DBType.values()) {
                           if (value.equals(dbType.value)) {
                                  return dbType;
                           }
                     }

                     throw new IllegalArgumentException("Invalid DB type: " + value);
              }
       }

       /**
        * Joins homeDir to the relative conf path, so '/opt/app' gives '/opt/app/conf/MasterKey'
        * where the separator is '/'. A trailing separator on homeDir is not removed and yields a
        * doubled one.
        */
       public static String getMasterKeyFilePath(String homeDir) {
              return homeDir + File.separator + MASTER_KEY_CONF;
       }

       public static String getMasterIVFilePath(String homeDir) {
              return homeDir + File.separator + MASTER_IV_CONF;
       }

       public static String getSecurityPrivateKeyPath(String homeDir) {
              return homeDir + File.separator + SECURITY_PRIVATE_KEY_XML;
       }

       public static String getCreatorOpConfPath(String homeDir) {
              return homeDir + File.separator + CREATOR_OP_CONF_JSON;
       }
       
       /**
        * Uses CONF_PATH, which already ends with a separator, so none is added here; the overload
        * below joins with File.separator instead.
        */
       public static String getServerKeystorePath() {
              return CONF_PATH + KEYSTORE_FILE_NAME;
       }
       
       public static String getServerKeystorePath(String parentDir) {
              return parentDir + File.separator + KEYSTORE_FILE_NAME;
       }

       /**
        * Points at the default cacerts trust store inside the running JVM's lib/security
        * directory.
        */
       public static String getTrustStorePath() {
              return JAVA_HOME + File.separator + "lib" + File.separator + "security" + File.separator + TRUSTSTORE_FILE_NAME;
       }

       public static String getTrustStorePath(String parentDir) {
              return parentDir + File.separator + TRUSTSTORE_FILE_NAME;
       }
       
       public enum IAMServices {
              AAA_SERVER("AaaServer"), ZOHO_CREATOR("ZohoCreator");

              private final String serviceName;

              private IAMServices(String serviceName) {
                     this.serviceName = serviceName;
              }

              public String getServiceName() {
                     return serviceName;
              }
              
              /**
               * Lower-cases the whole name with the default locale, so 'AaaServer' gives
               * 'aaaserver'.
               */
              public String getOPConfServiceName() {
                     return getServiceName().toLowerCase();
              }
       }

       /**
        * option is a package-private number from 1 to 3 and is not consulted by getCacheType,
        * which matches only the string value.
        */
       public enum CacheType {
              REDIS(1, OPConstants.REDIS), DB(2, OPConstants.DB), NONE(3, OPConstants.NONE);

              final int option;
              private final String value;

              private CacheType(int option, String value) {
                     this.option = option;
                     this.value = value;
              }

              public String getValue() {
                     return value;
              }

              /**
               * Exact, case-sensitive match on 'redis', 'db' or 'none'; anything else, including
               * 'fg_redis', throws IllegalArgumentException.
               */
              public static CacheType getCacheType(String value) {
                     for (CacheType cacheType : CacheType.values()) {
                           if (value.equals(cacheType.value)) {
                                  return cacheType;
                           }
                     }

                     throw new IllegalArgumentException("Invalid cache type: " + value);
              }
       }
}
