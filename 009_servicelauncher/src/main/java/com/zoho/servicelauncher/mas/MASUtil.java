/*
 * Switches an installation between the single and multiple app server models by writing settings
 * into the configuration bean from OPConfJson.getInstance() and into property, module and security
 * XML files. Configuration moves in both directions between the server home and the shared file
 * storage directory through sync. reverseSyncAndConfigure pulls the shared copy and then reapplies
 * its URLs, database, cache and Redis settings locally. Each push raises a conf version counter,
 * and checkForUpdates compares that counter to decide whether to pull. The master key file in the
 * storage directory serves as the marker that shared files exist, and most operations check it
 * together with isMAS and isStandAloneIAM first.
 */
package com.zoho.servicelauncher.mas;

import com.zoho.servicelauncher.util.OPConfJson;
import com.zoho.servicelauncher.util.OPConstants;
import com.zoho.servicelauncher.util.OPUtils;
import com.zoho.servicelauncher.util.Util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.simple.JSONObject;

import redis.clients.jedis.Jedis;

public class MASUtil extends OPUtils {

	private static final Logger LOGGER = Logger.getLogger(MASUtil.class.getName());

	/**
	 * The flag is set first because the unqualified call below resolves to this class's
	 * configureFileStorageDirectory, which returns early unless isMAS is true. Enabling passes an
	 * empty path, which only removes the zcfsFilePath key. Disabling calls the OPUtils version
	 * explicitly, since the local one would now refuse. It also turns the scheduler on, drops
	 * caching and points the database at a local PostgreSQL on a cold start. The bean is saved
	 * only at the end, so an exception midway leaves its changes unsaved.
	 */
	public static void switchMultipleAppServer(boolean enableMAS) throws Exception {
		OPConfJson.getInstance().setIsMultipleAppServer(enableMAS);
		OPUtils.configureScheduler(!enableMAS);
		if(enableMAS) {
			configureFileStorageDirectory("");
		} else {
			OPUtils.configureFileStorageDirectory(OPConstants.SERVER_HOME);
			configureCache(OPConstants.CacheType.NONE);
			if(!Util.isWarmStart()) {
				configureDB(MASUtil.getServerId(), "localhost", "37790", "creator", "creator", OPConstants.DBType.PGSQL, null);
			}
			if(MASUtil.isStandalone()) {
				configureAsNonStandaloneCreator(true);
			}
		}
		MASUtil.saveJson();
	}

	/**
	 * A null or blank path removes the zcfsFilePath key and stores that same null or blank value
	 * in the bean. Any other path is trimmed of trailing separators and gets a zcfs subfolder, so
	 * /mnt/share becomes /mnt/share/zcfs on a Unix separator.
	 */
	public static void configureFileStorageDirectory(String storageDir) {
		if(!isMAS()) {
			LOGGER.log(Level.SEVERE, "Attempting a MAS operation in a SingleAppServer Model");
			return;
		}
		if(storageDir == null || storageDir.isBlank()) {
			Util.removeKey(OPConstants.ZC_PROPERTIES, "zcfsFilePath");
		} else {
			storageDir = Util.removeSuffixSeparatorsInFilePath(storageDir);
			Util.updateKeyValuePair(OPConstants.ZC_PROPERTIES, "zcfsFilePath", storageDir +  File.separator + "zcfs");
		}
		OPConfJson.getInstance().setFileStorageDirectory(storageDir);
		LOGGER.log(Level.INFO, "Updated File Storage path to {0}", storageDir);
	}

