/*
 * Batches SQLite writes from any thread and applies them on one Looper thread. insert, delete and
 * update add an operation to the active one of two buffers under mOperationQueueLock, then
 * schedule a flush: at once when the buffer holds more than 10 items, otherwise two seconds after
 * the latest request. acquire always flushes at once. On the looper, flushAll switches the active
 * buffer and runs the old buffer's operations in order inside one transaction, passing results to
 * DBCallback on CameraMindContext's executor. Trimming, log writes and exportDb are posted to the
 * same looper, so none of them runs in the middle of a batch.
 */
package com.xiaomi.cameramind.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.xiaomi.cameramind.CamLog;
import com.xiaomi.cameramind.CameraMindApplication;
import com.xiaomi.cameramind.CameraMindContext;
import com.xiaomi.cameramind.intentaware.utils.FileUtil;
import com.xiaomi.cameramind.intentaware.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;

public class DbBulkHelper {

    private static final String TAG = "DbBulkHelper";

    /**
     * Operation codes stored in DBOpreation.opreation and switched on in flushAll.
     */
    private final int OPERATION_NONE = 0;
    private final int OPERATION_INSERT = 100;
    private final int OPERATION_DELETE = 200;
    private final int OPERATION_UPDATE = 300;
    private final int OPERATION_QUERY = 400;
    private final int OPERATION_ACQUIRE = 500;

    /**
     * Message codes for DbFlushHandler; both flush codes run flushAll and differ only so a pending
     * delayed flush can be cancelled without touching an immediate one.
     */
    private final int MSG_FLUSH_IMMEDIATELY = 600;
    private final int MSG_FLUSH_DELAY = 601;
    private final int MSG_ELIMINATED = 602;
    private final int MSG_LOG_TO_DB = 603;

    /**
     * Double buffer: producers append only to the list at currentQueueIdx while holding
     * mOperationQueueLock, and flushAll drains the other list after switching the index, so
     * enqueueing never waits on database work.
     */
    ArrayList<DBOpreation> mDBOpreationQueues[] = new ArrayList[]{new ArrayList<>(), new ArrayList<>()};
    /**
     * Is only ever 0 or 1; flushAll is the only place it changes, and it does so under the lock.
     */
    private int currentQueueIdx = 0;
    private Object mOperationQueueLock = new Object();

    private static long sCurrentChangedMark = -1;
    private static long sLastMarkTime = 0;

    private int mCurrentOp = 0;

    private Handler mFlushHandler = null;
    private CameraMindDBHelper mFdbhelper;
    private SQLiteDatabase mdb;

    /**
     * Starts with an open database, so the first flush can write straight away.
     */
    DbBulkHelper(SQLiteDatabase db, Looper looper) {
        mdb = db;

        mFlushHandler = new DbFlushHandler(looper);
    }

    /**
     * Starts without a database: flushAll keeps rescheduling itself every two seconds and exportDb
     * refuses until setDatabase supplies one; mFdbhelper is what exportDb uses to reopen after
     * copying.
     */
    DbBulkHelper(Looper looper, CameraMindDBHelper fdbHelper) {
        this.mFdbhelper = fdbHelper;
        mFlushHandler = new DbFlushHandler(looper);
        mdb = null;
    }

    /**
     * Debounces flushes: below the threshold each call pushes the pending delayed flush two
     * seconds further out, so a steady trickle of writes lands in one batch; above it, any pending
     * flush is replaced by one sent with no delay.
     */
    private void notifyFlush(int operation) {
        if (shouldFlush(operation)) {
            mFlushHandler.removeMessages(MSG_FLUSH_IMMEDIATELY);
            mFlushHandler.removeMessages(MSG_FLUSH_DELAY);
            mFlushHandler.sendEmptyMessage(MSG_FLUSH_IMMEDIATELY);
        } else {
            mFlushHandler.removeMessages(MSG_FLUSH_DELAY);
            mFlushHandler.sendEmptyMessageDelayed(MSG_FLUSH_DELAY, 2000L);
        }
    }

    public void flushDbNow() {
        if (mFlushHandler != null) {
            //重置时钟
            mFlushHandler.removeMessages(MSG_FLUSH_IMMEDIATELY);
            mFlushHandler.removeMessages(MSG_FLUSH_DELAY);
            mFlushHandler.sendMessage(mFlushHandler.obtainMessage(MSG_FLUSH_IMMEDIATELY));
        }
    }

