// Stand-in for the maker's persistence framework: an in-process cache whose entries are dropped when a table they depend on is written.
package com.adventnet.persistence.cache;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CacheRepository {

    private final Map<Object, Object> values = new ConcurrentHashMap<>();
    private final Map<Object, List<String>> participantTables = new ConcurrentHashMap<>();

    public Object getFromCache(Object key) {
        return values.get(key);
    }

    /** The value cached under the key, null once a table it depends on was written. */
    public Object getFromCache(Object key, List tableNames, boolean cloned) {
        return values.get(key);
    }

    public void addToCache(Object key, Object value, List<String> tableNames) {
        values.put(key, value);
        if (tableNames != null) {
            participantTables.put(key, tableNames);
        }
    }

    public void removeCachedData(Object key) {
        values.remove(key);
        participantTables.remove(key);
    }

    /** Called by the persistence layer after it writes to the table. */
    public void tableChanged(String tableName) {
        participantTables.forEach((key, tables) -> {
            if (tables.stream().anyMatch(table -> table.toLowerCase(Locale.ROOT).equals(tableName.toLowerCase(Locale.ROOT)))) {
                values.remove(key);
                participantTables.remove(key);
            }
        });
    }
}