	/**
	 * The new id is one more than the number of servers recorded in the shared conf, so with two
	 * registered servers this one becomes 3. It is saved before the reverse sync, which reads the
	 * server id when it compares instance info.
	 */
	public static void configureAdditionalServer() throws Exception {
		LOGGER.log(Level.INFO, "Configuring additional Server");
		if(isIncompatible()) {
			LOGGER.log(Level.SEVERE, ":: Unable to configure additional server. Either file Storage not reachable or different product version or different Operating System ::");
			return;
		}
		int newServerId = OPConfJson.getSharedConfJson().getAllServers().size()+1;
		OPConfJson.getInstance().setServerId(newServerId);
		saveJson();
		reverseSyncAndConfigure(true);
		// Read after the reverse sync has copied the shared JSON over the local file, so the
		// choice follows the shared configuration.
		if(OPConfJson.getInstance().isStandAloneCreator()) {
			configureStandaloneCreator(false);
		} else {
			configureAsNonStandaloneCreator(false);
		}
	}

	/**
	 * All modules are added first and the IAM modules are then removed, leaving only Creator
	 * modules in the module XML. Only the first server sets the IAM server id to 0. The same
	 * service name is written to the system properties and both IAM security XML files.
	 */
	public static void configureStandaloneCreator(boolean initialServer) throws Exception {
		OPConfJson.getInstance().setStandalone(true);
		if(initialServer) {
			OPConfJson.getInstance().setIAMServerId(0);
		}
		updateModules(true, 0);
		updateModules(false, MASConstants.CREATOR);
		Util.updateKeyValuePair(OPConstants.SYS_PROP, "service.name", OPConstants.IAMServices.ZOHO_CREATOR.getServiceName());
		Util.updatePropInXMLFile(OPConstants.IAM_SECURITY_PROPERTIES_XML, "property", "name", "service.name", "value", OPConstants.IAMServices.ZOHO_CREATOR.getServiceName());
		Util.updatePropInXMLFile(OPConstants.IAM_PORTAL_SECURITY_PROPERTIES_XML, "property", "name", "service.name", "value", OPConstants.IAMServices.ZOHO_CREATOR.getServiceName());
		LOGGER.log(Level.INFO, "Configured AppCreator to run in standalone mode!");
	}

	/**
	 * The IAM server records itself as the IAM server, points the Creator URL at its own IAM URL,
	 * enables the scheduler and strips the Creator modules. No modules are added here.
	 */
	public static void configureStandaloneIAM() throws Exception {
		OPConfJson.getInstance().setStandalone(true);
		OPConfJson.getInstance().setIAMServerId(OPConfJson.getInstance().getServerId());
		configureCreatorUrl(getIAMUrl());
		configureScheduler(true);
		updateModules(false, MASConstants.IAM);
		Util.updateKeyValuePair(OPConstants.SYS_PROP, "service.name", OPConstants.IAMServices.AAA_SERVER.getServiceName());
		LOGGER.log(Level.INFO, "Removed all the AppCreator's module in {0}", OPConstants.MODULE_XML);
		LOGGER.log(Level.INFO, "Configured IAM to run in standalone mode!");
	}

	public static void configureAsNonStandaloneCreator(boolean isInitialServer) throws Exception {
		OPConfJson.getInstance().setStandalone(false);
		// The initial server acts as its own IAM server and runs the scheduler with every module
		// present. Later servers only drop the IAM modules.
		if (isInitialServer) {
			OPConfJson.getInstance().setIAMServerId(OPConfJson.getInstance().getServerId());
			OPUtils.configureScheduler(true);
			updateModules(true, 0);
		} else {
			updateModules(false, MASConstants.CREATOR);
		}
		Util.updateKeyValuePair(OPConstants.SYS_PROP, "service.name", OPConstants.IAMServices.AAA_SERVER.getServiceName());
	}

