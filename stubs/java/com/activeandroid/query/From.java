// A small replacement for ActiveAndroid written for this project: the FROM part of a Select or
// Delete, with its joins and clauses, run on the app's database.
package com.activeandroid.query;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;
import com.activeandroid.annotation.Table;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public final class From {
    private final Class<? extends Model> type;
    private final StringBuilder sql;
    private final List<String> wheres = new ArrayList<>();
    private final List<String> args = new ArrayList<>();
    private String groupBy;
    private String orderBy;

    From(Class<? extends Model> type, String statement) {
        this.type = type;
        this.sql = new StringBuilder(statement).append(" FROM ").append(tableName(type));
    }

    public From join(Class<? extends Model> table) {
        sql.append(" JOIN ").append(tableName(table));
        return this;
    }

    public From innerJoin(Class<? extends Model> table) {
        sql.append(" INNER JOIN ").append(tableName(table));
        return this;
    }

    public From on(String condition) {
        sql.append(" ON ").append(condition);
        return this;
    }

    /** Each call adds a condition, joined to the others with AND. */
    public From where(String clause, Object... args) {
        wheres.add("(" + clause + ")");
        for (Object arg : args) {
            this.args.add(toSqlArgument(arg));
        }
        return this;
    }

    public From groupBy(String groupBy) {
        this.groupBy = groupBy;
        return this;
    }

    public From orderBy(String orderBy) {
        this.orderBy = orderBy;
        return this;
    }

    public <T extends Model> List<T> execute() {
        return run("");
    }

    /** The first model found, or null when there is none. */
    public <T extends Model> T executeSingle() {
        List<T> models = run(" LIMIT 1");
        return models.isEmpty() ? null : models.get(0);
    }

    @SuppressWarnings("unchecked")
    private <T extends Model> List<T> run(String limit) {
        StringBuilder statement = new StringBuilder(sql);
        if (!wheres.isEmpty()) {
            statement.append(" WHERE ").append(String.join(" AND ", wheres));
        }
        if (groupBy != null) {
            statement.append(" GROUP BY ").append(groupBy);
        }
        if (orderBy != null) {
            statement.append(" ORDER BY ").append(orderBy);
        }
        return ActiveAndroid.query((Class<T>) type, statement.append(limit).toString(), args.toArray(new String[0]));
    }

    /** A model is bound as its Id, a Boolean as 1 or 0 and a Date as milliseconds. */
    private static String toSqlArgument(Object arg) {
        if (arg instanceof Model) {
            return String.valueOf(((Model) arg).getId());
        } else if (arg instanceof Boolean) {
            return (Boolean) arg ? "1" : "0";
        } else if (arg instanceof Date) {
            return Long.toString(((Date) arg).getTime());
        }
        return String.valueOf(arg);
    }

    private static String tableName(Class<? extends Model> type) {
        return type.getAnnotation(Table.class).name();
    }
}
