/*
 * Defines the preview table of package, activity and timestamp, then creates it together with an
 * index on _id.
 */
package com.xiaomi.cameramind.db;

import android.database.sqlite.SQLiteDatabase;

/**
 * a table of preview
 */
public enum  TABLE_PREVIEW {
    COL_ID("_id", "INTEGER", "primary key autoincrement"),
    COL_NAME_PACKAGE_NAME("package", "TEXT", ""),
    COL_NAME_ACTIVITY_NAME("activity", "TEXT", ""),
    COL_NAME_TIME("timestamp", "INTEGER", "DEFAULT -1");

    public String mColName;
    String mDataType;
    String mAttr;

    /**
     * Each constant stores its column name, SQL type and constraint text unchanged, and sql()
     * concatenates them with single spaces.
     */
    TABLE_PREVIEW(String colName, String dataType, String attr) {
        this.mColName = colName;
        this.mDataType = dataType;
        this.mAttr = attr;
    }

    /**
     * Calls sql() and then the index statement. Declaring sql() later in the enum does not matter,
     * since static methods can be called before their declaration.
     */
    public static boolean createTable(SQLiteDatabase db) {
        try {
            db.execSQL(sql());

            db.execSQL("CREATE INDEX " + getTableName() + "_unique_" + getTableName() + "_" + TABLE_PREVIEW.COL_ID.mColName + " ON  " + getTableName() + "(" + TABLE_PREVIEW.COL_ID.mColName + ");");
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }


    public static String getTableName() {
        return "preview";
    }

    /**
     * With four columns the result is "CREATE TABLE IF NOT EXISTS preview( _id INTEGER primary key
     * autoincrement, package TEXT , activity TEXT , timestamp INTEGER DEFAULT -1);".
     */
    public static String sql() {
        String tableCmd = "CREATE TABLE IF NOT EXISTS " + getTableName() + "( ";
        for (int i = 0; i < TABLE_PREVIEW.values().length; i++) {
            if (i == TABLE_PREVIEW.values().length - 1) {
                tableCmd += TABLE_PREVIEW.values()[i].mColName + " " + TABLE_PREVIEW.values()[i].mDataType + " " + TABLE_PREVIEW.values()[i].mAttr;
            } else {
                tableCmd += TABLE_PREVIEW.values()[i].mColName + " " + TABLE_PREVIEW.values()[i].mDataType + " " + TABLE_PREVIEW.values()[i].mAttr + ", ";
            }
        }
        tableCmd += ");";
        return tableCmd;
    }
}
