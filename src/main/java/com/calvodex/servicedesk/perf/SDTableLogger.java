/*
 * Renders a JSON table as fixed-width text: getTableContent first sizes each column to its longest
 * header or cell, then writes the title, the header row, a dashed separator and the data rows,
 * each padded through appendRow to those widths.
 */
package com.calvodex.servicedesk.perf;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Prints a table of {"columns":[...],"data":[[...],...]} as fixed-width text under its title, for
 * the log files.
 */
public class SDTableLogger {

    private final String title;
    private final JSONObject table;

    public SDTableLogger(String title, JSONObject table) {
        this.title = title;
        this.table = table;
    }

    public String getTableContent() {
        JSONArray columns = table.getJSONArray("columns");
        JSONArray data = table.getJSONArray("data");
        // Only the header decides the columns, so a row's cells past it are ignored, and a row's
        // missing cells print as empty.
        int[] widths = new int[columns.length()];
        for (int i = 0; i < widths.length; i++) {
            widths[i] = columns.optString(i).length();
            for (int r = 0; r < data.length(); r++) {
                widths[i] = Math.max(widths[i], data.getJSONArray(r).optString(i).length());
            }
        }
        StringBuilder text = new StringBuilder("\n").append(title).append('\n');
        appendRow(text, columns, widths);
        for (int i = 0; i < widths.length; i++) {
            // Each column adds its width plus three characters, so for a column of width 4 this
            // gives "+------", exactly as wide as the cell "| Name ".
            text.append("+-").append("-".repeat(widths[i])).append('-');
        }
        text.append("+\n");
        for (int r = 0; r < data.length(); r++) {
            appendRow(text, data.getJSONArray(r), widths);
        }
        return text.toString();
    }

    private static void appendRow(StringBuilder text, JSONArray row, int[] widths) {
        for (int i = 0; i < widths.length; i++) {
            String value = row.optString(i);
            // Pads to the width plus one space: with width 5, the value "12" gets four spaces, so
            // every cell ends one space before the next bar.
            text.append("| ").append(value).append(" ".repeat(widths[i] - value.length() + 1));
        }
        text.append("|\n");
    }
}
