/*
 * Schema checks for an open SQLiteDatabase: whether a column exists in a table, whether a table
 * exists, and which table is the first whose name starts with "files". Each method runs a raw
 * query, logs through CamLog, turns any exception into a false or null result, and closes its
 * cursor in a finally block. The cursor is closed even when the method returns from inside its
 * loop.
 */
package com.xiaomi.cameramind.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.xiaomi.cameramind.CamLog;

public class DBUtils {
    private static final String TAG = "DBUtils";

    /**
     * Check a column exist in a table or not
     */
    private static boolean checkColumnExist(final SQLiteDatabase db,
                                             String tableName, String colName) {
        boolean isExist = false;
        Cursor cursor = null;
        try {
            // LIMIT 0 returns no rows but the cursor still carries the table's column names, so
            // only metadata is read; a missing table makes the query throw, which ends as false.
            cursor = db.rawQuery("SELECT * FROM " + tableName + " LIMIT 0", null);
            isExist = (cursor != null && cursor.getColumnIndex(colName) != -1) ;
        }catch (Exception e) {
            CamLog.e(TAG, "checkColumnExists...." + e.getMessage());
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        CamLog.d(TAG, "checkColumnExist, table:" + tableName + "  col:" + colName + " :" + isExist);
        return isExist ;
    }

    /**
     * Returns the first table in sqlite_master's row order whose name begins with "files"; null
     * when none matches, the database has no tables, or the query fails.
     */
    private static String getTableName(final SQLiteDatabase db) {
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT tbl_name FROM sqlite_master where type='table';", null);
            if (cursor != null && cursor.getCount() > 0 ) {
                while (cursor.moveToNext()) {
                    String table = cursor.getString(0);
                    CamLog.d(TAG, " getTableName table:" + table);
                    if (table != null && table.startsWith("files")) {
                        CamLog.d(TAG, " getTableName, found table:" + table);
                        // Returning here still runs the finally block, so the cursor is closed.
                        return table;
                    }
                }
            }
        }catch(Exception e) {
            CamLog.e(TAG, "getTableName error:" + e.getMessage());
        }finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * check the table exist in database
     */
    private static boolean isTableExist(final SQLiteDatabase db, String tableName) {
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT tbl_name FROM sqlite_master where type='table';", null);
            if (cursor != null && cursor.getCount() > 0 ) {
                while (cursor.moveToNext()) {
                    String table = cursor.getString(0);
                    CamLog.d(TAG, "isTableExist table:" + table);
                    // Exact, case-sensitive comparison, so a name that differs only in letter case
                    // is reported as absent.
                    if (table != null && table.equals(tableName)) {
                        CamLog.d(TAG, "isTableExist found table:" + table);
                        return true;
                    }
                }
            }
        }catch(Exception e) {
            CamLog.e(TAG, "isTableExist error:" + e.getMessage());
        }finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        // Reached when no row matches or the query threw.
        return false;
    }
}
