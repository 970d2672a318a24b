/*
 * Maps the launch table's columns to constants and creates the table, with an index on _id,
 * through createTable.
 */
package com.xiaomi.cameramind.db;

import android.database.sqlite.SQLiteDatabase;

/**
 * a table of launches
 */
public enum TABLE_LAUNCH {
    COL_ID("_id", "INTEGER", "primary key autoincrement"),
    COL_NAME("name", "TEXT", ""),
    /**
     * Start and end timestamps default to -1, so a row whose end has not been written yet reads -1
     * there.
     */
    COL_START_TIME("start_timestamp", "INTEGER", "DEFAULT -1"),
    COL_END_TIME("end_timestamp", "INTEGER", "DEFAULT -1"),
    /**
     * COL_PACKAGE is stored under the column key and COL_ACTIVITY under content, so SQL must go
     * through mColName rather than the constant name.
     */
    COL_PACKAGE("key", "TEXT", ""),
    COL_ACTIVITY("content", "TEXT", "");

    public String mColName;
    String mDataType;
    String mAttr;

    /**
     * Six constants give six column definitions. Only the last one lacks the ", " separator, so
     * the statement closes as "content TEXT );".
     */
    public static String sql() {
        String tableCmd = "CREATE TABLE IF NOT EXISTS " + getTableName() + "( ";
        for (int i = 0; i < TABLE_LAUNCH.values().length; i++) {
            if (i == TABLE_LAUNCH.values().length - 1) {
                tableCmd += TABLE_LAUNCH.values()[i].mColName + " " + TABLE_LAUNCH.values()[i].mDataType + " " + TABLE_LAUNCH.values()[i].mAttr;
            } else {
                tableCmd += TABLE_LAUNCH.values()[i].mColName + " " + TABLE_LAUNCH.values()[i].mDataType + " " + TABLE_LAUNCH.values()[i].mAttr + ", ";
            }
        }
        tableCmd += ");";
        return tableCmd;
    }


    /**
     * Returns true only when both the table statement and the index statement run without an
     * exception.
     */
    public static boolean createTable(SQLiteDatabase db) {
        try {
            db.execSQL(sql());
            db.execSQL("CREATE INDEX " + getTableName() + "_unique_" + getTableName() + "_" + TABLE_LAUNCH.COL_ID.mColName + " ON  " + getTableName() + "(" + TABLE_LAUNCH.COL_ID.mColName + ");");
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }


    public static String getTableName() {
        return "launch";
    }

    TABLE_LAUNCH(String colName, String dataType, String attr) {
        this.mColName = colName;
        this.mDataType = dataType;
        this.mAttr = attr;
    }

}
