/*
 * Process-wide entry point for the CameraMind database. init starts a dedicated thread and builds
 * the database helper on it; after that, inserts, deletes, updates, log writes and raw access are
 * forwarded to the helper's DbBulkHelper. Inserts and log writes made before the helper exists are
 * queued behind its creation, while the other calls simply fail. Each insert may trim the tables,
 * and a size check runs at start and then every two days.
 */
package com.xiaomi.cameramind.db;

import android.content.ContentValues;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.xiaomi.cameramind.CamLog;
import com.xiaomi.cameramind.IntentAwareThread;

public final class DBManager {
    private static DBManager sDBManager = null;
    private CameraMindDBHelper mCameraMindDGHelper = null;
    private static String TAG = "DBManager";
    /**
     * 1024 * 1024 * 200 = 209715200 bytes, a product that fits in an int before it widens to long.
     */
    private long DB_SIZE_FORCE_LIMIT = 1024 * 1024 * 200;// db最大size，超过这个size就删除重新创建新db
    private HandlerThread mDBThread = null;
    private Handler mHandler = null;
    private Context mContext = null;
    /**
     * Insert counter that drives the trimming cadence in eliminated; it starts at 0, so the very
     * first insert trims.
     */
    private long mInsertCnt = 0;

    private DBManager() {
    }

    /**
     * Created lazily under the class lock, so concurrent first calls still share one instance.
     */
    public static synchronized DBManager getInstance() {
        if (sDBManager == null) {
            sDBManager = new DBManager();
        }
        return sDBManager;
    }