	/**
	 * serverType is ignored when addModules is true. Any value other than IAM or CREATOR makes a
	 * removal call a no-op.
	 */
	public static void updateModules(boolean addModules, int serverType) throws Exception {
		if (addModules) {
			LOGGER.log(Level.INFO, "Adding all missing modules if any for non standalone arch model");
			// Both maps are keyed by module order. An IAM entry with the same order key as a
			// Creator entry replaces it in the merge.
			HashMap<String, String> allModules = new HashMap<>();
			allModules.putAll(MASConstants.creatorModules);
			allModules.putAll(MASConstants.iamModules);
			// One attribute map is reused for every module, and each iteration overwrites both
			// keys before the XML update.
			HashMap<String, String> attr = new HashMap<>();
			String moduleOrderKey = "moduleorder";
			String moduleNameKey = "modulename";
			allModules.forEach((order, name) -> {
				attr.put(moduleOrderKey, order);
				attr.put(moduleNameKey, name);
				try {
					Util.updateXMLElement(OPConstants.MODULE_XML, "modules", "Module", moduleNameKey, name, attr);
				} catch (Exception e) {
					LOGGER.log(Level.SEVERE, "Error While adding module order:{0}, name:{1}, attrs:{2}", new Object[]{order, name, attr});
					LOGGER.log(Level.SEVERE, "Exception : ", e);
					// The lambda cannot throw a checked exception, so the failure is wrapped. This
					// stops the remaining modules and surfaces as a RuntimeException from
					// updateModules.
					throw new RuntimeException(e);
				}
			});
		} else {
			// 1: standalone IAM server drops the Creator modules, 2: Creator server drops the IAM modules
			switch (serverType) {
			case MASConstants.IAM:
				LOGGER.log(Level.INFO, "Removing Creator Modules from Module xml");
				Util.updateXMLElement(OPConstants.MODULE_XML, "modules", "Module", "modulename", new ArrayList<>(MASConstants.creatorModules.values()), null);
				break;

			case MASConstants.CREATOR:
				Util.updateXMLElement(OPConstants.MODULE_XML, "modules", "Module", "modulename", new ArrayList<>(MASConstants.iamModules.values()), null);
				break;

			default:
				break;
			}
		}
	}

	/**
	 * Returns false without touching anything when the shared files are missing or the OS or
	 * product version differs. Otherwise it pulls first, so every setting applied afterwards comes
	 * from the freshly synced bean.
	 */
	public static boolean reverseSyncAndConfigure(boolean copyConfFiles) throws Exception {
		if(isIncompatible()) {
			LOGGER.log(Level.SEVERE, ":: Unable to sync. Either file Storage not reachable or different product version or different Operating System ::");
			return false;
		}
		LOGGER.log(Level.INFO, "Reverse Syncing from shared Json :: copyConfFiles:{0}", copyConfFiles);
		MASUtil.sync(false, copyConfFiles);
		OPConfJson opJson = OPConfJson.getInstance();
		configureCreatorUrl(opJson.getCreatorUrl());
		configureIAMUrl(opJson.getIAMUrl());
		configureStaticServerUrl(opJson.getStaticServerUrl(),false);
		configureDB(opJson.getDBServerId(),opJson.getDBHost(),opJson.getDBPort(),opJson.getDBUserName(),opJson.getDBPassword(), opJson.getDBType(), null);
		configureCache(opJson.getCacheType());
		// Redis is configured only for the Redis cache type with a non-empty host name. A null
		// host name here would throw.
		if(opJson.getCacheType() == OPConstants.CacheType.REDIS && !opJson.getRedisHostName().isEmpty()) {
			configureRedis(opJson.getRedisHostName(), opJson.getRedisPort(), opJson.getRedisUserName(), opJson.getRedisPassword());
		}
		LOGGER.log(Level.INFO, "Reverse Syncing complete");
		return true;
	}

