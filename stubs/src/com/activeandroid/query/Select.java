// Stand-in for the ActiveAndroid ORM (com.activeandroid), written for this app on android.database.sqlite.
package com.activeandroid.query;

import com.activeandroid.Model;

/** new Select().from(Type.class).where(...).orderBy(...).execute() / executeSingle(). */
public final class Select {
    public From from(Class<? extends Model> type) {
        return new From(type, false);
    }
}
