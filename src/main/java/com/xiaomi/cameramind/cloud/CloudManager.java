/*
 * Collects policy commands from the cloud settings provider into a local table and runs the
 * pending ones while the device is idle. start reads the current cloud data, registers an observer
 * that re-reads it on each change, and tracks wifi through a network callback. Each screen-off
 * posts a run 60 seconds later on the shared handler, and a screen-on cancels it if still waiting.
 * The run moves to the shared executor, queries rows still in the default status and executes them
 * one by one, stopping once the user is back. Atomic flags carry use, wifi, run-in-progress and
 * pending provider restart across these threads.
 */
package com.xiaomi.cameramind.cloud;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.Uri;
import android.os.SystemClock;
import android.os.UserManager;
import android.provider.MiuiSettings;
import android.util.Singleton;

import com.xiaomi.cameramind.CamLog;
import com.xiaomi.cameramind.CameraMindContext;
import com.xiaomi.cameramind.IntentAwareThread;
import com.xiaomi.cameramind.db.DBManager;
import com.xiaomi.cameramind.db.TABLE_CLOUD_MESSAGE;
import com.xiaomi.cameramind.utils.NetworkUtil;
import com.xiaomi.cameramind.utils.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Extends the framework Singleton only to meet its contract: create hands back the eagerly built
 * INSTANCE, so get() and getInstance() yield the same object.
 */
public class CloudManager extends Singleton<CloudManager> {
    private static final String TAG = "CloudManager";

    private static final CloudManager INSTANCE = new CloudManager();

    /**
     * cloud data module name
     */
    private static final String MODULE_NAME = "policy";

    /**
     * notified when cloud settings data changes
     */
    private static final Uri URI_CLOUD_ALL_DATA_NOTIFY = Uri.parse(
            "content://com.android.settings.cloud.CloudSettings/cloud_all_data/notify");

    /**
     * task max execute count
     */
    private static final int TASK_MAX_EXECUTE_COUNT = 10;

    /**
     * delay before executing tasks after screen off
     */
    private static final long AFTER_SCREEN_EXECUTE_TIME = 60_000L;

    /**
     * context
     */
    private Context mContext;

    /**
     * Indicate the screen off time
     */
    private volatile long mLastScreenOffTime = -1;

    /**
     * user use status
     */
    private final AtomicBoolean mInUse = new AtomicBoolean(true);

    /**
     * camera provider need restart
     */
    private final AtomicBoolean mNeedRestartCameraProvider = new AtomicBoolean(false);

    /**
     * true:executing other false:not executing
     */
    private final AtomicBoolean mTaskExecuting = new AtomicBoolean(false);

    /**
     * true:wifi on
     */
    private final AtomicBoolean mWifiOn = new AtomicBoolean(false);

    private CloudManager() {
    }

    public static CloudManager getInstance() {
        return INSTANCE;
    }

    @Override
    protected CloudManager create() {
        return INSTANCE;
    }

    /**
     * register cloudController settings data update
     *
     * @param contentResolver ContentResolver
     */
    private void registerCloudControlObserver(ContentResolver contentResolver) {
        CamLog.i(TAG, "--registerCloudControlObserver--");
        // Only the exact notify URI is watched, since descendants is false, and onChange runs on
        // the shared handler, the same one the network callback and the delayed run use.
        contentResolver.registerContentObserver(URI_CLOUD_ALL_DATA_NOTIFY, false,
                new ContentObserver(IntentAwareThread.getHandler()) {
                    @Override
                    public void onChange(boolean selfChange) {
                        super.onChange(selfChange);
                        CamLog.i(TAG, "could data has update");
                        // Reads through mContext rather than an argument, so start must have run
                        // first; each change re-reads the module's whole list, not only what
                        // changed.
                        readLocalCloudControlData(mContext.getContentResolver());
                    }
                });
    }

