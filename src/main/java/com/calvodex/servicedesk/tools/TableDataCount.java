/*
 * Counts the rows of each table in the connection's catalog and schema. The table names come from
 * JDBC metadata, then each table gets a COUNT(*) on one shared statement. The counts are logged as
 * a single table, and the collection time is stamped last.
 */
package com.calvodex.servicedesk.tools;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.servicedesk.utils.StabilityGlobalConfigUtil;
import com.calvodex.servicedesk.perf.SDTableLogger;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Counts the rows of every table of the product's database, logs the counts and records when
 * (StabilityGlobalConfig LastCollectedDateTime of TableDataCount).
 */
public class TableDataCount {

    private static final Logger LOGGER = Logger.getLogger(TableDataCount.class.getName());

    public void process() throws Exception {
        JSONArray data = new JSONArray();
        try (Connection connection = RelationalAPI.getInstance().getConnection(); Statement statement = connection.createStatement()) {
            DatabaseMetaData metaData = connection.getMetaData();
            String quote = metaData.getIdentifierQuoteString();
            List<String> tables = new ArrayList<>();
            // The pattern "%" matches every name, and the TABLE type leaves out views.
            try (ResultSet rs = metaData.getTables(connection.getCatalog(), connection.getSchema(), "%", new String[]{"TABLE"})) {
                while (rs.next()) {
                    tables.add(rs.getString("TABLE_NAME"));
                }
            }
            // All names are read before counting begins, so the metadata result set is already
            // closed.
            for (String table : tables) {
                // Names are wrapped in the driver's identifier quote so that mixed-case or
                // reserved names resolve.
                try (ResultSet rs = statement.executeQuery("SELECT COUNT(*) FROM " + quote + table + quote)) {
                    // COUNT(*) always returns exactly one row, so the result of next() is not
                    // checked.
                    rs.next();
                    data.put(new JSONArray().put(table).put(rs.getLong(1)));
                }
            }
        }
        JSONObject counts = new JSONObject().put("columns", new JSONArray().put("Table").put("Rows")).put("data", data);
        LOGGER.log(Level.INFO, new SDTableLogger("Table Data Count", counts).getTableContent());
        // A failed count throws out of process before this point, so nothing is logged and no time
        // is stamped.
        StabilityGlobalConfigUtil.getInstance().updateStabilityGlobalConfigValue("LastCollectedDateTime", "TableDataCount", new SimpleDateFormat("MM-dd-yyyy HH:mm:ss").format(new Date()));
    }
}
