/*
 * Resolves the installation root once, when the class is first loaded, and builds from it absolute
 * paths to configuration files, web-app descriptors, database and HA files, plus keystore settings
 * read from server.xml. The static block runs in a fixed order: server home first, then the conf
 * directory, then keystore values, then the install.txt product flag that picks the branding
 * strings. Nested enums turn stored strings into OS, database, cache and service types and fail
 * fast on unknown values. Nearly all state is static and final; the one mutable piece is the
 * file-storage configurer held on CreatorFileStorageType.LOCAL.
 */
package com.zoho.servicelauncher.util;

import com.zoho.conf.Configuration;
import com.zoho.creator.configuration.handler.filestorage.folder.FolderFileStorageConfigurer;
import com.zoho.creator.op.db.handler.DBConfigurationHandler;
import com.zoho.creator.op.db.handler.MSSQLHandler;
import com.zoho.creator.op.db.handler.MySQLHandler;
import com.zoho.creator.op.db.handler.PGSQLHandler;
import com.zoho.creator.op.db.variant.MickeyLiteDBVariant;

import java.io.File;
import java.nio.file.Paths;
import java.util.Locale;

/**
 * Every static final below is filled by the static block at first use of the class, so if anything
 * in that block throws, the JVM reports an initializer error and later uses of the class fail for
 * the rest of the run.
 */
public class OPConstants {

    public static final String SERVER_HOME;
    public static final String CONF_PATH;
    public static final String SERVER_XML;
    /**
     * The keystore values stay private and are read only through the getters further down, which
     * return the stored references as they are.
     */
    private static final String KEYSTORE_FILE_PATH;
    private static final String KEYSTORE_FILE_NAME;
    private static final char[] KEYSTORE_PASS;
    private static final String KEYSTORE_PRIVATE_KEY_ENTRY_ALIAS;
    public static final String SYS_PROP;
    public static final String SUPPORT_EMAIL_ID_TRAIL = "eval@vendor-a.example";
    public static final String ME_PRODUCT_NAME = "AppCreator";
    public static final String ME_SALES_EMAIL = "sales@vendor-a.example";
    public static final String ME_SUPPORT_EMAIL = "support@vendor-a.example";
    public static final String ZOHO_PRODUCT_NAME = "Zoho Creator";
    public static final String ZOHO_SALES_EMAIL = "sales@vendor-b.example";
    public static final String ZOHO_SUPPORT_EMAIL = "support@vendor-b.example";
    /**
     * Set from the product name in install.txt; it picks the product name, support email, sales
     * email and redirect URI together, so all four always come from the same branding pair.
     */
    public static final boolean IS_ZOHO_PRODUCT;
    public static final String PRODUCT_NAME;
    public static final String SUPPORT_EMAIL;
    public static final String SALES_EMAIL;
    public static final String JAVA_HOME;
    public static final String CREATOR_CONF_PATH;

    public static final String OP_UTILITY_CONF_PATH;

    public static final String ROOT_PATH;
    public static final String INSTALL_TXT;
    public static final String DB_PARAMS_CONF;

    public static final String WRAPPER_CONF_FILE;

    public static final String WRAPPER_LINUX_CONF_FILE;

    public static final String WIN_TRAY_ICON_CONF_PATH;
    public static final String CONF_PROPS;
    public static final String MODULE_XML;
    public static final String PRODUCT_CONFIG_XML;
    public static final String UPDATE_CONF_XML;
    public static final String MODULE_STARTSTOP_PROCESSOR_PATH;
    public static final String WRAPPER_CONF;
    public static final String ZC_PROPERTIES;
    public static final String ZCL_SHARDS_PROPERTIES;
    public static final String CACHE_CONF_XML;
    public static final String PG_HBA_CONF;
    public static final String PGSQL_EXT_CONF;
    public static final String CREATOR_SECURITY_PROPERTIES_XML;
    private static final String CREATOR_OP_CONF_JSON;
    private static final String MASTER_KEY_CONF;
    private static final String MASTER_IV_CONF;
    private static final String SECURITY_PRIVATE_KEY_XML;
    /**
     * Shared by both getTrustStorePath overloads; only the parent directory differs between them.
     */
    private static final String TRUSTSTORE_FILE_NAME = "cacerts";
    public static final String ACCOUNTS_BEAN_XML;
    public static final String SAS_UTILS_BEAN_XML;
    public static final String OP_CONF_YAML;
    public static final String APP_ACCOUNT_XML;
    public static final String ORG_XML;
    public static final String OAUTH_CONF_YAML;
    public static final String OAUTH_XML;
    public static final String IAM_SECURITY_PROPERTIES_XML;