    public void init(final Context c) {
        mContext = c;
        mDBThread = new HandlerThread("dbthread");
        mDBThread.start();
        // The handler exists as soon as init returns, but the helper is built only when the posted
        // runnable runs; calls made before init find mHandler null and fail.
        mHandler = new Handler(mDBThread.getLooper());
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                CamLog.d(TAG, "DBManager init create CameraMindDGHelper");
                // Built on the db thread, so the database file is opened there and not on the
                // caller's thread.
                mCameraMindDGHelper = new CameraMindDBHelper(c, mDBThread.getLooper());
                checkDbSize();
            }
        });
    }

    /**
     * init creates the helper on the db thread. A call made elsewhere before that (the HAL bind log,
     * the cloud records read at start) is posted to run again behind the creation; answers whether
     * it was.
     */
    private boolean deferUntilHelperExists(Runnable call) {
        // The looper check stops a call already on the db thread from posting itself again: if
        // helper creation failed, a reposted call runs once more and fails instead of looping.
        // True means queued, not done.
        if (mCameraMindDGHelper == null && mHandler != null && Looper.myLooper() != mDBThread.getLooper()) {
            mHandler.post(call);
            return true;
        }
        return false;
    }

    /**
     * db size 最大值
     */
    public void setDbForceLimitSize(long maxSize) {
        // 0 is accepted and makes any non-empty database be deleted at the next check; the check
        // runs at once and the two-day timer restarts.
        if (maxSize >= 0) {
            DB_SIZE_FORCE_LIMIT = maxSize;
            checkDbSize();
        } else {
            CamLog.e(TAG, "db size must >= 0, size:" + maxSize);
        }
    }

    /**
     * 给db使用方暴露db操作权限
     */
    public boolean acquire(final DBAcquireCallback callback) {
        CamLog.d(TAG, "acquire");
        // Unlike insert and writeDBlog, this does not wait for the helper, so calls made before it
        // is created return false.
        if (mCameraMindDGHelper == null) {
            CamLog.e(TAG, "CameraMindDGHelper is null");
            return false;
        }
        if (mCameraMindDGHelper.getBulkHelper() == null) {
            CamLog.e(TAG, "BulkHelper is null");
            return false;
        }
        return mCameraMindDGHelper.getBulkHelper().acquire(callback);
    }

    public String exportDb() {
        CamLog.d(TAG, "exportDb");
        if (mCameraMindDGHelper == null) {
            CamLog.e(TAG, "CameraMindDGHelper is null");
            return "mCameraMindDGHelper was null error.";
        }
        if (mCameraMindDGHelper.getBulkHelper() == null) {
            CamLog.e(TAG, "BulkHelper is null");
            return "BulkHelper was null error.";
        }
        return mCameraMindDGHelper.getBulkHelper().exportDb();
    }

    /**
     * 事物insert
     * @param table  表名
     * @param values  待插入数据
     * @param callback 接口回调
     */
    public boolean insert(String table, ContentValues values,
                          DBCallback callback) {
        return insert(table, values, callback, false);
    }

    /**
     * 事物insert
     * @param table  表名
     * @param values 待插入数据
     * @param callback 接口回调
     * @param needQueryId 是否需要返回数据id
     */
    public boolean insert(String table, ContentValues values,
                          DBCallback callback,boolean needQueryId) {
        // The lambda captures the same arguments, including callback, so a deferred insert
        // completes as if it were called later; the immediate true only means it was queued.
        if (deferUntilHelperExists(() -> insert(table, values, callback, needQueryId))) {
            return true;
        }
        if (mCameraMindDGHelper == null) {
            CamLog.e(TAG, "CameraMindDGHelper is null");
            return false;
        }
        if (mCameraMindDGHelper.getBulkHelper() == null) {
            CamLog.e(TAG, "BulkHelper is null");
            return false;
        }
        // Trimming is checked before counting, so it sees the count left by previous inserts.
        eliminated();
        mInsertCnt++;
        return mCameraMindDGHelper.getBulkHelper().insert(table, values, callback, needQueryId);
    }

    /**
     * 事物delete
     * @param table 删除表名
     * @param conditions 删除条件
     * @param callback 接口回调
     */
    public boolean delete(String table, ContentValues conditions,
                          DBCallback callback) {
        CamLog.d(TAG, "delete");
        if (mCameraMindDGHelper == null) {
            CamLog.e(TAG, "CameraMindDGHelper is null");
            return false;
        }
        if (mCameraMindDGHelper.getBulkHelper() == null) {
            CamLog.e(TAG, "BulkHelper is null");
            return false;
        }
        return mCameraMindDGHelper.getBulkHelper().delete(table, conditions,
                callback);
    }

    /**
     * 事物update
     * @param table 更新表名
     * @param conditions 更新条件
     * @param values 更新数据
     * @param callback 接口回调
     */
    public boolean update(String table, ContentValues conditions,
                          ContentValues values, DBCallback callback) {
        CamLog.d(TAG, "update");
        if (mCameraMindDGHelper == null) {
            CamLog.e(TAG, "CameraMindDGHelper is null");
            return false;
        }
        if (mCameraMindDGHelper.getBulkHelper() == null) {
            CamLog.e(TAG, "BulkHelper is null");
            return false;
        }
        return mCameraMindDGHelper.getBulkHelper().update(table, conditions,
                values, callback);
    }

    /**
     * 插入数据库日志记录
     */
    public boolean writeDBlog(String log){
        CamLog.d(TAG, "writeDBlog");
        if (deferUntilHelperExists(() -> writeDBlog(log))) {
            return true;
        }
        if (mCameraMindDGHelper == null) {
            CamLog.e(TAG, "CameraMindDGHelper is null");
            return false;
        }
        if (mCameraMindDGHelper.getBulkHelper() == null) {
            CamLog.e(TAG, "BulkHelper is null");
            return false;
        }
        return mCameraMindDGHelper.getBulkHelper().writeDBlog(log);
    }
    /**
     * 定期删除数据
     */
    protected boolean eliminated() {
        if (mCameraMindDGHelper == null) {
            CamLog.e(TAG, "CameraMindDGHelper is null");
            return false;
        }
        if (mCameraMindDGHelper.getBulkHelper() == null) {
            CamLog.e(TAG, "BulkHelper is null");
            return false;
        }

        // Trace: the first insert sees 0 and trims, and the counter becomes 1, then 2. Insert n
        // then sees n, so the 500th trims, and after each reset trimming repeats every 499
        // inserts.
        if ((mInsertCnt % 500) == 0) {
            mInsertCnt = 1;
            // 表1 camera拍照相关流程信息
            mCameraMindDGHelper.getBulkHelper().eliminated(TABLE_CAPTURE.getTableName(), 5000);
            // 表2 某次拍照的具体细节
            mCameraMindDGHelper.getBulkHelper().eliminated(TABLE_CAPTURE_DETAIL.getTableName(), 100000);
            // 表3 camera预览相关流程信息
            mCameraMindDGHelper.getBulkHelper().eliminated(TABLE_PREVIEW.getTableName(), 10000);
            // 表4 预览过程中的细节
            mCameraMindDGHelper.getBulkHelper().eliminated(TABLE_PREVIEW_DETAIL.getTableName(), 500000);
            // core log
            mCameraMindDGHelper.getBulkHelper().eliminated(TABLE_CORE_LOG.getTableName(), 10000);
            // misc
            mCameraMindDGHelper.getBulkHelper().eliminated(TABLE_MISC.getTableName(), 10000);
            // pile
            mCameraMindDGHelper.getBulkHelper().eliminated(TABLE_PILE.getTableName(), 10000);
            // cloud message
            mCameraMindDGHelper.getBulkHelper().eliminated(TABLE_CLOUD_MESSAGE.getTableName(), 10000);
        }
        return true;
    }

    private void checkDbSize() {
        // Posted to the db thread so it runs after the helper creation queued by init and in order
        // with other database work.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mCameraMindDGHelper.delAndRecreateDBIfSizeExceeds(DB_SIZE_FORCE_LIMIT);
            }
        });
        // Removing first keeps a single pending check however often this runs; the delay
        // 2*24*60*60*1000 is 172800000 ms, or 48 hours, and stays within int range.
        IntentAwareThread.getHandler().removeCallbacks(checkDbSizeRunable);
        IntentAwareThread.getHandler().postDelayed(checkDbSizeRunable, 2 * 24 * 60 * 60 * 1000);
    }

    /**
     * Runs on the IntentAwareThread handler, hands the size check to the db thread, and
     * reschedules itself every 48 hours.
     */
    Runnable checkDbSizeRunable = new Runnable() {
        @Override
        public void run() {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mCameraMindDGHelper.delAndRecreateDBIfSizeExceeds(DB_SIZE_FORCE_LIMIT);
                }
            });
            IntentAwareThread.getHandler().postDelayed(this, 2 * 24 * 60 * 60 * 1000);
        }
    };
}
