/*
 * Defines the device_info table, one TEXT column per device property plus an autoincrement _id,
 * and builds the CREATE TABLE statement from the constants in declaration order. createTable
 * executes that statement and then creates an index on _id, returning false if either step throws.
 */
package com.xiaomi.cameramind.db;

import android.database.sqlite.SQLiteDatabase;

public enum TABLE_DEVICE_INFO {
    COL_ID("_id", "INTEGER", "primary key autoincrement"),
    COL_MEM("mem", "TEXT", ""),
    /**
     * Constant names are spelled differently from the stored column names, so queries should use
     * mColName, which here is mem_manufacturer.
     */
    COL_MEM_MANUFACTUER("mem_manufacturer", "TEXT", ""),
    COL_SOC_MANUFACTUER("soc_manufacturer", "TEXT", ""),
    COL_PRODUCT_NAME("product_name", "TEXT", ""),
    COL_BUILD_FINGERPRINT("build_fingerprint", "TEXT", ""),
    COL_SCHEDXML_VERSION("schedxml_version", "TEXT", ""),
    COL_OAID("oaid", "TEXT", ""),
    COL_SOC_MODEL("soc_model", "TEXT", "");


    /**
     * Only the column name is public; the type and attribute are read only within the package, as
     * sql() does.
     */
    public String mColName;
    String mDataType;
    String mAttr;

    public static String sql() {
        String tableCmd = "CREATE TABLE IF NOT EXISTS " + getTableName() + "( ";
        for (int i = 0; i < TABLE_DEVICE_INFO.values().length; i++) {
            if (i == TABLE_DEVICE_INFO.values().length - 1) {
                tableCmd += TABLE_DEVICE_INFO.values()[i].mColName + " " + TABLE_DEVICE_INFO.values()[i].mDataType + " " + TABLE_DEVICE_INFO.values()[i].mAttr;
            } else {
                tableCmd += TABLE_DEVICE_INFO.values()[i].mColName + " " + TABLE_DEVICE_INFO.values()[i].mDataType + " " + TABLE_DEVICE_INFO.values()[i].mAttr + ", ";
            }
        }
        tableCmd += ");";
        return tableCmd;
    }

    /**
     * The table is created first because the index statement needs it. A failure in either step is
     * printed and yields false, and a table made before an index failure stays in place.
     */
    public static boolean createTable(SQLiteDatabase db) {
        try {
            db.execSQL(sql());
            db.execSQL("CREATE INDEX " + getTableName() + "_unique_" + getTableName() + "_" + TABLE_DEVICE_INFO.COL_ID.mColName + " ON  " + getTableName() + "(" + TABLE_DEVICE_INFO.COL_ID.mColName + ");");
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public static String getTableName() {
        return "device_info";
    }

    TABLE_DEVICE_INFO(String colName, String dataType, String attr) {
        this.mColName = colName;
        this.mDataType = dataType;
        this.mAttr = attr;
    }

}
