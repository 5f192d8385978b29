package com.calvodex.servicedesk.perf;

import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.calvodex.servicedesk.utils.SDQueryExecutor;

import java.sql.SQLException;
import java.util.HashMap;

import javax.mail.MessagingException;

/**
 * Watches the product's database and mails the administrator about system errors.
 */
public class DBMonitoring {

    private static final DBMonitoring INSTANCE = new DBMonitoring();

    public static DBMonitoring getInstance() {
        return INSTANCE;
    }

    /** Mails the HTML body over the SMTP server of the settings to the administrator address (mail.admin). */
    public void notifySystemError(String subject, String htmlBody) throws MessagingException {
        NotificationFactory.getInstance().sendMailNotification(null, PersistenceInitializer.getConfigurationValue("mail.admin"), subject, htmlBody, "", "", "text/html",
                null, null, null, null, null);
    }

    /** The size of the product's PostgreSQL database in bytes. */
    public Long getDBSize() throws SQLException {
        return SDQueryExecutor.execQuery("SELECT pg_database_size(current_database()) AS dbsize", ds -> ds.next() ? ((Number) ds.getValue("dbsize")).longValue() : 0L);
    }

    /** SQL Server: LOGFILE_SIZE and LOGFILE_GROWTH of the log file, in 8 KB pages, as text. */
    public HashMap getGrowthandSize() throws SQLException {
        return SDQueryExecutor.execQuery("SELECT size AS LOGFILE_SIZE, growth AS LOGFILE_GROWTH FROM sys.database_files WHERE type_desc = 'LOG'", ds -> {
            HashMap<String, String> details = new HashMap<>();
            if (ds.next()) {
                details.put("LOGFILE_SIZE", ds.getAsString("LOGFILE_SIZE"));
                details.put("LOGFILE_GROWTH", ds.getAsString("LOGFILE_GROWTH"));
            }
            return details;
        });
    }

    /** SQL Server: SIMPLE, FULL or BULK_LOGGED. */
    public String getRecoveryModel() throws SQLException {
        return SDQueryExecutor.execQuery("SELECT recovery_model_desc FROM sys.databases WHERE name = DB_NAME()", ds -> ds.next() ? ds.getAsString(1) : null);
    }

    /** SQL Server: when the log was last backed up, or null. */
    public String getLastBackupTime() throws SQLException {
        return SDQueryExecutor.execQuery("SELECT MAX(backup_finish_date) FROM msdb.dbo.backupset WHERE database_name = DB_NAME() AND type = 'L'", ds -> ds.next() ? ds.getAsString(1) : null);
    }
}
