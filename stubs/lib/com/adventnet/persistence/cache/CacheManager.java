package com.adventnet.persistence.cache;

/**
 * Stand-in for the persistence framework's cache manager: one cache repository for the application.
 */
public class CacheManager {

    private static final CacheRepository REPOSITORY = new CacheRepository();

    private CacheManager() {
    }

    public static CacheRepository getCacheRepository() {
        return REPOSITORY;
    }
}
