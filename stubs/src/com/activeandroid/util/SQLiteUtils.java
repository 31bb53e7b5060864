// Stand-in for the ActiveAndroid ORM (com.activeandroid), written for this app on android.database.sqlite.
package com.activeandroid.util;

import android.database.Cursor;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Cache;
import com.activeandroid.Model;
import com.activeandroid.TableInfo;

import java.util.ArrayList;
import java.util.List;

/** Raw SQL on the ActiveAndroid database; query results become Model objects by column name. */
public final class SQLiteUtils {
    private SQLiteUtils() {
    }

    public static void execSql(String sql) {
        ActiveAndroid.getDatabase().execSQL(sql);
    }

    /** Runs sql with its ? bound to args (a Model stands for its Id, a boolean for 1/0). */
    public static void execSql(String sql, Object[] args) {
        Object[] bind = new Object[args == null ? 0 : args.length];
        for (int i = 0; i < bind.length; i++) bind[i] = toSqlValue(args[i]);
        ActiveAndroid.getDatabase().execSQL(sql, bind);
    }

    public static <T extends Model> List<T> rawQuery(Class<T> type, String sql, String[] args) {
        Cursor cursor = ActiveAndroid.getDatabase().rawQuery(sql, args);
        try {
            return processCursor(type, cursor);
        } finally {
            cursor.close();
        }
    }

    /** The first row of the result, or null. */
    public static <T extends Model> T rawQuerySingle(Class<T> type, String sql, String[] args) {
        List<T> rows = rawQuery(type, sql, args);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** One object per row: a cached object of the same Id is refreshed and reused. */
    public static <T extends Model> List<T> processCursor(Class<T> type, Cursor cursor) {
        List<T> out = new ArrayList<>();
        int idIndex = -1;
        String[] names = cursor.getColumnNames();
        for (int i = 0; i < names.length && idIndex < 0; i++) {
            if (names[i].equalsIgnoreCase(TableInfo.ID)) idIndex = i;
        }
        while (cursor.moveToNext()) {
            Model cached = idIndex >= 0 && !cursor.isNull(idIndex) ? Cache.get(type, cursor.getLong(idIndex)) : null;
            T model = cached != null ? type.cast(cached) : newInstance(type);
            model.loadFromCursor(cursor);
            if (model.getId() != null) Cache.put(model);
            out.add(model);
        }
        return out;
    }

    public static Object toSqlValue(Object value) {
        if (value instanceof Model) return ((Model) value).getId();
        if (value instanceof Boolean) return (Boolean) value ? 1 : 0;
        return value;
    }

    private static <T> T newInstance(Class<T> type) {
        try {
            java.lang.reflect.Constructor<T> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create " + type.getName(), e);
        }
    }
}
