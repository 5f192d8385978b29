// Stand-in for the maker's data-source utilities: logs the database connections in use with where they were taken.
package com.adventnet.ds;

import com.adventnet.db.api.RelationalAPI;

import java.sql.Connection;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DSUtil {

    private static final Logger LOGGER = Logger.getLogger("ConnectionDump");

    public static void dumpInUseConnections() {
        Map<Connection, Throwable> inUse = RelationalAPI.getInstance().getConnectionsInUse();
        LOGGER.log(Level.INFO, "Connections in use : {0}", inUse.size());
        inUse.values().forEach(taken -> LOGGER.log(Level.INFO, "Connection in use", taken));
    }
}