	/**
	 * toSharedFiles true pushes from the server home to storage, and false pulls the other way.
	 * Pushes are skipped outside MAS, both directions are skipped on a standalone IAM server, and
	 * pulls need the master key marker in storage.
	 */
	public static void sync(boolean toSharedFiles, boolean copyConfFiles) throws IOException {
		LOGGER.log(Level.INFO, "Syncing MAS configurations... toSharedFiles:{0} copyConfFiles:{1}", new Object[] {toSharedFiles, copyConfFiles});
		if(toSharedFiles && !isMAS()) {
			LOGGER.log(Level.INFO, "Sync Skipped as this is not MAS");
			return;
		} else if(isStandAloneIAM()) {
			LOGGER.log(Level.INFO, "Sync Skipped as this is IAM server");
			return;
		} else if(!toSharedFiles && !areCommonFilesAvailable()) {
			LOGGER.log(Level.SEVERE, ":: Single App Server Model or ZFS folder not reachable for syncing :: Creator MAS Conf Sync Failed :: toSharedFiles:false copyConfFiles:{0}", new Object[] {copyConfFiles});
			return;
		}
		String fromDir, toDir;
		JSONObject serverInfo;
		int serverId = OPConfJson.getInstance().getServerId();
		if(toSharedFiles) {
			fromDir = OPConstants.SERVER_HOME;
			toDir = MASUtil.getFileStorageDirectory();
			// A push writes an empty server info into the shared copy and raises the local version
			// before copying, so the shared file carries the higher number other servers will
			// detect.
			serverInfo = new JSONObject();
			incrementConfVersion(OPConfJson.getInstance());
		} else {
			fromDir = MASUtil.getFileStorageDirectory();
			toDir = OPConstants.SERVER_HOME;
			// A pull keeps this server's own server info. If its instance info differs from the
			// entry for its id in the shared conf, that entry is updated and versioned before the
			// copy, so the pulled file already contains it.
			serverInfo = OPConfJson.getInstance().getServerInfo();
			OPConfJson sharedJson = OPConfJson.getSharedConfJson();
			String instanceInfoInSharedConf = sharedJson.getInstanceInfo(serverId), localInstanceInfo = OPConfJson.getInstance().getInstanceInfo();
			if (!localInstanceInfo.equals(instanceInfoInSharedConf)) {
				LOGGER.log(Level.SEVERE, "Updated info is present in server with id:{0} as {1} :: In shared Conf:{2}", new Object[] {serverId, localInstanceInfo, instanceInfoInSharedConf});
				sharedJson.updateInstanceInfo(serverId, localInstanceInfo);
				incrementConfVersion(sharedJson);
			}
		}
		Util.copyFileToDir(OPConstants.getCreatorOpConfPath(fromDir), OPConstants.getCreatorOpConfPath(toDir));
		// The copied file is reloaded from the destination and stamped with the server info chosen
		// above. A pull then refreshes OPConfJson so the in-memory instance matches the new file.
		OPConfJson updatedJson = OPConfJson.getAsBean(toDir);
		updatedJson.setServerInfo(serverInfo);
		updatedJson.save();
		if(!toSharedFiles) {
			OPConfJson.refresh();
		}
		LOGGER.log(Level.INFO, "Copied MAS JSON from:{0} to:{1}", new Object[] {fromDir, toDir});
		if(copyConfFiles) {
			String fromFile = OPConstants.getMasterKeyFilePath(fromDir);
			// Only the master key's presence is checked. The IV and security-privatekey.xml are
			// copied with it unchecked, so a missing one makes the copy fail with IOException.
			if(Util.isFileExisting(false, fromFile)) {
				LOGGER.log(Level.INFO, "Copying EAR Keys and security-privatekey.xml");
				Util.copyFileToDir(OPConstants.getMasterKeyFilePath(fromDir), OPConstants.getMasterKeyFilePath(toDir));
				Util.copyFileToDir(OPConstants.getMasterIVFilePath(fromDir), OPConstants.getMasterIVFilePath(toDir));
				Util.copyFileToDir(fromDir + File.separator + MASConstants.SECURITY_PRIVATE_KEY_XML, 
						toDir +  File.separator + MASConstants.SECURITY_PRIVATE_KEY_XML);
				if(!toSharedFiles) {
					LOGGER.log(Level.INFO, "Copying EAR Keys to secondary location");
					Util.copyFileToDir(fromFile, toDir +  File.separator + "conf" + File.separator + "appcreator" + File.separator + "MasterKey");
					Util.copyFileToDir(OPConstants.getMasterIVFilePath(fromDir), toDir +  File.separator + "conf" + File.separator + "appcreator" + File.separator + "MasterIv");
				}
			}
			fromFile = fromDir + File.separator + MASConstants.CUSTOMER_CONFIG;
			if(Util.isFileExisting(false, fromFile)) {
				LOGGER.log(Level.INFO, "Copying customer-config.xml");
				Util.copyFileToDir(fromFile, toDir +  File.separator + MASConstants.CUSTOMER_CONFIG);
			}
			// The keystore and truststore are pulled from the shared conf path only, and never
			// pushed from here.
			if(!toSharedFiles) {
				fromFile = OPConstants.getServerKeystorePath(MASConstants.getSharedConfPath());
				if (Util.isFileExisting(false, fromFile)) {
					LOGGER.log(Level.INFO, "Copying keystore and truststore");
					Util.copyFile(fromFile, OPConstants.getServerKeystorePath(), false);
					Util.copyFile(OPConstants.getTrustStorePath(MASConstants.getSharedConfPath()), OPConstants.getTrustStorePath(), false);
				}
			}
		}
	}