    public void setDatabase(SQLiteDatabase db) {
        this.mdb = db;
    }

    public SQLiteDatabase getDb() {
        return mdb;
    }

    /**
     * For example, adding the eleventh operation makes size 11 > 10 and triggers an immediate
     * flush; the operation argument does not affect the result.
     */
    private boolean shouldFlush(int operation) {
        return mDBOpreationQueues[currentQueueIdx].size() > 10;
    }

    /**
     * Blocks the caller until the flush thread has closed and copied the database; the flush
     * thread then reopens it. Calling this on the flush looper's own thread would wait forever,
     * because the posted runnable could never run. On failure it returns an error message instead
     * of a path.
     */
    public String exportDb() {
        if (mdb == null) {
            return "exportDb mdb was null";
        }

        File exportDbFile;
        try {
            String time = new SimpleDateFormat("MM_dd_HH_mm_ss_").format(System.currentTimeMillis());
            // The name is "cameramind_" plus the formatted time, then the random digits
            // createTempFile adds, then ".db"; the empty file already exists once this returns.
            exportDbFile = File.createTempFile("cameramind_" + time, ".db", CameraMindApplication.getContext().getExternalCacheDir());
        } catch (IOException e) {
            // do nothing
            return "createTempFile error.";
        }

        String backupPath = exportDbFile.getAbsolutePath();
        
        CountDownLatch latch = new CountDownLatch(1);
        // A one-element array lets the lambda write the result; countDown before await returns
        // makes that write visible to this thread.
        boolean[] copied = {false};
        // Running on the flush looper keeps the close, copy and reopen from interleaving with a
        // batch in flushAll. Without mFdbhelper (the database-and-looper constructor) the file is
        // reopened by its path.
        mFlushHandler.post(() -> {
        // The path is read while the database is still open so the same file is reopened below.
        String path = mdb.getPath();
            try {
                mdb.close();
                copied[0] = FileUtil.copyFile(path, backupPath);
                CamLog.i(TAG, "db path : " + path + ", ret : " + copied[0]);
            } catch (Exception e) {
                CamLog.e(TAG, "exportDb copy error!", e);
            } finally {
                // Counting down in finally releases the caller even when the copy throws; the
                // reopen below runs after the caller is released, but queued flushes on this
                // looper still run only after it.
                latch.countDown();
            }
            mdb = mFdbhelper != null ? mFdbhelper.getWritableDatabase()
                    : SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READWRITE);
        });
        
        try {
            if (latch.getCount() > 0) {
                latch.await();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return "exportDb interrupted.";
        }
        // Removes the empty temp file created above so a failed export leaves no file behind.
        if (!copied[0]) {
            exportDbFile.delete();
            return "copy db error.";
        }

        CamLog.e(TAG, "exportDb path : " + backupPath);

        return backupPath;
    }
    
    /**
     * Always returns true; the row id, or -1 if the insert failed, reaches the callback later as a
     * one-element Long array. With needQueryId the id is replaced by last_insert_rowid() when that
     * is positive.
     */
    public boolean insert(String table, ContentValues values, DBCallback callback, boolean needQueryId) {
        synchronized (mOperationQueueLock) {
            DBOpreation opreation = new DBOpreation(OPERATION_INSERT, table, values, null, callback, needQueryId);
            mDBOpreationQueues[currentQueueIdx].add(opreation);
        }
        notifyFlush(OPERATION_INSERT);
        return true;
    }

    /**
     * Same as the four-argument insert without the last_insert_rowid lookup.
     */
    public boolean insert(String table, ContentValues values, DBCallback callback) {
        insert(table, values, callback, false);
        return true;
    }

    /**
     * The condition is only checked at flush time in deleteFromDb, where a null, empty or all-null
     * condition is dropped with a log and the callback is never called; this method returns true
     * regardless.
     */
    public boolean delete(String table, ContentValues condition, DBCallback callback) {
        CamLog.d(TAG, "delete " + table + " values:" + condition);
        synchronized (mOperationQueueLock) {
            DBOpreation dbop = new DBOpreation(OPERATION_DELETE, table, null, condition, callback);
            mDBOpreationQueues[currentQueueIdx].add(dbop);
        }

        notifyFlush(OPERATION_DELETE);
        return true;
    }