    public static final String IAM_PORTAL_SECURITY_PROPERTIES_XML;

    public static final String IAM_DEVELOPERCONSOLE_SECURITY_PROPERTIES_XML;

    public static final String CREATOR_ORG_XML;
    public static final String ACCOUNT_NAME = "account_name";
    public static final String ZOHOCREATOR = "ZohoCreator";
    public static final String APP_CODE = "APP_CODE";

    public static final String TRIMMED_PRODUCT_NAME;

    public static final String REDIRECT_URI;

    public static final String DEFAULT_HTTPS_PORT = "443";

    public static final String TEMP_FILE;

    public static final String WORK_ENGINE_CONF_XML;

    public static final String HTTPS_URL_PREFIX = "https://";
    public static final String IAM_CONTEXT = "/iam";
    /**
     * Kept as a string, like DEFAULT_HTTPS_PORT, so it can be joined into URLs or config values
     * without conversion.
     */
    public static final String DEFAULT_DB_PORT = "37788";

    static {

        // Server home comes from the first non-empty system property, falling back to the configuration
        String serverHome = "..";
        serverHome += File.separator;
        // Order matters: server.home wins over user.dir, and the relative ".." default is kept
        // only when neither property is set to a non-empty value.
        String[] serverPropNames = {"server.home", "user.dir"};

        for(String serverPropName : serverPropNames) {
            if(System.getProperty(serverPropName) != null && !System.getProperty(serverPropName).isEmpty()) {
                serverHome = System.getProperty(serverPropName);
                break;
            }
        }

        if(serverHome == null || serverHome.isEmpty()) {
            serverHome = Configuration.getString("app.home","").isEmpty() ? Configuration.getString("server.home") : Configuration.getString("app.home");
        }
        // Normalizing happens before the path is made absolute, so a relative "../" resolved
        // against a working directory of /opt/app/bin gives "/opt/app/bin/..", while an absolute
        // server.home is returned in normalized form.
        SERVER_HOME = Paths.get(serverHome).normalize().toAbsolutePath().toString();
        // CONF_PATH ends with a separator, so the file names below are appended directly;
        // CREATOR_CONF_PATH and OP_UTILITY_CONF_PATH do not, which is why later paths add
        // File.separator after them.
        CONF_PATH = SERVER_HOME + File.separator + "conf" + File.separator;
        SERVER_XML = CONF_PATH + "server.xml";
        SYS_PROP = CONF_PATH + "system_properties.conf";
        
        String keystoreFilePath = Util.initializeAttributeValuesFromServerXML("keystoreFile");
        // A missing attribute leaves the path null; an absolute value is only normalized, and a
        // relative one such as "conf/server.keystore" is resolved under SERVER_HOME, giving
        // /opt/app/conf/server.keystore when SERVER_HOME is /opt/app.
        KEYSTORE_FILE_PATH = keystoreFilePath == null ? null : (Paths.get(keystoreFilePath).isAbsolute() ? Paths.get(keystoreFilePath).normalize().toString() : Paths.get(SERVER_HOME).resolve(keystoreFilePath).normalize().toString());
        KEYSTORE_FILE_NAME = Util.initializeServerKeystoreName();
        String keyStorePass = Util.initializeAttributeValuesFromServerXML("keystorePass");
        // The password stays null when server.xml has no keystorePass attribute, and the same
        // array is handed out by getServerKeystorePassword.
        KEYSTORE_PASS = keyStorePass ==  null ? null : keyStorePass.toCharArray();
        // Must come after both the path and the password are assigned, because the alias lookup
        // takes them as inputs.
        KEYSTORE_PRIVATE_KEY_ENTRY_ALIAS = Util.initializeKeystorePrivateKeyEntryAlias(KEYSTORE_FILE_PATH, KEYSTORE_PASS);

        // True only when a product name was found and it starts with the exact, case-sensitive
        // prefix in the check; a missing name selects the other branding.
        IS_ZOHO_PRODUCT = InstallTxt.getProductName() != null && InstallTxt.getProductName().startsWith("Zoho");
        PRODUCT_NAME = IS_ZOHO_PRODUCT ? ZOHO_PRODUCT_NAME : ME_PRODUCT_NAME;
        SUPPORT_EMAIL = IS_ZOHO_PRODUCT ? ZOHO_SUPPORT_EMAIL : ME_SUPPORT_EMAIL;
        SALES_EMAIL = IS_ZOHO_PRODUCT ? ZOHO_SALES_EMAIL : ME_SALES_EMAIL;
        JAVA_HOME = System.getProperty("java.home");
        CREATOR_CONF_PATH = CONF_PATH + "appcreator";
        OP_UTILITY_CONF_PATH = CONF_PATH + "OPUtility";

        ROOT_PATH = SERVER_HOME + File.separator
                + "webapps" + File.separator
                + "ROOT" + File.separator;

        INSTALL_TXT = CONF_PATH + "install.txt";
        DB_PARAMS_CONF = CONF_PATH + "database_params.conf";
        WRAPPER_CONF_FILE = CONF_PATH + "wrapper.conf";
        WRAPPER_LINUX_CONF_FILE = CONF_PATH + "wrapper_linux.conf";
        WIN_TRAY_ICON_CONF_PATH = CONF_PATH + "trayicon.conf";
        CONF_PROPS = CONF_PATH + "configuration.properties";
        MODULE_XML = CONF_PATH + "module.xml";
        PRODUCT_CONFIG_XML = CONF_PATH + "product-config.xml";
        UPDATE_CONF_XML = CONF_PATH + "update_conf.xml";
        MODULE_STARTSTOP_PROCESSOR_PATH = CONF_PATH + "Persistence" + File.separator + "module-startstop-processors.xml";
        // Reading OSType here initializes that enum during this block; every non-Windows system,
        // Mac included, gets the Linux wrapper file.
        WRAPPER_CONF = OSType.isWindows() ? WRAPPER_CONF_FILE : WRAPPER_LINUX_CONF_FILE;
        ZC_PROPERTIES = CREATOR_CONF_PATH + File.separator + "zohocreator.properties";
        ZCL_SHARDS_PROPERTIES = CREATOR_CONF_PATH + File.separator + "zcl-shards.properties";
        CACHE_CONF_XML = CREATOR_CONF_PATH + File.separator + "cache-conf.xml";

        PG_HBA_CONF = SERVER_HOME + File.separator + "pgsql" + File.separator + "data" + File.separator + "pg_hba.conf";
        PGSQL_EXT_CONF = SERVER_HOME + File.separator + "pgsql" + File.separator + "ext_conf" + File.separator + "00framework_ext.conf";
        CREATOR_SECURITY_PROPERTIES_XML = ROOT_PATH + "WEB-INF" + File.separator + "security-properties.xml";
        // These four paths are relative and private, so they mean nothing until joined to a home
        // directory by the getters that take zcHome.
        CREATOR_OP_CONF_JSON = "conf" + File.separator + "CreatorOPConf.json";
        MASTER_KEY_CONF = "conf" + File.separator + "MasterKey";
        MASTER_IV_CONF = "conf" + File.separator + "MasterIv";
        SECURITY_PRIVATE_KEY_XML = "conf" + File.separator + "security-privatekey.xml";
        ACCOUNTS_BEAN_XML = CONF_PATH + "Accounts" + File.separator + "bean.xml";
        SAS_UTILS_BEAN_XML = CONF_PATH + "SAS_Utils" + File.separator + "bean.xml";
        OP_CONF_YAML = CONF_PATH + "onpremise_configurations.yml";
        APP_ACCOUNT_XML = CONF_PATH + "Accounts" + File.separator + "data" + File.separator + "system" + File.separator + "app-accounts.xml";
        ORG_XML = CONF_PATH + "Accounts" + File.separator + "data" + File.separator + "system" + File.separator + "org.xml";
        OAUTH_CONF_YAML = CONF_PATH + "oauth_configurations.yml";
        OAUTH_XML = CONF_PATH + "Accounts" + File.separator + "data" + File.separator + "oauth" + File.separator + "oauth.xml";
        IAM_SECURITY_PROPERTIES_XML = SERVER_HOME + File.separator + "webapps" + File.separator + "iam" + File.separator + "WEB-INF" + File.separator + "security-properties.xml";
        IAM_PORTAL_SECURITY_PROPERTIES_XML = SERVER_HOME + File.separator + "webapps" + File.separator + "iamportal" + File.separator + "WEB-INF" + File.separator + "security-properties.xml";
        IAM_DEVELOPERCONSOLE_SECURITY_PROPERTIES_XML = SERVER_HOME + File.separator + "webapps" + File.separator + "developerconsole" + File.separator + "WEB-INF" + File.separator + "security-properties.xml";
        CREATOR_ORG_XML = CONF_PATH + "Accounts" + File.separator + "data" + File.separator + "system" + File.separator + "creator-org.xml";
        // Trims, then removes every ASCII space, so "My Product" becomes "MyProduct"; tabs and
        // other whitespace inside the name are kept.
        TRIMMED_PRODUCT_NAME = PRODUCT_NAME.trim().replaceAll(" ", "");
        REDIRECT_URI = IS_ZOHO_PRODUCT ? "zcreatoronpremiseaccounts://" : "meappcreatoraccounts://";
        TEMP_FILE = SERVER_HOME + File.separator + "op_files" + File.separator + "temp.txt";
        WORK_ENGINE_CONF_XML = CONF_PATH + "WorkEngine" + File.separator + "conf-files.xml";
    }

