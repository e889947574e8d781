/*
 * Abstract base for table access over an SQLiteDatabase. Subclasses set tableName and database,
 * call query to open a cursor, and read the current row through the typed getters by column name.
 * Column indexes are looked up once per name and then cached. closeCursor must run before the next
 * query, or setCursor logs an overwrite error. The insert, update and delete helpers act on
 * tableName and log failures.
 */
package flipboard.service;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import flipboard.toolbox.StringFormatter;
import flipboard.util.Logger2;

import java.util.HashMap;

/**
 * Wraps a SQLiteDatabase to encapsulate most boilerplate in code that
 * accesses the database.
 */
public abstract class DatabaseHandler {
	protected String tableName;
    protected SQLiteDatabase database;
    protected Cursor cursor;

    /**
     * Maps column names to indexes. It is filled on first lookup and never cleared, so every
     * cursor read through this handler must share one column layout.
     */
    private HashMap<String, Integer> columnIndexes;

    /**
     * SQLiteDatabase.insert returns -1 on error; that is logged and returned as -1. Row ids above
     * Integer.MAX_VALUE throw instead of being truncated by the cast.
     */
    protected final int insertRow(ContentValues cv) {
        long rowId = database.insert(tableName, null, cv);
        if (rowId < 0) {
            Logger2.main.error("FAILED TO INSERT ROW: table=%s, values=%s", tableName, cv);
        }
        if (rowId > Integer.MAX_VALUE) throw new IllegalArgumentException(StringFormatter.format("row id too larger for int: %d", rowId));
        return (int) rowId;
    }

    protected final void query(String query, String... args) {
        setCursor(database.rawQuery(query, args));
    }

    protected abstract void populate();

    protected final boolean tableExists(String tableName) {
        Cursor exists = database.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name=?", new String[] { tableName });
        boolean rv = exists.getCount() > 0;
        exists.close();
        return rv;
    }

    private int getColumnIndex(final String columnName) {
        if (columnIndexes == null) {
            columnIndexes = new HashMap<String, Integer>(10, 2f);
        }
        Integer columnIndex = columnIndexes.get(columnName);
        if (columnIndex == null) {
            columnIndex = cursor.getColumnIndexOrThrow(columnName);
            columnIndexes.put(columnName, columnIndex);
        }
        return columnIndex;
    }

    public final String getString(final String columnName) {
        // A NULL column reads as null here, as 0 in getInt and as false in getBoolean. Through the
        // int getters, NULL and 0 cannot be told apart.
        return !cursor.isNull(getColumnIndex(columnName)) ? cursor.getString(getColumnIndex(columnName)) : null;
    }

    public final int getInt(final String columnName) {
        return !cursor.isNull(getColumnIndex(columnName)) ? cursor.getInt(getColumnIndex(columnName)) : 0;
    }

    public final byte[] getBlob(final String columnName) {
        return !cursor.isNull(getColumnIndex(columnName)) ? cursor.getBlob(getColumnIndex(columnName)) : null;
    }

    public final boolean getBoolean(final String columnName) {
        // Only a stored value of 1 counts as true; 0, NULL and every other number give false.
        return getInt(columnName) == 1;
    }

    /**
     * Returns true only when exactly one row changed; zero or several matching rows both give
     * false.
     */
    protected final boolean updateRows(ContentValues values, String whereClause, String[] whereArgs) {
        return database.update(tableName, values, whereClause, whereArgs) == 1;
    }

    /**
     * Like updateRows, succeeds only when exactly one row is deleted. Any other count is logged
     * and returns false.
     */
    protected final boolean deleteRow(String whereClause, String[] whereArgs) {
        boolean result = true;
        if (database.delete(tableName, whereClause, whereArgs) != 1) {
            Logger2.main.error("FAILED TO DELETE ROW: table=%s, where=%s", tableName, whereClause);
            result = false;
        }
        return result;
    }

    /**
     * Returns the number of rows deleted, so callers can remove many rows without an error log.
     */
    protected final int deleteRows(String whereClause, String[] whereArgs) {
        return database.delete(tableName, whereClause, whereArgs);
    }

    /**
     * Closing and clearing the cursor lets the next query set a new one without the overwrite log.
     */
    final void closeCursor() {
        if (cursor != null) {
            cursor.close();
            setCursor(null);
        }
    }

    private void setCursor(Cursor newCursor) {
        // Replacing a live cursor only logs; the old cursor is not closed here.
        if (cursor != null && newCursor != null) {
            Logger2.main.error("DatabaseHandler with existing cursor will have cursor overwritten");
        }
        cursor = newCursor;
    }
}
