/*
 * Sets up encryption at rest and the cache layer as a framework-managed service. create registers
 * the org-id and key-master implementations with the encryption agent, then switches it to
 * standalone mode with org ids disabled. start syncs common files from the shared file storage and
 * checks for configuration updates. Unless the install is a standalone IAM server, start then
 * builds the cache, either Redis-backed or DB-backed according to the configured cache type.
 */
package com.zoho.servicelauncher;

import com.adventnet.mfw.service.Service;
import com.adventnet.persistence.DataObject;
import com.zoho.cache.cg.CacheHandler;
import com.zoho.cache.cg.CacheInitializer;
import com.zoho.cache.cg.CacheParams;
import com.zoho.cache.cg.DBCacheWrapper;
import com.zoho.cache.cg.DBInvalidationPolicyHandler;
import com.zoho.cache.cg.FGRedisInvalidationPolicyHandler;
import com.zoho.cache.cg.InvalidationPolicy;
import com.zoho.cache.cg.RedisInvalidationPolicyHandler;
import com.zoho.cache.cg.RedisWrapper;
import com.zoho.ear.agent.kmsagent.util.KMSAgentConfiguration;
import com.zoho.ear.common.util.AgentConfiguration;
import com.zoho.ear.common.util.EARException;
import com.zoho.ear.dbencryptagent.DBEncryptAgent;
import com.zoho.servicelauncher.mas.MASUtil;
import com.zoho.servicelauncher.util.OPConfJson;
import com.zoho.servicelauncher.util.OPConstants;

import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class OPUtilityService implements Service {

	private static final Logger LOGGER = Logger.getLogger(OPUtilityService.class.getName());

	@Override
	public void create(DataObject serviceDO) throws Exception {

		// Kept in its own try, so a failure here is logged and the KMS and standalone settings
		// below are still applied.
		try {
			DBEncryptAgent.setEAROrgIdInterface("com.adventnet.appcreator.util.OrgIdImpl");
		}
		catch (Exception ex) {
			LOGGER.log(Level.SEVERE, "Cannot set EAR Org Id Interface :" + ex.getMessage(), ex);
		}
		// An EARException at any call in this block skips the calls after it; any other exception
		// type propagates out of create.
		try {
			KMSAgentConfiguration.setKMSMasterInterfaceClass("com.zoho.creator.ear.MasterInterfaceImpl");
			AgentConfiguration.setStandAloneMode(true);
			DBEncryptAgent.disableOrgID();
		} catch (EARException e) {
			LOGGER.log(Level.SEVERE, "Error in initializing EAR :: {0}", e.getErrorDescription());
		}
	}

	@Override
	public void start() throws Exception {
		// A full sync runs only when the storage is reachable and the common files are missing;
		// the configuration update check below runs in every case.
		if (MASUtil.isFileStorageReachable() && !MASUtil.areCommonFilesAvailable()) {
			MASUtil.sync(true, true);
		}
		MASUtil.checkForConfUpdatesAndSync(true);
		if(!OPConfJson.getInstance().isStandAloneIAM()){
			initCache();
		}
	}

	@Override
	public void stop() throws Exception {
	}

	@Override
	public void destroy() throws Exception {
	}

	private static void initCache() throws Exception{
		LOGGER.info("###About to Init Cache ###");
		try{
			CacheParams cacheObj = new CacheParams();
			Set<InvalidationPolicy> invalidationPolicies = cacheObj.getInvalidationPolicies();

			// Redis mode registers two policy names, redis and fg_redis, with different handlers
			// but one shared wrapper instance, which is initialised before it is registered under
			// both names.
			if(OPConfJson.getInstance().getCacheType() == OPConstants.CacheType.REDIS){
				InvalidationPolicy redisInvalidationPolicy = new InvalidationPolicy();
				redisInvalidationPolicy.setPolicyName("redis");
				redisInvalidationPolicy.setHandler(new RedisInvalidationPolicyHandler());
				invalidationPolicies.add(redisInvalidationPolicy);
				
				InvalidationPolicy fgRedisInvalidationPolicy = new InvalidationPolicy();
				fgRedisInvalidationPolicy.setPolicyName("fg_redis");
				fgRedisInvalidationPolicy.setHandler(new FGRedisInvalidationPolicyHandler());
				invalidationPolicies.add(fgRedisInvalidationPolicy);

				RedisWrapper.redisWrapper.initialize();
				CacheHandler.addWrapper("redis", RedisWrapper.redisWrapper);
				CacheHandler.addWrapper("fg_redis", RedisWrapper.redisWrapper);
			}else{
				// DB mode gives its wrapper by class name rather than registering a wrapper
				// instance.
				InvalidationPolicy dBInvalidationPolicy = new InvalidationPolicy();
				dBInvalidationPolicy.setPolicyName("db");
				dBInvalidationPolicy.setWrapperClassName(DBCacheWrapper.class.getName());
				dBInvalidationPolicy.setHandler(new DBInvalidationPolicyHandler());
				invalidationPolicies.add(dBInvalidationPolicy);
			}
			
			Set<String> confFiles = new HashSet<String>();
			// Both paths are relative to the process working directory.
			confFiles.add("../conf/appcreator/cache-conf.xml");
			cacheObj.setDtdFile("../conf/cache-conf.dtd");
			cacheObj.setConfFilesPath(confFiles);
			CacheInitializer.initialize(cacheObj);
		}catch(Exception e){
			LOGGER.log(Level.SEVERE, "ERROR while initing Cache --> {0} ",e);
			// Rethrown after logging, so a cache failure makes start fail, unlike the create
			// failures, which are only logged.
			throw e;
		}
	}
}
