/*
 * Pooled outgoing message addressed to a process by name. Executors obtain one, set what and
 * key/value data, and post it on the event bus. buildSendMessage turns it into a JSON string with
 * id, what, time, reply and a data object, and recycle resets every field and returns the instance
 * to ObjectPool.
 */
package com.xiaomi.cameramind.intentaware.message;

import android.os.SystemClock;

import com.xiaomi.cameramind.CamLog;
import com.xiaomi.cameramind.ObjectPool;
import com.xiaomi.cameramind.PoolItemBase;
import com.xiaomi.cameramind.intentaware.utils.Utils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PublishSocketMessage extends PoolItemBase {
    private static final String TAG = "PublishMessage";

    private String mProcessName;
    private int mWhat = -1;
    private int mReply = 0;
    /**
     * -1 means no id was set, so buildSendMessage assigns one.
     */
    private int mId = -1;
    /**
     * Only values above 0 make the message sticky; the -1 default and 0 do not.
     */
    private int mStickyType = -1;
    private Map<String, Object> mValues;
    private int mSocketIndex = -1;

    public void setId(int mId) {
        this.mId = mId;
    }

    public boolean isSticky() {
        return mStickyType > 0;
    }

    public void setStickyType(int stickyType) {
        this.mStickyType = stickyType;
    }

    public int getStickyType() {
        return mStickyType;
    }

    public static PublishSocketMessage obtain() {
        PublishSocketMessage msg = ObjectPool.obtain(PublishSocketMessage.class);
        if (msg == null) {
            msg = new PublishSocketMessage();
        }
        return msg;

    }

    public static PublishSocketMessage obtain(int what) {
        PublishSocketMessage msg = obtain();
        msg.mWhat = what;
        return msg;
    }

    public int getId() {
        return mId;
    }

    public int getWhat() {
        return mWhat;
    }

    public void setWhat(int mWhat) {
        this.mWhat = mWhat;
    }

    public int getReply() {
        return mReply;
    }

    public void setReply(int mReply) {
        this.mReply = mReply;
    }

    public int getSocketIndex() {
        return mSocketIndex;
    }

    public void setSocketIndex(int socketIndex) {
        mSocketIndex = socketIndex;
    }

    public String getProcessName() {
        return mProcessName;
    }

    public void setProcessName(String mProcessName) {
        this.mProcessName = mProcessName;
    }

    /**
     * The map is made on first put. A repeated key overwrites the earlier value, and this is
     * returned for chaining.
     */
    public PublishSocketMessage putData(String key, Object object) {
        if (mValues == null) {
            mValues = new HashMap<>();
        }
        mValues.put(key, object);
        return this;
    }

    /**
     * Null until the first putData call.
     */
    public Map<String, Object> getData(){
        return mValues;
    }

    public String buildSendMessage() {
        JSONObject object = new JSONObject();
        try {
            // Without a set id, a new one is taken from Utils.nextId on every call, so building
            // twice may give two ids.
            object.putOpt("id", mId >= 0 ? mId : Utils.nextId());
            object.putOpt("what", mWhat);
            // Milliseconds since boot, not counting deep sleep.
            object.put("time", SystemClock.uptimeMillis());
            object.put("reply", mReply);
            JSONObject data = new JSONObject();
            if (mValues != null) {
                for (Map.Entry<String, Object> entry : mValues.entrySet()) {
                    String key = entry.getKey();
                    Object value = entry.getValue();
                    data.put(key, value);
                }
            }
            object.put("data", data);
        } catch (JSONException e) {
            CamLog.e(TAG, "buildMessage", e);
        }
        return object.toString();
    }

    @Override
    public void recycle() {
        mSocketIndex = -1;
        mWhat = -1;
        mReply = 0;
        mId = -1;
        mStickyType = -1;
        mProcessName = null;
        if (mValues != null) {
            mValues.clear();
        }
        mValues = null;
        ObjectPool.recycle(this);
    }

    @Override
    public boolean isInUse() {
        return false;
    }
}
