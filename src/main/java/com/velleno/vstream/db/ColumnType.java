/*
 * Column types a table schema can use, each carrying its SQL type text; auto_increment's text also
 * declares an autoincrementing integer primary key.
 */
package com.velleno.vstream.db;

public enum ColumnType {
    auto_increment("integer PRIMARY KEY AUTOINCREMENT"),
    integer("integer"),
    longint("long"),
    varchar("varchar"),
    float_point("float"),
    double_point("double"),
    timestamp("timestamp");
    private String value;

    public String getValue() {
        return value;
    }

    ColumnType(String value) {
        this.value = value;
    }
}
