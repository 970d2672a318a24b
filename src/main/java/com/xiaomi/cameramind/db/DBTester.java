/*
 * Exercises DBManager's insert, delete and update paths on the capture and preview tables and
 * their detail tables, using fixed sample rows and logging each step through CamLog. testInsert
 * has to run first, because its callback stores the returned row id in testUseCaseId and then
 * starts five rounds of detail inserts, one per stage name. testDelete and testUpdate do nothing
 * until that id is non-negative, and then use it as the key in both tables. One lazily created
 * instance is shared through getInstance.
 */
package com.xiaomi.cameramind.db;

import android.content.ContentValues;

import com.xiaomi.cameramind.CamLog;

public class DBTester {

    private static String TAG = "DBTest";
    /**
     * Created on the first getInstance call; the synchronized accessor keeps two concurrent first
     * calls from building two instances.
     */
    private static DBTester sDBTester = null;
    /**
     * -1 means no insert result has arrived yet; it is set from slot 0 of an insertAction result
     * and read by testDelete and testUpdate as the row key.
     */
    private long testUseCaseId = -1;

    public static synchronized DBTester getInstance() {
        if (sDBTester == null) {
            sDBTester = new DBTester();
        }
        return sDBTester;
    }

    public void testInsert() {
        CamLog.i(TAG, "testInsert");
        // The same callback object goes to both inserts below, so if DBManager reports each one,
        // both results take the insertAction branch; each overwrites testUseCaseId and starts
        // another five rounds of detail inserts.
        DBTester.MyCallback cb = new DBTester.MyCallback("insertAction");

        final ContentValues values = new ContentValues();
        values.put(TABLE_CAPTURE.COL_PACKAGE_NAME.mColName, "com.android.camera");
        values.put(TABLE_CAPTURE.COL_ACTIVITY_NAME.mColName, ".Camera");
        values.put(TABLE_CAPTURE.COL_JPGNAME.mColName, "testa.jpg");
        values.put(TABLE_CAPTURE.COL_TIME.mColName, System.currentTimeMillis());
        DBManager.getInstance().insert(TABLE_CAPTURE.getTableName(), values, cb);

        final ContentValues values2 = new ContentValues();
        values2.put(TABLE_PREVIEW.COL_NAME_PACKAGE_NAME.mColName, "com.android.camera");
        values2.put(TABLE_PREVIEW.COL_NAME_ACTIVITY_NAME.mColName, ".Camera");
        values2.put(TABLE_PREVIEW.COL_NAME_TIME.mColName, System.currentTimeMillis());
        DBManager.getInstance().insert(TABLE_PREVIEW.getTableName(), values2, cb);
    }

    /**
     * Inserts one capture-detail row tagged with the given stage name and one preview-detail row
     * of fixed sample values; the preview row does not use name, so repeated calls differ there
     * only in time.
     */
    public void testInsertDetails(String name) {
        CamLog.i(TAG, "testInsertDetails");
        // The event name is not insertAction, so results of these inserts skip onResult's branch
        // and cannot recurse into more detail inserts.
        DBTester.MyCallback cb = new DBTester.MyCallback("insertDetailsAction");

        final ContentValues values = new ContentValues();
        values.put(TABLE_CAPTURE_DETAIL.COL_NAME_NAME.mColName, name);
        values.put(TABLE_CAPTURE_DETAIL.COL_NAME_PIPLELINE_NAME.mColName, "manualsnapshot");
        values.put(TABLE_CAPTURE_DETAIL.COL_NAME_THREAD_ID.mColName, 1234);
        values.put(TABLE_CAPTURE_DETAIL.COL_NAME_TIME.mColName, System.currentTimeMillis());
        DBManager.getInstance().insert(TABLE_CAPTURE_DETAIL.getTableName(), values, cb);

        //Preview Details
        final ContentValues values2 = new ContentValues();
        values2.put(TABLE_PREVIEW_DETAIL.COL_NAME.mColName, "xiaomi.node.misv253_cam3");
        values2.put(TABLE_PREVIEW_DETAIL.COL_PIPLELINE_NAME.mColName, "MultiCameraSATNoGPU0");
        values2.put(TABLE_PREVIEW_DETAIL.COL_TIME.mColName, System.currentTimeMillis());
        values2.put(TABLE_PREVIEW_DETAIL.COL_REQUEST_ID.mColName, 3);
        values2.put(TABLE_PREVIEW_DETAIL.COL_SEQUENCE_ID.mColName, 2);
        values2.put(TABLE_PREVIEW_DETAIL.COL_NODE_STAGE.mColName, 2);
        values2.put(TABLE_PREVIEW_DETAIL.COL_CAMERA_ID.mColName, 3);
        values2.put(TABLE_PREVIEW_DETAIL.COL_CAMERA_MODE.mColName, 2);
        values2.put(TABLE_PREVIEW_DETAIL.COL_ISO.mColName, 22351376.0);
        values2.put(TABLE_PREVIEW_DETAIL.COL_FSTOP.mColName, 1.42);
        values2.put(TABLE_PREVIEW_DETAIL.COL_LUX.mColName, 241);
        values2.put(TABLE_PREVIEW_DETAIL.COL_EXPOSURE_TIME.mColName, 2500000);
        values2.put(TABLE_PREVIEW_DETAIL.COL_FACE_DETECT.mColName, 2);
        values2.put(TABLE_PREVIEW_DETAIL.COL_FACE_BEAUTY.mColName, 3);
        values2.put(TABLE_PREVIEW_DETAIL.COL_THREAD_ID.mColName, -1);
        values2.put(TABLE_PREVIEW_DETAIL.COL_CPU_LOAD.mColName, "");
        values2.put(TABLE_PREVIEW_DETAIL.COL_GPU_LOAD.mColName, "");
        values2.put(TABLE_PREVIEW_DETAIL.COL_CPU_FREQ.mColName, "");
        values2.put(TABLE_PREVIEW_DETAIL.COL_GPU_FREQ.mColName, "");
        values2.put(TABLE_PREVIEW_DETAIL.COL_BATTERY_LEVEL.mColName, 60);
        values2.put(TABLE_PREVIEW_DETAIL.COL_SKIN_TEMP.mColName, 35);
        values2.put(TABLE_PREVIEW_DETAIL.COL_PERF_ANOMALY_PROC.mColName, "");
        values2.put(TABLE_PREVIEW_DETAIL.COL_IO_ANOMALY_PROC.mColName, "");
        DBManager.getInstance().insert(TABLE_PREVIEW_DETAIL.getTableName(), values2, cb);
    }

