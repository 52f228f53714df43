/*
 * Sets up encryption at rest, the cache and template built-ins when the service is created and
 * started. create puts the encryption agent in standalone mode, and on a cold start it builds the
 * key provider named by the "ear.key.provider" setting through reflection and calls its create. On
 * every create the provider class name is registered with the KMS agent configuration. start sets
 * up the cache unless standalone IAM mode is on, sets the java.awt.headless system property and
 * passes a fixed allow-list of built-in names to FreeMarker's BuiltIn.
 */
package com.zoho.servicelauncher;

import com.adventnet.mfw.service.Service;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceInitializer;
import com.zoho.cache.cg.CacheHandler;
import com.zoho.cache.cg.CacheInitializer;
import com.zoho.cache.cg.CacheParams;
import com.zoho.cache.cg.DBCacheWrapper;
import com.zoho.cache.cg.DBInvalidationPolicyHandler;
import com.zoho.cache.cg.FGRedisInvalidationPolicyHandler;
import com.zoho.cache.cg.InvalidationPolicy;
import com.zoho.cache.cg.RedisInvalidationPolicyHandler;
import com.zoho.cache.cg.RedisWrapper;
import com.zoho.conf.Configuration;
import com.zoho.servicelauncher.util.OPConfJson;
import com.zoho.creator.configuration.InstallationSettings;
import com.zoho.servicelauncher.util.OPConstants;
import com.zoho.creator.ear.kek.provider.EARKekProvider;
import com.zoho.creator.onpremise.util.CreatorOPIAMUtil;
import com.zoho.ear.agent.kmsagent.util.KMSAgentConfiguration;
import com.zoho.ear.common.util.AgentConfiguration;
import com.zoho.ear.common.util.EARException;
import com.zoho.ear.dbencryptagent.DBEncryptAgent;
import com.zoho.servicelauncher.util.Util;

import freemarker.core.BuiltIn;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class OPUtilityService implements Service {
	private static final Logger LOGGER = Logger.getLogger(OPUtilityService.class.getName());

	public void create(DataObject serviceDO) throws Exception {
		try {
			AgentConfiguration.setStandAloneMode(true);
			DBEncryptAgent.disableOrgID();
			DBEncryptAgent.setCommonServiceName(OPConstants.IAMServices.ZOHO_CREATOR.getServiceName());
			// The class named here, which defaults to LocalKekProvider, must implement
			// EARKekProvider and have a no-argument constructor that reflection can call.
			String kekProviderClassName = Configuration.getString("ear.key.provider", "com.zoho.creator.ear.kek.provider.LocalKekProvider");
			// The provider's create runs only on a cold start; later starts skip it and only
			// register the class name below.
			if (PersistenceInitializer.isColdStart()) {
				EARKekProvider kekProvider = (EARKekProvider) Class.forName(kekProviderClassName).getDeclaredConstructor().newInstance();
				kekProvider.create();
				// The private key is filled in only when both InstallationSettings.isMAS() and the
				// standalone-creator setting are true.
				if(InstallationSettings.isMAS() && OPConfJson.getInstance().isStandAloneCreator()) {
					CreatorOPIAMUtil.populatePrivateKey();
				}
			}
			KMSAgentConfiguration.setKMSMasterInterfaceClass(kekProviderClassName);
		}
		catch (EARException e) {
			LOGGER.log(Level.SEVERE, "Error while initializing EAR :: ",e);//No I18N
			throw e;
		}
	}

	public void start() throws Exception {
		// In standalone IAM mode the cache is never set up, although the headless property and the
		// built-ins are still set.
		if(!OPConfJson.getInstance().isStandAloneIAM()) {
			initCache();
		}
		// The value written is the string "true" or "false", as Util.isHeadlessEnvironment decides
		// on each start.
		System.setProperty("java.awt.headless", Boolean.toString(Util.isHeadlessEnvironment()));//No Internationalization
		allowBuiltIns();
	}

	public void stop() throws Exception {
	}

	public void destroy() throws Exception {
	}
	
	private void initCache() throws Exception{
		LOGGER.info("###About to Init Cache ###");
		try
		{
			CacheParams cacheObj = new CacheParams();
			Set<InvalidationPolicy> invalidationPolicies = cacheObj.getInvalidationPolicies();
			// With Redis, two policies, "redis" and "fg_redis", are added, and the single
			// RedisWrapper instance is initialised and then registered under both names. Any other
			// cache type gets one "db" policy that names DBCacheWrapper by its class name instead
			// of passing an instance.
			if(OPConfJson.getInstance().getCacheType() == OPConstants.CacheType.REDIS) {
				InvalidationPolicy redisInvalidationPolicy = new InvalidationPolicy();
				redisInvalidationPolicy.setPolicyName("redis");
				redisInvalidationPolicy.setHandler(new RedisInvalidationPolicyHandler());
				invalidationPolicies.add(redisInvalidationPolicy);
				InvalidationPolicy fgRedisInvalidationPolicy = new InvalidationPolicy();
				fgRedisInvalidationPolicy.setPolicyName("fg_redis");
				fgRedisInvalidationPolicy.setHandler(new FGRedisInvalidationPolicyHandler());
				invalidationPolicies.add(fgRedisInvalidationPolicy);
				RedisWrapper.redisWrapper.initialize();
				CacheHandler.addWrapper("redis", RedisWrapper.redisWrapper);//No I18N
				CacheHandler.addWrapper("fg_redis", RedisWrapper.redisWrapper);//No I18N
			}
			else {
				InvalidationPolicy dBInvalidationPolicy = new InvalidationPolicy();
	    	    dBInvalidationPolicy.setPolicyName("db");
	    	    dBInvalidationPolicy.setWrapperClassName(DBCacheWrapper.class.getName());
	    	    dBInvalidationPolicy.setHandler(new DBInvalidationPolicyHandler());
	    	    invalidationPolicies.add(dBInvalidationPolicy);
			}
			// These paths are relative, so they resolve against the process's working directory.
			Set<String> confFiles = new HashSet<String>();
			confFiles.add("../conf/appcreator/cache-conf.xml");//No I18N
	    	cacheObj.setDtdFile("../conf/cache-conf.dtd");//No I18N
	    	cacheObj.setConfFilesPath(confFiles);
		    CacheInitializer.initialize(cacheObj);
		}
		catch (Exception e) {
			// The error is rethrown after logging, so a cache failure makes start fail and the
			// later steps in start do not run.
			LOGGER.log(Level.SEVERE, "ERROR while initing Cache --> {0} ", e);//No I18N
			throw e;
		}
   }
	
	private void allowBuiltIns() {
		// The names go into a HashSet, so order does not matter and repeated names would collapse
		// into one entry.
		Set<String> allowedBuiltIns = new HashSet<String>(Arrays.asList("c", "v", "size", "has_content", "is_method", "keys", "index",  "counter", "then", "cap_first", "datetime", "index_of", "length", "string", "is_string", "replace", "if_exists", "boolean", "lower_case", "contains", "default", "date", "family", "fs", "is_sequence", "is_enumerable", "keep_after", "long", "number", "number_to_date", "substring", "trim", "starts_with", "values", "eval", "eval_json", "filter", "matches", "hasContent", "has_next", "exists", "seq_contains", "js_string", "is_number", "is_boolean", "ends_with", "no_esc", "is_hash"));//No I18N
		BuiltIn.initializeAllowedBuiltIns(allowedBuiltIns);
	}
}
