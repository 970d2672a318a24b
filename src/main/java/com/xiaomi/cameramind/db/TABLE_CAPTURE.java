/*
 * Describes the capture table as an enum whose constants are its columns, each with a name, SQL
 * type and extra constraint text. sql() turns the constants, in declaration order, into one CREATE
 * TABLE IF NOT EXISTS statement, and createTable runs it and then adds an index on _id.
 */
package com.xiaomi.cameramind.db;

import android.database.sqlite.SQLiteDatabase;

public enum TABLE_CAPTURE {

    /**
     * Declaration order is column order in the generated statement; a new constant only affects
     * tables created afterwards, since IF NOT EXISTS leaves an existing table as it is.
     */
    COL_ID("_id", "INTEGER", "primary key autoincrement"),
    COL_PACKAGE_NAME("package", "TEXT", ""),
    COL_ACTIVITY_NAME("activity", "TEXT", ""),
    COL_TIME("timestamp", "INTEGER", ""),
    COL_JPGNAME("jpg_name", "TEXT", ""),
    COL_CAMERA_ID("cam_id", "INTEGER", "DEFAULT -1"),
    COL_CAMERA_MODE("cam_mode", "INTEGER", "DEFAULT -1"),
    COL_ISO("iso", "REAL", "DEFAULT -1"),
    COL_EXPOSURE_TIME("exposure_time", "INTEGER", "DEFAULT -1"),
    COL_FSTOP("fstop", "REAL", "DEFAULT -1"),
    COL_LUX("lux", "REAL", "DEFAULT -1"),
    COL_FACE_DETECT("face_detect", "INTEGER", "DEFAULT -1"),
    COL_FACE_BEAUTY("face_beauty", "INTEGER", "DEFAULT -1"),
    COL_BATTERY_LEVEL("battery_level", "INTEGER", "DEFAULT -1"),
    COL_MEM_FREE("mem_free", "INTEGER", "DEFAULT -1"),
    COL_MEM_CACHE("mem_cache", "INTEGER", "DEFAULT -1"),
    COL_MEM_SWAP("mem_swap", "INTEGER", "DEFAULT -1"),
    COL_SKIN_TEMP("skin_temp", "INTEGER", "DEFAULT -1");

    public String mColName;
    String mDataType;
    String mAttr;

    TABLE_CAPTURE(String colName, String dataType, String attr) {
        mColName = colName;
        mDataType = dataType;
        mAttr = attr;
    }

    /**
     * Returns false if either statement throws. The index statement has no IF NOT EXISTS, so on a
     * database that already has the index the call fails after the table statement and returns
     * false.
     */
    public static boolean createTable(SQLiteDatabase db) {
        try {
            db.execSQL(sql());
            db.execSQL("CREATE INDEX " + getTableName() + "_unique_"
                    + getTableName() + "_"
                    + COL_ID.mColName + " ON  "
                    + getTableName() + "("
                    + COL_ID.mColName + ");");
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public static String getTableName() {
        return "capture";
    }

    /**
     * An empty attribute leaves an extra space, as in "package TEXT , "; only the last column has
     * no comma before ");".
     */
    public static String sql() {
        String sql = "CREATE TABLE IF NOT EXISTS " + getTableName() + "( ";
        for (int i = 0; i < TABLE_CAPTURE.values().length; i++) {
            TABLE_CAPTURE node_table = TABLE_CAPTURE.values()[i];
            if (i == TABLE_CAPTURE.values().length - 1) {
                sql += node_table.mColName + " " + node_table.mDataType + " " + node_table.mAttr;
            } else {
                sql += node_table.mColName + " " + node_table.mDataType + " " + node_table.mAttr + ", ";
            }
        }
        sql += ");";
        return sql;
    }
}
