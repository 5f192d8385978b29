package com.calvodex.servicedesk.task;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.perf.SDTableLogger;
import com.calvodex.servicedesk.utils.SDQueryExecutor;

import java.sql.SQLException;

import org.json.JSONObject;

/**
 * Reports what the database server has been doing for the product, from its statistics views.
 */
public class QueryMonitoringTask {

    /** PostgreSQL: scans, rows read and rows written per table, the most rows read first. */
    public static String collectPGStatQueries() throws SQLException {
        return collect("PG Stat Queries", "SELECT relname AS \"Table\", seq_scan AS \"Seq Scans\", seq_tup_read AS \"Rows Seq Read\", idx_scan AS \"Index Scans\","
                + " idx_tup_fetch AS \"Rows Index Fetched\", n_tup_ins AS \"Inserted\", n_tup_upd AS \"Updated\", n_tup_del AS \"Deleted\", n_live_tup AS \"Live Rows\""
                + " FROM pg_stat_user_tables ORDER BY seq_tup_read + coalesce(idx_tup_fetch, 0) DESC LIMIT 20");
    }

    /** SQL Server: the statements that took the most CPU since they were cached. */
    public static String collectMSSQLStatQueries() throws SQLException {
        return collect("MSSQL Stat Queries", "SELECT TOP 20 qs.execution_count AS \"Executions\", qs.total_worker_time / 1000 AS \"CPU Time (ms)\","
                + " qs.total_elapsed_time / 1000 AS \"Elapsed Time (ms)\", qs.total_logical_reads AS \"Logical Reads\", st.text AS \"Query\""
                + " FROM sys.dm_exec_query_stats qs CROSS APPLY sys.dm_exec_sql_text(qs.sql_handle) st ORDER BY qs.total_worker_time DESC");
    }

    private static String collect(String title, String sql) throws SQLException {
        return SDQueryExecutor.execQuery(sql, ds -> new SDTableLogger(title, (JSONObject) ServiceDeskUtil.serializeDataSetAsJSON(ds)).getTableContent());
    }
}
