package com.calvodex.mdh;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;

import org.junit.jupiter.api.Test;

class LongSequenceGeneratorTest {

    private static long batchEnd(String name) throws Exception {
        return (Long) DataAccessUtil.getInstance().get("SeqGenState", new Criteria(Column.getColumn("SeqGenState", "NAME"), name, 0))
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

    @Test
    void rowsGetIncreasingKeysInBatchesAndNoKeyAgainAfterRestart() throws Exception {
        long first = addRole();
        long end = batchEnd("AaaRole.ROLE_ID");
        assertEquals(first + 1, addRole());
        assertEquals(end, batchEnd("AaaRole.ROLE_ID"));
        assertTrue(first > 1 && end > first);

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
        assertEquals(first, batchEnd("WorkOrder.WORKORDERID"));
        assertEquals(first + 1, generator.nextValue());
        assertEquals(first + 1, batchEnd("WorkOrder.WORKORDERID"));
    }

    @Test
    void groupedNamesDrawFromOneSequence() throws Exception {
        LongSequenceGenerator project = new LongSequenceGenerator();
        project.init("ProjectTaskTemplate.MAPPINGID");
        LongSequenceGenerator request = new LongSequenceGenerator();
        request.init("RequestTaskTemplate.MAPPINGID");
        assertEquals("TaskTemplateDetails.TEMPLATEID", request.getName());
        long value = (Long) project.nextValue();
        assertEquals(value + 1, request.nextValue());
    }

    @Test
    void connectorIdsStartAboveTheStartValueAndARemovedSequenceStartsAgain() throws Exception {
        LongSequenceGenerator generator = new LongSequenceGenerator();
        generator.init("Statement_Connector.CONNECTORID");
        generator.nextValue();
        generator.remove();
        LongSequenceGenerator again = new LongSequenceGenerator();
        again.init("Statement_Connector.CONNECTORID");
        assertEquals(50001L, again.nextValue());
    }

    @Test
    void blankNameIsRefused() {
        assertThrows(IllegalArgumentException.class, () -> new LongSequenceGenerator().init(" "));
    }
}
