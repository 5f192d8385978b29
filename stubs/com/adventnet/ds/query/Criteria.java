// Stand-in for the maker's query framework: a WHERE condition, written as SQL and matched against rows in memory.
package com.adventnet.ds.query;

import com.adventnet.persistence.Row;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

public class Criteria {

    private static final String[] OPERATORS = {"=", "<>", "LIKE", "NOT LIKE", ">=", ">", "<=", "<", "IN", "NOT IN"};
    /** The comparator code of "the column's text starts with the value". */
    private static final int STARTS_WITH = 20;

    private final Column column;
    private final Object value;
    private final int comparator;
    private final boolean caseSensitive;
    private final Criteria left;
    private final Criteria right;
    private final String operator;

    public Criteria(Column column, Object value, int comparator) {
        this(column, value, comparator, true);
    }

    public Criteria(Column column, Object value, int comparator, boolean caseSensitive) {
        this.column = column;
        this.value = value;
        this.comparator = comparator;
        this.caseSensitive = caseSensitive;
        this.left = null;
        this.right = null;
        this.operator = null;
    }

    private Criteria(Criteria left, String operator, Criteria right) {
        this.column = null;
        this.value = null;
        this.comparator = -1;
        this.caseSensitive = true;
        this.left = left;
        this.right = right;
        this.operator = operator;
    }

    public Criteria and(Criteria other) {
        return new Criteria(this, "AND", other);
    }

    public Criteria or(Criteria other) {
        return new Criteria(this, "OR", other);
    }

    public Object getValue() {
        return value;
    }

    /** The table of the first column named in this criteria. */
    public String getTableName() {
        return column != null ? column.getTableAlias() : left.getTableName();
    }

    /** Writes this criteria as SQL, appending its values to params in order. */
    public String toSQL(List<Object> params) {
        if (operator != null) {
            return "(" + left.toSQL(params) + " " + operator + " " + right.toSQL(params) + ")";
        }
        String col = column.toString();
        if (value == null) {
            return col + (comparator == QueryConstants.NOT_EQUAL ? " IS NOT NULL" : " IS NULL");
        }
        boolean ignoreCase = !caseSensitive && isText(value);
        if (ignoreCase) {
            col = "LOWER(" + col + ")";
        }
        if (value instanceof DerivedColumn && ((DerivedColumn) value).subQuery != null) {
            try {
                return col + " " + OPERATORS[comparator] + " (" + ((DerivedColumn) value).subQuery.toSQL(params, new ArrayList<>()) + ")";
            } catch (Exception e) {
                throw new IllegalStateException("Sub-query not written", e);
            }
        }
        if (comparator == QueryConstants.IN || comparator == QueryConstants.NOT_IN) {
            List<Object> values = values();
            if (values.isEmpty()) {
                return comparator == QueryConstants.IN ? "1=0" : "1=1";
            }
            StringBuilder sql = new StringBuilder(col).append(' ').append(OPERATORS[comparator]).append(" (");
            for (int i = 0; i < values.size(); i++) {
                sql.append(i == 0 ? "?" : ", ?");
                params.add(ignoreCase ? values.get(i).toString().toLowerCase(Locale.ROOT) : values.get(i));
            }
            return sql.append(')').toString();
        }
        if (comparator == STARTS_WITH) {
            String prefix = value.toString().replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_") + "%";
            params.add(ignoreCase ? prefix.toLowerCase(Locale.ROOT) : prefix);
            return col + " LIKE ?";
        }
        params.add(ignoreCase ? value.toString().toLowerCase(Locale.ROOT) : value);
        return col + " " + OPERATORS[comparator] + " ?";
    }

    /** Whether the row satisfies this criteria; columns are matched by name whatever their table. */
    public boolean matches(Row row) {
        if (operator != null) {
            return "AND".equals(operator) ? left.matches(row) && right.matches(row) : left.matches(row) || right.matches(row);
        }
        Object actual = row.get(column.getColumnName());
        if (value == null) {
            return comparator == QueryConstants.NOT_EQUAL ? actual != null : actual == null;
        }
        if (actual == null) {
            return comparator == QueryConstants.NOT_IN;
        }
        switch (comparator) {
            case QueryConstants.IN:
            case QueryConstants.NOT_IN:
                boolean found = false;
                for (Object candidate : values()) {
                    found |= compare(actual, candidate) == 0;
                }
                return found == (comparator == QueryConstants.IN);
            case STARTS_WITH:
                return caseSensitive ? actual.toString().startsWith(value.toString()) : actual.toString().toLowerCase(Locale.ROOT).startsWith(value.toString().toLowerCase(Locale.ROOT));
            case QueryConstants.LIKE:
            case QueryConstants.NOT_LIKE:
                String regex = Pattern.quote(value.toString()).replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q");
                int flags = caseSensitive ? Pattern.DOTALL : Pattern.DOTALL | Pattern.CASE_INSENSITIVE;
                return Pattern.compile(regex, flags).matcher(actual.toString()).matches() == (comparator == QueryConstants.LIKE);
            default:
                int result = compare(actual, value);
                switch (comparator) {
                    case QueryConstants.EQUAL: return result == 0;
                    case QueryConstants.NOT_EQUAL: return result != 0;
                    case QueryConstants.GREATER_EQUAL: return result >= 0;
                    case QueryConstants.GREATER_THAN: return result > 0;
                    case QueryConstants.LESS_EQUAL: return result <= 0;
                    default: return result < 0;
                }
        }
    }

    private int compare(Object actual, Object expected) {
        if (actual instanceof Number && expected instanceof Number) {
            return Double.compare(((Number) actual).doubleValue(), ((Number) expected).doubleValue());
        }
        String a = actual.toString();
        String b = expected.toString();
        return caseSensitive ? a.compareTo(b) : a.compareToIgnoreCase(b);
    }

    private List<Object> values() {
        List<Object> values = new ArrayList<>();
        if (value instanceof Collection) {
            values.addAll((Collection<?>) value);
        } else if (value.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(value); i++) {
                values.add(Array.get(value, i));
            }
        } else {
            values.add(value);
        }
        return values;
    }

    private static boolean isText(Object value) {
        return value instanceof String || value instanceof String[];
    }

    public String toString() {
        List<Object> params = new ArrayList<>();
        return toSQL(params) + " " + params;
    }
}
