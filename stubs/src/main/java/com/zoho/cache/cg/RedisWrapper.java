// Stand-in for the cache engine's Redis wrapper: initialize() connects to the Redis server that
// configuration.properties names (redis-server, redis-port, TLS when redis-ssl=true; redis-username
// and redis-password when both are set) and fails unless it answers PING.
package com.zoho.cache.cg;

import com.zoho.conf.Configuration;

import redis.clients.jedis.Jedis;

public class RedisWrapper extends CacheWrapper {

    public static final RedisWrapper redisWrapper = new RedisWrapper();

    public void initialize() throws Exception {
        String host = Configuration.getString("redis-server");
        String port = Configuration.getString("redis-port");
        if (host == null || port == null) {
            throw new IllegalStateException("redis-server/redis-port not configured");
        }
        try (Jedis jedis = new Jedis(host, Integer.parseInt(port), Boolean.parseBoolean(Configuration.getString("redis-ssl")))) {
            String user = Configuration.getString("redis-username");
            String password = Configuration.getString("redis-password");
            if (user != null && password != null) {
                jedis.auth(user, password);
            }
            if (!"PONG".equals(jedis.ping())) {
                throw new IllegalStateException("Redis at " + host + ":" + port + " did not answer PING");
            }
        }
    }
}
