/*
 * Checks LongSequenceGenerator against the database. Keys come from batches whose upper end is
 * stored per name in SeqGenState; some names reserve one value at a time, grouped names share one
 * sequence, and a new generator resumes above the stored end. The helpers read BATCHEND, insert a
 * role to get a key from the running server, and build a generator with init.
 */
package com.calvodex.mdh;

import static com.calvodex.servicedesk.test.ApiClient.awaitBlockedBy;
import static com.calvodex.servicedesk.test.ApiClient.query;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.sql.Connection;

import org.junit.jupiter.api.Test;

class LongSequenceGeneratorTest {

    private static long batchEnd(String name) throws Exception {
        return (Long) DataAccessUtil.getInstance().get("SeqGenState", new Criteria(Column.getColumn("SeqGenState", "NAME"), name, QueryConstants.EQUAL))
                .getFirstValue("SeqGenState", "BATCHEND");
    }

    private static long addRole() throws Exception {
        DataObject data = DataAccessUtil.getInstance().constructDataObject();
        Row row = new Row("AaaRole");
        row.set("NAME", "Role " + System.nanoTime());
        data.addRow(row);
        DataAccessUtil.getInstance().update(data);
        return (Long) row.get("ROLE_ID");
    }

    private static LongSequenceGenerator generator(String name) throws Exception {
        LongSequenceGenerator generator = new LongSequenceGenerator();
        generator.init(name);
        return generator;
    }

    @Test
    void rowsGetIncreasingKeysInBatchesAndNoKeyAgainAfterRestart() throws Exception {
        long first = addRole();
        long end = batchEnd("AaaRole.ROLE_ID");
        assertEquals(first + 1, addRole());
        assertEquals(end, batchEnd("AaaRole.ROLE_ID"));
        assertTrue(first > 1 && end > first);

        // A generator initialised afresh acts as it would after a restart: it starts just past the
        // stored end and reserves a new batch of 300. With an end of 600, it gives 601 and stores
        // 900.
        LongSequenceGenerator restarted = new LongSequenceGenerator();
        restarted.init("AaaRole.ROLE_ID");
        assertEquals(end + 1, restarted.nextValue());
        assertEquals(end + 300, batchEnd("AaaRole.ROLE_ID"));
        assertEquals(end + 2, addRole());
    }

    @Test
    void sequenceEnabledNamesReserveOneValueAtATime() throws Exception {
        LongSequenceGenerator generator = new LongSequenceGenerator();
        generator.init("WorkOrder.WORKORDERID");
        long first = (Long) generator.nextValue();
        // For these names BATCHEND moves with every value, so the stored end equals the value just
        // handed out.
        assertEquals(first, batchEnd("WorkOrder.WORKORDERID"));
        assertEquals(first + 1, generator.nextValue());
        assertEquals(first + 1, batchEnd("WorkOrder.WORKORDERID"));
    }

    @Test
    void groupedNamesDrawFromOneSequence() throws Exception {
        LongSequenceGenerator project = generator("ProjectTaskTemplate.MAPPINGID");
        LongSequenceGenerator request = generator("RequestTaskTemplate.MAPPINGID");
        // Both names take the name of their group, so a value from one is followed by the next
        // value from the other.
        assertEquals("TaskTemplateDetails.TEMPLATEID", request.getName());
        long value = (Long) project.nextValue();
        assertEquals(value + 1, request.nextValue());
    }

    @Test
    void aGroupedGeneratorWaitsWhileAnotherOfTheGroupFetchesTheNextBatch() throws Exception {
        LongSequenceGenerator project = generator("ProjectTaskTemplate.MAPPINGID");
        LongSequenceGenerator request = generator("RequestTaskTemplate.MAPPINGID");
        // Puts the shared value at the stored batch end, so the next nextValue has to fetch a new
        // batch.
        request.setValue(batchEnd("TaskTemplateDetails.TEMPLATEID"));
        Object[] values = new Object[2];
        Thread first = new Thread(() -> values[0] = project.nextValue());
        Thread second = new Thread(() -> values[1] = request.nextValue());
        ThreadMXBean threads = ManagementFactory.getThreadMXBean();
        try (Connection lock = RelationalAPI.getInstance().getConnection()) {
            lock.setAutoCommit(false);
            // Another connection holds SeqGenState exclusively, so the first thread's batch fetch
            // waits in the database until the rollback.
            lock.createStatement().execute("LOCK TABLE SeqGenState IN ACCESS EXCLUSIVE MODE");
            // The pid of the session holding the lock, used below to count the sessions it blocks.
            Object pid = query("SELECT pid FROM pg_locks WHERE locktype = 'relation' AND relation = 'seqgenstate'::regclass AND mode = 'AccessExclusiveLock' AND granted");
            first.start();
            awaitBlockedBy(lock, () -> !first.isAlive());
            second.start();
            // The second waits for the first generator, not for the table as a second fetch would.
            while (threads.getThreadInfo(second.getId()).getLockOwnerId() != first.getId()
                    && (Long) query("SELECT count(*) FROM pg_stat_activity WHERE ? = ANY(pg_blocking_pids(pid))", pid) < 2) {
                Thread.sleep(50);
            }
            // The loop stops either when the second thread waits on a monitor held by the first,
            // or when two sessions wait on the lock. In the second case this assertion fails
            // instead of the test hanging.
            assertEquals(first.getId(), threads.getThreadInfo(second.getId()).getLockOwnerId());
            // Rolling back releases the table, which lets the first fetch finish and the second
            // thread take the next value.
            lock.rollback();
        }
        first.join();
        second.join();
        assertEquals((Long) values[0] + 1, values[1]);
    }

    @Test
    void connectorIdsStartAboveTheStartValueAndARemovedSequenceStartsAgain() throws Exception {
        LongSequenceGenerator generator = new LongSequenceGenerator();
        generator.init("Statement_Connector.CONNECTORID");
        generator.nextValue();
        generator.remove();
        LongSequenceGenerator again = new LongSequenceGenerator();
        again.init("Statement_Connector.CONNECTORID");
        // remove() drops the stored state, so a new generator for the same name starts over and
        // hands out 50001 again.
        assertEquals(50001L, again.nextValue());
    }

    @Test
    void blankNameIsRefused() {
        // A name made of a single space counts as blank.
        assertThrows(IllegalArgumentException.class, () -> new LongSequenceGenerator().init(" "));
    }
}
