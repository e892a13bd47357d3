// A small replacement for ActiveAndroid written for this project: the base class of the stored
// models. Each @Column field is a column of the class's @Table, and the row key is the Id column.
package com.activeandroid;

import android.content.ContentValues;
import android.database.Cursor;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

public abstract class Model {
    private Long id;

    /** The row id, or null until the model is saved. */
    public Long getId() {
        return id;
    }

    /** Inserts the row, or updates it when this model already has one. */
    public void save() {
        ContentValues values = new ContentValues();
        try {
            for (Field field : columnFields(getClass())) {
                putValue(values, columnName(field), field.get(this));
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        String table = tableName(getClass());
        // ActiveAndroid's save updates whenever an id is set; here an update that matches no row
        // falls back to an insert, and the new row id replaces the old one.
        if (id == null || ActiveAndroid.database.update(table, values, "Id = ?", new String[] { id.toString() }) == 0) {
            id = ActiveAndroid.database.insertOrThrow(table, null, values);
        }
    }

    public void delete() {
        ActiveAndroid.database.delete(tableName(getClass()), "Id = ?", new String[] { String.valueOf(id) });
    }

    public static <T extends Model> T load(Class<T> type, long id) {
        return new Select().from(type).where("Id = ?", id).executeSingle();
    }

    /** The models of the given type whose foreignKey column references this one. */
    protected <T extends Model> List<T> getMany(Class<T> type, String foreignKey) {
        return new Select().from(type).where(tableName(type) + "." + foreignKey + " = ?", getId()).execute();
    }

    static String createTableSql(Class<?> type) {
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS " + tableName(type)
                + " (Id INTEGER PRIMARY KEY AUTOINCREMENT");
        for (Field field : columnFields(type)) {
            Class<?> fieldType = field.getType();
            sql.append(", ").append(columnName(field)).append(' ').append(sqlType(fieldType));
            if (Model.class.isAssignableFrom(fieldType)
                    && field.getAnnotation(Column.class).onDelete() == Column.ForeignKeyAction.CASCADE) {
                sql.append(" REFERENCES ").append(tableName(fieldType)).append("(Id) ON DELETE CASCADE");
            }
        }
        return sql.append(')').toString();
    }

    /** Runs sql and maps its rows; models already met in this query are reused, so cycles end. */
    static <T extends Model> List<T> query(Class<T> type, String sql, String[] args, Map<String, Model> loaded) {
        List<T> models = new ArrayList<>();
        List<Field> fields = columnFields(type);
        Cursor cursor = ActiveAndroid.database.rawQuery(sql, args);
        try {
            int[] indexes = columnIndexes(type, fields, cursor.getColumnNames());
            while (cursor.moveToNext()) {
                models.add(type.cast(fromRow(type, fields, indexes, cursor, loaded)));
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        } finally {
            cursor.close();
        }
        return models;
    }

    private static Model fromRow(Class<? extends Model> type, List<Field> fields, int[] indexes, Cursor cursor,
            Map<String, Model> loaded) throws ReflectiveOperationException {
        long id = cursor.getLong(indexes[0]);
        // Models are reused only within one query through the loaded map; ActiveAndroid itself
        // consults a process-wide entity cache, so separate queries here give separate instances
        // of the same row.
        Model model = loaded.get(type.getName() + "#" + id);
        if (model != null) {
            return model;
        }
        model = type.getDeclaredConstructor().newInstance();
        model.id = id;
        loaded.put(type.getName() + "#" + id, model);
        for (int i = 0; i < fields.size(); i++) {
            Field field = fields.get(i);
            int index = indexes[i + 1];
            if (index < 0) {
                continue;
            }
            if (!cursor.isNull(index)) {
                field.set(model, readValue(field.getType(), cursor, index, loaded));
            } else if (!field.getType().isPrimitive()) {
                field.set(model, null);
            }
        }
        return model;
    }

    private static Object readValue(Class<?> type, Cursor cursor, int index, Map<String, Model> loaded) {
        if (type == int.class || type == Integer.class) {
            return cursor.getInt(index);
        } else if (type == long.class || type == Long.class) {
            return cursor.getLong(index);
        } else if (type == short.class || type == Short.class) {
            return cursor.getShort(index);
        } else if (type == boolean.class || type == Boolean.class) {
            return cursor.getInt(index) != 0;
        } else if (type == double.class || type == Double.class) {
            return cursor.getDouble(index);
        } else if (type == float.class || type == Float.class) {
            return cursor.getFloat(index);
        } else if (type == byte[].class) {
            return cursor.getBlob(index);
        } else if (type == Date.class) {
            return new Date(cursor.getLong(index));
        } else if (Model.class.isAssignableFrom(type)) {
            Class<? extends Model> modelType = type.asSubclass(Model.class);
            long id = cursor.getLong(index);
            Model model = loaded.get(modelType.getName() + "#" + id);
            if (model != null) {
                return model;
            }
            List<? extends Model> rows = query(modelType, "SELECT * FROM " + tableName(modelType) + " WHERE Id = ?",
                    new String[] { Long.toString(id) }, loaded);
            return rows.isEmpty() ? null : rows.get(0);
        }
        return cursor.getString(index);
    }

    /**
     * The cursor index of the Id column, then of each field's column, or -1 when absent. A raw
     * "SELECT *" over several tables repeats names such as Id, so the names are looked up within
     * the run of columns that matches this model's table, when there is one.
     */
    private static int[] columnIndexes(Class<?> type, List<Field> fields, String[] names) {
        String[] own;
        Cursor empty = ActiveAndroid.database.rawQuery("SELECT * FROM " + tableName(type) + " LIMIT 0", null);
        try {
            own = empty.getColumnNames();
        } finally {
            empty.close();
        }
        int from = 0;
        int to = names.length;
        for (int start = 0; start + own.length <= names.length; start++) {
            if (Arrays.asList(names).subList(start, start + own.length).equals(Arrays.asList(own))) {
                from = start;
                to = start + own.length;
                break;
            }
        }
        int[] indexes = new int[fields.size() + 1];
        for (int i = 0; i < indexes.length; i++) {
            String column = i == 0 ? "Id" : columnName(fields.get(i - 1));
            indexes[i] = -1;
            for (int index = from; index < to && indexes[i] < 0; index++) {
                if (names[index].equalsIgnoreCase(column)) {
                    indexes[i] = index;
                }
            }
        }
        return indexes;
    }

    private static void putValue(ContentValues values, String column, Object value) {
        if (value instanceof Model) {
            value = ((Model) value).getId();
        }
        if (value == null) {
            values.putNull(column);
        } else if (value instanceof Boolean) {
            values.put(column, (Boolean) value ? 1 : 0);
        } else if (value instanceof Date) {
            values.put(column, ((Date) value).getTime());
        } else if (value instanceof Double || value instanceof Float) {
            values.put(column, ((Number) value).doubleValue());
        } else if (value instanceof Number) {
            values.put(column, ((Number) value).longValue());
        } else if (value instanceof byte[]) {
            values.put(column, (byte[]) value);
        } else {
            values.put(column, value.toString());
        }
    }

    /** Date is stored as INTEGER milliseconds and a Model as INTEGER holding its row's Id. */
    private static String sqlType(Class<?> type) {
        if (type == String.class) {
            return "TEXT";
        } else if (type == double.class || type == Double.class || type == float.class || type == Float.class) {
            return "REAL";
        } else if (type == byte[].class) {
            return "BLOB";
        }
        return "INTEGER";
    }

    static String tableName(Class<?> type) {
        return type.getAnnotation(Table.class).name();
    }

    private static String columnName(Field field) {
        String name = field.getAnnotation(Column.class).name();
        return name.isEmpty() ? field.getName() : name;
    }

    private static List<Field> columnFields(Class<?> type) {
        List<Field> fields = new ArrayList<>();
        for (Class<?> c = type; c != Model.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (field.isAnnotationPresent(Column.class)) {
                    field.setAccessible(true);
                    fields.add(field);
                }
            }
        }
        return fields;
    }
}
