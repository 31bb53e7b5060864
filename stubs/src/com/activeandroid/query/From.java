// Stand-in for the ActiveAndroid ORM (com.activeandroid), written for this app on android.database.sqlite.
package com.activeandroid.query;

import com.activeandroid.Model;
import com.activeandroid.TableInfo;
import com.activeandroid.util.SQLiteUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The body of a Select or Delete: table, where clauses (ANDed) with their arguments, order. */
public final class From {
    private final Class<? extends Model> type;
    private final boolean delete;
    private final StringBuilder where = new StringBuilder();
    private final List<Object> arguments = new ArrayList<>();
    private String orderBy;

    From(Class<? extends Model> type, boolean delete) {
        this.type = type;
        this.delete = delete;
    }

    /** Adds "(clause)" with AND; each ? takes the next argument (a Model stands for its Id). */
    public From where(String clause, Object... args) {
        if (where.length() > 0) where.append(" AND ");
        where.append('(').append(clause).append(')');
        if (args != null) arguments.addAll(Arrays.asList(args));
        return this;
    }

    public From orderBy(String orderBy) {
        this.orderBy = orderBy;
        return this;
    }

    /** The matching rows (a Delete deletes them and gives an empty list). */
    public <T extends Model> List<T> execute() {
        if (delete) {
            SQLiteUtils.execSql(sql("DELETE FROM ", null), arguments.toArray());
            return new ArrayList<>();
        }
        return SQLiteUtils.rawQuery(modelType(), sql("SELECT * FROM ", null), stringArguments());
    }

    /** The first matching row, or null. */
    public <T extends Model> T executeSingle() {
        return SQLiteUtils.rawQuerySingle(this.<T>modelType(), sql("SELECT * FROM ", "1"), stringArguments());
    }

    @SuppressWarnings("unchecked")
    private <T extends Model> Class<T> modelType() {
        return (Class<T>) type;
    }

    private String sql(String verb, String limit) {
        StringBuilder sb = new StringBuilder(verb).append(TableInfo.of(type).name);
        if (where.length() > 0) sb.append(" WHERE ").append(where);
        if (orderBy != null) sb.append(" ORDER BY ").append(orderBy);
        if (limit != null) sb.append(" LIMIT ").append(limit);
        return sb.toString();
    }

    /** Query arguments are bound as text; SQLite converts them to the compared column's type. */
    private String[] stringArguments() {
        String[] out = new String[arguments.size()];
        for (int i = 0; i < out.length; i++) {
            Object arg = SQLiteUtils.toSqlValue(arguments.get(i));
            out[i] = String.valueOf(arg);
        }
        return out;
    }
}
