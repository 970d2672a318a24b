/*
 * Lists the pile table's eighteen columns, covering timing, image name, package and activity,
 * camera, zoom and mode transitions, and turns them into its CREATE TABLE statement. createTable
 * runs that statement and then creates an index on _id.
 */
package com.xiaomi.cameramind.db;

import android.database.sqlite.SQLiteDatabase;

/**
 * a pile table
 */
public enum TABLE_PILE {
    COL_ID("_id", "INTEGER", "primary key autoincrement"),
    COL_PILE_NAME("pile_name", "TEXT", ""),
    /**
     * timestamp has no default, so an unset value stays NULL, whereas the camera and mode columns
     * below default to -1.
     */
    COL_TIME("timestamp", "INTEGER", ""),
    COL_JPG_NAME("jpg_name", "TEXT", ""),
    COL_PACKAGE_NAME("package", "TEXT", ""),
    COL_ACTIVITY_NAME("activity", "TEXT", ""),
    COL_DESCRIPTION("description", "TEXT", ""),
    COL_CAMERA_ID("cam_id", "INTEGER", "DEFAULT -1"),
    COL_BEGIN_END_SYMBOL("begin_end_symbol", "TEXT", ""),
    COL_EVENT_TYPE("event_type", "TEXT", ""),
    COL_ACTION_TYPE("action_type", "TEXT", ""),
    COL_ZOOM("zoom", "INTEGER", "DEFAULT -1"),
    COL_CAMERA_MODE("cam_mode", "INTEGER", "DEFAULT -1"),
    COL_FROM_MODE("from_mode", "INTEGER", "DEFAULT -1"),
    COL_TO_MODE("to_mode", "INTEGER", "DEFAULT -1"),
    COL_FROM_CAM("from_cam", "INTEGER", "DEFAULT -1"),
    COL_TO_CAM("to_cam", "INTEGER", "DEFAULT -1"),
    /**
     * The comma before the semicolon is allowed by Java and adds no constant. values() still ends
     * with this column, so sql() drops the separator after it.
     */
    COL_MICRO_MODE("micro_mode", "INTEGER", "DEFAULT -1"),;

    public String mColName;
    String mDataType;
    String mAttr;

    public static String sql() {
        String tableCmd = "CREATE TABLE IF NOT EXISTS " + getTableName() + "( ";
        for (int i = 0; i < TABLE_PILE.values().length; i++) {
            if (i == TABLE_PILE.values().length - 1) {
                tableCmd += TABLE_PILE.values()[i].mColName + " " + TABLE_PILE.values()[i].mDataType + " " + TABLE_PILE.values()[i].mAttr;
            } else {
                tableCmd += TABLE_PILE.values()[i].mColName + " " + TABLE_PILE.values()[i].mDataType + " " + TABLE_PILE.values()[i].mAttr + ", ";
            }
        }
        tableCmd += ");";
        return tableCmd;
    }

    /**
     * The index statement depends on the table having just been created or already existing; if
     * the index already exists, the call returns false.
     */
    public static boolean createTable(SQLiteDatabase db) {
        try {
            db.execSQL(sql());
            db.execSQL("CREATE INDEX " + getTableName() + "_unique_" + getTableName() + "_" + TABLE_PILE.COL_ID.mColName + " ON  " + getTableName() + "(" + TABLE_PILE.COL_ID.mColName + ");");
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }



    public static String getTableName() {
        return "pile";
    }

    TABLE_PILE(String colName, String dataType, String attr) {
        this.mColName = colName;
        this.mDataType = dataType;
        this.mAttr = attr;
    }

}
