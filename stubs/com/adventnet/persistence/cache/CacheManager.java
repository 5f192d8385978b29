// Stand-in for the maker's persistence framework: gives the cache repository.
package com.adventnet.persistence.cache;

public class CacheManager {

    private static final CacheRepository REPOSITORY = new CacheRepository();

    public static CacheRepository getCacheRepository() {
        return REPOSITORY;
    }
}
