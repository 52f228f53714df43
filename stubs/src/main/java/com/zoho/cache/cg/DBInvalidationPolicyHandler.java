// Stand-in for the cache engine's DB invalidation policy handler.
package com.zoho.cache.cg;

public class DBInvalidationPolicyHandler extends InvalidationPolicyHandler {
}
