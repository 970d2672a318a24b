/*
 * Wraps one accepted LocalSocket client, identified by peer uid and pid, and frames messages in
 * both directions. A frame is a header of magic byte 64, three zero bytes, a big-endian int
 * session and an int payload length, followed by that many UTF-8 bytes. readSocketMessage and
 * readCookie parse inbound frames, and writeCookie and publish build outbound ones. A framing
 * error, EOF or write failure sets isEof; after that, reads return null and writes do nothing.
 * Reads, writes and isEof checks share the instance lock, so on one connection only one of them
 * runs at a time.
 */
package com.xiaomi.cameramind.intentaware;

import android.net.Credentials;
import android.net.LocalSocket;
import android.system.ErrnoException;

import com.xiaomi.cameramind.CamLog;
import com.xiaomi.cameramind.ObjectPool;
import com.xiaomi.cameramind.db.DBManager;
import com.xiaomi.cameramind.intentaware.message.SocketMessage;
import com.xiaomi.cameramind.intentaware.utils.Utils;
import com.xiaomi.cameramind.utils.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.FileDescriptor;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;

public class ClientConnection {
    private static final String TAG = "ClientConnection";
    /**
     * Process-wide counter behind nextIndex, shared by all connections.
     */
    private static int _INDEX = 0;
    private final LocalSocket mSocket;
    private final int mIndex;
    private final Credentials mPeer;
    private String mName;
    /**
     * Sticky failure flag: once true it is never cleared, and closeSocket does not set it.
     */
    private boolean isEof;
    private final String mPackageName = "";
    private String mProcessName = "";


    public ClientConnection(LocalSocket socket) throws IOException {
        mIndex = nextIndex();
        mSocket = socket;
        // Bounds each blocking read. A timeout surfaces as an IOException from the read methods,
        // which catch only EOF and JSON errors.
        mSocket.setSoTimeout(SocketConstants.CONNECTION_TIMEOUT_MILLIS);
        mPeer = mSocket.getPeerCredentials();
        isEof = false;

        // Name is "(uid:pid)", e.g. uid 10123 and pid 4567 give "(10123:4567)"; it prefixes most
        // log lines.
        StringBuilder sb = new StringBuilder();
        sb.append("(").append(mPeer.getUid());
        sb.append(":").append(mPeer.getPid()).append(")");
        mName = sb.toString();
        CamLog.i(TAG, "New Client " + mName + " ");
        if (TextUtils.isEmpty(mPackageName)) {
            CamLog.w(TAG, "Warnning " + mName + " cannot find packageName.");
        }
    }

    public int getUid() {
        return mPeer.getUid();
    }

    public String getProcessName() {
        return mProcessName;
    }

    public void setProcessName(String processName) {
        this.mProcessName = processName;
    }

    public int getPid() {
        return mPeer.getPid();
    }

    public FileDescriptor getFileDescriptor() {
        return mSocket.getFileDescriptor();
    }

    public synchronized boolean isClosedByPeer() {
        return isEof;
    }

    public void closeSocket() {
        CamLog.d(TAG, getName() + " closeSocket");
        // Each shutdown step has its own try, so a failure in one does not skip the close; only
        // close errors are logged.
        try {
            mSocket.shutdownInput();
        } catch (Exception e) {
        }

        try {
            mSocket.shutdownOutput();
        } catch (Exception e) {
        }

        try {
            mSocket.close();
        } catch (IOException e) {
            CamLog.e(TAG, getName() + " error in closeSocket", e);
        }
    }

    public int getIndex() {
        return mIndex;
    }

    public String getName() {
        return mName;
    }

