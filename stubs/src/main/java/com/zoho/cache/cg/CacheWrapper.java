// Stand-in for the cache engine's cache wrapper: the parent of the db and redis wrappers.
package com.zoho.cache.cg;

public abstract class CacheWrapper {
}
