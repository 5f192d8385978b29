package com.adventnet.servicedesk.util;

import com.adventnet.persistence.cache.CacheManager;

import java.util.List;

/**
 * The product's in-process cache.
 */
public class CacheUtil {

    public static Object getFromCache(String key) {
        return CacheManager.getCacheRepository().getFromCache(key);
    }

    /** Caches the value until one of the tables is written; tables may be null. */
    public static void addToCache(String key, Object value, List<String> tableNames) {
        CacheManager.getCacheRepository().addToCache(key, value, tableNames);
    }
}
