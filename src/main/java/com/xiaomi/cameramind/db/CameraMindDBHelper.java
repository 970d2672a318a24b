/*
 * Owns the cameramind.db SQLite file. It opens the file on construction, creates every table when
 * the file is new, and hands the open handle to the DbBulkHelper that all database work goes
 * through. It can also measure the file and, past a limit, delete it and reopen it so the tables
 * are built again.
 */
package com.xiaomi.cameramind.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Looper;

import com.xiaomi.cameramind.CamLog;

import java.io.File;

public class CameraMindDBHelper extends SQLiteOpenHelper {

    /**
     * Read when the helper is constructed; the version stored in the file decides whether
     * onCreate, onUpgrade or onDowngrade runs on open.
     */
    public static int version = 1;
    private static final String MAIN_DATABASE_NAME = "cameramind.db";
    private static final String TAG = "CameraMindDBHelper";
    private String mMainTableName = null;
    Context mContext = null;
    Looper mLooper = null;
    private DbBulkHelper mBulkHelper = null;

    public CameraMindDBHelper(Context context, Looper looper) {
        super(context, MAIN_DATABASE_NAME, null, version);
        mContext = context;
        mLooper = looper;
        mBulkHelper = new DbBulkHelper(mLooper, this);// bulkhelper需要构建到dbhelper内部
        // Opening here runs onCreate on a new file before the bulk helper gets the database, so
        // the tables exist before any work reaches it.
        mBulkHelper.setDatabase(getWritableDatabase());
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        CamLog.d(TAG, "cameramind onCreate() db version:" + db.getVersion());
        createDbTables(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only logs; no table is altered on a version change.
        CamLog.d(TAG, "cameramind Upgrading database from version " + oldVersion + " to "
                + newVersion + ", Thread id =" + Thread.currentThread().getId()
                + ", Thread name =" + Thread.currentThread().getName());

    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        CamLog.d(TAG, "cameramind Downgrading database from version " + oldVersion + " to "
                + newVersion);
    }

    public DbBulkHelper getBulkHelper() {
        return mBulkHelper;
    }

    /**
     * Reached only from onCreate, that is, for a fresh file, including the one made after a
     * size-triggered delete.
     */
    private void createDbTables(SQLiteDatabase db) {
        CamLog.i(TAG, "createDbTables be called");
        TABLE_CAPTURE.createTable(db); // 表1：camera拍照相关流程信息
        TABLE_CAPTURE_DETAIL.createTable(db);  // 表2：某次拍照的具体细节
        TABLE_PREVIEW.createTable(db); // 表3：camera预览相关流程信息
        TABLE_PREVIEW_DETAIL.createTable(db); // 表4：预览过程中的细节
        TABLE_CORE_LOG.createTable(db);
        TABLE_CLOUD_MESSAGE.createTable(db);
        TABLE_MISC.createTable(db);
        TABLE_PILE.createTable(db);
    }

    /**
     * 获取db size
     */
    public long getDatabaseSize() {
        if (mBulkHelper == null) {
            return 0;
        }
        SQLiteDatabase db = mBulkHelper.getDb();
        if (db == null) {
            return 0;
        }
        // Counts only the main file, not journal files beside it. Returns 0 when no database is
        // set, which the size check treats as within the limit.
        File dbFile = new File(db.getPath());
        return dbFile.length();
    }

    /**
     * 删除当前db
     */
    public boolean deleteDatabase() {
        // Closing first releases the open handle before Context.deleteDatabase removes the file;
        // the result is false when nothing was deleted.
        this.close();
        return mContext.deleteDatabase(MAIN_DATABASE_NAME);
    }

    /**
     * 判断db size，超过最大值就删除重新创建。
     */
    public void delAndRecreateDBIfSizeExceeds(long maxSize) {
        try {
            long currentSize = getDatabaseSize();
            // Strictly greater: with maxSize 209715200, a file of exactly that many bytes is kept.
            if (currentSize > maxSize) {
                CamLog.i(TAG, "db size exceeds current:" + currentSize + " max:" + maxSize);
                if (deleteDatabase()) {
                    CamLog.d(TAG, "delete db done. to create new db.");
                    // Reopening builds a new file through onCreate. The bulk helper must get the
                    // new handle because its old one was closed.
                    SQLiteDatabase db = getWritableDatabase();
                    mBulkHelper.setDatabase(db);
                    CamLog.d(TAG, "recreate db done.");
                }
            } else {
                CamLog.d(TAG, "db size ok, current:" + currentSize + " max:" + maxSize);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public int getDatabaseVersion(Context context) {
        SQLiteDatabase db = this.getWritableDatabase();
        int version = db.getVersion();
        CamLog.d(TAG, "cameramind  db version:" + db.getVersion());
        return version;
    }
}