	// type 1: license file, type 2: keystore and truststore
	public static boolean replicateDynamicConfFiles(boolean toSharedStorage, int type) {
		// Only MAS servers that are not a standalone IAM may replicate. A push supports the
		// license and SSL types, while a pull supports SSL only. true is returned only after every
		// copy for the type succeeds, and an IOException is logged and yields false.
		if (!(isMAS() && !isStandAloneIAM())) {
			return false;
		}
		try {
			if (toSharedStorage) {
				switch (type) {
				case MASConstants.LICENSE:
                    Util.copyFile(
                            OPConstants.SERVER_HOME + File.separator + "lib" + File.separator + "AdventNetLicense.xml",
                            MASConstants.getSharedLicensePath(), false);
					return true;
				case MASConstants.SSL:
                    Util.copyFile(OPConstants.getServerKeystorePath(),
                            OPConstants.getServerKeystorePath(MASConstants.getSharedConfPath()), false);
                    Util.copyFile(OPConstants.getTrustStorePath(),
                            OPConstants.getTrustStorePath(MASConstants.getSharedConfPath()), false);
					return true;
				default:
					LOGGER.log(Level.SEVERE, "Unsupported type copy operation called in MASUtil : {0}", type);
					return false;

				}
			} else {
				if (type == MASConstants.SSL) {
                    Util.copyFile(OPConstants.getServerKeystorePath(MASConstants.getSharedConfPath()),
                            OPConstants.getServerKeystorePath(), false);
                    Util.copyFile(OPConstants.getTrustStorePath(MASConstants.getSharedConfPath()),
                            OPConstants.getTrustStorePath(), false);
					return true;
				} else {
					LOGGER.log(Level.SEVERE, "Unsupported configuration replicate operation in MASUtil : {0}", type);
					return false;
				}
			}
		} catch (IOException e) {
			LOGGER.log(Level.SEVERE, "Exception on trying to replicate configurations to shared Storage", e);
		}
		return false;
	}

	/**
	 * Versions are compared as strings by the product-version comparer. With a local version of 4
	 * and a shared version of 5, the result is negative, which checkForUpdates treats as needing a
	 * pull.
	 */
	public static int compareConfVersionWithCommonJson() {
		String curVersion = String.valueOf(OPConfJson.getInstance().getConfVersion());
		String latestVersion = String.valueOf(OPConfJson.getSharedConfJson().getConfVersion());
		LOGGER.log(Level.INFO, "Comparing CreatorOPConf versions. Current Version:{0} :: Latest Version:{1}", new Object[] {curVersion, latestVersion});
		return Util.compareProductVersion(curVersion, latestVersion);
	}

	public static boolean isIncompatible() {
		if(!areCommonFilesAvailable()) {
			LOGGER.log(Level.SEVERE, ":: Common files not available in ZFS folder ::");
			return true;
		}
		OPConfJson commonJson = OPConfJson.getSharedConfJson(), installationJson = OPConfJson.getInstance();
		// Even with the shared files present, a different OS type or a product version that does
		// not compare equal makes the servers incompatible.
		return commonJson.getOSType() != installationJson.getOSType() || Util.compareProductVersion(commonJson.getProductVersion(), installationJson.getProductVersion()) != 0;
	}

