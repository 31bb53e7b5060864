// Stand-in for the ActiveAndroid ORM (com.activeandroid), written for this app on android.database.sqlite.
package com.activeandroid.query;

import com.activeandroid.Model;

/** new Delete().from(Type.class).where(...).execute() deletes the matching rows. */
public final class Delete {
    public From from(Class<? extends Model> type) {
        return new From(type, true);
    }
}
