// Stand-in for the ActiveAndroid ORM (com.activeandroid), written for this app on android.database.sqlite.
package com.activeandroid;

import java.util.HashMap;
import java.util.Map;

/** One object per row: a per-class map of Id -> loaded or saved object. */
public final class Cache {
    private static final Map<Class<?>, Map<Long, Model>> ENTITIES = new HashMap<>();

    private Cache() {
    }

    public static synchronized Model get(Class<?> type, long id) {
        Map<Long, Model> byId = ENTITIES.get(type);
        return byId == null ? null : byId.get(id);
    }

    public static synchronized void put(Model model) {
        Map<Long, Model> byId = ENTITIES.get(model.getClass());
        if (byId == null) {
            byId = new HashMap<>();
            ENTITIES.put(model.getClass(), byId);
        }
        byId.put(model.getId(), model);
    }

    public static synchronized void remove(Model model) {
        Map<Long, Model> byId = ENTITIES.get(model.getClass());
        if (byId != null && byId.get(model.getId()) == model) byId.remove(model.getId());
    }

    public static synchronized void clear() {
        ENTITIES.clear();
    }
}
