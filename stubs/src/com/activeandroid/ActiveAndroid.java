// Stand-in for the ActiveAndroid ORM (com.activeandroid), written for this app on android.database.sqlite.
package com.activeandroid;

import android.content.Context;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import com.activeandroid.annotation.Table;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URL;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Opens the app's database ("Application.db"), creates a table for each model class and offers
 * the transaction calls of SQLiteDatabase (they nest the same way). The model classes are listed
 * in the manifest's application meta-data "AA_MODELS" (class names, comma-separated); without it,
 * the class path directories of the app's package are searched for classes marked @Table.
 */
public final class ActiveAndroid {
    public static final String DATABASE_NAME = "Application.db";

    private static SQLiteDatabase sDatabase;

    private ActiveAndroid() {
    }

    public static synchronized void initialize(Context context) {
        dispose();
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        SQLiteDatabase db = app.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);
        db.setForeignKeyConstraintsEnabled(true);
        db.beginTransaction();
        try {
            for (Class<?> type : modelClasses(app)) db.execSQL(TableInfo.of(type).createSql());
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        sDatabase = db;
    }

    /** Closes the database and empties the object cache; initialize opens it again. */
    public static synchronized void dispose() {
        Cache.clear();
        if (sDatabase != null) sDatabase.close();
        sDatabase = null;
    }

    public static synchronized SQLiteDatabase getDatabase() {
        if (sDatabase == null) throw new IllegalStateException("ActiveAndroid.initialize has not been called");
        return sDatabase;
    }

    public static void beginTransaction() {
        getDatabase().beginTransaction();
    }

    public static void setTransactionSuccessful() {
        getDatabase().setTransactionSuccessful();
    }

    public static void endTransaction() {
        getDatabase().endTransaction();
    }

    private static Set<Class<?>> modelClasses(Context context) {
        Set<Class<?>> out = new LinkedHashSet<>();
        ClassLoader loader = Model.class.getClassLoader();
        try {
            Bundle meta = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            String names = meta == null ? null : meta.getString("AA_MODELS");
            if (names != null) {
                for (String name : names.split(",")) {
                    if (name.trim().length() > 0) out.add(Class.forName(name.trim(), false, loader));
                }
                return out;
            }
            String pkg = context.getPackageName();
            Enumeration<URL> roots = loader.getResources(pkg.replace('.', '/'));
            while (roots.hasMoreElements()) {
                URL root = roots.nextElement();
                if ("file".equals(root.getProtocol())) scan(new File(root.toURI()), pkg, loader, out);
            }
        } catch (Exception e) {
            throw new IllegalStateException("Cannot list the model classes", e);
        }
        return out;
    }

    /** Adds the classes under dir whose class file names the @Table annotation and that carry it. */
    private static void scan(File dir, String pkg, ClassLoader loader, Set<Class<?>> out)
            throws IOException, ClassNotFoundException {
        File[] files = dir.listFiles();
        if (files == null) return;
        for (File f : files) {
            String name = pkg + "." + f.getName();
            if (f.isDirectory()) {
                scan(f, name, loader, out);
            } else if (f.getName().endsWith(".class") && mentionsTable(f)) {
                Class<?> type = Class.forName(name.substring(0, name.length() - 6), false, loader);
                if (Model.class.isAssignableFrom(type) && type.isAnnotationPresent(Table.class)) out.add(type);
            }
        }
    }

    private static boolean mentionsTable(File classFile) throws IOException {
        byte[] bytes = new byte[(int) classFile.length()];
        DataInputStream in = new DataInputStream(new FileInputStream(classFile));
        try {
            in.readFully(bytes);
        } finally {
            in.close();
        }
        return new String(bytes, "ISO-8859-1").contains("Lcom/activeandroid/annotation/Table;");
    }
}
