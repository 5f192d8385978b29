// Stand-in for the maker's database layer: JDBC connections to the product's PostgreSQL, from the persistence configuration, and the ones in use.
package com.adventnet.db.api;

import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.PersistenceInitializer;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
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

    /** The SELECT of the query with its values written in as literals. */
    public String getSelectSQL(SelectQuery query) throws Exception {
        List<Object> params = new ArrayList<>();
        String[] parts = query.toSQL(params, new ArrayList<>()).split("\\?", -1);
        StringBuilder sql = new StringBuilder(parts[0]);
        for (int i = 1; i < parts.length; i++) {
            Object value = params.get(i - 1);
            sql.append(value instanceof Number || value instanceof Boolean ? value.toString() : "'" + String.valueOf(value).replace("'", "''") + "'").append(parts[i]);
        }
        return sql.toString();
    }

    /** The connections in use, each with the stack of the thread that took it. */
    public Map<Connection, Throwable> getConnectionsInUse() {
        return inUse;
    }
}
