/*
 * Describes the core_log table as three column constants, and builds and runs the statements that
 * create it along with an index on _id.
 */
package com.xiaomi.cameramind.db;

import android.database.sqlite.SQLiteDatabase;

public enum TABLE_CORE_LOG {
    COL_ID("_id", "INTEGER", "primary key autoincrement"),
    COL_NAME_TIME("timestamp", "TEXT", ""),
    COL_NAME_LOG("log", "TEXT", "");

    public String mColName;
    String mDataType;
    String mAttr;

    /**
     * For the three columns this yields "CREATE TABLE IF NOT EXISTS core_log( _id INTEGER primary
     * key autoincrement, timestamp TEXT , log TEXT );"; an empty attribute leaves a trailing
     * space, which SQLite ignores.
     */
    public static String sql() {
        String tableCmd = "CREATE TABLE IF NOT EXISTS " + getTableName() + "( ";
        for (int i = 0; i < TABLE_CORE_LOG.values().length; i++) {
            if (i == TABLE_CORE_LOG.values().length - 1) {
                tableCmd += TABLE_CORE_LOG.values()[i].mColName + " " + TABLE_CORE_LOG.values()[i].mDataType + " " + TABLE_CORE_LOG.values()[i].mAttr;
            } else {
                tableCmd += TABLE_CORE_LOG.values()[i].mColName + " " + TABLE_CORE_LOG.values()[i].mDataType + " " + TABLE_CORE_LOG.values()[i].mAttr + ", ";
            }
        }
        tableCmd += ");";
        return tableCmd;
    }

    public static boolean createTable(SQLiteDatabase db) {
        try {
            db.execSQL(sql());
            // The index is named core_log_unique_core_log__id and the statement has no IF NOT
            // EXISTS, so on a database where the index already exists this throws, is caught, and
            // the method returns false even though the table is present.
            db.execSQL("CREATE INDEX " + getTableName() + "_unique_" + getTableName() + "_" + TABLE_CORE_LOG.COL_ID.mColName + " ON  " + getTableName() + "(" + TABLE_CORE_LOG.COL_ID.mColName + ");");
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public static String getTableName() {
        return "core_log";
    }

    TABLE_CORE_LOG(String colName, String dataType, String attr) {
        this.mColName = colName;
        this.mDataType = dataType;
        this.mAttr = attr;
    }
}
