/*
 * Exercises the option endpoints of pick-list request fields over HTTP. Fixtures are written
 * straight into UDFField and UDFPickList, each test making a new field so tests do not share
 * options. Option ids and names are derived from the field id, which lets tests address options
 * without reading them back. The indexes helper renders the stored name:index order, and most
 * assertions compare against that string. Permissions come from two keys: adminKey() and a reader
 * key made on demand. The tests cover listing, adding and its maximum, editing with history,
 * deleting, organizing, import, export and allowed values.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import static com.calvodex.servicedesk.test.ApiClient.adminKey;
import static com.calvodex.servicedesk.test.ApiClient.call;
import static com.calvodex.servicedesk.test.ApiClient.query;
import static com.calvodex.servicedesk.test.ApiClient.update;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.servicedesk.test.TestServer;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class OptionHandlerTest {

    private static final String CONFIG = "{\"colour_code\": {\"column_name\": \"ATTRIBUTE_1\", \"display_name\": \"Colour code\"}}";

    /** A new pick-list field of requests in the status given, with the options named at indexes 1, 2, ...; options are ids field*10+1, ... */
    private static synchronized long field(String status, String... options) throws Exception {
        // The new id is one above the current maximum but never below 500; an empty table gives
        // 500, and a maximum of 512 gives 513. The method is synchronized so that two callers in
        // this JVM cannot both read the same maximum before inserting.
        long id = (Long) query("SELECT GREATEST(COALESCE(MAX(FIELDID), 0) + 1, 500) FROM UDFField");
        // The field stores into WorkOrder_Fields.UDF_CHAR1, and CONFIG maps the colour_code
        // attribute to column ATTRIBUTE_1 under the display name "Colour code".
        update("INSERT INTO UDFField (FIELDID, NAME, FIELD_TYPE, STATUSID, CATEGORYID, TABLE_NAME, COLUMN_NAME, OPTIONS_ATTRIBUTE_CONFIG)"
                + " VALUES (?, ?, 'Pick List', (SELECT STATUSID FROM EntityStatus WHERE INTERNALNAME = ?), 1, 'WorkOrder_Fields', 'UDF_CHAR1', ?)", id, "Field" + id, status, CONFIG);
        for (int i = 0; i < options.length; i++) {
            // Option i gets PickListID id*10+i+1, the value name+id and index i+1; for field 500,
            // "Red" and "Green" become 5001 "Red500" at index 1 and 5002 "Green500" at index 2.
            update("INSERT INTO UDFPickList (PickListID, FIELD_ID, VALUE, VALUE_INDEX, TABLENAME, COLUMNNAME) VALUES (?, ?, ?, ?, 'WorkOrder_Fields', 'UDF_CHAR1')", id * 10 + i + 1, id, options[i] + id, i + 1);
        }
        return id;
    }

    private static String options(long field) {
        return "/api/v3/udf_fields/" + field + "/options";
    }

    /** name:index of the field's options by index, deleted ones last. */
    private static String indexes(long field) throws Exception {
        // IS_DELETED false sorts before true, so live options come first in index order and
        // deleted ones trail, as in "Red500:1 Blue500:2 Green500:-1".
        return (String) query("SELECT string_agg(VALUE || ':' || VALUE_INDEX, ' ' ORDER BY IS_DELETED, VALUE_INDEX) FROM UDFPickList WHERE FIELD_ID = ?", field);
    }

    private static JSONObject status(HttpResponse<String> response) {
        return new JSONObject(response.body()).getJSONObject("response_status");
    }

    private static String readerKey() throws Exception {
        // ON CONFLICT DO NOTHING lets every test call this again; user 901 can list options but is
        // refused with 4002 when adding.
        update("INSERT INTO AaaUser (USER_ID, FIRST_NAME) VALUES (901, 'reader') ON CONFLICT DO NOTHING");
        update("INSERT INTO TechnicianKey (TECHNICIANKEY, USERID) VALUES ('READER-KEY', 901) ON CONFLICT DO NOTHING");
        return "READER-KEY";
    }

    @Test
    void listsTheOptionsOfASelectableFieldToAnyUserWhileOnlyAdministratorsAddThem() throws Exception {
        long field = field("published", "Red", "Green");
        JSONArray list = new JSONObject(call("GET", options(field), readerKey(), null).body()).getJSONArray("options");
        assertEquals("Red" + field, list.getJSONObject(0).getString("name"));
        assertEquals(1, list.getJSONObject(0).getInt("index"));
        assertEquals(field, list.getJSONObject(1).getJSONObject("field").getLong("id"));
        // Field id 3 is never created by this fixture, and asking for its options gives HTTP 404
        // with code 4007.
        HttpResponse<String> notSelectable = call("GET", options(3), adminKey(), null);
        assertEquals(404, notSelectable.statusCode());
        assertEquals(4007, status(notSelectable).getInt("status_code"));
        assertEquals(4002, status(call("POST", options(field), readerKey(), "{\"option\":{\"name\":\"Pink\"}}")).getInt("status_code"));
    }

    @Test
    void addingPublishesADraftFieldAndABulkAddTakesTheNextIndexes() throws Exception {
        long field = field("draft");
        // The first option on an empty field gets index 1, and adding it also moves the field from
        // draft to published.
        assertEquals(1, new JSONObject(call("POST", options(field), adminKey(), "{\"option\":{\"name\":\"Small\"}}").body()).getJSONObject("option").getInt("index"));
        assertEquals("published", query("SELECT INTERNALNAME FROM EntityStatus JOIN UDFField USING (STATUSID) WHERE FIELDID = ?", field));
        // A bulk add under "options" continues the numbering, here at 2 and 3, and each new row
        // copies the field's table and column names.
        call("POST", options(field), adminKey(), "{\"options\":[{\"name\":\"Medium\"},{\"name\":\"Large\"}]}");
        assertEquals("Small:1 Medium:2 Large:3", indexes(field));
        assertEquals("WorkOrder_Fields UDF_CHAR1", query("SELECT TABLENAME || ' ' || COLUMNNAME FROM UDFPickList WHERE FIELD_ID = ? AND VALUE = 'Large'", field));
    }

    @Test
    void aBulkAddPastTheConfiguredMaximumAddsNothing() throws Exception {
        long field = field("published", "Red");
        // With MAX_OPTIONS at 2, adding two options to a field that has one would give three, so
        // the whole request is refused and not even one option is added. The finally block removes
        // the limit so other tests do not see it.
        update("INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES ('UDF', 'MAX_OPTIONS', '2')");
        try {
            HttpResponse<String> response = call("POST", options(field), adminKey(), "{\"options\":[{\"name\":\"Medium\"},{\"name\":\"Large\"}]}");
            assertEquals(4001, status(response).getJSONArray("messages").getJSONObject(0).getInt("status_code"));
        } finally {
            update("DELETE FROM GlobalConfig WHERE CATEGORY = 'UDF' AND PARAMETER = 'MAX_OPTIONS'");
        }
        assertEquals("Red" + field + ":1", indexes(field));
    }

    @Test
    void editWritesTheAttributeColumnAndTheHistoryShowsItsChange() throws Exception {
        long field = field("published", "Red");
        // field*10+1 is the id of the first fixture option, "Red".
        String option = options(field) + "/" + (field * 10 + 1);
        call("PUT", option, adminKey(), "{\"option\":{\"additional_attributes\":{\"colour_code\":\"#c00\"}}}");
        assertEquals("#c00", query("SELECT ATTRIBUTE_1 FROM UDFPickList WHERE PickListID = ?", field * 10 + 1));
        // Entry 0 of the history is the newest change, as the check after the rename below
        // confirms.
        JSONObject diff = new JSONObject(call("GET", option + "/_history", adminKey(), null).body()).getJSONArray("history").getJSONObject(0).getJSONArray("diff").getJSONObject(0);
        assertEquals("additional_attributes.colour_code", diff.getJSONObject("field").getString("name"));
        assertEquals("Colour code", diff.getJSONObject("field").getString("display_name"));
        assertEquals("#c00", diff.getString("new_value"));

        // A field that defines no additional attributes.
        update("UPDATE UDFField SET OPTIONS_ATTRIBUTE_CONFIG = NULL WHERE FIELDID = ?", field);
        // Without an attribute config an edit still succeeds, and its diff names the plain field
        // "name" instead of an additional_attributes path.
        assertEquals(200, call("PUT", option, adminKey(), "{\"option\":{\"name\":\"Tiny\"}}").statusCode());
        diff = new JSONObject(call("GET", option + "/_history", adminKey(), null).body()).getJSONArray("history").getJSONObject(0).getJSONArray("diff").getJSONObject(0);
        assertEquals("name Tiny", diff.getJSONObject("field").getString("name") + " " + diff.getString("new_value"));
    }

    @Test
    void deleteMarksTheOptionAndClosesTheGapUnlessARequestHoldsItsName() throws Exception {
        long field = field("published", "Red", "Green", "Blue");
        // Deleting Green, at index 2, sets its index to -1 and moves Blue from 3 down to 2, so no
        // gap is left.
        assertEquals(200, call("DELETE", options(field) + "/" + (field * 10 + 2), adminKey(), null).statusCode());
        assertEquals("Red" + field + ":1 Blue" + field + ":2 Green" + field + ":-1", indexes(field));
        // A work-order row whose UDF_CHAR1 holds "Red"+field makes the option in use; the field id
        // simply serves as a unique WORKORDERID. The delete below is then not applied, and
        // IS_DELETED stays false.
        update("INSERT INTO WorkOrder_Fields (WORKORDERID, UDF_CHAR1) VALUES (?, ?)", field, "Red" + field);
        call("DELETE", options(field) + "/" + (field * 10 + 1), adminKey(), null);
        assertEquals(false, query("SELECT IS_DELETED FROM UDFPickList WHERE PickListID = ?", field * 10 + 1));
    }

    @Test
    void organizePutsTheListedOptionsFirstOrSortsByNameAndChecksItsInput() throws Exception {
        long field = field("published", "A", "B", "C");
        // The listed ids, C then A, take indexes 1 and 2, and the unlisted B follows at 3; the
        // reply comes back in the new order.
        JSONArray reply = new JSONObject(call("PUT", options(field) + "/_organize", adminKey(), "{\"ids\":\"" + (field * 10 + 3) + "," + (field * 10 + 1) + "\"}").body()).getJSONArray("options");
        assertEquals("C" + field, reply.getJSONObject(0).getString("name"));
        assertEquals("C" + field + ":1 A" + field + ":2 B" + field + ":3", indexes(field));
        // With sort_order instead of ids, options are sorted by name; "desc" gives C, B, A.
        call("PUT", options(field) + "/_organize", adminKey(), "{\"sort_order\":\"desc\"}");
        assertEquals("C" + field + ":1 B" + field + ":2 A" + field + ":3", indexes(field));

        // An empty body fails with 4012 on "ids", a non-numeric id fails with 4001, and id 11
        // fails with 4007. Id 11 cannot belong to this field, whose option ids are at least
        // 500*10+1.
        HttpResponse<String> missing = call("PUT", options(field) + "/_organize", adminKey(), "{}");
        assertEquals(4012, status(missing).getInt("status_code"));
        assertEquals("ids", status(missing).getJSONArray("messages").getJSONObject(0).getString("field"));
        assertEquals(4001, status(call("PUT", options(field) + "/_organize", adminKey(), "{\"ids\":\"" + (field * 10 + 1) + ",x\"}")).getInt("status_code"));
        assertEquals(4007, status(call("PUT", options(field) + "/_organize", adminKey(), "{\"ids\":\"11\"}")).getInt("status_code"));
    }

    @Test
    void importAddsWithTheNextIndexOrTheIndexGiven() throws Exception {
        long field = field("published", "Red");
        // Yellow has no index and takes the next free one, 2, while Black keeps the 9 it was
        // given; imported names are stored as sent, without the field suffix.
        call("POST", options(field) + "/_import", adminKey(), "{\"parentEntity\":\"udf_field\",\"parentEntityId\":" + field + ",\"options\":[{\"name\":\"Yellow\"},{\"name\":\"Black\",\"index\":9}]}");
        assertEquals("Red" + field + ":1 Yellow:2 Black:9", indexes(field));
    }

    @Test
    void aFailedImportAnswersItsCause() throws Exception {
        long field = field("published", "Red");
        // The request leaves out parentEntity, and the error message names that missing key.
        HttpResponse<String> response = call("POST", options(field) + "/_import", adminKey(), "{\"parentEntityId\":" + field + ",\"options\":[{\"name\":\"Yellow\"}]}");
        assertTrue(status(response).getJSONArray("messages").getJSONObject(0).getString("message").contains("\"parentEntity\""));
    }

    @Test
    void exportWritesNameAndIndexOfTheLiveOptionsWithoutAHeader() throws Exception {
        long field = field("published", "Red", "Green", "Blue");
        // Green is marked deleted without closing the gap, so Blue keeps index 3 in the export.
        update("UPDATE UDFPickList SET IS_DELETED = TRUE, VALUE_INDEX = -1 WHERE PickListID = ?", field * 10 + 2);
        // TestServer.start() returns the base URL, and a raw HttpClient is used because the body
        // is a binary workbook, not JSON.
        HttpResponse<byte[]> response = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(TestServer.start() + options(field) + "/_export"))
                .header("authtoken", adminKey()).build(), HttpResponse.BodyHandlers.ofByteArray());
        assertEquals("attachment; filename=\"Field" + field + "_options.xls\"", response.headers().firstValue("Content-Disposition").orElse(null));
        List<String> rows = new ArrayList<>();
        try (HSSFWorkbook workbook = new HSSFWorkbook(new ByteArrayInputStream(response.body()))) {
            Sheet sheet = workbook.getSheetAt(0);
            // Every row is read as data; because the first row is Red, the sheet has no header
            // row.
            for (Row row : sheet) {
                rows.add(row.getCell(0).getStringCellValue() + ":" + (int) row.getCell(1).getNumericCellValue());
            }
        }
        assertEquals(List.of("Red" + field + ":1", "Blue" + field + ":3"), rows);
    }

    @Test
    void allowedValuesAreTheLiveOptionsByIndex() throws Exception {
        long field = field("published", "Red", "Green", "Blue");
        // Blue is moved to index 0 and Red is deleted, so the allowed values are Blue then Green,
        // and each carries only id, name and additional_attributes.
        update("UPDATE UDFPickList SET VALUE_INDEX = 0 WHERE PickListID = ?", field * 10 + 3);
        update("UPDATE UDFPickList SET IS_DELETED = TRUE WHERE PickListID = ?", field * 10 + 1);
        JSONArray values = new JSONObject(call("GET", options(field) + "/_allowed_values", readerKey(), null).body()).getJSONArray("options");
        assertEquals(2, values.length());
        assertEquals("Blue" + field, values.getJSONObject(0).getString("name"));
        assertEquals(Set.of("id", "name", "additional_attributes"), values.getJSONObject(1).keySet());
    }
}
