/*
 * Keeps two kinds of cache. One is named LRU maps held in this class, created on first use and
 * bounded in size. The other is the persistence framework's cache repository, whose entries are
 * tied to table names. getFromCache reads only from the repository.
 */
package com.adventnet.servicedesk.util;

import com.adventnet.persistence.cache.CacheManager;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The application's in-memory caches.
 */
public class CacheUtil {

    private static final int LRU_SIZE = 1000;

    private static final Map<String, Map<Object, Object>> LRU_CACHES = new ConcurrentHashMap<>();

    private CacheUtil() {
    }

    /** Puts a value in the named least-recently-used cache; a null value drops the key. */
    public static void addToLRUCache(String cacheName, Object key, Object value, Long timeToLive) {
        // With accessOrder true, each get or put moves the key to the newest end, so
        // removeEldestEntry drops the least recently used key. For example, the 1001st distinct
        // key evicts the longest-untouched one. The map is synchronized because even a get
        // reorders it.
        Map<Object, Object> cache = LRU_CACHES.computeIfAbsent(cacheName, name -> java.util.Collections.synchronizedMap(
                new LinkedHashMap<Object, Object>(16, 0.75f, true) {
                    @Override
                    protected boolean removeEldestEntry(Map.Entry<Object, Object> eldest) {
                        return size() > LRU_SIZE;
                    }
                }));
        if (value == null) {
            cache.remove(key);
        } else {
            cache.put(key, value);
        }
    }

    /** The cached value, or null. */
    public static Object getFromCache(String key) {
        return CacheManager.getCacheRepository().getFromCache(key, null, false);
    }

    /** Caches the value until one of the tables is written. */
    public static void addToCache(String key, Object value, List<String> tableNames) {
        CacheManager.getCacheRepository().addToCache(key, value, tableNames);
    }
}