    /**
     * The header carries the cookie's own session, whereas publish draws a fresh session id.
     */
    public synchronized void writeCookie(Cookie cookie) {
        if (isClosedByPeer()) {
            CamLog.w(TAG, getName() + " socket was close, so writeCookie do nothing. cookie : " + cookie.toString());
            return;
        }
        CamLog.d(TAG, "writeCookie : " + cookie.toString());
        byte[] byteBuffer = new byte[SocketConstants.HEAD_SIZE];
        ByteBuffer headBuffer = ByteBuffer.wrap(byteBuffer);
        // The whole header array is written, so fields are packed from index 0: bytes 0 to 3 are
        // magic and padding, 4 to 7 the session, 8 to 11 the length.
        headBuffer.clear();
        headBuffer.put(new byte[]{64, 0, 0, 0});
        headBuffer.putInt(cookie.session);
        // The length is the UTF-8 byte count, not the character count; e.g. "é" is one char but 2
        // bytes.
        byte[] outBuffer = cookie.body.getBytes(StandardCharsets.UTF_8);
        headBuffer.putInt(outBuffer.length);
        headBuffer.flip();
        try {
            mSocket.getOutputStream().write(headBuffer.array());
            mSocket.getOutputStream().write(outBuffer);
            mSocket.getOutputStream().flush();
        } catch (IOException e) {
            // A failed write marks the connection dead, so later reads and writes stop at the
            // isEof check.
            CamLog.w(TAG, getName() + " writeResponse error!!!");
            isEof = true;
        }
    }

    /**
     * Returns null when the connection is already dead or a frame is rejected; the reason shows
     * only in isEof and the log.
     */
    public synchronized SocketMessage readSocketMessage() throws IOException, ErrnoException {
        if (isClosedByPeer()) {
            return null;
        }
        try {
            byte[] headBuffer = new byte[SocketConstants.HEAD_SIZE];
            readN(headBuffer, 0, SocketConstants.HEAD_SIZE);
            ByteBuffer byteBuffer = ByteBuffer.wrap(headBuffer);
            // position followed by flip sets the limit to HEAD_SIZE and the position to 0, so the
            // gets below start at the first byte.
            byteBuffer.position(SocketConstants.HEAD_SIZE);
            byteBuffer.flip();
            byte magic = byteBuffer.get();
            if (magic != 64) {
                CamLog.w(TAG, "magic num match failed magic : " + magic + ", expect : 64");
                isEof = true;
                return null;
            }
            // Skips the three padding bytes after the magic without checking them.
            byteBuffer.get();
            byteBuffer.get();
            byteBuffer.get();
            int session = byteBuffer.getInt();
            int payLoadLength = byteBuffer.getInt();
            // Rejects negative or oversized lengths before any payload bytes are read.
            if (payLoadLength < 0 || SocketConstants.MSG_MAX_SIZE < payLoadLength) {
                CamLog.w(TAG, "payload len error :" + payLoadLength);
                isEof = true;
                return null;
            }
            byte[] payLoad = readPayload(payLoadLength);
            String content = new String(payLoad, StandardCharsets.UTF_8.name());
            if (CamLog.isLevelOn(CamLog.DEBUG)) {
                CamLog.d(TAG, "New msg : " + content + ", len : " + payLoadLength);
            }
            // Reuses a pooled SocketMessage when one is available and allocates otherwise. Both
            // paths fill in this connection's index, pid, uid and process name.
            SocketMessage msg = ObjectPool.obtain(SocketMessage.class);
            if (msg == null) {
                msg = new SocketMessage(mIndex, session, content, getPid(), getUid(), getProcessName());
            } else {
                msg.init(mIndex, session, content, getPid(), getUid(), getProcessName());
            }
            return msg;
        } catch (EOFException e) {
            CamLog.w(TAG, getName() + " EOF!!!" + e.getMessage());
            isEof = true;
        } catch (JSONException e) {
            CamLog.w(TAG, getName() + " JSONException!!!" + e.getMessage(), e);
            isEof = true;
        }
        return null;
    }

