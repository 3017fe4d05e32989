// Stand-in for ActiveAndroid (com.activeandroid), which no registry serves: a small object store over
// Android's SQLite, with only the members this app uses.
package com.activeandroid;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.util.HashSet;
import java.util.Set;

public final class ActiveAndroid {

    private static Context context;
    private static SQLiteDatabase database;
    /** Model classes whose table exists in the open database. */
    static final Set<Class<?>> tables = new HashSet<Class<?>>();

    private ActiveAndroid() {
    }

    /**
     * Opens the application's database; called where the app starts. A later call for another
     * application (a new test) opens that application's database instead.
     */
    public static synchronized void initialize(Context ctx) {
        Context app = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
        if (app == context && database != null && database.isOpen()) {
            return;
        }
        if (database != null && database.isOpen()) {
            database.close();
        }
        context = app;
        database = app.openOrCreateDatabase("Application.db", Context.MODE_PRIVATE, null);
        tables.clear();
    }

    static synchronized SQLiteDatabase getDatabase() {
        if (database == null) {
            throw new IllegalStateException("ActiveAndroid.initialize(Context) was not called");
        }
        return database;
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
}