    public static String getMasterKeyFilePath(String zcHome) {
        // Plain concatenation with no check on zcHome, so "/opt/zc" gives "/opt/zc/conf/MasterKey"
        // on Unix, and a zcHome ending in a separator gives a doubled separator.
        return zcHome + File.separator + MASTER_KEY_CONF;
    }

    public static String getMasterIVFilePath(String zcHome) {
        return zcHome + File.separator + MASTER_IV_CONF;
    }

    public static String getSecurityPrivateKeyPath(String zcHome) {
        return zcHome + File.separator + SECURITY_PRIVATE_KEY_XML;
    }

    public static String getCreatorOpConfPath(String zcHome) {
        return zcHome + File.separator + CREATOR_OP_CONF_JSON;
    }

    public static String getServerKeystorePath() {
        // Returns the server.xml keystore path resolved at class load, or null when server.xml has
        // no keystoreFile attribute.
        return KEYSTORE_FILE_PATH;
    }

    public static char[] getServerKeystorePassword() {
        // Returns the shared array itself, so a caller that clears or edits it changes what every
        // later caller receives.
        return KEYSTORE_PASS;
    }
    
    public static String getServerKeystorePrivateKeyAlias() {
        return KEYSTORE_PRIVATE_KEY_ENTRY_ALIAS;
    }

