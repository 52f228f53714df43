package com.zoho.creator.configuration;

import com.zoho.creator.configuration.info.InstanceInfo;
import com.zoho.servicelauncher.util.OPConfJson;
import com.zoho.servicelauncher.util.OPConstants;
import com.zoho.servicelauncher.util.OPUtils;

import java.io.IOException;
import java.security.SecureRandom;

/**
 * The settings of this installation, made through OPUtils and kept in CreatorOPConf.json. Each
 * configure call changes the conf files and the JSON in memory; save() writes the JSON.
 */
public class InstallationSettings {

	private static byte[] randomCypher;

	public static boolean isMAS() {
		return OPConfJson.getInstance().isMultipleAppServer();
	}

	public static void configureInstanceInfo(InstanceInfo instanceInfo) {
		OPUtils.configureInstanceInfo(instanceInfo.getHost(), instanceInfo.getPort(), instanceInfo.getDir());
	}

	public static void configureCreatorUrl(String url) throws IOException {
		OPUtils.configureCreatorUrl(url);
	}

	public static void configureIAMUrl(String url) throws IOException {
		OPUtils.configureIAMUrl(url);
	}

	public static void configureScheduler(boolean useAsScheduler) {
		OPUtils.configureScheduler(useAsScheduler);
	}

	public static void configureCreatorFileStorage(OPConstants.CreatorFileStorageType creatorFileStorageType) {
		OPUtils.configureFileStorageDirectory(creatorFileStorageType.getCreatorFileStorage().getRootDir());
	}

	/**
	 * The form cache is on only for Redis, as OPUtils.configureCache decides it.
	 */
	public static void configureFormCache(OPConstants.CacheType cacheType) {
		OPUtils.configureFormCache(cacheType == OPConstants.CacheType.REDIS);
	}

	public static void configureProductVersion() {
		OPUtils.configureProductVersion();
	}

	/**
	 * Keeps 32 new random bytes, which getRandomCypher returns.
	 */
	public static void generateCypherForScriptEncryption() {
		byte[] cypher = new byte[32];
		new SecureRandom().nextBytes(cypher);
		randomCypher = cypher;
	}

	public static byte[] getRandomCypher() {
		return randomCypher;
	}

	/**
	 * The data encryption key, as Base64 text, goes to the serverInfo of the JSON.
	 */
	@SuppressWarnings("unchecked")
	public static void configureDEK(String dek) {
		OPConfJson.getInstance().getServerInfo().put("dek", dek);
	}

	public static void save() throws IOException {
		OPConfJson.getInstance().save();
	}
}
