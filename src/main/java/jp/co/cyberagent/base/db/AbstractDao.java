/*
 * Maps entities to rows of one SQLite table. Subclasses supply the table name, turn an entity into
 * a column map, and turn a cursor row back into an entity. insert() writes that map as
 * ContentValues, readAll() walks the table in row-id order, and delete() removes rows one id at a
 * time. Each call asks the shared helper for a database.
 */
package jp.co.cyberagent.base.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import jp.co.cyberagent.base.util.JsonUtil;

/**
 * One SQLite table of entities, each row keyed by its row id.
 */
public abstract class AbstractDao {
    /**
     * Name of the auto-incremented key column that createTableSql adds and readAll sorts by.
     */
    static final String ROW_ID = "_id";

    protected final SQLiteOpenHelper database;

    protected AbstractDao(SQLiteOpenHelper database) {
        this.database = database;
    }

    /**
     * The CREATE TABLE statement of table with the given column definitions and a row id.
     */
    protected static String createTableSql(String table, String columns) {
        // For example, table "logs" with columns "data TEXT" gives CREATE TABLE logs (_id INTEGER
        // PRIMARY KEY AUTOINCREMENT, data TEXT).
        return "CREATE TABLE " + table + " (" + ROW_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + columns + ")";
    }

    protected abstract HashMap serialize(DaoEntity obj);

    protected abstract DaoEntity deserialize(DaoCursor cur);

    protected abstract String getTableName();

    /**
     * Strings, numbers and booleans are stored as they are, other values as JSON text.
     */
    @SuppressWarnings("unchecked")
    public long insert(DaoEntity entity) {
        final ContentValues values = new ContentValues();
        for (Map.Entry<String, Object> column : ((Map<String, Object>) serialize(entity)).entrySet()) {
            final Object value = column.getValue();
            if (value == null) {
                values.putNull(column.getKey());
            } else if (value instanceof String || value instanceof Number || value instanceof Boolean) {
                // Stored as text: the number 3 becomes "3" and true becomes "true".
                values.put(column.getKey(), value.toString());
            } else {
                values.put(column.getKey(), JsonUtil.toJson(value));
            }
        }
        // insertOrThrow throws SQLException instead of returning -1 on failure. The returned value
        // is the new row id.
        return database.getWritableDatabase().insertOrThrow(getTableName(), null, values);
    }

    /**
     * Every row, in the order stored.
     */
    public LinkedHashMap<Long, DaoEntity> readAll() {
        final LinkedHashMap<Long, DaoEntity> rows = new LinkedHashMap<>();
        // Null column list and selection read every column of every row, ordered by ROW_ID.
        try (Cursor cursor = database.getReadableDatabase().query(getTableName(), null, null, null, null, null, ROW_ID)) {
            // A single DaoCursor serves all rows. It reads whichever row the cursor is on when
            // deserialize runs.
            final DaoCursor daoCursor = new DaoCursor(cursor);
            while (cursor.moveToNext()) {
                rows.put(cursor.getLong(cursor.getColumnIndexOrThrow(ROW_ID)), deserialize(daoCursor));
            }
        }
        return rows;
    }

    public void delete(Collection<Long> rowIds) {
        final SQLiteDatabase db = database.getWritableDatabase();
        for (Long rowId : rowIds) {
            // Runs one statement per id. An id with no matching row deletes nothing and raises no
            // error.
            db.delete(getTableName(), ROW_ID + " = ?", new String[]{String.valueOf(rowId)});
        }
    }
}
