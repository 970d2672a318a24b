/*
 * Describes preview_detail, a wide record of pipeline node timing, camera settings, exposure
 * values and device load, as 26 column constants. It builds the CREATE TABLE statement from them
 * in declaration order. createTable runs that statement, then creates an index on _id, and returns
 * whether both steps succeeded.
 */
package com.xiaomi.cameramind.db;

import android.database.sqlite.SQLiteDatabase;

public enum TABLE_PREVIEW_DETAIL {

    COL_ID("_id", "INTEGER", "primary key autoincrement"),
    /**
     * The type text "INTEGER " ends in a space, so sql() writes "preview_id INTEGER  DEFAULT -1"
     * with two spaces, which SQLite parses the same way.
     */
    COL_PREVIEW_ID("preview_id", "INTEGER ", "DEFAULT -1"),
    COL_NAME("name", "TEXT", ""),
    COL_PIPLELINE_NAME("pipeline_name", "TEXT", ""),
    COL_TIME("timestamp", "INTEGER ", "DEFAULT -1"),
    COL_REQUEST_ID("request_id", "INTEGER ", "DEFAULT -1"),
    COL_SEQUENCE_ID("sequence_id", "INTEGER ", "DEFAULT -1"),
    /**
     * dsource_type defaults to 0, whereas the other integer id columns default to -1.
     */
    COL_DSOURCE_ID("dsource_type", "INTEGER ", "DEFAULT 0"),
    COL_NODE_STAGE("node_stage", "INTEGER ", "DEFAULT -1"),
    COL_CAMERA_ID("camera_id", "INTEGER ", "DEFAULT -1"),
    COL_CAMERA_MODE("camera_mode", "INTEGER ", "DEFAULT -1"),
    /**
     * The REAL columns iso, fstop and lux default to 0.00, while exposure_time defaults to the
     * integer 0.
     */
    COL_ISO("iso", "REAL", "DEFAULT 0.00"),
    COL_FSTOP("fstop", "REAL", "DEFAULT 0.00"),
    COL_LUX("lux", "REAL", "DEFAULT 0.00"),
    COL_EXPOSURE_TIME("exposure_time", "INTEGER", "DEFAULT 0"),
    COL_FACE_DETECT("face_detect", "INTEGER", "DEFAULT -1"),
    COL_FACE_BEAUTY("face_beauty", "INTEGER", "DEFAULT -1"),
    COL_THREAD_ID("thread_id", "INTEGER", "DEFAULT -1"),
    /**
     * The load, frequency and anomaly columns are TEXT yet default to -1, so a row that never sets
     * them holds -1 there rather than NULL.
     */
    COL_CPU_LOAD("cpu_load", "TEXT", "DEFAULT -1"),
    COL_GPU_LOAD("gpu_load", "TEXT", "DEFAULT -1"),
    COL_CPU_FREQ("cpu_freq", "TEXT", "DEFAULT -1"),
    COL_GPU_FREQ("gpu_freq", "TEXT", "DEFAULT -1"),
    COL_BATTERY_LEVEL("battery_level", "INTEGER", "DEFAULT -1"),
    COL_SKIN_TEMP("skin_temp", "INTEGER", "DEFAULT -1"),
    COL_PERF_ANOMALY_PROC("perf_anomaly_proc", "TEXT", "DEFAULT -1"),
    COL_IO_ANOMALY_PROC("io_anomaly_proc", "TEXT", "DEFAULT -1");


    public String mColName;
    String mDataType;
    String mAttr;

    TABLE_PREVIEW_DETAIL(String colName, String dataType, String attr) {
        this.mColName = colName;
        this.mDataType = dataType;
        this.mAttr = attr;
    }

    public static String sql() {
        String tableCmd = "CREATE TABLE IF NOT EXISTS " + getTableName() + "( ";
        for (int i = 0; i < TABLE_PREVIEW_DETAIL.values().length; i++) {
            if (i == TABLE_PREVIEW_DETAIL.values().length - 1) {
                tableCmd += TABLE_PREVIEW_DETAIL.values()[i].mColName + " " + TABLE_PREVIEW_DETAIL.values()[i].mDataType + " " + TABLE_PREVIEW_DETAIL.values()[i].mAttr;
            } else {
                tableCmd += TABLE_PREVIEW_DETAIL.values()[i].mColName + " " + TABLE_PREVIEW_DETAIL.values()[i].mDataType + " " + TABLE_PREVIEW_DETAIL.values()[i].mAttr + ", ";
            }
        }
        tableCmd += ");";
        return tableCmd;
    }

    /**
     * If an index of the same name already exists, as after an earlier successful call, the second
     * statement throws and the method returns false, leaving the table intact.
     */
    public static boolean createTable(SQLiteDatabase db) {
        try {
            db.execSQL(sql());
            db.execSQL("CREATE INDEX " + getTableName() + "_unique_" + getTableName() + "_" + TABLE_PREVIEW_DETAIL.COL_ID.mColName + " ON  " + getTableName() + "(" + TABLE_PREVIEW_DETAIL.COL_ID.mColName + ");");
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public static String getTableName() {
        return "preview_detail";
    }
}
