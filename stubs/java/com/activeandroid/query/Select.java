// A small replacement for ActiveAndroid written for this project: starts a query that reads models.
package com.activeandroid.query;

import com.activeandroid.Model;
import com.activeandroid.annotation.Table;

public final class Select {
    public From from(Class<? extends Model> type) {
        return new From(type, "SELECT " + type.getAnnotation(Table.class).name() + ".*");
    }
}
