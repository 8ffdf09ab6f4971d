package com.adventnet.persistence.cache;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the persistence framework's cache repository. Each entry names the tables its value was
 * read from, and is dropped when one of them is written.
 */
public class CacheRepository {

    private final Map<String, Object> values = new ConcurrentHashMap<>();
    private final Map<String, List<?>> tables = new ConcurrentHashMap<>();

    /** The cached value, or null on a miss. */
    public Object getFromCache(String key, List tableNames, boolean checkTables) {
        return values.get(key);
    }

    public void addToCache(String key, Object value, List tableNames) {
        values.put(key, value);
        tables.put(key, tableNames);
    }

    /** Drops every entry that depends on the table. */
    public void tableChanged(String tableName) {
        tables.forEach((key, names) -> {
            for (Object name : names) {
                if (tableName.equalsIgnoreCase(String.valueOf(name))) {
                    values.remove(key);
                    tables.remove(key);
                }
            }
        });
    }
}
