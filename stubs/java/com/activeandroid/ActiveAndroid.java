// A small replacement for ActiveAndroid written for this project: opens the app's SQLite database,
// creates a table for each model class listed in the manifest meta-data AA_MODELS and runs the
// transactions.
package com.activeandroid;

import android.content.Context;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;

import java.util.HashMap;
import java.util.List;

public final class ActiveAndroid {
    private static final String DATABASE_NAME = "Application.db";

    private static SQLiteOpenHelper helper;
    static SQLiteDatabase database;

    private ActiveAndroid() {
    }

    /**
     * Opens the database and creates the missing tables of the models named, comma separated and
     * fully qualified, in the application's meta-data AA_MODELS. A database opened before, for
     * an earlier Application instance, is closed first.
     */
    public static synchronized void initialize(Context context) {
        dispose();
        helper = new SQLiteOpenHelper(context.getApplicationContext(), DATABASE_NAME, null, 1) {
            @Override
            public void onConfigure(SQLiteDatabase db) {
                db.setForeignKeyConstraintsEnabled(true);
            }

            @Override
            public void onCreate(SQLiteDatabase db) {
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        database = helper.getWritableDatabase();
        try {
            Bundle metaData = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            String models = metaData == null ? null : metaData.getString("AA_MODELS");
            if (models == null) {
                return;
            }
            for (String name : models.split(",")) {
                if (!name.trim().isEmpty()) {
                    database.execSQL(Model.createTableSql(Class.forName(name.trim(), true, context.getClassLoader())));
                }
            }
        } catch (PackageManager.NameNotFoundException | ClassNotFoundException e) {
            throw new IllegalStateException("Cannot read the models of AA_MODELS", e);
        }
    }

    public static synchronized void dispose() {
        if (helper != null) {
            helper.close();
        }
        helper = null;
        database = null;
    }

    /** Transactions nest: only the outermost one commits, and only if every level succeeded. */
    public static void beginTransaction() {
        database.beginTransaction();
    }

    public static void setTransactionSuccessful() {
        database.setTransactionSuccessful();
    }

    public static void endTransaction() {
        database.endTransaction();
    }

    /**
     * Runs sql with its arguments and maps each row to a model of the given type. Used by the query
     * builders and SQLiteUtils; statements that return no rows (UPDATE, DELETE) run too.
     */
    public static <T extends Model> List<T> query(Class<T> type, String sql, String[] args) {
        return Model.query(type, sql, args, new HashMap<String, Model>());
    }
}
