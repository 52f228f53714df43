// Stand-in for the cache engine's handler: keeps the wrappers registered by policy name.
package com.zoho.cache.cg;

import java.util.HashMap;
import java.util.Map;

public class CacheHandler {

    private static final Map<String, CacheWrapper> WRAPPERS = new HashMap<>();

    public static void addWrapper(String policyName, CacheWrapper wrapper) {
        WRAPPERS.put(policyName, wrapper);
    }
}