    public static String getServerKeystorePath(final String zcHome) {
        // Unlike the no-argument overload, this joins the keystore file name to a given home
        // instead of using the path from server.xml.
        return zcHome + File.separator + KEYSTORE_FILE_NAME;
    }

    public static String getTrustStorePath() {
        // Points at the running JVM's default truststore under java.home, lib/security/cacerts.
        return JAVA_HOME + File.separator + "lib" + File.separator + "security" + File.separator + TRUSTSTORE_FILE_NAME;
    }

    public static String getTrustStorePath(String pgsql9Home) {
        return pgsql9Home + File.separator + TRUSTSTORE_FILE_NAME;
    }

    public enum OSType {

        WINDOWS("Windows"),
        LINUX("Linux"),
        MAC("Mac");

        private final String type;
        public static final String OS_NAME = System.getProperty("os.name");
        /**
         * Computed once from os.name with English lowercasing, so the match does not depend on the
         * default locale; any name that neither contains "windows" nor starts with "mac", for
         * example "SunOS", counts as LINUX.
         */
        private static final OSType CURRENT_OS = OS_NAME.toLowerCase(Locale.ENGLISH).contains("windows") ? WINDOWS
                : (OS_NAME.toLowerCase(Locale.ENGLISH).startsWith("mac") ? MAC : LINUX);

