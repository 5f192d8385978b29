// Stand-in for the maker's persistence framework: gives the cache repository, of the class that setting CacheRepository names.
package com.adventnet.persistence.cache;

import com.adventnet.persistence.PersistenceInitializer;

public class CacheManager {

    private static CacheRepository repository;

    public static synchronized CacheRepository getCacheRepository() {
        if (repository == null) {
            String className = PersistenceInitializer.getConfigurationValue("CacheRepository");
            try {
                repository = className == null ? new CacheRepository() : (CacheRepository) Class.forName(className).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create the cache repository " + className, e);
            }
        }
        return repository;
    }
}