    /**
     * read cloudControl Settings data
     *
     * @param contentResolver ContentResolver
     */
    private void readLocalCloudControlData(ContentResolver contentResolver) {
        CamLog.i(TAG, "--readLocalCloudControlData--");
        // A null list means no data for the policy module, and the method returns without touching
        // the table.
        final List<MiuiSettings.SettingsCloudData.CloudData> cloudDataList =
                MiuiSettings.SettingsCloudData.getCloudDataList(contentResolver, MODULE_NAME);
        if (cloudDataList == null) {
            CamLog.i(TAG, "no cloud data for " + MODULE_NAME);
            return;
        }
        final int cloudMessageSize = cloudDataList.size();
        CamLog.i(TAG, "Cloud message size : " + cloudMessageSize);
        for (int i = 0; i < cloudMessageSize; ++i) {
            final MiuiSettings.SettingsCloudData.CloudData cloudData = cloudDataList.get(i);
            if (cloudData == null) {
                CamLog.i(TAG, i + " data was null.");
                continue;
            }
            CamLog.i(TAG, "Cloud message[" + i + "] : " + cloudData);
            final JSONObject root = cloudData.json();
            if (root == null) {
                CamLog.w(TAG, "Root json was null.");
                continue;
            }
            final JSONObject conditions = root.optJSONObject("conditions");
            // A missing conditions object is stored as "{}", so Conditions later finds no property
            // keys and checks only the build-time window with its default bounds.
            final JSONObject newConditions = (conditions == null) ? new JSONObject() : conditions;
            final JSONArray commands = root.optJSONArray("commands");
            if (commands != null && commands.length() > 0) {
                for (int j = 0; j < commands.length(); ++j) {
                    final JSONObject command = commands.optJSONObject(j);
                    if (command == null) {
                        continue;
                    }
                    // Commands that have no id, or whose id is blank after trimming, are dropped.
                    // Each kept command becomes its own row holding the whole command JSON and a
                    // copy of the entry's shared conditions, so one entry with three commands
                    // yields three rows.
                    final String id = command.optString("id", "").trim();
                    if (!TextUtils.isEmpty(id)) {
                        final ContentValues values = new ContentValues();
                        values.put(TABLE_CLOUD_MESSAGE.COL_COMMAND_ID.mColName, id);
                        values.put(TABLE_CLOUD_MESSAGE.COL_COMMAND_CONTENT.mColName, command.toString());
                        values.put(TABLE_CLOUD_MESSAGE.COL_CONDITIONS.mColName, newConditions.toString());
                        values.put(TABLE_CLOUD_MESSAGE.COL_CREATE_TIME.mColName, System.currentTimeMillis());
                        DBManager.getInstance()
                                .insert(TABLE_CLOUD_MESSAGE.getTableName(), values, null);
                    }
                }
            }
        }
    }

