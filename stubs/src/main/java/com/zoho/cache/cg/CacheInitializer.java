// Stand-in for the cache engine's start: keeps the policies, checks that the DTD exists and parses
// each cache conf file (paths relative to the working directory); a missing file fails.
package com.zoho.cache.cg;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilderFactory;

public class CacheInitializer {

    private static final Logger LOGGER = Logger.getLogger(CacheInitializer.class.getName());
    private static final Set<InvalidationPolicy> POLICIES = new HashSet<>();

    public static void initialize(CacheParams params) throws Exception {
        if (params.getDtdFile() == null || !new File(params.getDtdFile()).isFile()) {
            throw new FileNotFoundException("Cache DTD not found: " + params.getDtdFile());
        }
        for (String confFile : params.getConfFilesPath()) {
            File file = new File(confFile);
            if (!file.isFile()) {
                throw new FileNotFoundException("Cache conf not found: " + confFile);
            }
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            factory.newDocumentBuilder().parse(file);
        }
        POLICIES.addAll(params.getInvalidationPolicies());
        for (InvalidationPolicy policy : params.getInvalidationPolicies()) {
            LOGGER.info("Cache invalidation policy registered: " + policy.getPolicyName());
        }
    }
}
