/*
 * Loads the product's JSON configuration file into a typed in-memory object, exposes getters and
 * setters over its sections, and writes it back. getInstance parses the file under
 * OPConstants.SERVER_HOME once and shares that object; refresh replaces it with a fresh parse, and
 * getSharedConfJson parses a separate copy from the file storage directory. The serverInfo
 * serverId ties the fields together: it selects this server's "host#port#dir" entry in allServers,
 * which is also cached as instanceInfo, and it is compared against the IAM, scheduler and DB
 * server ids to decide roles. Setters change memory only; save persists the object, rebuilding the
 * file from toString.
 */
package com.zoho.servicelauncher.util;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

import com.zoho.servicelauncher.util.OPConstants.CacheType;
import com.zoho.servicelauncher.util.OPConstants.DBType;
import com.zoho.servicelauncher.util.OPConstants.OSType;

public class OPConfJson {

    private static final Logger LOGGER = Logger.getLogger(OPConfJson.class.getName());
    private boolean isMultipleAppServer = false;
    private boolean isStandalone = false;
    private int iamServerId;
    private OSType osType;
    private String productVersion;
    private JSONObject hostInfo;
    private int schedulerServerId;
    private JSONObject dbConf;
    private CacheType cacheType = CacheType.NONE;
    private JSONObject redisConf;
    private JSONObject serverInfo;
    /**
     * Maps each server id to "host#port#dir"; parseToMap parses the keys from the JSON object's
     * keys as integers.
     */
    private HashMap<Integer, String> allServers;
    /**
     * Changes only through incrementConfVersion and reaches the file only when save is called.
     */
    private int confVersion;
    /**
     * Filled as host, port and dir by getInstanceInfo; for example "h", "8080" and "/opt" give
     * "h#8080#/opt". Ports are strings here, so MessageFormat adds no digit grouping.
     */
    private static final String INSTANCE_INFO_TEMPLATE = "{0}#{1}#{2}";
    /**
     * Starts as three empty strings, so until an entry is loaded the getters return "" and
     * getInstanceInfo() returns "".
     */
    private String[] instanceInfo = new String[]{"", "", ""};
    /**
     * Set by getAsBean to the directory the file was read from, which is where save() writes it
     * back.
     */
    private String basePath;

    /**
     * Declared volatile so the double-checked lock in getInstance publishes a fully built object
     * to other threads.
     */
    private static volatile OPConfJson bean;

    private OPConfJson() {
    }

    /**
     * The unsynchronized first check skips the lock once the object is loaded. The second check
     * inside the lock stops two threads that both saw null from parsing the file twice.
     */
    public static OPConfJson getInstance() {
        if (bean == null) {
            synchronized (OPConfJson.class) {
                if (bean == null) {
                    bean = getAsBean(OPConstants.SERVER_HOME);
                }
            }
        }
        return bean;
    }

    /**
     * Replaces the shared object without taking the lock. Callers that already hold the old object
     * keep it, and its unsaved changes are absent from the new one.
     */
    public static void refresh() {
        bean = getAsBean(OPConstants.SERVER_HOME);
    }