	/**
	 * The storage directory must exist, and the master key marker is also required when
	 * checkForConfFiles is set. On failure the server is stopped first when asked, and then an
	 * exception is thrown when throwException is set. Otherwise false is returned.
	 */
	public static boolean validateSharedFileStorage(boolean stopWrapper, boolean checkForConfFiles, boolean throwException) throws FileNotFoundException {
		if (!Util.isFileExisting(true, OPConfJson.getInstance().getFileStorageDirectory())
				|| (checkForConfFiles && !areCommonFilesAvailable())) {
			LOGGER.log(Level.SEVERE, "Unable to connect to shared Folder or shared conf Files Unavailable!");
			if(stopWrapper) {
				LOGGER.log(Level.SEVERE, "************ ::::: Shutting down Wrapper as File Storage path-{0} is not accessible or shared conf Files Unavailable ::::: ************", OPConfJson.getInstance().getFileStorageDirectory());
				Util.stopServer(0);
			}
			if(throwException) {
				throw new FileNotFoundException("Unable to reach shared folder or shared conf Files for MAS");
			}
			return false;
		}
		return true;
	}

	/**
	 * The bump is saved at once, so a later failure cannot leave a version change that exists only
	 * in memory.
	 */
	private static void incrementConfVersion(OPConfJson confJson) throws IOException {
		confJson.incrementConfVersion();
		confJson.save();
	}

	/**
	 * The shared conf files are required only on a warm start. Because throwException is true,
	 * unreachable storage throws FileNotFoundException. A positive comparison means this server is
	 * ahead and returns false, equal versions return false, and only a behind server returns true.
	 */
	public static boolean checkForUpdates(boolean stopWrapper) throws FileNotFoundException {
		if(!validateSharedFileStorage(stopWrapper, Util.isWarmStart(), true)) {
			return false;
		}
		LOGGER.log(Level.INFO, "Checking for CreatorOPConf json updates...");
		int r = compareConfVersionWithCommonJson();
		if(r > 0) {
			LOGGER.log(Level.SEVERE, "Seems some data from this server is yet to be synced!");
			return false;
		}
		LOGGER.log(Level.INFO, "Update check Result :: r={0}", r);
		return r < 0;
	}

	/**
	 * true means a pull was needed and the reverse sync completed. Single app servers and
	 * standalone IAM servers always get false.
	 */
	public static boolean checkForConfUpdatesAndSync(boolean stopWrapper) throws Exception {
		if(isMAS() && !isStandAloneIAM()) {
			if(checkForUpdates(stopWrapper)) {
				LOGGER.log(Level.INFO, "Seems some configurations are updated from other servers. Syncing data to this installation");
				return reverseSyncAndConfigure(true);
			}
		} else {
			LOGGER.log(Level.INFO, "Skipping CreatorOPConf.json updates from common conf as this is a SingleAppServer or Standalone IAM");
		}
		return false;
	}

	public static boolean isMAS() {
		return OPConfJson.getInstance().isMultipleAppServer();
	}

	public static boolean isStandalone() {
		return OPConfJson.getInstance().isStandalone();
	}

	public static boolean isStandAloneIAM() {
		return OPConfJson.getInstance().isStandAloneIAM();
	}

	public static boolean isStandAloneCreator() {
		return OPConfJson.getInstance().isStandAloneCreator();
	}

	public static String getCreatorUrl() {
		return OPConfJson.getInstance().getCreatorUrl();
	}

	public static String getIAMUrl() {
		return OPConfJson.getInstance().getIAMUrl();
	}

	public static String getStaticServerUrl() {
		return OPConfJson.getInstance().getStaticServerUrl();
	}

	public static String getInstancePort() {
		return OPConfJson.getInstance().getInstancePort();
	}

