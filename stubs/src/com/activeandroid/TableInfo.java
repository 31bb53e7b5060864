// Stand-in for the ActiveAndroid ORM (com.activeandroid), written for this app on android.database.sqlite.
package com.activeandroid;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Table name and @Column fields of one Model class, read once by reflection. */
public final class TableInfo {
    public static final String ID = "Id";

    private static final Map<Class<?>, TableInfo> INFOS = new ConcurrentHashMap<>();

    public final String name;
    /** Column name -> field, in declaration order. */
    public final Map<String, Field> columns;

    private TableInfo(Class<?> type) {
        Table table = type.getAnnotation(Table.class);
        name = table != null ? table.name() : type.getSimpleName();
        Map<String, Field> cols = new LinkedHashMap<>();
        for (Class<?> c = type; c != Model.class && c != null; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                Column column = f.getAnnotation(Column.class);
                if (column == null) continue;
                sqlType(f.getType()); // rejects unsupported types early
                f.setAccessible(true);
                cols.put(column.name(), f);
            }
        }
        columns = Collections.unmodifiableMap(cols);
    }

    public static TableInfo of(Class<?> type) {
        TableInfo info = INFOS.get(type);
        if (info == null) {
            info = new TableInfo(type);
            INFOS.put(type, info);
        }
        return info;
    }

    /** CREATE TABLE with an autoincrement Id and a foreign key for each Model-typed column. */
    public String createSql() {
        StringBuilder sb = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(name)
                .append(" (").append(ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT");
        for (Map.Entry<String, Field> e : columns.entrySet()) {
            Class<?> type = e.getValue().getType();
            sb.append(", ").append(e.getKey()).append(' ').append(sqlType(type));
            if (Model.class.isAssignableFrom(type)) {
                sb.append(" REFERENCES ").append(of(type).name).append('(').append(ID).append(") ON DELETE ")
                        .append(e.getValue().getAnnotation(Column.class).onDelete().toSql());
            }
        }
        return sb.append(')').toString();
    }

    /**
     * Only String, int, long, float, double, boolean, their boxed forms and Model types get an SQL
     * type in this stub; any other field type, such as an enum, a byte array, short or char,
     * throws, whereas ActiveAndroid itself maps those to columns.
     */
    static String sqlType(Class<?> t) {
        if (t == String.class) return "TEXT";
        if (t == double.class || t == Double.class || t == float.class || t == Float.class) return "REAL";
        if (t == int.class || t == Integer.class || t == long.class || t == Long.class
                || t == boolean.class || t == Boolean.class || Model.class.isAssignableFrom(t)) return "INTEGER";
        throw new IllegalArgumentException("Unsupported column type " + t.getName());
    }
}
