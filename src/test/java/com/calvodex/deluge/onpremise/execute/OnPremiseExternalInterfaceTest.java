/*
 * Runs the Deluge engine's main entry point in-process and checks what the on-premise hooks print:
 * the execution identity, date and timestamp conversion, the warning for text that does not parse,
 * and script mail delivered to a local SMTP server. Each run goes through runEngine, which
 * captures standard output and fixes the default time zone to UTC for its duration.
 */
package com.calvodex.deluge.onpremise.execute;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.PersistenceInitializer;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.zoho.deluge.DelugeEngine;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The on-premise hooks as the Deluge engine's host loads and runs them. */
class OnPremiseExternalInterfaceTest {

    /**
     * Both System.out and the default zone are put back in the finally block even when main
     * throws, so a failed run cannot leak its capture or UTC into later tests.
     */
    private static String runEngine(String... args) throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        TimeZone zone = TimeZone.getDefault();
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        try {
            DelugeEngine.main(args);
        } finally {
            System.setOut(out);
            TimeZone.setDefault(zone);
        }
        return printed.toString("UTF-8");
    }

    @Test
    void engineSeesTheOnPremiseIdentity() throws Exception {
        String printed = runEngine();
        assertTrue(printed.contains("Service: zoho\nExecution details: {CURRENT_PRODUCTNUMBER=100}\nAdmin mail: \"\", login mail: \"\"\n"
                + "Login ZUID: 0, logger enabled: true\nUser execution details: " + OnPremiseUserExecutionDetails.class.getName() + "\n"), printed);
    }

    @Test
    void datesAndTimestampsComeOutInTheServerZone() throws Exception {
        // The text is longer than the format, so it becomes a timestamp: 10:30 in Kolkata
        // (UTC+5:30) is 05:00 in the UTC server zone. Date-only text stays a java.sql.Date.
        assertTrue(runEngine("date", "yyyy-MM-dd", "Asia/Kolkata", "2024-01-05 10:30:00").endsWith("Date: 2024-01-05 05:00:00.0 (java.sql.Timestamp)\n"));
        assertTrue(runEngine("date", "yyyy-MM-dd", "America/New_York", "2024-01-05").endsWith("Date: 2024-01-05 (java.sql.Date)\n"));
    }

    @Test
    void aDateTakesTheStartOfItsDayWhateverTheTimeOfTheCall() throws Exception {
        // Midnight of 5 January in Berlin (UTC+1) is 23:00 on 4 January in UTC, so the date
        // printed is the 4th.
        String printed = runEngine("date", "yyyy-MM-dd HH:mm:ss", "Europe/Berlin", "2024-01-05");
        assertTrue(printed.endsWith("Date: 2024-01-04 (java.sql.Date)\n"), printed);
    }

    @Test
    void textNotInTheFormatComesBackUnchangedWithAWarning() throws Exception {
        List<LogRecord> warnings = new ArrayList<>();
        Logger logger = Logger.getLogger(OnPremiseExternalInterface.class.getName());
        // Collects every record the class's logger publishes while the engine runs.
        Handler handler = new Handler() {
            public void publish(LogRecord record) {
                warnings.add(record);
            }

            public void flush() {
            }

            public void close() {
            }
        };
        logger.addHandler(handler);
        try {
            assertTrue(runEngine("date", "yyyy-MM-dd", "UTC", "05/01/2024").endsWith("Date: 05/01/2024 (java.lang.String)\n"));
        } finally {
            // The handler is removed even when the assertion fails, so it does not keep collecting
            // in later tests.
            logger.removeHandler(handler);
        }
        assertEquals(1, warnings.size());
        assertEquals(Level.WARNING, warnings.get(0).getLevel());
        // getMessage returns the unformatted pattern, so the rejected value itself is not in it.
        assertEquals("Unable to parse the date or timestamp value : {0}", warnings.get(0).getMessage());
    }

    @Test
    void scriptMailReachesAllRecipientsAsHtmlOrPlainText() throws Exception {
        // GreenMail listens on the SMTP port from the configuration, which is where the engine
        // sends its mail.
        GreenMail mail = new GreenMail(new ServerSetup(Integer.parseInt(PersistenceInitializer.getConfigurationValue("mail.smtp.port")), "127.0.0.1", "smtp"));
        mail.start();
        try {
            runEngine("mail", "helpdesk@localhost", "b@example.com,c@example.com", "Hi", "<b>Hello</b>");
            MimeMessage[] received = mail.getReceivedMessages();
            // GreenMail keeps one copy per recipient, so two addresses give two messages.
            assertEquals(2, received.length);
            assertEquals("helpdesk@localhost", received[0].getFrom()[0].toString());
            assertEquals("b@example.com, c@example.com", received[0].getHeader("To", ","));
            assertEquals("Hi", received[0].getSubject());
            assertTrue(received[0].getContentType().startsWith("text/html"), received[0].getContentType());
            assertEquals("<b>Hello</b>", ((String) received[0].getContent()).trim());

            setHtmlNotification("false");
            // An empty sender falls back to the configured mail.from, and with HTML notification
            // off the body goes out as text/plain.
            runEngine("mail", "", "d@example.org", "Hi", "<b>Hello</b>");
            received = mail.getReceivedMessagesForDomain("example.org");
            assertEquals(1, received.length);
            assertEquals(PersistenceInitializer.getConfigurationValue("mail.from"), received[0].getFrom()[0].toString());
            assertTrue(received[0].getContentType().startsWith("text/plain"), received[0].getContentType());
        } finally {
            // HTML notification is switched back on even when an assertion fails, because the
            // setting is stored in GlobalConfig and outlives the test.
            setHtmlNotification("true");
            mail.stop();
        }
    }

    private static void setHtmlNotification(String value) throws Exception {
        UpdateQueryImpl update = new UpdateQueryImpl("GlobalConfig");
        update.setUpdateColumn("PARAMVALUE", value);
        update.setCriteria(new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "NOTIFICATION", 0)
                .and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "HTML_NOTIFICATION", 0)));
        DataAccess.update(update);
    }
}