    public void testDelete() {
        CamLog.i(TAG, "testDelete");
        // Guards against running before an insert result has been recorded; with the initial -1
        // nothing is deleted.
        if (testUseCaseId < 0) {
            CamLog.i(TAG, "Fail, testUseCaseId:" + testUseCaseId);
            return;
        }

        DBTester.MyCallback cb = new DBTester.MyCallback("deleteAction");
        final ContentValues values = new ContentValues();
        values.put(TABLE_CAPTURE.COL_ID.mColName, testUseCaseId);
        DBManager.getInstance().delete(TABLE_CAPTURE.getTableName(), values, cb);

        final ContentValues values2 = new ContentValues();
        // The one stored id keys the delete in both tables, so a preview row is removed only if
        // its id equals the id returned for the capture insert.
        values2.put(TABLE_PREVIEW.COL_ID.mColName, testUseCaseId);
        DBManager.getInstance().delete(TABLE_PREVIEW.getTableName(), values2, cb);
    }

    public void testUpdate() {
        CamLog.i(TAG, "testUpdate");
        if (testUseCaseId < 0) {
            CamLog.i(TAG, "Fail, testUseCaseId:" + testUseCaseId);
            return;
        }
        // Built once and reused as the match condition for both updates below, keyed by the
        // capture table's id column name.
        final ContentValues where = new ContentValues();
        where.put(TABLE_CAPTURE.COL_ID.mColName, testUseCaseId);

        DBTester.MyCallback cb = new DBTester.MyCallback("updateAction");
        final ContentValues values = new ContentValues();
        values.put(TABLE_CAPTURE.COL_ACTIVITY_NAME.mColName, "settingActivity");
        DBManager.getInstance().update(TABLE_CAPTURE.getTableName(), where, values, cb);

        final ContentValues values2 = new ContentValues();
        values2.put(TABLE_PREVIEW.COL_NAME_ACTIVITY_NAME.mColName, "preview_history_table_Activity");
        DBManager.getInstance().update(TABLE_PREVIEW.getTableName(), where, values2, cb);
    }

    /**
     * A non-static inner class, so each instance reaches the enclosing DBTester's testUseCaseId
     * and testInsertDetails; eventName decides whether onResult does more than log.
     */
    public class MyCallback implements DBCallback {
        String eventName = "";

        public MyCallback(String name) {
            this.eventName = name;
        }

        public void setEventName(String name) {
            this.eventName = name;
        }

        @Override
        public void onResult(Object[] valueSet) {
            CamLog.i(TAG, eventName + " DB Access Result:" + valueSet);
            if (eventName.equals("insertAction")) {
                // Requires a non-empty valueSet holding a Long in slot 0: an empty array throws
                // ArrayIndexOutOfBoundsException, and null or another type fails the unboxing
                // cast.
                testUseCaseId = (long) valueSet[0];
                // Each call adds one capture-detail and one preview-detail row, so this block
                // queues ten inserts per insertAction result.
                testInsertDetails("request");
                testInsertDetails("sensorout");
                testInsertDetails("hdr");
                testInsertDetails("facebeaty");
                testInsertDetails("jpg");
            }
        }

    }
}