        OSType(String type) {
            this.type = type;
        }

        @Override
        public String toString() {
            return this.type;
        }

        /**
         * Matches the display strings "Windows", "Linux" and "Mac" exactly and case-sensitively,
         * so "windows" throws IllegalArgumentException; a null osName fails with
         * NullPointerException at equals.
         */
        public static OSType getOSType(final String osName) {
            OSType osType = null;
            for (OSType type : OSType.values()) {
                if (osName.equals(type.toString())) {
                    osType = type;
                    break;
                }
            }
            if (osType == null) {
                throw new IllegalArgumentException("Invalid OS type: " + osName);
            }
            return osType;
        }

        public static OSType getCurrentOSType() {
            return CURRENT_OS;
        }

        public static boolean isWindows() {
            return CURRENT_OS == WINDOWS;
        }

    }
    
    public enum DBType {
        /**
         * Each constant builds its handler once when the enum is initialized, so a single handler
         * instance per database type is shared by all callers in the JVM.
         */
        PGSQL("postgres",new PGSQLHandler()),
        MYSQL("mysql",new MySQLHandler()),
        MSSQL("mssql",new MSSQLHandler());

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
         * Matches the stored value, not the constant name: "postgres" returns PGSQL, while "PGSQL"
         * or "Postgres" throw IllegalArgumentException.
         */
        public static DBType getDBType(String value) {
            DBType dbType = null;
            for(DBType dbTypeElement : DBType.values()) {
                if(value.equals(dbTypeElement.value)) {
                    dbType = dbTypeElement;
                    break;
                }
            }
            if(dbType == null) {
                throw new IllegalArgumentException("Invalid DB type: " + value);
            }
            return dbType;
        }

        public DBConfigurationHandler<? extends MickeyLiteDBVariant> getHandler() {
            return handler;
        }
    }
    
