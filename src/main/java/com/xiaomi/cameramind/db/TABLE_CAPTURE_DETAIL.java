/*
 * Defines the capture_detail table through its enum constants, each naming a column with its SQL
 * type and constraint. sql() builds a CREATE TABLE IF NOT EXISTS statement from them in
 * declaration order, and createTable runs it and adds an index named
 * capture_detail_unique_capture_detail__id on _id.
 */
package com.xiaomi.cameramind.db;

import android.database.sqlite.SQLiteDatabase;

public enum TABLE_CAPTURE_DETAIL {
    COL_ID("_id", "INTEGER", "primary key autoincrement"),
    COL_JPGNAME("jpg_name", "TEXT", ""),
    COL_NAME_NODE_STAGE("node_stage", "INTEGER", "DEFAULT -1"),
    COL_NAME_CAMERA_ID("camera_id", "INTEGER", "DEFAULT -1"),
    COL_NAME_NAME("name", "TEXT", ""),
    COL_NAME_TIME("timestamp", "INTEGER", "DEFAULT 0"),
    COL_NAME_PIPLELINE_NAME("pipeline_name", "TEXT", ""),
    COL_NAME_THREAD_ID("thread_id", "INTEGER", "DEFAULT -1"),
    COL_NAME_CPU_LOAD("cpu_load", "TEXT", ""),
    COL_NAME_CPU_FREQ("cpu_freq", "TEXT", ""),
    COL_NAME_GPU_LOAD("gpu_load", "TEXT", ""),
    COL_NAME_GPU_FREQ("gpu_freq", "TEXT", ""),
    COL_NAME_PERF_ANOMALY_PROC("perf_anomaly_proc", "TEXT", ""),
    COL_NAME_IO_ANOMALY_PROC("io_anomaly_proc", "TEXT", "");

    public String mColName;
    String mDataType;
    String mAttr;

    /**
     * Each column becomes "name type attr" and the columns are separated by commas, giving "_id
     * INTEGER primary key autoincrement, jpg_name TEXT , ..." and ending with io_anomaly_proc and
     * ");".
     */
    public static String sql() {
        String sql = "CREATE TABLE IF NOT EXISTS " + getTableName() + "( ";
        for (int i = 0; i < TABLE_CAPTURE_DETAIL.values().length; i++) {
            TABLE_CAPTURE_DETAIL node_table = TABLE_CAPTURE_DETAIL.values()[i];
            if (i == TABLE_CAPTURE_DETAIL.values().length - 1) {
                sql += node_table.mColName + " " + node_table.mDataType + " " + node_table.mAttr;
            } else {
                sql += node_table.mColName + " " + node_table.mDataType + " " + node_table.mAttr + ", ";
            }
        }
        sql += ");";
        return sql;
    }

    /**
     * False means one of the statements threw; a repeat call on an existing database fails at
     * CREATE INDEX, which lacks IF NOT EXISTS.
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
        return "capture_detail";
    }

    /**
     * mColName is public, while mDataType and mAttr are package-private and read here only by
     * sql().
     */
    TABLE_CAPTURE_DETAIL(String colName, String dataType, String attr) {
        mColName = colName;
        mDataType = dataType;
        mAttr = attr;
    }
}
