// Stand-in for the ActiveAndroid ORM (com.activeandroid), written for this app on android.database.sqlite.
package com.activeandroid;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.activeandroid.query.Select;

import java.lang.reflect.Field;
import java.util.Map;

/**
 * A row of the table named by the subclass's @Table. Fields marked @Column are its columns; the
 * row id lives in the "Id" column. While a row is cached, every load of it gives the same object
 * (refreshed from the database).
 */
public abstract class Model {
    private Long mId;

    public final Long getId() {
        return mId;
    }

    /** Inserts the row (first save) or updates it; returns its Id (null if the insert failed). */
    public final Long save() {
        SQLiteDatabase db = ActiveAndroid.getDatabase();
        TableInfo info = TableInfo.of(getClass());
        ContentValues values = new ContentValues();
        try {
            for (Map.Entry<String, Field> e : info.columns.entrySet()) {
                String column = e.getKey();
                Object value = e.getValue().get(this);
                if (value instanceof Model) value = ((Model) value).getId();
                if (value == null) values.putNull(column);
                else if (value instanceof String) values.put(column, (String) value);
                else if (value instanceof Boolean) values.put(column, (Boolean) value ? 1 : 0);
                else if (value instanceof Double || value instanceof Float) values.put(column, ((Number) value).doubleValue());
                else values.put(column, ((Number) value).longValue());
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        if (mId == null) {
            long id = db.insert(info.name, null, values);
            if (id == -1) return null;
            mId = id;
        } else {
            db.update(info.name, values, TableInfo.ID + " = ?", new String[]{mId.toString()});
        }
        Cache.put(this);
        return mId;
    }

    /** Deletes the row (ON DELETE actions apply) and drops it from the cache; the object keeps its Id. */
    public final void delete() {
        if (mId == null) return;
        ActiveAndroid.getDatabase().delete(TableInfo.of(getClass()).name, TableInfo.ID + " = ?", new String[]{mId.toString()});
        Cache.remove(this);
    }

    /** The row with this Id, or null. */
    public static <T extends Model> T load(Class<T> type, long id) {
        return new Select().from(type).where(TableInfo.ID + " = ?", id).executeSingle();
    }

    /**
     * Sets the Id and every field whose column is in the cursor's current row (names compared
     * without case). A Model field is read as an Id and loaded (from the cache when there).
     */
    public final void loadFromCursor(Cursor cursor) {
        int idIndex = columnIndex(cursor, TableInfo.ID);
        if (idIndex >= 0 && !cursor.isNull(idIndex)) mId = cursor.getLong(idIndex);
        try {
            for (Map.Entry<String, Field> e : TableInfo.of(getClass()).columns.entrySet()) {
                int i = columnIndex(cursor, e.getKey());
                if (i < 0) continue;
                Field field = e.getValue();
                Class<?> t = field.getType();
                Object value;
                if (cursor.isNull(i)) {
                    if (t.isPrimitive()) continue;
                    value = null;
                } else if (t == String.class) value = cursor.getString(i);
                else if (t == int.class || t == Integer.class) value = cursor.getInt(i);
                else if (t == long.class || t == Long.class) value = cursor.getLong(i);
                else if (t == boolean.class || t == Boolean.class) value = cursor.getInt(i) != 0;
                else if (t == double.class || t == Double.class) value = cursor.getDouble(i);
                else if (t == float.class || t == Float.class) value = cursor.getFloat(i);
                else {
                    long refId = cursor.getLong(i);
                    Model ref = Cache.get(t, refId);
                    value = ref != null ? ref : load(t.asSubclass(Model.class), refId);
                }
                field.set(this, value);
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static int columnIndex(Cursor cursor, String name) {
        String[] names = cursor.getColumnNames();
        for (int i = 0; i < names.length; i++) {
            if (names[i].equalsIgnoreCase(name)) return i;
        }
        return -1;
    }

    /** Same table and same Id; an unsaved object equals only itself. */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof Model) || mId == null) return false;
        Model other = (Model) obj;
        return mId.equals(other.mId) && TableInfo.of(getClass()).name.equals(TableInfo.of(other.getClass()).name);
    }

    @Override
    public int hashCode() {
        return mId == null ? super.hashCode() : 31 * TableInfo.of(getClass()).name.hashCode() + mId.hashCode();
    }
}
