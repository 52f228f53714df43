/*
 * Prepares encryption at rest and the cache during startup. create puts the encryption agent in
 * standalone mode with a fixed service name, builds a KEK provider by reflection and creates its
 * key only on a cold start, then names that provider class to the KMS agent. start builds the
 * cache unless IAM runs standalone and sets the headless AWT property. initCache picks Redis-based
 * or database-based invalidation from the configured cache type and hands the result to
 * CacheInitializer.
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
import com.zoho.creator.ear.kek.provider.EARKekProvider;
import com.zoho.creator.onpremise.util.CreatorOPIAMUtil;
import com.zoho.ear.agent.kmsagent.util.KMSAgentConfiguration;
import com.zoho.ear.common.util.AgentConfiguration;
import com.zoho.ear.common.util.EARException;
import com.zoho.ear.dbencryptagent.DBEncryptAgent;
import com.zoho.servicelauncher.mas.MASUtil;
import com.zoho.servicelauncher.util.OPConfJson;
import com.zoho.servicelauncher.util.OPConstants;
import com.zoho.servicelauncher.util.Util;

import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class OPUtilityService implements Service {
    private static final Logger LOGGER = Logger.getLogger(OPUtilityService.class.getName());

    @Override
    public void create(DataObject serviceDO) throws Exception {
        try {
            AgentConfiguration.setStandAloneMode(true);
            DBEncryptAgent.disableOrgID();
            DBEncryptAgent.setCommonServiceName(OPConstants.IAMServices.ZOHO_CREATOR.getServiceName());

            // Falls back to LocalKekProvider when "ear.key.provider" is not configured.
            String kekProviderClassName = Configuration.getString("ear.key.provider", "com.zoho.creator.ear.kek.provider.LocalKekProvider");

            // Key creation runs only on a cold start; later starts reuse what is already there.
            if (PersistenceInitializer.isColdStart()) {
                // The named class needs a no-argument constructor and must implement
                // EARKekProvider, or the cast throws ClassCastException.
                EARKekProvider kekProvider = (EARKekProvider) Class.forName(kekProviderClassName).getDeclaredConstructor().newInstance();
                kekProvider.create();

                // The private key is populated only when both MAS checks hold, and only on a cold
                // start.
                if (MASUtil.isMAS() && MASUtil.isStandAloneCreator()) {
                    CreatorOPIAMUtil.populatePrivateKey();
                }
            }
            // Runs on every start, cold or not, so the KMS agent always knows the provider class.
            KMSAgentConfiguration.setKMSMasterInterfaceClass(kekProviderClassName);
        } catch (EARException e) {
            LOGGER.log(Level.SEVERE, "Error while initializing EAR :: ", e);
            throw e;
        }
    }

    @Override
    public void start() throws Exception {
        if(!OPConfJson.getInstance().isStandAloneIAM()){
            initCache();
        }
        // Set after the cache setup, using the headless value that Util reports for this machine.
        System.setProperty("java.awt.headless", Boolean.toString(Util.isHeadlessEnvironment()));
    }

    @Override
    public void stop() throws Exception {
    }

    @Override
    public void destroy() throws Exception {
    }

    private void initCache() throws Exception {
        LOGGER.info("###About to Init Cache ###");
        try {
            CacheParams cacheObj = new CacheParams();
            Set<InvalidationPolicy> invalidationPolicies = cacheObj.getInvalidationPolicies();

            // The Redis branch registers two policies, "redis" and "fg_redis", and maps both names
            // to the same RedisWrapper instance, which is initialized before it is registered.
            if (OPConfJson.getInstance().getCacheType() == OPConstants.CacheType.REDIS) {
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
            } else {
                // The database branch gives only a wrapper class name, and there is no addWrapper
                // call on this path.
                InvalidationPolicy dBInvalidationPolicy = new InvalidationPolicy();
                dBInvalidationPolicy.setPolicyName("db");
                dBInvalidationPolicy.setWrapperClassName(DBCacheWrapper.class.getName());
                dBInvalidationPolicy.setHandler(new DBInvalidationPolicyHandler());
                invalidationPolicies.add(dBInvalidationPolicy);
            }

            // Both paths are relative, so they resolve against the process's working directory.
            Set<String> confFiles = new HashSet<>();
            confFiles.add("../conf/appcreator/cache-conf.xml");
            cacheObj.setDtdFile("../conf/cache-conf.dtd");
            cacheObj.setConfFilesPath(confFiles);

            CacheInitializer.initialize(cacheObj);
        } catch (Exception e) {
            // The error is logged and rethrown, so a failed cache setup also fails start.
            LOGGER.log(Level.SEVERE, "ERROR while initing Cache --> {0} ", e);
            throw e;
        }
    }
}