    /**
     * Any read or parse failure is rethrown as RuntimeException. A missing isMultipleAppServer or
     * isStandalone key makes the unboxing cast throw NullPointerException.
     */
    public static OPConfJson getAsBean(String basePath) {
        LOGGER.log(Level.INFO, "Parsing OPConfJson from {0}", basePath);
        OPConfJson json = new OPConfJson();
        JSONObject creatorOPConf;
        try (FileReader reader = new FileReader(OPConstants.getCreatorOpConfPath(basePath))) {
            creatorOPConf = (JSONObject) new JSONParser().parse(reader);
        } catch (IOException | ParseException e) {
            throw new RuntimeException(e);
        }

        String os = (String) creatorOPConf.get("OSType");
        json.isMultipleAppServer = (boolean) creatorOPConf.get("isMultipleAppServer");
        json.isStandalone = (boolean) creatorOPConf.get("isStandalone");
        // Going through String.valueOf lets the id parse whether the parser produced a Long or a
        // String. A missing key becomes "null" and throws NumberFormatException.
        json.iamServerId = Integer.parseInt(String.valueOf(creatorOPConf.get("iamServerId")));
        // A blank or absent OSType falls back to the OS this JVM is running on.
        json.osType = os == null || os.isBlank() ? OSType.getCurrentOSType() : OSType.getOSType(os);
        json.productVersion = (String) creatorOPConf.get("productVersion");
        json.hostInfo = (JSONObject) creatorOPConf.get("hostInfo");
        json.schedulerServerId = Integer.parseInt(String.valueOf(creatorOPConf.get("schedulerServerId")));
        json.dbConf = (JSONObject) creatorOPConf.get("dbConf");
        json.cacheType = CacheType.getCacheType((String) creatorOPConf.get("cacheType"));
        json.redisConf = (JSONObject) creatorOPConf.get("redisConf");
        json.serverInfo = (JSONObject) creatorOPConf.get("serverInfo");
        json.allServers = parseToMap((JSONObject) creatorOPConf.get("allServers"));
        json.confVersion = Integer.parseInt(String.valueOf(creatorOPConf.get("confVersion")));
        // With an empty serverInfo there is no serverId to read, so instanceInfo stays as empty
        // strings. Otherwise this server's allServers entry is split into instanceInfo, and
        // setInstanceInfo writes the same string back under the same id.
        if (json.serverInfo.size() != 0) {
            json.setInstanceInfo(json.allServers.get(json.getServerId()));
        }
        json.basePath = basePath;
        return json;
    }

    /**
     * Parses an independent object from the directory named by the shared instance's
     * fileStorageDir; changes to the result do not touch getInstance().
     */
    public static OPConfJson getSharedConfJson() {
        return getAsBean(getInstance().getFileStorageDirectory());
    }

    public boolean isMultipleAppServer() {
        return isMultipleAppServer;
    }

    public void setIsMultipleAppServer(boolean isMAS) {
        this.isMultipleAppServer = isMAS;
    }

    public boolean isStandalone() {
        return isStandalone;
    }

    public void setStandalone(boolean standalone) {
        isStandalone = standalone;
    }

    /**
     * Compares ids only. An iamServerId of 0, shown as "Separate IAM" by getAsTerminalString,
     * gives false unless this server's id is also 0.
     */
    public boolean isIAMServer() {
        return iamServerId == getServerId();
    }

    public void setIAMServerId(int id) {
        iamServerId = id;
    }

    public boolean isStandAloneIAM() {
        return isStandalone() && isIAMServer();
    }

    /**
     * True only when standalone and this server's id differs from iamServerId.
     */
    public boolean isStandAloneCreator() {
        return isStandalone() && !isIAMServer();
    }

    public OSType getOSType() {
        return osType;
    }

    public String getProductVersion() {
        return productVersion;
    }

    public void setProductVersion(String version) {
        this.productVersion = version;
    }

    /**
     * Returns "" when the host is empty, otherwise the "host#port#dir" form built from the cached
     * parts.
     */
    public String getInstanceInfo() {
        return getInstanceHost().isEmpty()
                ? ""
                : MessageFormat.format(INSTANCE_INFO_TEMPLATE, new Object[]{
                        getInstanceHost(), getInstancePort(), getInstanceDir()
                });
    }

    /**
     * Returns null for an id that has no entry in allServers.
     */
    public String getInstanceInfo(int serverId) {
        return allServers.get(serverId);
    }

    public void setInstanceInfo(String info) {
        // Ignores null, empty, or anything that does not split into exactly three parts, leaving
        // instanceInfo unchanged. String.split drops trailing empty strings, so "h#8080#" yields
        // two parts and is also ignored.
        if(info == null || info.isEmpty() || info.split("#").length != 3) return;
        this.instanceInfo = info.split("#");
        updateInstanceInfo(getServerId(), info);
    }

    public String getInstanceHost() {
        return instanceInfo[0];
    }