    /**
     * Same framing as readSocketMessage, but it returns a plain Cookie with the raw body and does
     * no JSON parsing.
     */
    public synchronized Cookie readCookie() throws IOException, ErrnoException {
        if (isClosedByPeer()) {
            return null;
        }
        try {
            byte[] headBuffer = new byte[SocketConstants.HEAD_SIZE];
            readN(headBuffer, 0, SocketConstants.HEAD_SIZE);
            ByteBuffer byteBuffer = ByteBuffer.wrap(headBuffer);
            byteBuffer.position(SocketConstants.HEAD_SIZE);
            byteBuffer.flip();
            byte magic = byteBuffer.get();
            if (magic != 64) {
                CamLog.w(TAG, "magic num match failed magic : " + magic + ", expect : 64");
                isEof = true;
                return null;
            }
            byteBuffer.get();
            byteBuffer.get();
            byteBuffer.get();
            int session = byteBuffer.getInt();
            int payLoadLength = byteBuffer.getInt();
            CamLog.d(TAG, "payLoad Len : " + payLoadLength);
            if (payLoadLength < 0 || SocketConstants.MSG_MAX_SIZE < payLoadLength) {
                CamLog.w(TAG, "payload len error :" + payLoadLength);
                isEof = true;
                return null;
            }
            byte[] payLoad = readPayload(payLoadLength);
            String content = new String(payLoad, StandardCharsets.UTF_8.name());
            CamLog.d(TAG, "content : " + content);
            Cookie cookie = new Cookie();
            cookie.session = session;
            cookie.body = content;
            return cookie;
        } catch (EOFException e) {
            CamLog.w(TAG, getName() + " EOF!!!" + e.getMessage());
            isEof = true;
        }
        return null;
    }

    /**
     * Reads len bytes through a chunk of at most 8192 bytes; e.g. 20000 is read as 8192, 8192 and
     * 3616. A len of 0 returns an empty array without reading.
     */
    private byte[] readPayload(int len) throws IOException, ErrnoException {
        int chunkSize = Math.min(len, 8192);
        ByteArrayOutputStream out = new ByteArrayOutputStream(chunkSize);
        byte[] chunk = new byte[chunkSize];
        int remaining = len;
        while (remaining > 0) {
            int n = Math.min(remaining, chunk.length);
            readN(chunk, 0, n);
            out.write(chunk, 0, n);
            remaining -= n;
        }
        return out.toByteArray();
    }

    /**
     * Loops until exactly len bytes are in b, since one read may return fewer; end of stream (-1)
     * becomes an EOFException.
     */
    private final void readN(byte[] b, int off, int len) throws IOException, ErrnoException {
        if (len < 0)
            throw new IndexOutOfBoundsException();
        int n = 0;
        while (n < len) {
            int count = mSocket.getInputStream().read(b, off + n, len - n);
            if (count < 0)
                throw new EOFException();
            n += count;
        }
    }

    /**
     * Hands out 0, 1, 2 and so on, and restarts at 0 once the counter passes Utils.MAX_NUMBER, so
     * indexes repeat after MAX_NUMBER + 1 connections.
     */
    private synchronized static int nextIndex() {
        int index = _INDEX;
        _INDEX++;
        if (_INDEX > Utils.MAX_NUMBER) {
            _INDEX = 0;
        }
        return index;
    }

    /**
     * The DB log is written before the isEof check, so a message dropped on a dead connection
     * still appears there. Each publish gets a fresh session from Utils.nextSessionId.
     */
    public synchronized void publish(String content) {
        DBManager.getInstance().writeDBlog("send msg to:" + getProcessName() + ", body : " + content);
        if (isClosedByPeer()) {
            CamLog.w(TAG, getName() + " socket was close, so publish do nothing. content : " + content);
            return;
        }
        byte[] byteBuffer = new byte[SocketConstants.HEAD_SIZE];
        ByteBuffer headBuffer = ByteBuffer.wrap(byteBuffer);
        headBuffer.clear();
        headBuffer.put(new byte[]{64, 0, 0, 0});
        headBuffer.putInt(Utils.nextSessionId());
        if (CamLog.isLevelOn(CamLog.INFO)) {
            CamLog.i(TAG, "" + getProcessName() + " publish : " + content);
        }
        byte[] outBuffer = content.getBytes(StandardCharsets.UTF_8);
        headBuffer.putInt(outBuffer.length);
        headBuffer.flip();
        try {
            mSocket.getOutputStream().write(headBuffer.array());
            mSocket.getOutputStream().write(outBuffer);
            mSocket.getOutputStream().flush();
        } catch (IOException e) {
            CamLog.w(TAG, getName() + " writeResponse error!!!");
            isEof = true;
        }
    }
}
