// Replacement of xUtils 2's WhereBuilder: builds a SQL WHERE clause whose values are passed to
// SQLite as bind arguments (?), never written into the SQL text.
package com.lidroid.xutils.db.sqlite;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class WhereBuilder {

    private static final List<String> OPERATORS = Arrays.asList("=", "<>", "<", ">", "<=", ">=", "LIKE");

    private final StringBuilder sql = new StringBuilder();
    private final List<String> bindArgs = new ArrayList<String>();

    private WhereBuilder() {
    }

    public static WhereBuilder b(String columnName, String op, Object value) {
        WhereBuilder wb = new WhereBuilder();
        wb.append(null, columnName, op, value);
        return wb;
    }

    public WhereBuilder and(String columnName, String op, Object value) {
        append(sql.length() == 0 ? null : "AND", columnName, op, value);
        return this;
    }

    /** The clause without the WHERE keyword. */
    public String toSql() {
        return sql.toString();
    }

    public String[] getBindArgs() {
        return bindArgs.toArray(new String[bindArgs.size()]);
    }

    @Override
    public String toString() {
        return toSql();
    }

    private void append(String conj, String columnName, String op, Object value) {
        String o = op.trim().toUpperCase();
        if (o.equals("==")) {
            o = "=";
        } else if (o.equals("!=")) {
            o = "<>";
        }
        // Only these seven comparisons (plus the == and != spellings mapped above) are accepted.
        // xUtils 2's WhereBuilder also takes IN, NOT IN, BETWEEN and NOT BETWEEN, which this stub
        // rejects with IllegalArgumentException.
        if (!OPERATORS.contains(o)) {
            throw new IllegalArgumentException("unsupported operator: " + op);
        }
        if (conj != null) {
            sql.append(' ').append(conj).append(' ');
        }
        sql.append('"').append(columnName).append('"');
        if (value == null) {
            sql.append(o.equals("<>") ? " IS NOT NULL" : " IS NULL");
            return;
        }
        sql.append(' ').append(o).append(" ?");
        bindArgs.add(toArg(value));
    }

    private static String toArg(Object value) {
        if (value instanceof Boolean) {
            return ((Boolean) value) ? "1" : "0";
        }
        if (value instanceof java.util.Date) {
            return String.valueOf(((java.util.Date) value).getTime());
        }
        return String.valueOf(value);
    }
}
