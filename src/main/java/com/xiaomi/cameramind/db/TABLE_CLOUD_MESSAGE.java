/*
 * Describes the cloud_message table, one enum constant per column in declaration order, and builds
 * its CREATE TABLE statement from those constants. createTable runs that statement on a given
 * SQLiteDatabase and reports success as a boolean. The STATUS_* constants give the values the
 * status column holds.
 */
package com.xiaomi.cameramind.db;

import android.database.sqlite.SQLiteDatabase;

public enum TABLE_CLOUD_MESSAGE {
    COL_ID("_id", "INTEGER", "primary key autoincrement"),
    /**
     * Because command_id is UNIQUE, inserting a second row with a command_id that is already
     * stored breaks the constraint instead of adding a row.
     */
    COL_COMMAND_ID("command_id", "TEXT", "NOT NULL UNIQUE"),
    COL_COMMAND_CONTENT("command", "TEXT", "NOT NULL"),
    COL_CONDITIONS("conditions", "TEXT", ""),
    COL_EXECUTE_NOTE("note", "TEXT", ""),
    COL_EXECUTE_COUNT("execute_count", "INTEGER", "DEFAULT 0"),
    COL_CREATE_TIME("create_time", "INTEGER", "DEFAULT -1"),
    COL_EXECUTE_COMPLETE_TIME("complete_time", "INTEGER", "DEFAULT -1"),
    /**
     * New rows take -1 for status, the same value as STATUS_DEFAULT, until a caller writes
     * STATUS_FAILED or STATUS_SUCCESS.
     */
    COL_EXECUTE_STATUS("status", "INTEGER", "DEFAULT -1");

    public static final int STATUS_DEFAULT = -1;
    public static final int STATUS_FAILED = 1;
    public static final int STATUS_SUCCESS = 2;

    public String mColName;
    String mDataType;
    String mAttr;

    /**
     * Joins each constant as "name type attr", with ", " after all but the last, between "CREATE
     * TABLE IF NOT EXISTS cloud_message( " and ");", so column order follows declaration order.
     */
    public static String sql() {
        String tableCmd = "CREATE TABLE IF NOT EXISTS " + getTableName() + "( ";
        for (int i = 0; i < TABLE_CLOUD_MESSAGE.values().length; i++) {
            if (i == TABLE_CLOUD_MESSAGE.values().length - 1) {
                tableCmd += TABLE_CLOUD_MESSAGE.values()[i].mColName + " " + TABLE_CLOUD_MESSAGE.values()[i].mDataType + " " + TABLE_CLOUD_MESSAGE.values()[i].mAttr;
            } else {
                tableCmd += TABLE_CLOUD_MESSAGE.values()[i].mColName + " " + TABLE_CLOUD_MESSAGE.values()[i].mDataType + " " + TABLE_CLOUD_MESSAGE.values()[i].mAttr + ", ";
            }
        }
        tableCmd += ");";
        return tableCmd;
    }

    /**
     * Unlike the other table enums here, no index is created, so a repeat call on an existing
     * table skips creation and still returns true; any SQL error is printed and turns into false.
     */
    public static boolean createTable(SQLiteDatabase db) {
        try {
            db.execSQL(sql());
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }



    public static String getTableName() {
        return "cloud_message";
    }

    TABLE_CLOUD_MESSAGE(String colName, String dataType, String attr) {
        this.mColName = colName;
        this.mDataType = dataType;
        this.mAttr = attr;
    }

}
