/*
 * Checks that LongToDateParser rewrites a parsed select statement in place. Each LONGTODATE call
 * in the select list, in any letter case, is replaced by its first argument, and the parser
 * records where those columns sit and any format they carried. A caller builds the parser on the
 * statement, calls transform, and only then reads the two getters.
 */
package com.calvodex.servicedesk.reports.sdpswissql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.swissqlapi.sql.statement.select.SelectQueryStatement;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class LongToDateParserTest {

    @Test
    void stripsLongToDateAndRemembersTheDateColumns() throws Exception {
        SelectQueryStatement query = new SelectQueryStatement("SELECT LONGTODATE(wo.CREATEDTIME, 'dd-MM-yyyy HH:mm') AS \"Created\", wo.TITLE, longtodate(wo.DUEBYTIME) FROM WorkOrder wo");
        LongToDateParser parser = new LongToDateParser(query);
        parser.transform();
        assertEquals("SELECT wo.CREATEDTIME AS \"Created\", wo.TITLE, wo.DUEBYTIME FROM WorkOrder wo", query.toString());
        // Positions are 1-based select-list items: the two LONGTODATE calls are items 1 and 3, so
        // TITLE at 2 is left out.
        assertEquals(List.of(1, 3), parser.getDateColumnIndex());
        // Only the call with a second argument gets a format entry; the DUEBYTIME call at 3 had
        // none.
        assertEquals(Map.of(1, "dd-MM-yyyy HH:mm"), parser.getDateColumnFormat());
    }

    @Test
    void otherFunctionsAndColumnsStayAsWritten() throws Exception {
        String sql = "SELECT UPPER(wo.TITLE) AS t, COUNT(DISTINCT wo.REQUESTERID), 'x' FROM WorkOrder wo WHERE wo.TITLE LIKE 'a%' GROUP BY wo.TITLE";
        SelectQueryStatement query = new SelectQueryStatement(sql);
        LongToDateParser parser = new LongToDateParser(query);
        parser.transform();
        // Comparing the rendering with the input shows that other functions, DISTINCT aggregates,
        // literals, WHERE and GROUP BY survive transform unchanged.
        assertEquals(sql, query.toString());
        assertTrue(parser.getDateColumnIndex().isEmpty());
    }
}
