// A small replacement for ActiveAndroid written for this project: runs the app's own SQL.
package com.activeandroid.util;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;

import java.util.List;

public final class SQLiteUtils {
    private SQLiteUtils() {
    }

    /**
     * Runs sql with its arguments and returns the rows as models of the given type; an UPDATE or
     * DELETE runs too and gives an empty list.
     */
    public static <T extends Model> List<T> rawQuery(Class<T> type, String sql, String[] args) {
        return ActiveAndroid.query(type, sql, args);
    }
}
