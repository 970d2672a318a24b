/*
 * Talks to a message device node through native helpers. The constructor opens the node, registers
 * this side by name and wraps the native handle in a FileDescriptor that callers can obtain. send
 * frames outgoing text as "snd|target|self|body", and read splits "sender|body" into a pooled
 * SocketMessage. If the node is inaccessible or wrapping fails, isSupport reports false.
 */
package com.xiaomi.cameramind.intentaware;

import com.xiaomi.cameramind.CamLog;
import com.xiaomi.cameramind.ObjectPool;
import com.xiaomi.cameramind.db.DBManager;
import com.xiaomi.cameramind.intentaware.message.SocketMessage;
import com.xiaomi.cameramind.utils.TextFileNativeUtils;

import java.io.File;
import java.io.FileDescriptor;

import org.json.JSONException;

public class NodeMessage {

    private FileDescriptor mFd;
    private final static String TAG = "NodeMessage";
    private final static String PATH = "/dev/cam_msger";
    /**
     * Native handle from open_node. It stays 0 when the access check fails, and send and read
     * still pass it to the native calls.
     */
    private int mFdIndex;

    public NodeMessage() {

        if (!isAccess()) {
            CamLog.w(TAG, "Access failed.");
            return;
        }
        mFdIndex = TextFileNativeUtils.open_node(PATH);
        CamLog.i(TAG , "open fd : " + mFdIndex);

        // Only a positive handle counts as opened. Registration writes "reg|" followed by this
        // side's name.
        if (mFdIndex > 0) {
            String content = "reg|" + SocketConstants.MY_NAME;
            int writeLen = TextFileNativeUtils.write_node(mFdIndex, content);
            CamLog.i(TAG , "reg : " + content +", writeLen : " + writeLen);

            // On reflection failure mFd becomes null, so isSupport is false even though the node
            // was opened and registered.
            mFd = new FileDescriptor();
            // setInt$ is in Android's libcore only, so it is looked up at run time.
            try {
                FileDescriptor.class.getMethod("setInt$", int.class).invoke(mFd, mFdIndex);
            } catch (ReflectiveOperationException e) {
                CamLog.w(TAG, "set fd failed.", e);
                mFd = null;
            }
        }
    }

    private boolean isAccess(){
        boolean canAccess;
        File file = new File(PATH);
        // The node is used only when it exists and is both readable and writable.
        canAccess = (file.exists() && file.canRead() && file.canWrite());

        CamLog.i(TAG , "isAccess exists : "+ file.exists() + ", canRead : " + file.canRead() + ", canWrite : " +  file.canWrite());
        return canAccess;
    }

    /**
     * Each message is first logged to the database. For example, who "peer" and content "x"
     * produce "snd|peer|" + MY_NAME + "|x". The native result is returned unchanged, and a
     * no-receiver result is only logged.
     */
    public int send(String who, String content) {
        DBManager.getInstance().writeDBlog("send node msg to:"+who+", body : "+content);
        StringBuilder builder = new StringBuilder();

        builder.append("snd").append("|").append(who).append("|").append(SocketConstants.MY_NAME).append("|").append(content);
        String msg = builder.toString();
        CamLog.i(TAG, "send msg : " + msg);
        int ret = TextFileNativeUtils.write_node(mFdIndex, msg);
        if (SocketConstants.WRITE_ERROR_NO_RECEIVE == ret) {
            CamLog.w(TAG, "send msg : " + msg +", not find receiver.");
        }
        return ret;
    }

    public boolean isSupport() {
        return mFd != null;
    }

    public FileDescriptor getFD() {
        return mFd;
    }

    public SocketMessage read() {
        try {
            String content = TextFileNativeUtils.read_node(mFdIndex);
            if (content != null) {
                if (content.length() == 0) {
                    CamLog.w(TAG, "read content was null.");
                    return null;
                }
                CamLog.i(TAG, "content : " + content);
                // For "peer|abc" the sender is "peer" and the body is "abc". A missing '|' (-1) or
                // a leading '|' (0) both yield null.
                int firstIndex = content.indexOf('|');
                if (firstIndex <= 0) {
                    CamLog.w(TAG, "Error Content : " + content);
                    return null;
                }
                String who = content.substring(0, firstIndex);
                String msgContent = content.substring(firstIndex + 1);

                // A pooled instance is reused when available, otherwise a new one is built with
                // the same values; a JSONException from any step yields null.
                SocketMessage msg = ObjectPool.obtain(SocketMessage.class);
                if(msg == null){
                    msg = new SocketMessage(-1, -1, msgContent, -1, -1, who);
                } else{
                    msg.init(-1, -1, msgContent, -1, -1, who);
                }
                return  msg;
            }
            CamLog.w(TAG, "read content was null.");
            return null;
        } catch (JSONException e) {
            CamLog.w(TAG, " read exception.", e);
            return null;
        }
    }

}
