// Stand-in for the LitePal library (not served by any registry): the database behind LitePal and LitePalSupport.
package org.litepal.crud;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * One SQLite file, litepal.db. Each entity class has a table named after it in lower case, with an
 * id column and one column per field; the table is made on first use.
 */
public final class LitePalDatabase {

    private static SQLiteOpenHelper helper;
    private static Context appContext;
    private static final Set<Class<?>> preparedTables = new HashSet<>();

    private LitePalDatabase() {
    }

    /** Opens litepal.db with the application context; later calls with the same one change nothing. */
    public static synchronized void init(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (helper != null && appContext == app) {
            return;
        }
        if (helper != null) {
            helper.close();
        }
        appContext = app;
        preparedTables.clear();
        // This stub always opens a file named litepal.db at version 1 and reads no litepal.xml,
        // while LitePal takes the database name and version from that file.
        helper = new SQLiteOpenHelper(app, "litepal.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    public static synchronized int count(Class<?> modelClass) {
        SQLiteDatabase db = open(modelClass);
        return (int) DatabaseUtils.queryNumEntries(db, quote(tableName(modelClass)));
    }

    /** Loads rows by id ascending; a negative limit loads every row after the offset. */
    public static synchronized <T> List<T> find(Class<T> modelClass, int limit, int offset) {
        SQLiteDatabase db = open(modelClass);
        List<Field> fields = columns(modelClass);
        String sql = "SELECT * FROM " + quote(tableName(modelClass)) + " ORDER BY id LIMIT ? OFFSET ?";
        List<T> result = new ArrayList<>();
        try (Cursor cursor = db.rawQuery(sql, new String[] {String.valueOf(limit), String.valueOf(offset)})) {
            int idIndex = cursor.getColumnIndexOrThrow("id");
            while (cursor.moveToNext()) {
                T model = modelClass.getDeclaredConstructor().newInstance();
                for (Field field : fields) {
                    int index = cursor.getColumnIndex(field.getName());
                    if (index >= 0) {
                        readField(cursor, index, field, model);
                    }
                }
                ((LitePalSupport) model).baseObjId = cursor.getLong(idIndex);
                result.add(model);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(modelClass.getName() + " needs a public no-argument constructor", e);
        }
        return result;
    }

    static synchronized boolean save(LitePalSupport model) {
        SQLiteDatabase db = open(model.getClass());
        String table = quote(tableName(model.getClass()));
        ContentValues values = new ContentValues();
        try {
            for (Field field : columns(model.getClass())) {
                putValue(values, field.getName(), field.get(model));
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        try {
            if (model.baseObjId > 0) {
                return values.size() == 0
                        || db.update(table, values, "id = ?", new String[] {String.valueOf(model.baseObjId)}) > 0;
            }
            long id = db.insert(table, "id", values);
            if (id == -1) {
                return false;
            }
            model.baseObjId = id;
            return true;
        } catch (SQLException e) {
            return false;
        }
    }

    /** The database, with the table of the class made. */
    private static SQLiteDatabase open(Class<?> modelClass) {
        if (helper == null) {
            throw new IllegalStateException("LitePal.initialize was not called");
        }
        if (!LitePalSupport.class.isAssignableFrom(modelClass)) {
            throw new IllegalArgumentException(modelClass.getName() + " does not extend LitePalSupport");
        }
        SQLiteDatabase db = helper.getWritableDatabase();
        if (preparedTables.contains(modelClass)) {
            return db;
        }
        String table = quote(tableName(modelClass));
        List<Field> fields = columns(modelClass);
        StringBuilder create = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(table)
                .append(" (id INTEGER PRIMARY KEY AUTOINCREMENT");
        for (Field field : fields) {
            create.append(", ").append(quote(field.getName())).append(' ').append(sqlType(field.getType()));
        }
        // Because of IF NOT EXISTS, a table that already exists is left as it is, so a field added
        // to an entity later gets no column. LitePal instead alters its tables when the version in
        // litepal.xml rises.
        db.execSQL(create.append(')').toString());
        preparedTables.add(modelClass);
        return db;
    }

    private static String tableName(Class<?> modelClass) {
        return modelClass.getSimpleName().toLowerCase(Locale.ROOT);
    }

    /** Non-static, non-transient fields of a supported type, from the class up to LitePalSupport. */
    private static List<Field> columns(Class<?> modelClass) {
        List<Field> fields = new ArrayList<>();
        Set<String> names = new HashSet<>();
        names.add("id");
        for (Class<?> c = modelClass; c != null && c != LitePalSupport.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers) || field.isSynthetic()
                        || sqlType(field.getType()) == null
                        || !names.add(field.getName().toLowerCase(Locale.ROOT))) {
                    continue;
                }
                field.setAccessible(true);
                fields.add(field);
            }
        }
        return fields;
    }

    private static String sqlType(Class<?> type) {
        if (type == String.class) {
            return "TEXT";
        }
        if (type == long.class || type == Long.class || type == int.class || type == Integer.class
                || type == short.class || type == Short.class || type == byte.class || type == Byte.class
                || type == boolean.class || type == Boolean.class) {
            return "INTEGER";
        }
        if (type == double.class || type == Double.class || type == float.class || type == Float.class) {
            return "REAL";
        }
        // A field of any other type, such as java.util.Date, gets no column and is never saved by
        // this stub, while LitePal does store Date fields.
        return null;
    }

    private static void putValue(ContentValues values, String column, Object value) {
        if (value == null) {
            values.putNull(column);
        } else if (value instanceof String) {
            values.put(column, (String) value);
        } else if (value instanceof Boolean) {
            values.put(column, (Boolean) value ? 1 : 0);
        } else if (value instanceof Double || value instanceof Float) {
            values.put(column, ((Number) value).doubleValue());
        } else {
            values.put(column, ((Number) value).longValue());
        }
    }

    private static void readField(Cursor cursor, int index, Field field, Object model)
            throws IllegalAccessException {
        Class<?> type = field.getType();
        if (cursor.isNull(index)) {
            if (!type.isPrimitive()) {
                field.set(model, null);
            }
        } else if (type == String.class) {
            field.set(model, cursor.getString(index));
        } else if (type == long.class || type == Long.class) {
            field.set(model, cursor.getLong(index));
        } else if (type == int.class || type == Integer.class) {
            field.set(model, cursor.getInt(index));
        } else if (type == short.class || type == Short.class) {
            field.set(model, cursor.getShort(index));
        } else if (type == byte.class || type == Byte.class) {
            field.set(model, (byte) cursor.getInt(index));
        } else if (type == boolean.class || type == Boolean.class) {
            field.set(model, cursor.getInt(index) != 0);
        } else if (type == double.class || type == Double.class) {
            field.set(model, cursor.getDouble(index));
        } else {
            field.set(model, cursor.getFloat(index));
        }
    }

    private static String quote(String name) {
        return '"' + name + '"';
    }
}