    /**
     * NONE here is an int, unlike the outer String constant of the same name, so code must qualify
     * which one it means.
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
        public static final String IS_SSL_ENABLED = "sslEnabled";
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
        public static final String DB_DRIVER_NAME_KEY = "drivername";
        public static final String DB_JDBC_URL_KEY = "url";
        public static final String DB_EXCEPTION_SORTER_CLASS_NAME_KEY = "exceptionsorterclassname";
    }
    
    public final static String ZCP_CACHE_FACTORY_KEY = "cacheFactory";
    public final static String ZCP_STRATUS_CDN_KEY = "stratusCDNDomain";
    public final static String ZCL_SHARDS_ENABLE_KEY = "load.shards";
    public final static String FILE_STORAGE_FOLDER_NAME = "zcfs";
    public final static String ZC_FILE_STORAGE_FOLDER_PATH_KEY = "zcfsFilePath";
    public final static String CONF_REDIS_HOST_KEY = "redis-server";
    public final static String CONF_REDIS_PORT_KEY = "redis-port";
    public final static String CONF_REDIS_SSL_ENABLED = "redis-ssl";
    public final static String CONF_REDIS_USER_NAME_KEY = "redis-username";
    public final static String CONF_REDIS_PASSWORD_KEY = "redis-password";
    public final static String SERVICE_NAME = "service.name";

    public enum CacheType {

        /**
         * The values "redis", "db" and "none" equal the outer REDIS, DB and NONE strings; FG_REDIS
         * has no matching constant.
         */
        REDIS(1, "redis"), DB(2, "db"), NONE(3, "none");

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
         * Exact, case-sensitive match on the value, so getCacheType("fg_redis") or "Redis" throws
         * IllegalArgumentException.
         */
        public static CacheType getCacheType(final String value) {
            CacheType cacheType = null;
            for (CacheType cache : CacheType.values()) {
                if (value.equals(cache.value)) {
                    cacheType = cache;
                    break;
                }
            }
            if(cacheType == null) {
                throw new IllegalArgumentException("Invalid cache type: " + value);
            }
            return cacheType;
        }
    }
    
    /**
     * Where the app's files are stored. The configurer is kept on the constant, so it is shared
     * by every use of the constant in this JVM.
     */
    public enum CreatorFileStorageType {
        LOCAL;

        private FolderFileStorageConfigurer creatorFileStorage;

        /**
         * Replaces the configurer for everyone holding LOCAL, so callers must set it before any
         * code reads it.
         */
        public void setCreatorFileStorage(FolderFileStorageConfigurer creatorFileStorage) {
            this.creatorFileStorage = creatorFileStorage;
        }

        public FolderFileStorageConfigurer getCreatorFileStorage() {
            // Returns null until setCreatorFileStorage has been called.
            return creatorFileStorage;
        }
    }

    public static class HAConstants{
        /**
         * First use of this class triggers the outer static block, since these paths read
         * SERVER_HOME; they give the same conf directory as CONF_PATH, but HA_DIR_PATH has no
         * trailing separator.
         */
        public static final String HA_DIR_PATH = SERVER_HOME + File.separator + "conf" + File.separator + "ha";
        public static final String HA_CONF_PATH =  SERVER_HOME + File.separator + "conf" + File.separator + "ha.conf";
        public static final String HA_SAMPLE_CONF_PATH =  SERVER_HOME + File.separator + "conf" + File.separator + "ha_sample.conf";
        public static final String HA_CONF_BACKUP_PATH = HA_DIR_PATH + File.separator + "ha_backup.conf";
        /**
         * Building the File only names the lock path; it neither creates nor checks the file on
         * disk, and the field is not final, so any code can replace it.
         */
        public static File standbyDownLockFile = new File( SERVER_HOME + File.separator + "conf" + File.separator + "hastandbydown.lock");
        public static final String HA_TOOLS_PATH = SERVER_HOME + File.separator + "tools" + File.separator + "ha";
        public static final String POSTGRES_TOOLS_PATH = SERVER_HOME + File.separator + "tools" + File.separator + "postgres";
    }
    
    public enum IAMServices {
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
         * Lowercases with the default locale, unlike OSType's English lowercasing; "AaaServer"
         * becomes "aaaserver".
         */
        public String getOPConfServiceName() {
            return this.getServiceName().toLowerCase();
        }


    }

    public static final String REDIS = "redis";
    public static final String FG_REDIS = "fg_redis";
    public static final String DB = "db";
    public static final String NONE = "none";
    /**
     * Class names are stored as strings, so loading this class never loads or requires either
     * factory class.
     */
    public static final String REDIS_CACHE_FACTORY = "com.zoho.creator.edc.CloudCacheFactory";
    public static final String CACHE_FACTORY_DISABLED = "com.zoho.creator.cache.OnPremiseCacheFactory";
    /**
     * These strings equal the DBType values, so each one can be passed to DBType.getDBType.
     */
    public static final String PGSQL = "postgres";
    public static final String MYSQL = "mysql";
    public static final String MSSQL = "mssql";

}
