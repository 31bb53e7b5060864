// Stand-in for the ActiveAndroid ORM (com.activeandroid), written for this app on android.database.sqlite.
package com.activeandroid.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a field as a column. A field of a Model type holds the referenced row's Id and gets a
 * foreign key with the given ON DELETE action.
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Column {
    String name();

    ForeignKeyAction onDelete() default ForeignKeyAction.NO_ACTION;

    enum ForeignKeyAction {
        SET_NULL, CASCADE, NO_ACTION;

        /** The SQL words, e.g. "SET NULL". */
        public String toSql() {
            return name().replace('_', ' ');
        }
    }
}
