package com.calvodex.externalcache;

import com.adventnet.persistence.PersistenceInitializer;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;

/**
 * The pool of connections to the external cache, the Redis server of settings
 * externalcache.host and externalcache.port.
 */
public class ExternalCacheConnection {

    private static ExternalCacheConnection instance;

    private final JedisPool pool;

    ExternalCacheConnection(String host, int port) {
        pool = new JedisPool(host, port);
    }

    public static synchronized ExternalCacheConnection getInstance() {
        if (instance == null) {
            instance = new ExternalCacheConnection(PersistenceInitializer.getConfigurationValue("externalcache.host"),
                    Integer.parseInt(PersistenceInitializer.getConfigurationValue("externalcache.port")));
        }
        return instance;
    }

    /** A pooled connection, or null (the connection given back) when the cache has no room left. */
    public Jedis getJedis() {
        Jedis jedis = pool.getResource();
        if (!ExternalCacheUtil.isMemoryAvailableInExternalCache(jedis)) {
            returnResource(jedis);
            return null;
        }
        return jedis;
    }

    /** Gives the connection back to the pool; null is allowed. */
    public void returnResource(Jedis jedis) {
        if (jedis != null) {
            jedis.close();
        }
    }
}
