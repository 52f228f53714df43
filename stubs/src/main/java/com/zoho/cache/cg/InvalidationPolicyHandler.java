// Stand-in for the cache engine's invalidation policy handler: the parent of the db, redis and
// fine-grained redis handlers.
package com.zoho.cache.cg;

public abstract class InvalidationPolicyHandler {
}
