/*
 * Incoming socket message built from a JSON payload plus the sender pid, uid and process name, a
 * socket index and a session. The constructor and init fill the same fields, with init also taking
 * a fresh id for a pooled instance. what and reply are read at once, while getJsonBody parses the
 * payload again on first use and caches it; ids come from a synchronized static counter.
 */
package com.xiaomi.cameramind.intentaware.message;

import com.xiaomi.cameramind.ObjectPool;
import com.xiaomi.cameramind.PoolItemBase;
import com.xiaomi.cameramind.intentaware.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class SocketMessage extends PoolItemBase {
    private int mSocketIndex;
    private int mSession;
    private String mPayload;
    private int mWhat;
    private int mReply;
    private int mSenderPid;
    private int mSenderUid;
    private String mSenderProcessName;

    /**
     * Null until getJsonBody runs; recycle clears it.
     */
    private JSONObject mJSONObject;

    /**
     * Counter for message ids.
     */
    private static int _ID = 0x0;

    /**
     * Assigned when the instance is created, so the constructor needs no id step; init takes a new
     * one.
     */
    protected int mId = nextId();

    public SocketMessage(int socketIndex, int session, String payload, int senderPid, int senderUid,
                         String senderProcessName) throws JSONException {
        // A payload that is not JSON or lacks an integer "what" throws. Reply defaults to 0, so
        // {"what":3} gives what 3 and reply 0.
        JSONObject jsonBody = new JSONObject(payload);
        mSocketIndex = socketIndex;
        mSession = session;
        mPayload = payload;
        mWhat = jsonBody.getInt("what");
        mReply = jsonBody.optInt("reply", 0);
        mSenderPid = senderPid;
        mSenderUid = senderUid;
        mSenderProcessName = senderProcessName;
    }

    public void init(int socketIndex, int session, String payload, int senderPid, int senderUid,
                     String senderProcessName) throws JSONException {
        // Parsing comes first, so a bad payload throws before any field of a reused instance
        // changes.
        JSONObject jsonBody = new JSONObject(payload);
        mId = nextId();
        mSocketIndex = socketIndex;
        mSession = session;
        mPayload = payload;
        mWhat = jsonBody.getInt("what");
        mReply = jsonBody.optInt("reply", 0);
        mSenderPid = senderPid;
        mSenderUid = senderUid;
        mSenderProcessName = senderProcessName;
    }

    public int getId() {
        return mId;
    }

    public int getSenderPid() {
        return mSenderPid;
    }

    public int getSenderUid() {
        return mSenderUid;
    }

    public String getSenderProcessName() {
        return mSenderProcessName;
    }


    public int getSocketIndex() {
        return mSocketIndex;
    }

    public String getPayLoad() {
        return mPayload;
    }

    public int getWhat() {
        return mWhat;
    }

    public JSONObject getJsonBody() {
        if (mJSONObject != null) return mJSONObject;

        try {
            mJSONObject = new JSONObject(mPayload);
        } catch (JSONException e) {
            try {
                // An unparseable payload yields an empty object, which is cached too.
                mJSONObject = new JSONObject("{}");
            } catch (JSONException jsonException) {

            }
        }
        return mJSONObject;
    }

    public JSONObject getData() {
        // Null when the payload has no object under "data".
        return getJsonBody().optJSONObject("data");
    }

    public String getTime() {
        return getJsonBody().optString("time");
    }

    /**
     * Returns the next id, wrapping back to 0 before reaching Integer.MAX_VALUE.
     */
    private static synchronized int nextId() {
        _ID++;
        if (_ID > Utils.MAX_NUMBER) {
            // Ids run from 1 up to MAX_NUMBER, then 0, 1 and onward.
            _ID = 0;
        }
        return _ID;
    }

    @Override
    public void recycle() {
        // An instance still in use keeps its fields and is not returned to the pool.
        if (this.isInUse()) return;
        mId = -1;
        mSocketIndex = -1;
        mSession = -1;
        mPayload = null;
        mWhat = -1;
        mReply = -1;
        mSenderPid = -1;
        mSenderUid = -1;
        mSenderProcessName = null;
        mJSONObject = null;
        ObjectPool.recycle(this);
    }
}