    public String getInstancePort() {
        return instanceInfo[1];
    }

    public String getInstanceDir() {
        return instanceInfo[2];
    }

    /**
     * Overwrites the cached parts in place, rebuilds the joined string and stores it under this
     * server's id. An empty host stores "". The result is the previous allServers entry, as
     * HashMap.put returns it.
     */
    public String updateInstanceInfo(String host, String port, String dir) {
        instanceInfo[0] = host;
        instanceInfo[1] = port;
        instanceInfo[2] = dir;
        return updateInstanceInfo(getServerId(), getInstanceInfo());
    }

    public String updateInstanceInfo(int serverId, String info) {
        return allServers.put(serverId, info);
    }

    public String getCreatorUrl() {
        return (String) hostInfo.get("creatorUrl");
    }

    /**
     * hostInfo is written out as a nested object by toString, so changes here reach the file on
     * save.
     */
    public void setCreatorUrl(String url) {
        hostInfo.put("creatorUrl", url);
    }

    public String getIAMUrl() {
        return (String) hostInfo.get("iamUrl");
    }

    public void setIAMUrl(String url) {
        hostInfo.put("iamUrl", url);
    }

    public String getStaticServerUrl() {
        return (String) hostInfo.get("staticServerUrl");
    }

    public void setStaticServerUrl(String url) {
        hostInfo.put("staticServerUrl", url);
    }

    /**
     * An id of 0 means no scheduler server is chosen, which getAsTerminalString prints as "Not
     * Configured Yet".
     */
    public boolean isSchedulerServerConfigured() {
        return schedulerServerId != 0;
    }

    public boolean isSchedulerServer() {
        return schedulerServerId == getServerId();
    }

    public void setSchedulerServerId(int serverId) {
        schedulerServerId = serverId;
    }

    public String getSchedulerServerInfo() {
        return allServers.get(schedulerServerId);
    }

    public boolean isDBServer() {
        // A DB server id of 0 marks an external database. It is checked first, so a server whose
        // own id is also 0 is not counted as the DB server.
        if(isExternalDB()) return false;
        return getServerId() == getDBServerId();
    }

    public int getDBServerId() {
        return Integer.parseInt(String.valueOf(dbConf.get("serverId")));
    }

    public void setDBServerId(int id) {
        dbConf.put("serverId", id);
    }

    public boolean isExternalDB() { return getDBServerId() == 0; }

    /**
     * Unlike isDBServer, this skips the external-DB check, so when both ids are 0 it returns true.
     */
    public boolean usingBundledDBFromThisServer() {
        return getDBServerId() == getServerId();
    }

    public DBType getDBType() {
        return DBType.getDBType((String) dbConf.get("dbType"));
    }

    public void setDBType(DBType type) {
        dbConf.put("dbType", type.getValue());
    }

    public String getDBHost() {
        return (String) dbConf.get("hostName");
    }

    public void setDBHost(String host) {
        dbConf.put("hostName", host);
    }

    public String getDBPort() {
        // String.valueOf turns a missing port into the text "null" rather than null.
        return String.valueOf(dbConf.get("port"));
    }

    public void setDBPort(String port) {
        // The port is stored as a number; non-numeric input throws NumberFormatException before
        // dbConf is changed.
        dbConf.put("port", Integer.parseInt(port));
    }

    public String getDBUserName() {
        return (String) dbConf.get("username");
    }

    public void setDBUserName(String username) {
        dbConf.put("username", username);
    }

    public String getDBPassword() {
        return (String) dbConf.get("password");
    }

    public void setDBPassword(String password) {
        dbConf.put("password", password);
    }

    /**
     * The database name is optional in dbConf; without it the product's own database is used.
     */
    public String getDBName() {
        return dbConf.get("dbName") == null ? "CreatorDB" : (String) dbConf.get("dbName");
    }

    public CacheType getCacheType() {
        return cacheType;
    }

    public void setCacheType(CacheType cacheType) {
        this.cacheType = cacheType;
    }

