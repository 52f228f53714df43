// Stand-in for the cache engine's DB-backed cache wrapper (named by class in the db policy).
package com.zoho.cache.cg;

public class DBCacheWrapper extends CacheWrapper {
}