    /**
     * cloudControlManger start
     */
    public void start(Context context) {
        // Must be set before anything else, since the observer callback, the delayed run and the
        // provider restart all read mContext.
        mContext = context;
        readLocalCloudControlData(context.getContentResolver());
        registerCloudControlObserver(context.getContentResolver());
        mWifiOn.set(NetworkUtil.isWifiNetwork(context));
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(
                Context.CONNECTIVITY_SERVICE);
        NetworkRequest request = new NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI).build();
        connectivityManager.registerNetworkCallback(request, mNetworkCallback,
                IntentAwareThread.getHandler());
    }

    public void notifyScreenOn() {
        CamLog.i(TAG, "screen on.");
        // Only cancels a run still waiting out its delay; a run already handed to the executor
        // goes on, and mInUse stays false here, so only notifyUserPresent stops a pass between
        // messages.
        IntentAwareThread.getHandler().removeCallbacks(mExecuteTask);
    }

    public void notifyScreenOff() {
        CamLog.i(TAG, "screen off.");
        mLastScreenOffTime = SystemClock.elapsedRealtime();
        // Clearing mInUse is what lets processTask query and executeCloudMessage proceed.
        mInUse.set(false);
        CamLog.i(TAG, "post execute task.");
        // A second screen-off posts the same Runnable again without removing the first post, so
        // two runs can fire; mTaskExecuting turns a later one away while the earlier is still
        // active.
        IntentAwareThread.getHandler().postDelayed(mExecuteTask, AFTER_SCREEN_EXECUTE_TIME);
    }

    public void notifyUserPresent() {
        CamLog.i(TAG, "user present.");
        // The only place mInUse becomes true again; after this the loop in executeCloudMessage
        // returns before its next message and processTask skips its query.
        mInUse.set(true);
    }

    /**
     * Registered in start for wifi-transport networks on the shared handler; the callbacks only
     * flip mWifiOn, which executeOneMessage reads for tasks that need the network.
     */
    ConnectivityManager.NetworkCallback mNetworkCallback = new ConnectivityManager.NetworkCallback() {
        @Override
        public void onAvailable(Network network) {
            CamLog.i(TAG, "wifi on.");
            mWifiOn.set(true);
        }

        @Override
        public void onLost(Network network) {
            CamLog.i(TAG, "wifi off.");
            mWifiOn.set(false);
        }
    };

    /**
     * Execute task after screen off AFTER_SCREEN_EXECUTE_TIME
     */
    private final Runnable mExecuteTask = () -> {
        // The check and the set both run on the handler thread, so two posts cannot both pass.
        // processTask's callback clears the flag, or the catch below when the run fails first.
        if (mTaskExecuting.get()) {
            CamLog.w(TAG, "Task was executing.......");
            return;
        }
        mTaskExecuting.set(true);
        // The query and the tasks run on the shared executor, so the handler stays free for
        // screen, wifi and observer events while a pass runs.
        CameraMindContext.getExecutor().execute(() -> {
            try {
                // Wifi is re-read directly at the start of each run rather than taken only from
                // the callbacks.
                mWifiOn.set(NetworkUtil.isWifiNetwork(mContext));
                CamLog.i(TAG, "start process task wifi status : " + mWifiOn.get());
                processTask();
                CamLog.i(TAG, "end process task.");
            } catch (Exception e) {
                CamLog.e(TAG, "processTask failed.", e);
                mTaskExecuting.set(false);
            }
        });
    };

    /**
     * Runs one pending row and records the outcome in that row, keyed by its _id, returning true
     * only when the task's processed call succeeds. Steps go in order: conditions, then the stored
     * attempt count, then parsing and wifi, then the task itself; a failure at one step writes its
     * result and skips the rest. execNote is the channel that Conditions and Task write their
     * explanation into.
     */
    private boolean executeOneMessage(CloudMessage cloudMessage, ThreadLocal<String> execNote) {
        CamLog.w(TAG, "Task#" + cloudMessage.getCommandId() + " is executing.");
        // Cleared first so a note left by the previous message in this run cannot end up in this
        // row.
        execNote.set("");
        final ContentValues conditions = new ContentValues();
        // This map is the WHERE clause for every update below, matching this row's _id; it has
        // nothing to do with the message's JSON conditions.
        conditions.put(TABLE_CLOUD_MESSAGE.COL_ID.mColName, cloudMessage.getId());
        // check condition
        final boolean passCondition = Conditions.isConditionsMatched(cloudMessage.getConditions(), execNote);
        if (!passCondition) {
            // update db to failed
            final ContentValues updateValues = new ContentValues();
            updateValues.put(TABLE_CLOUD_MESSAGE.COL_EXECUTE_COMPLETE_TIME.mColName, System.currentTimeMillis());
            updateValues.put(TABLE_CLOUD_MESSAGE.COL_EXECUTE_STATUS.mColName, TABLE_CLOUD_MESSAGE.STATUS_FAILED);
            updateValues.put(TABLE_CLOUD_MESSAGE.COL_EXECUTE_NOTE.mColName, "Condition match failed." + execNote.get());
            DBManager.getInstance()
                    .update(TABLE_CLOUD_MESSAGE.getTableName(), conditions, updateValues, null);
            CamLog.w(TAG, "Task#" + cloudMessage.getCommandId() + " execute failed condition match failed " + execNote.get());
            return false;
        }
        // A row whose stored count reached 12 is closed as failed before its command is parsed;
        // this is how rows that only pass through the catch below, which raises the count without
        // closing them, come to an end.
        if (cloudMessage.getExecuteCount() >= 12) {
            // update db to failed
            final ContentValues updateValues = new ContentValues();
            updateValues.put(TABLE_CLOUD_MESSAGE.COL_EXECUTE_COMPLETE_TIME.mColName, System.currentTimeMillis());
            updateValues.put(TABLE_CLOUD_MESSAGE.COL_EXECUTE_STATUS.mColName, TABLE_CLOUD_MESSAGE.STATUS_FAILED);
            updateValues.put(TABLE_CLOUD_MESSAGE.COL_EXECUTE_NOTE.mColName, "Failed too many times " + cloudMessage.getExecuteCount());
            DBManager.getInstance()
                    .update(TABLE_CLOUD_MESSAGE.getTableName(), conditions, updateValues, null);
            CamLog.w(TAG, "Task#" + cloudMessage.getCommandId() + " execute failed too many times " + cloudMessage.getExecuteCount());
            return false;
        }
        // Conditions leaves a build-time note in execNote even when it passes; clearing it keeps
        // that note out of the note written below.
        execNote.set("");
        try {
            final Task cloudTask = new Task(new JSONObject(cloudMessage.getCommand()));
            // Skipping for missing wifi writes nothing, so the row keeps the default status and
            // its count and is picked up again by the next run.
            if (cloudTask.isNeedNetwork() && !mWifiOn.get()) {
                CamLog.i(TAG, "Task#" + cloudMessage.getCommandId() + " execute failed wifi off.");
                return false;
            }
            final boolean processSuccess = cloudTask.processed(execNote);
            if (processSuccess) {
                // Only sets the shared flag; the restart is sent once, in executeCloudMessage,
                // after the whole list, so several tasks needing it cause one broadcast.
                if (cloudTask.isNeedRestartCameraProvider()) {
                    mNeedRestartCameraProvider.set(true);
                }
                final ContentValues updateValues = new ContentValues();
                updateValues.put(TABLE_CLOUD_MESSAGE.COL_EXECUTE_COMPLETE_TIME.mColName, System.currentTimeMillis());
                updateValues.put(TABLE_CLOUD_MESSAGE.COL_EXECUTE_STATUS.mColName, TABLE_CLOUD_MESSAGE.STATUS_SUCCESS);
                // A success also counts as an attempt, and the status change drops the row from
                // later queries, which select only the default status.
                updateValues.put(TABLE_CLOUD_MESSAGE.COL_EXECUTE_COUNT.mColName, cloudMessage.getExecuteCount() + 1);
                updateValues.put(TABLE_CLOUD_MESSAGE.COL_EXECUTE_NOTE.mColName, execNote.get());
                DBManager.getInstance()
                        .update(TABLE_CLOUD_MESSAGE.getTableName(), conditions, updateValues, null);
                CamLog.i(TAG, "Task#" + cloudMessage.getCommandId() + " execute success.");
                return true;
            }
            //update db to failed
            final int executeCount = cloudMessage.getExecuteCount() + 1;
            final ContentValues updateValues = new ContentValues();
            updateValues.put(TABLE_CLOUD_MESSAGE.COL_EXECUTE_COUNT.mColName, executeCount);
            updateValues.put(TABLE_CLOUD_MESSAGE.COL_EXECUTE_NOTE.mColName, execNote.get());
            if (executeCount >= TASK_MAX_EXECUTE_COUNT) {
                updateValues.put(TABLE_CLOUD_MESSAGE.COL_EXECUTE_COMPLETE_TIME.mColName,
                        System.currentTimeMillis());
                updateValues.put(TABLE_CLOUD_MESSAGE.COL_EXECUTE_STATUS.mColName, TABLE_CLOUD_MESSAGE.STATUS_FAILED);
                DBManager.getInstance()
                        .update(TABLE_CLOUD_MESSAGE.getTableName(), conditions, updateValues,
                                null);
            } else {
                DBManager.getInstance()
                        .update(TABLE_CLOUD_MESSAGE.getTableName(), conditions, updateValues,
                                null);
            }
            CamLog.i(TAG, "Task#" + cloudMessage.getCommandId() + " execute failed.");
            return false;
        } catch (Exception e) {
            CamLog.e(TAG, "Process task failed commandId : " + cloudMessage.getCommandId(), e);
            //update db to failed
            final ContentValues updateValues = new ContentValues();
            // Parse errors and exceptions from the task only raise the count, with no note, status
            // or completion time; a row at 11 that throws is stored at 12 and closed by the count
            // check on the next run.
            updateValues.put(TABLE_CLOUD_MESSAGE.COL_EXECUTE_COUNT.mColName, cloudMessage.getExecuteCount() + 1);
            DBManager.getInstance()
                    .update(TABLE_CLOUD_MESSAGE.getTableName(), conditions, updateValues, null);
            return false;
        }
    }

    /**
     * start execute one commandMessage at a time
     *
     * @param cloudMessageList not execute input List
     */
    private void executeCloudMessage(List<CloudMessage> cloudMessageList) {
        // Checked again because processTask's own check came before the query, and the user may
        // have returned since.
        if (mInUse.get()) {
            CamLog.i(TAG, "User is using, executeCloudMessage do nothing");
            return;
        }
        if (cloudMessageList == null || cloudMessageList.isEmpty()) {
            CamLog.i(TAG, "executeCloudMessage() message was empty.");
        } else {
            CamLog.i(TAG, "executeCloudMessage() message size : " + cloudMessageList.size());
            final ThreadLocal<String> execNote = new ThreadLocal<>();
            for (CloudMessage cloudMessage : cloudMessageList) {
                // Checked before every message, so a returning user stops the pass between tasks;
                // a running task is not interrupted, and returning here also skips the restart
                // block, leaving its flag for a later run.
                if (mInUse.get()) {
                    CamLog.i(TAG, "User is using, executeCloudMessage return.");
                    return;
                }
                executeOneMessage(cloudMessage, execNote);
            }
        }
        // Reached even when the list was empty, so a restart left pending by an interrupted or
        // locked pass is sent by a later run; while the user is locked the flag stays set.
        if (mNeedRestartCameraProvider.get() && !mInUse.get()) {
            UserManager userManager = (UserManager) mContext.getSystemService(Context.USER_SERVICE);
            final boolean unlocked = userManager.isUserUnlocked();
            if (unlocked) {
                broadcastKillCameraBSP(mContext);
                mNeedRestartCameraProvider.set(false);
            }
        }
    }

    /**
     * Query the messages not yet executed and execute them
     */
    private void processTask() {
        // Every exit from this callback, a throw included, clears mTaskExecuting in the finally,
        // or mExecuteTask would refuse all later posts.
        DBManager.getInstance().acquire((db -> {
            try {
                // Returning here leaves all rows untouched for the next screen-off run.
                if (mInUse.get()) {
                    CamLog.i(TAG, "User is using, not query message.");
                    return;
                }
                // Selects only rows still in the default status, in ascending _id order; rows
                // closed as success or failed never come back.
                Cursor cursor = db.query(TABLE_CLOUD_MESSAGE.getTableName(),
                        null, TABLE_CLOUD_MESSAGE.COL_EXECUTE_STATUS.mColName + "=?",
                        new String[]{String.valueOf(TABLE_CLOUD_MESSAGE.STATUS_DEFAULT)}, null,
                        null, TABLE_CLOUD_MESSAGE.COL_ID.mColName + " ASC");
                final List<CloudMessage> cloudMessageList = new ArrayList<>();
                if (cursor.moveToFirst()) {
                    // Column indices are resolved once, before the loop, against the full-row
                    // projection given by the null columns argument.
                    int idIndex = cursor.getColumnIndex(TABLE_CLOUD_MESSAGE.COL_ID.mColName);
                    int commandIndex = cursor.getColumnIndex(TABLE_CLOUD_MESSAGE.COL_COMMAND_CONTENT.mColName);
                    int conditionIndex = cursor.getColumnIndex(TABLE_CLOUD_MESSAGE.COL_CONDITIONS.mColName);
                    int commandIdIndex = cursor.getColumnIndex(TABLE_CLOUD_MESSAGE.COL_COMMAND_ID.mColName);
                    int executeCountIndex = cursor.getColumnIndex(TABLE_CLOUD_MESSAGE.COL_EXECUTE_COUNT.mColName);
                    do {
                        int id = cursor.getInt(idIndex);
                        String command = cursor.getString(commandIndex);
                        String conditions = cursor.getString(conditionIndex);
                        String commandId = cursor.getString(commandIdIndex);
                        int executeCount = cursor.getInt(executeCountIndex);
                        // Only the fields executeOneMessage needs are copied; status, note and
                        // times keep their defaults.
                        CloudMessage cloudMessage = new CloudMessage();
                        cloudMessage.setId(id);
                        cloudMessage.setCommandId(commandId);
                        cloudMessage.setConditions(conditions);
                        cloudMessage.setCommand(command);
                        cloudMessage.setExecuteCount(executeCount);
                        cloudMessageList.add(cloudMessage);
                    } while (cursor.moveToNext());
                }
                // The cursor is closed before any task runs, so the list already holds everything
                // the tasks read.
                cursor.close();
                executeCloudMessage(cloudMessageList);
            } finally {
                mTaskExecuting.set(false);
            }
        }));
    }

    /**
     * kill the cameraProvider process
     *
     * @param context Context
     */
    private void broadcastKillCameraBSP(Context context) {
        CamLog.i(TAG, "--broadcastKillCameraBSP--");
        final long elapsedRealTime = SystemClock.elapsedRealtime();
        Intent killBroadcast = new Intent("com.android.camera.action.KILL_CAMERA_SERVICE");
        // The time extra is 2000 ms past the current elapsed realtime, so 500000 becomes 502000;
        // the other extras turn off backtrace dumping and list provider and camera server process
        // names.
        killBroadcast.putExtra("time", elapsedRealTime + 2000L);
        killBroadcast.putExtra("dump_backtrace", false);
        killBroadcast.putExtra("process_name", new String[]{"android.hardware.camera.provider@2.4-service",
                "android.hardware.camera.provider@2.4-service_64", "vendor.qti.camera.provider@2.7-service_64",
                "vendor.qti.camera.provider-service_64", "cameraserver",});
        context.sendBroadcast(killBroadcast);
    }

}