    public String getRedisHostName() {
        return (String) redisConf.get("hostName");
    }

    public void setRedisHostName(String hostname) {
        redisConf.put("hostName", hostname);
    }

    /**
     * A missing port parses "null" and throws NumberFormatException, and getAsTerminalString fails
     * the same way because it calls this method.
     */
    public int getRedisPort() {
        return Integer.parseInt(String.valueOf(redisConf.get("port")));
    }

    public void setRedisPort(int port) {
        redisConf.put("port", port);
    }

    public String getRedisUserName() {
        return (String) redisConf.get("username");
    }

    public void setRedisUserName(String username) {
        redisConf.put("username", username);
    }

    public String getRedisPassword() {
        return (String) redisConf.get("password");
    }

    public void setRedisPassword(String password) {
        redisConf.put("password", password);
    }

    public void setRedisSslEnabled(boolean sslEnabled) {
        redisConf.put("sslEnabled", sslEnabled);
    }

    public int getServerId() {
        return Integer.parseInt(String.valueOf(serverInfo.get("serverId")));
    }

    /**
     * The order matters: the role checks compare against the old id, so they run before serverInfo
     * changes, and each role pointing at this server moves to the new id. The allServers entry
     * moves too, so id 1 mapped to "h#80#/d" becomes id 5 mapped to it. If the old id had no
     * entry, null is stored under the new id. instanceInfo is unaffected.
     */
    public void setServerId(int id) {
        if(isIAMServer()) {
            setIAMServerId(id);
        }

        if(isSchedulerServer()) {
            setSchedulerServerId(id);
        }

        // isDBServer is false for an external database, so dbConf keeps its id of 0 in that case.
        if(isDBServer()) {
            setDBServerId(id);
        }

        String info = allServers.remove(getServerId());
        allServers.put(id, info);
        this.serverInfo.put("serverId", id);
    }

    public JSONObject getServerInfo() {
        return serverInfo;
    }

    public void setServerInfo(JSONObject info) {
        this.serverInfo = info;
    }

    public String getFileStorageDirectory() {
        return (String) serverInfo.get("fileStorageDir");
    }

    public void setFileStorageDirectory(String path) {
        serverInfo.put("fileStorageDir", path);
    }

    /**
     * Returns the live map, so a caller's edits change what save writes.
     */
    public HashMap<Integer, String> getAllServers() {
        return allServers;
    }

    public int getConfVersion() {
        return confVersion;
    }

    /**
     * Pre-increments, so a version of 3 returns 4. The new value reaches the file only on a later
     * save.
     */
    public int incrementConfVersion() {
        LOGGER.log(Level.INFO, "CreatorOPConf version increased. Base Path:{0}", basePath);
        return ++confVersion;
    }

    public boolean redisConfigured() {
        // A null or blank Redis host counts as not configured, whatever cacheType says.
        return getRedisHostName() != null && !getRedisHostName().isBlank();
    }

    private static HashMap<Integer, String> parseToMap(JSONObject obj) {
        HashMap<Integer, String> map = new HashMap<>();
        // Keys must be numeric strings or parseInt throws. Values are stored as their string form.
        obj.forEach((k, v) -> map.put(Integer.parseInt(String.valueOf(k)), String.valueOf(v)));
        return map;
    }

    public void save() throws IOException {
        save(basePath);
    }

    /**
     * Copies the current file to temp.json under SERVER_HOME, which is used whatever path is
     * passed, and then overwrites the file. A write failure inside the try is logged and the
     * backup copied back rather than rethrown. The backup is deleted on both paths.
     */
    public void save(String path) throws IOException {
        LOGGER.log(Level.INFO, "OPConfJson saving to path : {0}", path);
        String filePath = OPConstants.getCreatorOpConfPath(path);
        String tempPath = OPConstants.SERVER_HOME + File.separator + "temp.json";
        Util.copyFile(filePath, tempPath);
        try (FileWriter file = new FileWriter(filePath)) {
            file.write(getAsJSONString());
        } catch (IOException e) {
            LOGGER.log(Level.SEVERE, "Error while saving Json ", e);
            LOGGER.log(Level.SEVERE, "----- Reverting Json Configuration -----");
            Util.copyFile(tempPath, filePath);
        }
        new File(tempPath).delete();
    }

