/*
 * Lazily created singleton that owns one SocketServer and forwards start, broadcast, targeted-send
 * and dump calls to it. dump also appends InfoCollector's state after the server's.
 */
package com.xiaomi.cameramind.intentaware;

import com.xiaomi.cameramind.CamLog;

import java.io.FileDescriptor;
import java.io.PrintWriter;

public final class DataManager {
    public final static String TAG = "DataManager";
    private static DataManager sDataManager = null;
    private SocketServer mSocketServer;

    private DataManager() {
        // The server is created here with this manager passed in, but startServer is called only
        // from init.
        mSocketServer = new SocketServer(this);
    }

    public static DataManager getInstance() {
        if (sDataManager == null) {
            sDataManager = new DataManager();
        }
        return sDataManager;
    }

    public void init() {
        mSocketServer.startServer();
    }

    public void broadCast(String content) {
        mSocketServer.broadCast(content);
    }

    public void sendMsg(String processName, String content) {
        mSocketServer.sendMsg(processName, content);
    }

    /**
     * Logs the request body; the response stays null on every call.
     */
    public Cookie onRequest(ClientConnection client, Cookie cookie) {
        Cookie response = null;
        CamLog.i(TAG, "server recv :" + cookie.body);
        return response;
    }

    public void dump(FileDescriptor fd, PrintWriter pw, String[] args) {
        mSocketServer.dump(fd, pw, args);
        InfoCollector.getInstance().dump(pw);
    }
}