    /**
     * The callback gets the live database on the flush thread after every operation queued before
     * it in the same buffer, and flushDbNow skips the two-second wait.
     */
    public boolean acquire(DBAcquireCallback callback) {
        if (null == callback) {
            return false;
        }
        synchronized (mOperationQueueLock) {
            DBOpreation opreation = new DBOpreation(OPERATION_ACQUIRE, null, null, null, null);
            opreation.acquireCallback = callback;
            mDBOpreationQueues[currentQueueIdx].add(opreation);
        }
        flushDbNow();
        return true;
    }

    /**
     * A null table or null values is refused with false. Each condition entry becomes "key = ?"
     * and the entries are joined with AND; a null or empty condition updates every row.
     */
    public boolean update(String table, ContentValues condition, ContentValues values, DBCallback callback) {
        CamLog.d(TAG, "update " + table + " values:" + condition + " values:" + values);

        if (table == null || values == null) {
            return false;
        }

        synchronized (mOperationQueueLock) {
            // A null condition becomes an empty ContentValues here, so updateToDb can iterate it
            // without a null check.
            DBOpreation opreation = new DBOpreation(OPERATION_UPDATE, table, values, condition == null ? new ContentValues() : condition, callback);
            mDBOpreationQueues[currentQueueIdx].add(opreation);
        }
        notifyFlush(OPERATION_UPDATE);
        return true;
    }

    /**
     * Runs only on the flush looper. Switching the index under the lock hands currentQueue to this
     * thread: afterwards producers write to the other list, so iterating and clearing it here
     * needs no lock.
     */
    private void flushAll() {
        
        // Without a database the operations stay queued and the flush is retried in two seconds.
        if(mdb == null) {
            mFlushHandler.removeMessages(MSG_FLUSH_DELAY);
            mFlushHandler.sendEmptyMessageDelayed(MSG_FLUSH_DELAY, 2000L);
            return;
        }
        ArrayList<DBOpreation> currentQueue = mDBOpreationQueues[currentQueueIdx];

        int size = currentQueue.size();

        if (size <= 0) {
            return;
        }

        CamLog.d(TAG, "flushAll  total size:" + size + ", thread id = " + Thread.currentThread().getId());
        synchronized (mOperationQueueLock) {
            currentQueueIdx = (currentQueueIdx + 1) % 2;
        }

        // One transaction per batch makes many small writes commit together. Callbacks are posted
        // to the executor as each operation runs, so one can start before this transaction ends.
        mdb.beginTransaction();
        try {
            for (int i = 0; i < currentQueue.size(); i++) {
                DBOpreation dbop = currentQueue.get(i);
                switch (dbop.opreation) {
                    case OPERATION_INSERT:
                        insertToDb(dbop);
                        break;
                    case OPERATION_DELETE:
                        deleteFromDb(dbop);
                        break;
                    case OPERATION_UPDATE:
                        updateToDb(dbop);
                        break;
                    case OPERATION_QUERY:
                        queryFromDb(dbop);
                        break;
                    case OPERATION_ACQUIRE:
                        acquireFromDb(dbop);
                        break;
                }
            }
            // Must be empty before the next switch, which makes this list active again for
            // producers.
            currentQueue.clear();
            mdb.setTransactionSuccessful();
        } catch (Exception e) {
            CamLog.e(TAG, "flushAll error!", e);
        } finally {
            try {
                // endTransaction commits only if setTransactionSuccessful was reached; otherwise
                // the whole batch is rolled back.
                mdb.endTransaction();
            } catch(Exception e) {
                CamLog.e(TAG, "endTransaction error!", e);
            }
        }
    }

    /**
     * Runs on the same connection as the insert just before it, so it returns that insert's row
     * id; -1 if the query yields no row.
     */
    private long getLastInsertRowId() {
        Cursor c = mdb.rawQuery("SELECT last_insert_rowid()", null);
        long rowId = -1;
        if (c.moveToFirst()) {
            rowId = c.getLong(0);
        }
        c.close();
        return rowId;
    }

