/*
 * Serves the authority com.miui.camdaemon_provider with two URI shapes, camparam and
 * camparam/<number>, recognized by a static UriMatcher. Matched URIs do no data work: query and
 * insert return null, and delete and update return 0. Unmatched URIs are logged as errors. insert
 * and update first refuse callers that don't hold the provider's write permission. call answers
 * only getTempUpSpeed, with a fixed result of -1.
 */
package com.xiaomi.cameramind;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;

public class CameraMindContentProvider extends ContentProvider{
    private static final String TAG = "CamDaemonProvider";

    /**
     * Built once in the static block. Any other path matches as NO_MATCH and lands in the default
     * branches below.
     */
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    private static final int SINGLE = 1;
    private static final int MULTI = 2;

    static {
        // "#" matches only a numeric segment. camparam/12 gives MULTI, while camparam/abc gives no
        // match.
        MATCHER.addURI("com.miui.camdaemon_provider",
                "camparam", SINGLE);
        MATCHER.addURI("com.miui.camdaemon_provider",
                "camparam/#", MULTI);
    }

    /**
     * Set in attachInfo to the uid of the process hosting the provider.
     */
    private int mMyContentUid = 0;

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
            Cursor retCursor = null;
            switch (MATCHER.match(uri)) {
                case SINGLE:
                    break;
                case MULTI:
                    break;
                default:
                    CamLog.e(TAG, "query Unkwon Uri:" + uri.toString());
            }

            return retCursor;
    }

    @Override
    public String getType(Uri uri) {
        String contentType = null;
        switch (MATCHER.match(uri)) {
            case SINGLE:
                // SINGLE (the path with no id) is given the item type and MULTI the dir type.
                contentType = "vnd.android.cursor.item/camdaemon_record";
                break;
            case MULTI:
                contentType = "vnd.android.cursor.dir/camdaemon_record";
                break;
            default:
                CamLog.e(TAG, "getType Unkwon Uri:" + uri.toString());
        }
        return contentType;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Uri insertUri = null;

        // lacksWritePermission is true when the caller lacks the permission, so such callers get
        // null here.
        if(lacksWritePermission()) {
            return null;
        }

        switch (MATCHER.match(uri)) {
            case SINGLE:
                break;
            case MULTI:
                break;
            default:
                CamLog.e(TAG, "insert Unkwon Uri:" + uri.toString());
        }
        return insertUri;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int delRow = 0;
        switch (MATCHER.match(uri)) {
            case SINGLE:
                break;
            case MULTI:
                break;
            default:
                CamLog.e(TAG, "delete Unkwon Uri:" + uri.toString());
        }
        return delRow;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {
        int updateRow = 0;

        // Same check as insert: callers without the write permission get 0.
        if(lacksWritePermission()) {
            return 0;
        }

        switch (MATCHER.match(uri)) {
            case SINGLE:
                break;
            case MULTI:
                break;
            default:
                CamLog.e(TAG, "update Unkwon Uri:" + uri.toString());
        }
        return updateRow;
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        // The extras Bundle is logged through its toString at debug level, so it appears only when
        // the DEBUG level is on.
        CamLog.d(TAG, "method:" + method + " ,arg:" + arg + " ,extras:" + extras);

        // Comparing with the literal first means a null method returns null instead of throwing.
        // Every other name also returns null.
        if("getTempUpSpeed".equals(method)) {
            Bundle responseBundle = new Bundle();
            responseBundle.putInt("result", -1);
            return responseBundle;
        }

        return null;
    }

    @Override
    public void attachInfo(Context context, ProviderInfo info) {
        super.attachInfo(context, info);
        // super.attachInfo runs first so that getContext and getWritePermission are populated
        // before any call reaches the provider.
        mMyContentUid = android.os.Process.myUid();
    }

    // Returns true when the caller lacks the write permission.
    private boolean lacksWritePermission() {
        // These identify the process on the other end of the current IPC call. For a call made
        // inside the same process, they are the process's own ids.
        int uid = Binder.getCallingUid();
        int pid = Binder.getCallingPid();
        Context context = getContext();
        String wperm = getWritePermission();

        // When the provider declares no write permission, every caller is refused, including the
        // hosting process.
        if(wperm == null) {
            CamLog.d(TAG, "has not WritePermission, wperm == null, uid=" + uid + ", pid=" + pid);
            return true;
        }

        // A null context is also treated as lacking permission: the check falls through and
        // returns true.
        if((context != null) && (context.checkPermission(wperm, pid, uid) == PackageManager.PERMISSION_GRANTED)) {
            CamLog.d(TAG, "has WritePermission, wperm = " + wperm + ", uid=" + uid + ", pid=" + pid);
            return false;
        }

        CamLog.d(TAG, "has not WritePermission, wperm=" + wperm + ", uid=" + uid + ", pid=" + pid);
        return true;
    }
}
