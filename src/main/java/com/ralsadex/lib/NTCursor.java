/*
 * Wraps an Android Cursor, forwards its moves and close, and reads values by column name. Each
 * getter looks up the column index again on every call and reads the current row.
 */
package com.ralsadex.lib;

import android.database.Cursor;

/**
 * Reads a Cursor's columns by name.
 */
public class NTCursor {
    private final Cursor cursor;

    public NTCursor(Cursor cursor) {
        this.cursor = cursor;
    }

    public boolean moveToFirst() { return cursor.moveToFirst(); }

    public boolean moveToNext() { return cursor.moveToNext(); }

    public boolean moveToPosition(int position) { return cursor.moveToPosition(position); }

    public boolean isAfterLast() { return cursor.isAfterLast(); }

    public void close() { cursor.close(); }

    /**
     * The cursor must stand on a row, that is, after moveToFirst, moveToNext or moveToPosition
     * returned true.
     */
    public String getString(String column) { return cursor.getString(cursor.getColumnIndex(column)); }

    public double getDouble(String column) { return cursor.getDouble(cursor.getColumnIndex(column)); }

    public int getInt(String column) { return cursor.getInt(cursor.getColumnIndex(column)); }
}