    /**
     * Returns the new row id, or -1 when there is no database or the insert fails; if the insert
     * throws, the callback is not called.
     */
    private long insertToDb(final DBOpreation opreation) {
        if (mdb == null) {
            return -1;
        }

        try {
            long rowid = mdb.insert(opreation.table, null, opreation.values);
            if (rowid != -1) {
                if (opreation.needQueryId) {
                    long lastId = getLastInsertRowId();
                    if (lastId > 0) {
                        rowid = lastId;
                    }
                }
            }

            // Copied into a final local so the runnable can read it; onResult runs off the flush
            // thread.
            final long resultRowId = rowid;
            if (null != opreation.callback) {
                CameraMindContext.getExecutor().execute(new Runnable() {
                    @Override
                    public void run() {
                        Long[] rowids = {resultRowId};
                        opreation.callback.onResult(rowids);
                    }
                });
            }

            return rowid;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return -1;
    }

    /**
     * A null or empty condition, or one whose values are all null, is refused, so this never
     * issues a delete without a WHERE clause. Entries with a null value are skipped.
     * For example, {a=1, b=2} becomes "a = ? AND b = ? " with args ["1","2"]. Values are bound as
     * strings via toString().
     */
    private void deleteFromDb(final DBOpreation opreation) {
        if (mdb == null) {
            return;
        }

        if (opreation.conditionValues == null) {
            CamLog.e(TAG, "error, delete action, no condition.");
            return;
        }

        if (opreation.conditionValues.size() <= 0) {
            CamLog.e(TAG, "error, delete action, invalid condition:" + opreation.conditionValues);
            return;
        }

        try {
            CamLog.d(TAG, "delete from table:" + opreation.table + " condition:" + opreation.conditionValues);
            ArrayList<String> conditionValues = new ArrayList<String>();

            String whereClause = "";
            int count = 0;
            for (String mapKey : opreation.conditionValues.keySet()) {
                Object object = opreation.conditionValues.get(mapKey);
                CamLog.d(ContentValues.class.getSimpleName(), mapKey + ": " + object);
                if (object == null) {
                    continue;
                }
                // Only the first key goes without a leading AND.
                if (count == 0) {
                    whereClause += mapKey + " = ? ";
                } else {
                    whereClause += "AND " + mapKey + " = ? ";
                }
                conditionValues.add(object.toString());
                count++;
            }
            if (count == 0) {
                CamLog.e(TAG, "error, delete action, invalid condition:" + opreation.conditionValues);
                return;
            }

            // A zero count is logged as an error but is still passed to the callback.
            final int affected = mdb.delete(opreation.table, whereClause, conditionValues.toArray(new String[0]));
            CamLog.d(TAG, "delete affected:" + affected);
            if (affected == 0) {
                CamLog.e(TAG, "Error no record affected.");
            }
            if (null != opreation.callback) {
                // report the affected row count
                CameraMindContext.getExecutor().execute(new Runnable() {
                    @Override
                    public void run() {
                        Integer[] affect = {affected};
                        opreation.callback.onResult(affect);
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void queryFromDb(final DBOpreation opreation) {

    }

    /**
     * The callback runs synchronously on the flush thread inside the transaction. Anything over 50
     * ms is logged, because it delays the whole batch. A callback that throws is logged, like a
     * failed insert, and the batch goes on.
     */
    private void acquireFromDb(final DBOpreation opreation) {
        if (mdb == null) {
            return;
        }
        if (opreation.acquireCallback == null) {
            return;
        }
        long timeStart = Utils.now();
        try {
            opreation.acquireCallback.onAcquire(mdb);
        } catch (Exception e) {
            CamLog.e(TAG, "acquire callback error!", e);
        }
        long cost = Utils.now() - timeStart;
        if (cost > 50L) {
            CamLog.w(TAG, "callback : " + opreation.acquireCallback + ", cost:" + cost + "ms");
        }
    }

    /**
     * The where clause is built the same way as in deleteFromDb; only an empty condition goes
     * without one. The affected row count goes to the callback on the executor.
     */
    private void updateToDb(final DBOpreation opreation) {
        if (mdb == null) {
            return;
        }

        try {
            ArrayList<String> conditionValues = new ArrayList<String>();

            String whereClause = "";
            int count = 0;
            for (String mapKey : opreation.conditionValues.keySet()) {
                Object object = opreation.conditionValues.get(mapKey);
                CamLog.d(ContentValues.class.getSimpleName(), mapKey + ": " + object);
                if (object == null) {
                    continue;
                }
                if (count == 0) {
                    whereClause += mapKey + " = ? ";
                } else {
                    whereClause += "AND " + mapKey + " = ? ";
                }
                conditionValues.add(object.toString());
                count++;
            }
            // For example, {a=null} gives count 0 with size 1 and is refused, while {} gives count
            // 0 with size 0 and goes on to update.
            if (count == 0 && opreation.conditionValues.size() > 0) {
                CamLog.e(TAG, "error, update action, invalid condition:" + opreation.conditionValues);
                return;
            }

            final int affected = mdb.update(opreation.table, opreation.values, whereClause, conditionValues.toArray(new String[0]));
            CamLog.d(TAG, "update effect:" + affected);
            if (affected == 0) {
                CamLog.e(TAG, "Error no record affected.");
            }

            if (null != opreation.callback) {
                CameraMindContext.getExecutor().execute(new Runnable() {
                    @Override
                    public void run() {
                        Integer[] affect = {affected};
                        opreation.callback.onResult(affect);
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sent straight to the handler rather than to a buffer, so it is not ordered with buffered
     * operations: rows still waiting in a buffer are not counted unless a flush runs first. Always
     * returns true.
     */
    public boolean eliminated(String table, int reserved) {
        CamLog.d(TAG, "eliminated " + table + " reserved:" + reserved);

        EliminatedTask task = new EliminatedTask();
        task.table = table;
        task.reserved = reserved;
        Message msg = new Message();
        msg.what = MSG_ELIMINATED;
        msg.obj = task;

        mFlushHandler.sendMessage(msg);
        return true;
    }

    /**
     * Runs on the flush looper outside any batch transaction. LIMIT reserved,-1 skips the first
     * reserved rowids and takes the rest; with 150 rows and reserved 100, the 50 lowest rowids are
     * deleted, and reserved 0 deletes every row. Any exception, including one from a missing
     * database, is caught and gives false.
     */
    private boolean eliminatedFromDb(EliminatedTask task) {
        try {
            //@formatter:off
            // keeps the newest "reserved" rows and deletes all older ones
            mdb.execSQL("DELETE FROM " + task.table + " WHERE rowid IN (SELECT rowid FROM " + task.table + " ORDER BY rowid DESC LIMIT " + task.reserved + ",-1);");
            return true;
            //@formatter:on
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }



    /**
     * The write happens later on the flush looper; the true returned says nothing about whether
     * the insert succeeded.
     */
    public boolean writeDBlog(String logMsg) {
        Message msg = new Message();
        msg.what = MSG_LOG_TO_DB;
        msg.obj = logMsg;
        mFlushHandler.sendMessage(msg);
        return true;
    }

    /**
     * The timestamp comes from SQLite's strftime with 'now', which is UTC, with fractional seconds
     * from %f; only the message is bound as an argument.
     */
    private boolean logToDb(String logMsg) {
        try {
            mdb.execSQL("INSERT OR REPLACE INTO " + TABLE_CORE_LOG.getTableName() + " ("
                    + TABLE_CORE_LOG.COL_NAME_TIME.mColName
                    + "," + TABLE_CORE_LOG.COL_NAME_LOG.mColName + ") VALUES (strftime('%Y-%m-%d %H:%M:%f','now'),?);",
                    new String[]{logMsg});
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    private class EliminatedTask {
        public String table;
        public int reserved;
    }

    /**
     * Flushes, trimming, log writes and the export runnable all run on this one looper, which
     * keeps them from overlapping.
     */
    private class DbFlushHandler extends Handler {
        DbFlushHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_FLUSH_IMMEDIATELY:
                case MSG_FLUSH_DELAY:
                    flushAll();
                    break;
                case MSG_ELIMINATED:
                    eliminatedFromDb((EliminatedTask) msg.obj);
                    break;
                case MSG_LOG_TO_DB:{
                    logToDb((String)msg.obj);
                }
                break;

            }
        }
    }

    /**
     * One queued request: values carry the columns for insert and update, conditionValues the
     * equality filter for delete and update, and acquireCallback is set only for acquire.
     */
    public class DBOpreation {
        public boolean needQueryId = false;
        public boolean isValid = true;
        public DBCallback callback = null;
        public int opreation;
        public String table;
        public ContentValues values;
        public ContentValues conditionValues;
        private DBAcquireCallback acquireCallback;

        DBOpreation(int mode, String table, ContentValues values, ContentValues conditionValues, DBCallback callback) {
            this(mode, table, values, conditionValues, callback, false);
        }

        DBOpreation(int mode, String table, ContentValues values, ContentValues conditionValues, DBCallback callback, boolean needQueryId) {
            opreation = mode;
            this.table = table;
            this.values = values;
            this.conditionValues = conditionValues;
            this.callback = callback;
            this.needQueryId = needQueryId;
        }
    }

}
