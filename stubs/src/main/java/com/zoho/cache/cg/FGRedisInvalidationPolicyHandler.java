// Stand-in for the cache engine's FGRedis invalidation policy handler.
package com.zoho.cache.cg;

public class FGRedisInvalidationPolicyHandler extends InvalidationPolicyHandler {
}
