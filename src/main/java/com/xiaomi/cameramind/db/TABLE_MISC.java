/*
 * Describes the misc table, a record holding a timestamp, key, content and tag, and builds and
 * executes the statements that create it with an index on _id.
 */
package com.xiaomi.cameramind.db;

import android.database.sqlite.SQLiteDatabase;

public enum TABLE_MISC {
    COL_ID("_id", "INTEGER", "primary key autoincrement"),
    /**
     * Unlike core_log, the timestamp here is INTEGER with a default of -1.
     */
    COL_NAME_TIME("timestamp", "INTEGER", "DEFAULT -1"),
    COL_NAME_KEY("key", "TEXT", ""),
    COL_NAME_CONTENT("content", "TEXT", ""),
    COL_NAME_TAG("tag", "TEXT", "");

    public String mColName;
    String mDataType;
    String mAttr;

    /**
     * Builds the definition in enum order: _id, timestamp, key, content, tag, each written as
     * name, type and attribute.
     */
    public static String sql() {
        String tableCmd = "CREATE TABLE IF NOT EXISTS " + getTableName() + "( ";
        for (int i = 0; i < TABLE_MISC.values().length; i++) {
            if (i == TABLE_MISC.values().length - 1) {
                tableCmd += TABLE_MISC.values()[i].mColName + " " + TABLE_MISC.values()[i].mDataType + " " + TABLE_MISC.values()[i].mAttr;
            } else {
                tableCmd += TABLE_MISC.values()[i].mColName + " " + TABLE_MISC.values()[i].mDataType + " " + TABLE_MISC.values()[i].mAttr + ", ";
            }
        }
        tableCmd += ");";
        return tableCmd;
    }


    /**
     * Any exception from either statement is swallowed after its stack trace is printed, so
     * callers learn of a failure only through the false result.
     */
    public static boolean createTable(SQLiteDatabase db) {
        try {
            db.execSQL(sql());
            db.execSQL("CREATE INDEX " + getTableName() + "_unique_" + getTableName() + "_" + TABLE_MISC.COL_ID.mColName + " ON  " + getTableName() + "(" + TABLE_MISC.COL_ID.mColName + ");");
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }


    public static String getTableName() {
        return "misc";
    }

    TABLE_MISC(String colName, String dataType, String attr) {
        this.mColName = colName;
        this.mDataType = dataType;
        this.mAttr = attr;
    }

}
