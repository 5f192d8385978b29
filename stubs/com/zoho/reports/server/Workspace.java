// Stand-in for the reports server: one workspace of an account, its tables held in memory as rows of text by column name.
package com.zoho.reports.server;

import java.io.IOException;
import java.io.StringReader;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;

class Workspace {

    /** A condition of a criteria: "column" op 'text' or (values). */
    private static final Pattern CONDITION = Pattern.compile("\"([^\"]+)\"\\s*(<=|>=|<>|=|<|>|\\bin\\b)\\s*('(?:[^']|'')*'|\\([^)]*\\))", Pattern.CASE_INSENSITIVE);
    private static final DateTimeFormatter[] DATE_FORMATS = {DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss"), DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")};

    final long id;
    final String name;
    /** Table name to its rows; each row maps column name to value. */
    final Map<String, List<Map<String, String>>> tables = new ConcurrentHashMap<>();

    Workspace(long id, String name) {
        this.id = id;
        this.name = name;
    }

    int rowCount() {
        return tables.values().stream().mapToInt(List::size).sum();
    }

    /**
     * The table's rows after importing the CSV (header first): TRUNCATEADD replaces them, APPEND
     * adds, UPDATEADD replaces the rows whose matching columns equal and adds the others. The
     * table and its columns are what the header names.
     */
    synchronized List<Map<String, String>> imported(String table, String importType, String csv, String matchingColumns) throws IOException {
        List<Map<String, String>> rows = "TRUNCATEADD".equalsIgnoreCase(importType) ? new ArrayList<>() : new ArrayList<>(tables.getOrDefault(table, new ArrayList<>()));
        List<String> matching = matchingColumns == null || matchingColumns.isBlank() ? List.of() : Arrays.asList(matchingColumns.split(","));
        try (CSVParser parser = CSVFormat.DEFAULT.builder().setHeader().setSkipHeaderRecord(true).build().parse(new StringReader(csv))) {
            for (CSVRecord record : parser) {
                Map<String, String> row = new LinkedHashMap<>(record.toMap());
                Map<String, String> existing = null;
                if ("UPDATEADD".equalsIgnoreCase(importType) && !matching.isEmpty()) {
                    existing = rows.stream().filter(r -> matching.stream().allMatch(c -> row.get(c.trim()) != null && row.get(c.trim()).equals(r.get(c.trim())))).findFirst().orElse(null);
                }
                if (existing != null) {
                    existing.putAll(row);
                } else {
                    rows.add(row);
                }
            }
        }
        return rows;
    }

    /** The rows of the table that meet the criteria (every row for null). */
    List<Map<String, String>> matching(String table, String criteria) {
        List<Map<String, String>> rows = new ArrayList<>();
        for (Map<String, String> row : tables.getOrDefault(table, new ArrayList<>())) {
            if (meets(row, criteria)) {
                rows.add(row);
            }
        }
        return rows;
    }

    /** Whether the row meets each condition of the criteria (joined by "and"); dates compare as dates, numbers as numbers. */
    static boolean meets(Map<String, String> row, String criteria) {
        if (criteria == null) {
            return true;
        }
        Matcher condition = CONDITION.matcher(criteria);
        while (condition.find()) {
            String actual = row.get(condition.group(1));
            String operator = condition.group(2).toLowerCase();
            String operand = condition.group(3);
            if (operator.equals("in")) {
                boolean found = false;
                for (String value : operand.substring(1, operand.length() - 1).split(",")) {
                    found |= actual != null && compare(actual, unquote(value.trim())) == 0;
                }
                if (!found) {
                    return false;
                }
            } else {
                int result = actual == null ? -1 : compare(actual, unquote(operand));
                boolean met = switch (operator) {
                    case "=" -> result == 0;
                    case "<>" -> result != 0;
                    case "<" -> result < 0;
                    case "<=" -> result <= 0;
                    case ">" -> result > 0;
                    default -> result >= 0;
                };
                if (!met) {
                    return false;
                }
            }
        }
        return true;
    }

    private static String unquote(String value) {
        return value.startsWith("'") && value.endsWith("'") && value.length() > 1 ? value.substring(1, value.length() - 1).replace("''", "'") : value;
    }

    private static int compare(String actual, String expected) {
        LocalDateTime actualDate = date(actual);
        LocalDateTime expectedDate = date(expected);
        if (actualDate != null && expectedDate != null) {
            return actualDate.compareTo(expectedDate);
        }
        try {
            return Double.compare(Double.parseDouble(actual), Double.parseDouble(expected));
        } catch (NumberFormatException e) {
            return actual.compareTo(expected);
        }
    }

    private static LocalDateTime date(String value) {
        for (DateTimeFormatter format : DATE_FORMATS) {
            try {
                return LocalDateTime.parse(value, format);
            } catch (DateTimeParseException e) {
                // another format
            }
        }
        return null;
    }
}
