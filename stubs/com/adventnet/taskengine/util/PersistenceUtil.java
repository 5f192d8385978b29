// Stand-in for the maker's task engine: its persistence bean, reading and writing the database without a cache.
package com.adventnet.taskengine.util;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Persistence;

public class PersistenceUtil {

    public static Persistence getPurePersistenceLite() {
        return DataAccess::add;
    }
}
