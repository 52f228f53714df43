// Stand-in for the cache engine's Redis invalidation policy handler.
package com.zoho.cache.cg;

public class RedisInvalidationPolicyHandler extends InvalidationPolicyHandler {
}
