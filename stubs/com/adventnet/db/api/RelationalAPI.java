// Stand-in for the maker's database layer: JDBC connections to the product's PostgreSQL, from the persistence configuration, and the ones in use.
package com.adventnet.db.api;

import com.adventnet.persistence.PersistenceInitializer;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class RelationalAPI {

    private static final RelationalAPI INSTANCE = new RelationalAPI();

    /** The connections handed out and not closed yet, each with where it was taken. */
    private final Map<Connection, Throwable> inUse = new ConcurrentHashMap<>();

    public static RelationalAPI getInstance() {
        return INSTANCE;
    }

    public Connection getConnection() throws SQLException {
        String url = "jdbc:postgresql://" + PersistenceInitializer.getConfigurationValue("db.host") + ":"
                + PersistenceInitializer.getConfigurationValue("db.port") + "/" + PersistenceInitializer.getConfigurationValue("db.name")
                + "?stringtype=unspecified";
        Connection connection = DriverManager.getConnection(url, PersistenceInitializer.getConfigurationValue("db.user"), PersistenceInitializer.getConfigurationValue("db.password"));
        Connection tracked = (Connection) Proxy.newProxyInstance(Connection.class.getClassLoader(), new Class<?>[]{Connection.class}, (proxy, method, args) -> {
            if (method.getName().equals("close")) {
                inUse.remove(proxy);
            }
            try {
                return method.invoke(connection, args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        });
        inUse.put(tracked, new Throwable("Taken by thread " + Thread.currentThread().getName() + " at " + new Date()));
        return tracked;
    }

    /** The connections in use, each with the stack of the thread that took it. */
    public Map<Connection, Throwable> getConnectionsInUse() {
        return inUse;
    }
}
