// Replacement of xUtils 2's DbUtils doing the real work over android.database.sqlite: maps a class
// to a table through the @Table/@Column/@Id/@NotNull annotations and saves, updates, finds and
// deletes its rows. One instance per database file; every call runs on the caller's thread.
package com.lidroid.xutils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.NotNull;
import com.lidroid.xutils.db.annotation.Table;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.exception.DbException;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DbUtils {

    public interface DbUpgradeListener {
        void onUpgrade(DbUtils db, int oldVersion, int newVersion);
    }

    private static final Map<String, DbUtils> INSTANCES = new HashMap<String, DbUtils>();
    private static final Map<Class<?>, TableInfo> TABLES = new HashMap<Class<?>, TableInfo>();

    private final SQLiteDatabase database;
    private final String path;
    private final Set<String> createdTables = new HashSet<String>();

    private DbUtils(SQLiteDatabase database, String path) {
        this.database = database;
        this.path = path;
    }

    /**
     * Opens {@code <dataDir>/databases/<dbName>} (the same instance for the same file). A database
     * without a version gets {@code dbVersion}; a different version calls the listener first.
     */
    public static synchronized DbUtils create(Context context, String dbName, int dbVersion,
                                              DbUpgradeListener listener) {
        String path = context.getDatabasePath(dbName).getPath();
        DbUtils db = INSTANCES.get(path);
        if (db == null || !db.database.isOpen() || !new File(path).exists()) {
            if (db != null && db.database.isOpen()) {
                db.database.close();
            }
            db = new DbUtils(context.openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null), path);
            INSTANCES.put(path, db);
        }
        int oldVersion = db.database.getVersion();
        if (oldVersion != dbVersion) {
            if (oldVersion != 0 && listener != null) {
                listener.onUpgrade(db, oldVersion, dbVersion);
            }
            db.database.setVersion(dbVersion);
        }
        return db;
    }

    public void close() {
        synchronized (DbUtils.class) {
            INSTANCES.remove(path);
        }
        database.close();
    }

    // ---- saving ----

    /** INSERT; an auto-increment id is left to SQLite and written back to the entity. */
    public synchronized void save(Object entity) throws DbException {
        insert(entity);
    }

    public synchronized void saveAll(List<?> entities) throws DbException {
        database.beginTransaction();
        try {
            for (Object e : entities) {
                insert(e);
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /** INSERT and write the new id back; true when a row was inserted. */
    public synchronized boolean saveBindingId(Object entity) throws DbException {
        return insert(entity) != -1;
    }

    public synchronized void saveBindingIdAll(List<?> entities) throws DbException {
        saveAll(entities);
    }

    /** An entity without an id is inserted; one with an id updates its row, or is inserted with that id. */
    public synchronized void saveOrUpdate(Object entity) throws DbException {
        TableInfo t = table(entity.getClass());
        Object id = t.idValue(entity);
        if (id == null) {
            insert(entity);
            return;
        }
        int rows;
        try {
            rows = database.update(t.quotedName(), t.values(entity, false, null), t.idWhere(),
                    new String[]{String.valueOf(id)});
            if (rows == 0) {
                database.insertOrThrow(t.quotedName(), null, t.values(entity, true, null));
            }
        } catch (RuntimeException e) {
            throw new DbException(e);
        }
    }

    public synchronized void saveOrUpdateAll(List<?> entities) throws DbException {
        database.beginTransaction();
        try {
            for (Object e : entities) {
                saveOrUpdate(e);
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * UPDATE the non-id columns (only {@code updateColumnNames} when given) of the rows matching
     * {@code whereBuilder}, or of the entity's own row when it is null.
     */
    public synchronized void update(Object entity, WhereBuilder whereBuilder, String... updateColumnNames)
            throws DbException {
        TableInfo t = table(entity.getClass());
        Set<String> only = updateColumnNames == null || updateColumnNames.length == 0
                ? null : new HashSet<String>(Arrays.asList(updateColumnNames));
        String where;
        String[] args;
        if (whereBuilder != null) {
            where = emptyToNull(whereBuilder.toSql());
            args = whereBuilder.getBindArgs();
        } else {
            where = t.idWhere();
            args = new String[]{String.valueOf(t.requireId(entity))};
        }
        try {
            database.update(t.quotedName(), t.values(entity, false, only), where, args);
        } catch (RuntimeException e) {
            throw new DbException(e);
        }
    }

    // ---- deleting ----

    public synchronized void delete(Object entity) throws DbException {
        TableInfo t = table(entity.getClass());
        deleteWhere(t, t.idWhere(), new String[]{String.valueOf(t.requireId(entity))});
    }

    public synchronized void deleteById(Class<?> entityType, Object idValue) throws DbException {
        TableInfo t = table(entityType);
        if (idValue == null) {
            throw new DbException("id is null");
        }
        deleteWhere(t, t.idWhere(), new String[]{String.valueOf(idValue)});
    }

    public synchronized void delete(Class<?> entityType, WhereBuilder whereBuilder) throws DbException {
        TableInfo t = table(entityType);
        if (whereBuilder == null) {
            deleteWhere(t, null, null);
        } else {
            deleteWhere(t, emptyToNull(whereBuilder.toSql()), whereBuilder.getBindArgs());
        }
    }

    public synchronized void deleteAll(Class<?> entityType) throws DbException {
        deleteWhere(table(entityType), null, null);
    }

    public synchronized void dropTable(Class<?> entityType) throws DbException {
        TableInfo t = tableInfo(entityType);
        try {
            database.execSQL("DROP TABLE IF EXISTS " + t.quotedName());
        } catch (RuntimeException e) {
            throw new DbException(e);
        }
        createdTables.remove(t.name);
    }

    // ---- finding ----

    public synchronized <T> T findById(Class<T> entityType, Object idValue) throws DbException {
        TableInfo t = table(entityType);
        if (t.id == null) {
            throw new DbException("no id column in " + t.name);
        }
        List<T> list = query(entityType, t, "SELECT * FROM " + t.quotedName() + " WHERE " + t.idWhere()
                + " LIMIT 1", new String[]{String.valueOf(idValue)});
        return list.isEmpty() ? null : list.get(0);
    }

    public synchronized <T> List<T> findAll(Class<T> entityType) throws DbException {
        TableInfo t = table(entityType);
        return query(entityType, t, "SELECT * FROM " + t.quotedName(), null);
    }

    @SuppressWarnings("unchecked")
    public synchronized <T> List<T> findAll(Selector selector) throws DbException {
        return (List<T>) select(selector, null);
    }

    @SuppressWarnings("unchecked")
    public synchronized <T> T findFirst(Selector selector) throws DbException {
        List<?> list = select(selector, " LIMIT 1");
        return list.isEmpty() ? null : (T) list.get(0);
    }

    // ---- internals ----

    private List<?> select(Selector selector, String limit) throws DbException {
        Class<?> type = selector.getEntityType();
        TableInfo t = table(type);
        StringBuilder sql = new StringBuilder("SELECT * FROM ").append(t.quotedName());
        String[] args = null;
        WhereBuilder wb = selector.getWhereBuilder();
        if (wb != null && wb.toSql().length() > 0) {
            sql.append(" WHERE ").append(wb.toSql());
            args = wb.getBindArgs();
        }
        if (selector.getOrderBy() != null) {
            sql.append(" ORDER BY ").append(selector.getOrderBy());
        }
        if (limit != null) {
            sql.append(limit);
        }
        return query(type, t, sql.toString(), args);
    }

    private <T> List<T> query(Class<T> type, TableInfo t, String sql, String[] args) throws DbException {
        ArrayList<T> result = new ArrayList<T>();
        Cursor c = null;
        try {
            c = database.rawQuery(sql, args);
            while (c.moveToNext()) {
                result.add(type.cast(t.read(c)));
            }
        } catch (RuntimeException e) {
            throw new DbException(e);
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return result;
    }

    private long insert(Object entity) throws DbException {
        TableInfo t = table(entity.getClass());
        boolean withId = !t.autoId;
        ContentValues cv = t.values(entity, withId, null);
        long rowId;
        try {
            rowId = database.insertOrThrow(t.quotedName(), t.columns.get(0).quotedName(), cv);
        } catch (RuntimeException e) {
            throw new DbException(e);
        }
        if (t.autoId && rowId != -1) {
            t.setId(entity, rowId);
        }
        return rowId;
    }

    private void deleteWhere(TableInfo t, String where, String[] args) throws DbException {
        try {
            database.delete(t.quotedName(), where, args);
        } catch (RuntimeException e) {
            throw new DbException(e);
        }
    }

    private static String emptyToNull(String s) {
        return s == null || s.length() == 0 ? null : s;
    }

    /** The mapping of {@code type}, with its table created if this database lacks it. */
    private TableInfo table(Class<?> type) throws DbException {
        TableInfo t = tableInfo(type);
        if (!createdTables.contains(t.name)) {
            try {
                database.execSQL(t.createSql());
            } catch (RuntimeException e) {
                throw new DbException(e);
            }
            createdTables.add(t.name);
        }
        return t;
    }

    private static TableInfo tableInfo(Class<?> type) throws DbException {
        synchronized (TABLES) {
            TableInfo t = TABLES.get(type);
            if (t == null) {
                t = new TableInfo(type);
                TABLES.put(type, t);
            }
            return t;
        }
    }

    private static final class ColumnInfo {
        final Field field;
        final String name;
        final String sqlType;
        final boolean notNull;

        ColumnInfo(Field field, String name, String sqlType) {
            this.field = field;
            this.name = name;
            this.sqlType = sqlType;
            this.notNull = field.getAnnotation(NotNull.class) != null;
            field.setAccessible(true);
        }

        String quotedName() {
            return "\"" + name + "\"";
        }
    }

    private static final class TableInfo {
        final Class<?> type;
        final String name;
        final List<ColumnInfo> columns = new ArrayList<ColumnInfo>();
        final ColumnInfo id;
        final boolean autoId;
        final Constructor<?> constructor;

        TableInfo(Class<?> type) throws DbException {
            this.type = type;
            Table table = type.getAnnotation(Table.class);
            name = table != null ? table.name() : type.getName().replace('.', '_');
            ColumnInfo idCol = null;
            ColumnInfo namedId = null;
            Set<String> seen = new HashSet<String>();
            for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
                for (Field f : c.getDeclaredFields()) {
                    int mod = f.getModifiers();
                    String sqlType = sqlType(f.getType());
                    if (Modifier.isStatic(mod) || Modifier.isTransient(mod) || f.isSynthetic() || sqlType == null) {
                        continue;
                    }
                    Column column = f.getAnnotation(Column.class);
                    String colName = column != null ? column.column() : f.getName();
                    if (!seen.add(colName)) {
                        continue;
                    }
                    ColumnInfo info = new ColumnInfo(f, colName, sqlType);
                    columns.add(info);
                    if (idCol == null && f.getAnnotation(Id.class) != null) {
                        idCol = info;
                    }
                    if (namedId == null && (colName.equals("id") || colName.equals("_id"))) {
                        namedId = info;
                    }
                }
            }
            id = idCol != null ? idCol : namedId;
            if (columns.isEmpty()) {
                throw new DbException("no columns in " + type.getName());
            }
            Class<?> idType = id == null ? null : id.field.getType();
            autoId = idType == int.class || idType == Integer.class || idType == long.class || idType == Long.class;
            try {
                constructor = type.getDeclaredConstructor();
                constructor.setAccessible(true);
            } catch (NoSuchMethodException e) {
                throw new DbException(e);
            }
        }

        String quotedName() {
            return "\"" + name + "\"";
        }

        String createSql() {
            StringBuilder sb = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(quotedName()).append(" (");
            for (int i = 0; i < columns.size(); i++) {
                ColumnInfo c = columns.get(i);
                if (i > 0) {
                    sb.append(", ");
                }
                sb.append(c.quotedName());
                if (c == id) {
                    sb.append(autoId ? " INTEGER PRIMARY KEY AUTOINCREMENT" : " " + c.sqlType + " PRIMARY KEY");
                } else {
                    sb.append(' ').append(c.sqlType);
                    if (c.notNull) {
                        sb.append(" NOT NULL");
                    }
                }
            }
            return sb.append(')').toString();
        }

        String idWhere() throws DbException {
            if (id == null) {
                throw new DbException("no id column in " + name);
            }
            return id.quotedName() + " = ?";
        }

        /** The entity's id, or null when it has none (an auto-increment id of 0 counts as none). */
        Object idValue(Object entity) throws DbException {
            if (id == null) {
                throw new DbException("no id column in " + name);
            }
            Object v = get(id, entity);
            if (autoId && v != null && ((Number) v).longValue() == 0) {
                return null;
            }
            return v;
        }

        Object requireId(Object entity) throws DbException {
            Object v = idValue(entity);
            if (v == null) {
                throw new DbException("this entity[" + type.getName() + "]'s id value is null");
            }
            return v;
        }

        void setId(Object entity, long rowId) throws DbException {
            Class<?> t = id.field.getType();
            try {
                if (t == long.class || t == Long.class) {
                    id.field.set(entity, rowId);
                } else {
                    id.field.set(entity, (int) rowId);
                }
            } catch (IllegalAccessException e) {
                throw new DbException(e);
            }
        }

        ContentValues values(Object entity, boolean withId, Set<String> only) throws DbException {
            ContentValues cv = new ContentValues();
            for (ColumnInfo c : columns) {
                if (c == id && !withId) {
                    continue;
                }
                if (only != null && c != id && !only.contains(c.name)) {
                    continue;
                }
                put(cv, c.quotedName(), get(c, entity));
            }
            return cv;
        }

        Object read(Cursor cursor) throws DbException {
            Object entity;
            try {
                entity = constructor.newInstance();
            } catch (Exception e) {
                throw new DbException(e);
            }
            for (ColumnInfo c : columns) {
                int idx = cursor.getColumnIndex(c.name);
                if (idx < 0) {
                    continue;
                }
                Class<?> t = c.field.getType();
                try {
                    if (cursor.isNull(idx)) {
                        if (!t.isPrimitive()) {
                            c.field.set(entity, null);
                        }
                    } else if (t == int.class || t == Integer.class) {
                        c.field.set(entity, cursor.getInt(idx));
                    } else if (t == long.class || t == Long.class) {
                        c.field.set(entity, cursor.getLong(idx));
                    } else if (t == short.class || t == Short.class) {
                        c.field.set(entity, cursor.getShort(idx));
                    } else if (t == byte.class || t == Byte.class) {
                        c.field.set(entity, (byte) cursor.getInt(idx));
                    } else if (t == boolean.class || t == Boolean.class) {
                        c.field.set(entity, cursor.getInt(idx) != 0);
                    } else if (t == float.class || t == Float.class) {
                        c.field.set(entity, cursor.getFloat(idx));
                    } else if (t == double.class || t == Double.class) {
                        c.field.set(entity, cursor.getDouble(idx));
                    } else if (t == java.util.Date.class) {
                        c.field.set(entity, new java.util.Date(cursor.getLong(idx)));
                    } else if (t == byte[].class) {
                        c.field.set(entity, cursor.getBlob(idx));
                    } else {
                        c.field.set(entity, cursor.getString(idx));
                    }
                } catch (IllegalAccessException e) {
                    throw new DbException(e);
                }
            }
            return entity;
        }

        private static Object get(ColumnInfo c, Object entity) throws DbException {
            try {
                return c.field.get(entity);
            } catch (IllegalAccessException e) {
                throw new DbException(e);
            }
        }

        private static void put(ContentValues cv, String key, Object v) {
            if (v == null) {
                cv.putNull(key);
            } else if (v instanceof Integer) {
                cv.put(key, (Integer) v);
            } else if (v instanceof Long) {
                cv.put(key, (Long) v);
            } else if (v instanceof Short) {
                cv.put(key, (Short) v);
            } else if (v instanceof Byte) {
                cv.put(key, (Byte) v);
            } else if (v instanceof Boolean) {
                cv.put(key, ((Boolean) v) ? 1 : 0);
            } else if (v instanceof Float) {
                cv.put(key, (Float) v);
            } else if (v instanceof Double) {
                cv.put(key, (Double) v);
            } else if (v instanceof java.util.Date) {
                cv.put(key, ((java.util.Date) v).getTime());
            } else if (v instanceof byte[]) {
                cv.put(key, (byte[]) v);
            } else {
                cv.put(key, v.toString());
            }
        }

        private static String sqlType(Class<?> t) {
            if (t == int.class || t == Integer.class || t == long.class || t == Long.class
                    || t == short.class || t == Short.class || t == byte.class || t == Byte.class
                    || t == boolean.class || t == Boolean.class || t == java.util.Date.class) {
                return "INTEGER";
            }
            if (t == float.class || t == Float.class || t == double.class || t == Double.class) {
                return "REAL";
            }
            if (t == String.class) {
                return "TEXT";
            }
            if (t == byte[].class) {
                return "BLOB";
            }
            return null;
        }
    }
}
