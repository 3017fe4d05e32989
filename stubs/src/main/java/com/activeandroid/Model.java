// Stand-in for ActiveAndroid's Model (see com.activeandroid.ActiveAndroid): a row of the table named by
// @Table, its @Column fields stored and loaded by reflection. The row id travels with the object
// (Serializable), so a copy passed in a Bundle updates the same row.
package com.activeandroid;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class Model implements Serializable {

    private static final long serialVersionUID = 7526471155622776147L;
    private static final Map<Class<?>, List<Field>> COLUMNS = new HashMap<Class<?>, List<Field>>();

    private Long mId;

    public final Long getId() {
        return mId;
    }

    /** Inserts the row the first time, updates it afterwards; returns its id. */
    public final Long save() {
        SQLiteDatabase db = database(getClass());
        ContentValues values = new ContentValues();
        try {
            for (Field field : columns(getClass())) {
                String name = field.getAnnotation(Column.class).name();
                Object value = field.get(this);
                if (value == null) {
                    values.putNull(name);
                } else if (value instanceof Boolean) {
                    values.put(name, (Boolean) value ? 1 : 0);
                } else if (value instanceof Number) {
                    values.put(name, value instanceof Double ? (Double) value : Long.valueOf(((Number) value).longValue()));
                } else {
                    // Any value that is not a Boolean or a Number, such as a related Model or an
                    // enum, is stored here as its toString() text, whereas ActiveAndroid stores a
                    // related Model by its id and an enum by its name.
                    values.put(name, value.toString());
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        if (mId == null) {
            mId = db.insertOrThrow(tableName(getClass()), null, values);
        } else {
            db.update(tableName(getClass()), values, "Id = ?", new String[]{mId.toString()});
        }
        return mId;
    }

    /** Deletes the row; the object keeps its values but is no longer stored. */
    public final void delete() {
        if (mId != null) {
            database(getClass()).delete(tableName(getClass()), "Id = ?", new String[]{mId.toString()});
            mId = null;
        }
    }

    public static String tableName(Class<?> type) {
        return type.getAnnotation(Table.class).name();
    }

    /** The open database, with the table of this class created on first use. */
    public static SQLiteDatabase database(Class<?> type) {
        SQLiteDatabase db = ActiveAndroid.getDatabase();
        synchronized (ActiveAndroid.tables) {
            // The table is created here on the first use of the class, from its @Column fields
            // only, whereas ActiveAndroid builds the tables of its models when it creates the
            // database.
            if (!ActiveAndroid.tables.contains(type)) {
                StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS \"").append(tableName(type))
                        .append("\" (Id INTEGER PRIMARY KEY AUTOINCREMENT");
                for (Field field : columns(type)) {
                    Class<?> t = field.getType();
                    sql.append(", \"").append(field.getAnnotation(Column.class).name()).append("\" ")
                            .append(t == String.class ? "TEXT" : t == double.class || t == Double.class ? "REAL" : "INTEGER");
                }
                db.execSQL(sql.append(")").toString());
                ActiveAndroid.tables.add(type);
            }
        }
        return db;
    }

    /** The @Column fields of the class and its superclasses. */
    static synchronized List<Field> columns(Class<?> type) {
        List<Field> fields = COLUMNS.get(type);
        if (fields == null) {
            fields = new ArrayList<Field>();
            for (Class<?> c = type; c != Model.class; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    if (field.isAnnotationPresent(Column.class)) {
                        field.setAccessible(true);
                        fields.add(field);
                    }
                }
            }
            COLUMNS.put(type, fields);
        }
        return fields;
    }

    /** Builds an object of the class from the cursor's current row. */
    public static <T extends Model> T load(Class<T> type, Cursor cursor) {
        try {
            Constructor<T> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            T model = constructor.newInstance();
            ((Model) model).mId = cursor.getLong(cursor.getColumnIndexOrThrow("Id"));
            for (Field field : columns(type)) {
                int i = cursor.getColumnIndexOrThrow(field.getAnnotation(Column.class).name());
                Class<?> t = field.getType();
                if (cursor.isNull(i)) {
                    if (!t.isPrimitive()) {
                        field.set(model, null);
                    }
                } else if (t == String.class) {
                    field.set(model, cursor.getString(i));
                } else if (t == boolean.class || t == Boolean.class) {
                    field.set(model, cursor.getInt(i) != 0);
                } else if (t == int.class || t == Integer.class) {
                    field.set(model, cursor.getInt(i));
                } else if (t == long.class || t == Long.class) {
                    field.set(model, cursor.getLong(i));
                } else {
                    // Every field type other than String, boolean, int and long is read as a
                    // double here, so an enum or Model field can't be restored, whereas
                    // ActiveAndroid loads them back.
                    field.set(model, cursor.getDouble(i));
                }
            }
            return model;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
