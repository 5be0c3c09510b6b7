package jp.co.cyberagent.base.db;

import android.database.Cursor;

/**
 * Reads the current row of a cursor by column name.
 */
public class DaoCursor {
    private final Cursor mCursor;

    public DaoCursor(Cursor cursor) {
        mCursor = cursor;
    }

    public String getString(String column) {
        return mCursor.getString(mCursor.getColumnIndexOrThrow(column));
    }

    public int getInt(String column) {
        return mCursor.getInt(mCursor.getColumnIndexOrThrow(column));
    }
}