	public static boolean isRedisCacheTypeUsed() {
		return OPConfJson.getInstance().getCacheType() == OPConstants.CacheType.REDIS;
	}

	public static boolean isRedisConfigured() {
		return OPConfJson.getInstance().redisConfigured();
	}

	// scheduler server info is stored as '#'-separated fields
	public static String getSchedulerHost() {
		// Everything before the last '#' is returned, so a#b#c gives a#b. A value without '#'
		// makes substring throw.
		return OPConfJson.getInstance().getSchedulerServerInfo().substring(0, OPConfJson.getInstance().getSchedulerServerInfo().lastIndexOf("#"));
	}

	public static String getSchedulerServerInstallationDir() {
		// The third field is returned, so a#b#c gives c. A value with fewer than three fields
		// throws ArrayIndexOutOfBoundsException.
		return OPConfJson.getInstance().getSchedulerServerInfo().split("#")[2];
	}

	public static boolean isSchedulerConfigured() {
		return OPConfJson.getInstance().isSchedulerServerConfigured();
	}

	public static boolean isSchedulerServer() {
		// Also true when isScheduleEngineEnabled reports true, even if this server is not recorded
		// as the scheduler server.
		return OPConfJson.getInstance().isSchedulerServer() || isScheduleEngineEnabled();
	}

	public static String getFileStorageDirectory() {
		return OPConfJson.getInstance().getFileStorageDirectory();
	}

	public static boolean isFileStorageReachable() {
		return Util.isFileExisting(true, OPConfJson.getInstance().getFileStorageDirectory());
	}

	public static boolean areCommonFilesAvailable() {
		// Shared storage counts as populated when the master key file exists inside it, whatever
		// else is present.
		return Util.isFileExisting(false, OPConstants.getMasterKeyFilePath(MASUtil.getFileStorageDirectory()));
	}

	public static boolean isFileStorageConfigured() {
		// A null, empty or whitespace-only path counts as unconfigured.
		return OPConfJson.getInstance().getFileStorageDirectory() != null && !OPConfJson.getInstance().getFileStorageDirectory().isBlank();
	}

	public static boolean isDBConfigured() {
		// The database counts as configured only when a non-empty password is stored. Host, port
		// and user are not checked.
		return OPConfJson.getInstance().getDBPassword()!=null && !OPConfJson.getInstance().getDBPassword().isEmpty();
	}

	public static String getDBHostName() {
		return OPConfJson.getInstance().getDBHost();
	}

	public static String getDBPort() {
		return OPConfJson.getInstance().getDBPort();
	}

	public static String getDBUserName() {
		return OPConfJson.getInstance().getDBUserName();
	}

	public static String getDBPassword() {
		return OPConfJson.getInstance().getDBPassword();
	}

	public static int getServerId() {
		return OPConfJson.getInstance().getServerId();
	}

	public static String printBean() {
		return OPConfJson.getInstance().getAsTerminalString();
	}

	public static void saveJson() throws IOException {
		OPConfJson.getInstance().save();
		LOGGER.log(Level.INFO, "Saved CreatorOPConf Bean");
	}

	/**
	 * The port is parsed before connecting, so a non-numeric port throws NumberFormatException,
	 * which is logged and rethrown. Authentication runs only when both username and password are
	 * given. The check selects database 0, then sets, reads and deletes a test key and publishes
	 * to a channel, so any missing permission fails one of these calls. The connection is closed
	 * by try-with-resources. The method either returns true or throws, never false.
	 */
	public static boolean verifyRedisCredentialsWithPermissions(String serverIP, String port, String username, String password) throws Exception {
		try (Jedis jedis = new Jedis(serverIP, Integer.parseInt(port))) {
			if (password != null && username != null) {
				jedis.auth(username, password);
			}
			jedis.select(0);  
			jedis.set("test_key", "test");
			jedis.get("test_key");
			jedis.del("test_key");
			jedis.publish("testChannel", "test");
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception from redis message: {0}, exception : {1}", new Object[] {e.getMessage(), e});
			throw e;
		}
		return true;
	}
}