    public String getAsJSONString() {
        // Re-parses the hand-built text with org.json and prints it with an indent of 2; text that
        // does not parse makes org.json throw JSONException.
        return new org.json.JSONObject(this.toString()).toString(2);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("{")
                .append(JSONObject.toString("isMultipleAppServer", isMultipleAppServer)).append(",")
                .append(JSONObject.toString("isStandalone", isStandalone)).append(",")
                .append(JSONObject.toString("iamServerId", iamServerId)).append(",")
                .append(JSONObject.toString("OSType", osType)).append(",")
                .append(JSONObject.toString("productVersion", productVersion)).append(",")
                .append("\"").append("hostInfo").append("\"").append(" : ").append(hostInfo)
                .append(",")
                .append(JSONObject.toString("schedulerServerId", schedulerServerId)).append(",")
                .append("\"").append("dbConf").append("\"").append(" : ").append(dbConf)
                .append(",")
                .append(JSONObject.toString("cacheType", cacheType.getValue())).append(",")
                .append("\"").append("redisConf").append("\"").append(" : ").append(redisConf)
                .append(",")
                .append("\"").append("serverInfo").append("\"").append(" : ").append(serverInfo)
                .append(",")
                .append("\"").append("allServers").append("\"").append(" : ").append(
                        new JSONObject(getAllServers()))
                .append(",")
                .append(JSONObject.toString("confVersion", confVersion))
                .append("}");

        LOGGER.log(Level.FINE, "OPConfJson toString : {0}", sb.toString());
        return sb.toString();
    }

    /**
     * Builds a readable console summary. The mode text nests, so a multiple-app-server standalone
     * install on the IAM server prints "MultipleAppServer - Standalone IAM ". It calls
     * getRedisPort and getDBType().getValue(), so it throws when those entries are missing.
     * toString(32) indents the allServers listing by 32 spaces.
     */
    public String getAsTerminalString() {
    	return "\n                   Configuration\n"
                                + "\n       Installation's Mode : " + (isMultipleAppServer ? "MultipleAppServer - " + (isStandalone ? "Standalone " + (isIAMServer() ? "IAM " : "AppCreator ") : "Non Standalone ") : "SingleAppServer ")
                                + "\n       Operating System    : " + getOSType()
                                + "\n       Product Version     : " + getProductVersion()
                                + "\n       Conf Version        : " + getConfVersion()
                                + "\n       Creator Access URL  : " + getCreatorUrl()
                                + "\n       IAM Access URL      : " + getIAMUrl()
                                + "\n       Static server URL   : " + getStaticServerUrl()
                                + "\n       Installation ID     : " + getServerId()
                                + "\n       IAM Server          : " + (iamServerId == 0 ? "Separate IAM" : iamServerId)
                                + "\n       Scheduler Server ID : " + (schedulerServerId == 0 ? "Not Configured Yet" : schedulerServerId)
                                + "\n       File Storage Dir    : " + getFileStorageDirectory()
                                + "\n       DB Type             : " + (isExternalDB() ? "External " : "Bundled ") + getDBType().getValue()
                                + "\n       DB HostName         : " + getDBHost()
                                + "\n       DB Port             : " + getDBPort()
                                + "\n       DB username         : " + getDBUserName()
                                + "\n       DB Password         : " + getDBPassword()
                                + "\n       Cache Type          : " + cacheType.getValue()
                                + "\n       Redis Host          : " + getRedisHostName()
                                + "\n       Redis Port          : " + getRedisPort()
                                + "\n   Note: All Servers' Info is in the following format -> (installation_ip/host)#(service_port)#(installation_dir)"
                                + "\n       All Servers         : " + new org.json.JSONObject(getAllServers()).toString(32)
                                + "\n";
    }
}
