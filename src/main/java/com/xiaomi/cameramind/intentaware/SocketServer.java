/*
 * Runs a local-socket server on its own thread that accepts client connections and polls them
 * together with the listening socket and, when it is supported, a NodeMessage descriptor. Each
 * received SocketMessage is handed to the shared executor as a pooled DispatcherTask, which posts
 * it on the event bus. Outgoing PublishSocketMessage events are routed to one client by socket
 * index or to clients by process name. Sticky messages are kept in the static STICKY_MESSAGE table
 * and replayed when a client later reports its name. The poll thread, the async event-bus handlers
 * and the dispatch tasks all share mClients, so every access locks on it.
 */
package com.xiaomi.cameramind.intentaware;

import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.os.Trace;
import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;
import android.system.StructPollfd;
import android.util.SparseArray;

import com.xiaomi.cameramind.CamLog;
import com.xiaomi.cameramind.CameraMindApplication;
import com.xiaomi.cameramind.CameraMindContext;
import com.xiaomi.cameramind.ObjectPool;
import com.xiaomi.cameramind.PoolItemBase;
import com.xiaomi.cameramind.db.DBManager;
import com.xiaomi.cameramind.eventbus.Subscribe;
import com.xiaomi.cameramind.eventbus.ThreadMode;
import com.xiaomi.cameramind.intentaware.message.EventMessage;
import com.xiaomi.cameramind.intentaware.message.EventMessage.EventWhat;
import com.xiaomi.cameramind.intentaware.message.PublishSocketMessage;
import com.xiaomi.cameramind.intentaware.message.SocketMessage;
import com.xiaomi.cameramind.intentaware.message.StickyMessage;
import com.xiaomi.cameramind.intentaware.xml.Attr;
import com.xiaomi.cameramind.intentaware.xml.Item;
import com.xiaomi.cameramind.utils.TextUtils;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Executor;

/**
 * Implements Runnable so that startServer can hand this same instance to the poll thread as its
 * body.
 */
public final class SocketServer implements Runnable {

    public static final String TAG = "SocketServer";

    /**
     * Sticky messages keyed by sticky type and guarded by locking this array itself. Within a
     * list, a new entry that equals an existing one takes its place. DispatcherTask reads the
     * table when a client names itself.
     */
    public static final SparseArray<ArrayList<StickyMessage>> STICKY_MESSAGE = new SparseArray<>();

    private static final Executor EXECUTOR = CameraMindContext.getExecutor();

    /**
     * Null until startServer binds it, and null again after closeServerSocket, so a later
     * startServer can bind a new socket.
     */
    private LocalServerSocket mServerSocket;

    private boolean mDebug = true;

    /**保存与服务端相连的客户端实体*/
    private final Map<Integer, ClientConnection> mClients = new HashMap<>();
    /**
     * Loop flag for run. startServer sets it before starting the thread, and in this class it is
     * cleared only when poll throws.
     */
    private boolean work = false;
    /**
     * Optional extra input. When isSupport is true, its descriptor sits at poll index 1 and its
     * messages are dispatched with no client attached.
     */
    private final NodeMessage mNodeMessage;
    private DataManager mDataManager;

    /**
     * Registering with the event bus lets both onMessageEvent overloads receive posted
     * EventMessage and PublishSocketMessage objects.
     */
    public SocketServer(DataManager dataManager) {
        CamLog.i(TAG, "ScoketServer created.");
        mDataManager = dataManager;
        CameraMindContext.getEventBus().register(this);
        mNodeMessage = new NodeMessage();
    }

    /**
     * After the policy file has been parsed, sends every client that has a name its
     * system_configuration item again as a WHAT_CMD_CONFIG_CLIENT message. This matches what
     * DispatcherTask sends when a client first names itself. The mClients lock is held for the
     * whole loop, so adding or removing clients on the poll thread waits until it finishes. It
     * always returns false.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public boolean onMessageEvent(EventMessage event) {
        if (EventWhat.WHAT_POLICY_FILE_PARSE_END == event.what) {
            synchronized (mClients) {
                for (ClientConnection conn : mClients.values()) {
                    String procesName = conn.getProcessName();
                    if (!TextUtils.isEmpty(procesName)) {
                        Item item = PolicyEngine.getInstance()
                                .getConfigItem("system_configuration", procesName);
                        if (null != item) {
                            // obtain can return null, and then a fresh instance is built. recycle
                            // hands the message back once its built string has been published.
                            PublishSocketMessage msg = ObjectPool.obtain(PublishSocketMessage.class);
                            if (null == msg) {
                                msg = new PublishSocketMessage();
                            }
                            for (Attr attr : item.getAttrs()) {
                                msg.putData(attr.getName(), attr.getValue());
                            }
                            msg.setWhat(WhatDefine.WHAT_CMD_CONFIG_CLIENT);
                            conn.publish(msg.buildSendMessage());
                            msg.recycle();
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Stores the built text of a sticky message under its sticky type, bound to processName, so
     * that a client which later reports that name gets it replayed. Non-sticky messages and empty
     * names are ignored.
     */
    private void addStickyMessage(PublishSocketMessage msg, String processName) {
        if (!msg.isSticky()) {
            return;
        }
        if (TextUtils.isEmpty(processName)) {
            return;
        }
        int stickType = msg.getStickyType();
        synchronized (STICKY_MESSAGE) {
            ArrayList<StickyMessage> stickys = STICKY_MESSAGE.get(stickType);
            if (null == stickys) {
                stickys = new ArrayList<>();
                STICKY_MESSAGE.put(stickType, stickys);
            }
            StickyMessage m = StickyMessage.obtain();
            m.setStickType(stickType);
            m.setProcessName(processName);
            m.setMessage(msg.buildSendMessage());
            // indexOf relies on StickyMessage.equals. On a match, set returns the replaced entry,
            // which is recycled, so each list keeps one entry per equal message.
            int index = stickys.indexOf(m);
            if (index >= 0) {
                stickys.set(index, m).recycle();
            } else {
                stickys.add(m);
            }
        }
    }

    /**
     * Tries delivery targets in order: the camera provider process through HWProviderService, then
     * the client with the given socket index, then every client with the given process name, and
     * finally NodeMessage when it is supported. For example, socketIndex -1 with two connections
     * named "cameraserver" sends the message to both, then stores it as sticky under that name. A
     * socket index with no matching client falls back to the name lookup.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public boolean onMessageEvent(PublishSocketMessage message) {
        ClientConnection client = null;
        HashSet<ClientConnection> clients = null;
        int socketIndex = message.getSocketIndex();
        String processName = message.getProcessName();
        if (WhatDefine.PROCESS_CAMERA_PROVIDER_NAME.equals(processName)) {
            // A positive length means the provider took the bytes and the method ends. Zero or a
            // negative length falls through to the socket lookups below.
            int length = HWProviderService.getInstance().send(message.buildSendMessage());
            if (length > 0) {
                addStickyMessage(message, processName);
                return true;
            }
        }
        if (socketIndex >= 0) {
            client = getConnectionBySocketIndex(socketIndex);
        }
        if (null == client) {
            clients = getConnectionsByProcessName(processName);
        }
        // clients is never null here, because it is filled whenever client is null.
        if (null == client && clients.isEmpty()) {
            CamLog.w(TAG, "socketIndex : " + socketIndex + ", processName : " + processName
                    + " not find ClientConnection.");
            if (mNodeMessage.isSupport() && !TextUtils.isEmpty(processName)) {
                mNodeMessage.send(message.getProcessName(),
                        message.buildSendMessage());
            }
            // The message is stored even when nothing was sent, so a client that names itself this
            // way later still receives it.
            addStickyMessage(message, processName);
            return true;
        }
        if (null != client) {
            // The sticky entry uses the connection's current name rather than the message's, so it
            // matches the name that client reported.
            addStickyMessage(message, client.getProcessName());
            client.publish(message.buildSendMessage());
        } else {
            for (ClientConnection con : clients) {
                con.publish(message.buildSendMessage());
            }
            addStickyMessage(message, processName);
        }
        return true;
    }

    /**
     * Creates the listening socket if there is none, then starts the poll thread. If binding
     * fails, it logs the error and returns without starting a thread.
     */
    public void startServer() {
        if (null == mServerSocket) {
            try {
                CamLog.i(TAG, "startServer....");
                mServerSocket = new LocalServerSocket(SocketConstants.SOCKET_NAME);
            } catch (IOException e) {
                CamLog.e(TAG, "create serveersocket error "
                    + SocketConstants.SOCKET_NAME);
                mServerSocket = null;
                e.printStackTrace();
            }
        }
        if (null == mServerSocket) {
            return;
        }
        work = true;
        Thread serverWokThread = new Thread(this, SocketConstants.SOCKET_NAME);
        serverWokThread.start();
    }

    /**
     * Writes a session-0 cookie to every connected client while holding the map lock.
     */
    public void broadCast(String strMsg) {
        CamLog.i(TAG, "broadCast:" + strMsg);
        Cookie cookie = new Cookie();
        cookie.session = 0;
        cookie.body = strMsg;
        synchronized (mClients) {
            if (mClients.size() > 0) {
                Iterator<Map.Entry<Integer, ClientConnection>> iter = mClients.entrySet().iterator();
                while (iter.hasNext()) {
                    Map.Entry<Integer, ClientConnection> entry = iter.next();
                    ClientConnection conn = entry.getValue();
                    conn.writeCookie(cookie);
                }
            }
        }
    }

    /**
     * Only the first connection whose name matches receives the cookie. An empty name or no match
     * sends nothing.
     */
    public void sendMsg(String processName, String strMsg) {
        CamLog.i(TAG, "sendMsg:" + processName + "  msg:" + strMsg);
        Cookie cookie = new Cookie();
        cookie.session = 0;
        cookie.body = strMsg;
        ClientConnection conn = getConnectionByProcessName(processName);
        if (null != conn) {
            CamLog.i(TAG, "found client,  send msg...");
            conn.writeCookie(cookie);
        }
    }

    /**
     * Poll loop. In fds, index 0 is the server socket, index 1 is the NodeMessage descriptor when
     * supported, and the client sockets follow in map iteration order. For example, with
     * NodeMessage supported and 3 clients, size is 5 and the clients sit at 2 to 4. The array is
     * rebuilt only after a client has been added or removed; otherwise the previous one is polled
     * again.
     */
    @Override
    public void run() {
        CamLog.d(TAG, "start run socketserver work:" + work);
        Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
        boolean nodeMessageSupported = mNodeMessage.isSupport();
        CamLog.i(TAG, "NoteMessage isSupported : " + nodeMessageSupported);
        int size = 0;
        StructPollfd[] fds = null;
        boolean rebuild = true;
        while (work) {
            if (rebuild) {
                rebuild = false;
                synchronized (mClients) {
                    if (nodeMessageSupported) {
                        size = 2 + mClients.size();
                    } else {
                        size = 1 + mClients.size();
                    }
                }
                // The fixed leading entries are reused from the previous array. The next poll
                // overwrites their revents.
                StructPollfd[] oldFds = fds;
                fds = new StructPollfd[size];
                int index = 0;
                if (oldFds != null) {
                    fds[index] = oldFds[index];
                } else {
                    fds[index] = new StructPollfd();
                    fds[index].fd = mServerSocket.getFileDescriptor();
                    fds[index].events = (short) OsConstants.POLLIN;
                }
                if (nodeMessageSupported) {
                    ++index;
                    if (oldFds != null) {
                        fds[index] = oldFds[index];
                    } else {
                        fds[index] = new StructPollfd();
                        fds[index].fd = mNodeMessage.getFD();
                        fds[index].events = (short) OsConstants.POLLIN;
                    }
                }
                // Client slots begin right after the fixed entries, so index is 1 or 2 here.
                ++index;
                synchronized (mClients) {
                    if (mClients.size() > 0) {
                        Iterator<Map.Entry<Integer, ClientConnection>> iter = mClients.entrySet().iterator();
                        while (iter.hasNext()) {
                            Map.Entry<Integer, ClientConnection> entry = iter.next();
                            ClientConnection conn = entry.getValue();
                            fds[index] = new StructPollfd();
                            fds[index].fd = conn.getFileDescriptor();
                            fds[index].events = (short) OsConstants.POLLIN;
                            index++;
                        }
                    }
                }
            } else {
                // Without a rebuild, size stays equal to the length of the array polled in the
                // last round.
                size = fds.length;
            }
            int ret = -1;
            try {
                // A poll error stops the loop, and the code after the loop closes every client and
                // the server socket.
                ret = Os.poll(fds, SocketConstants.PULL_TIMEOUT);
            } catch (ErrnoException e) {
                work = false;
                CamLog.e(TAG, "error pull", e);
                break;
            }
            // 15 分钟轮询一次
            if (ret == 0) {
                CamLog.i(TAG, "pull timeout. size : " + mClients.size());
                continue;
            }
            // for debug. dump all client.
            int oldSize = 0;
            // This snapshot is compared after the scan so the client list is logged only when the
            // count changed.
            synchronized (mClients) {
                oldSize = mClients.size();
            }
            // Scans from the highest index down, so reads from existing clients come before the
            // accept at index 0. Clients added or removed here only show up in fds after the
            // rebuild at the top of the next round.
            for (int i = size - 1; i >= 0; --i) {
                if ((fds[i].revents & OsConstants.POLLIN) == 0) {
                    continue;
                }
                if (0 == i) {
                    // server SOCK
                    ClientConnection client = acceptCommandPeer();
                    if (null == client) {
                        // A failed accept ends the scan; since index 0 is scanned last, no other
                        // slot is skipped.
                        break;
                    }
                    // A client stays known by uid-pid until it reports a name; for example, uid
                    // 1047 and pid 812 give "1047-812".
                    String processName = client.getUid() + "-" + client.getPid();
                    client.setProcessName(processName);
                    synchronized (mClients) {
                        CamLog.i(TAG, "add new client uid:" + client.getUid()
                                + " pid:" + client.getPid() + " name:"
                                + client.getProcessName());
                        // The map key is the connection's own index, the same socketIndex that
                        // PublishSocketMessage uses for direct routing.
                        mClients.put(client.getIndex(), client);
                        rebuild = true;
                    }
                    continue;
                } else if (1 == i && nodeMessageSupported) {
                    SocketMessage msg = mNodeMessage.read();
                    if (null != msg) {
                        DBManager.getInstance().writeDBlog("recv msg from:driver, body : " + msg.getPayLoad());
                        // A message from NodeMessage carries no connection, so the new task gets a
                        // null client and the pooled branch sets only the message.
                        DispatcherTask task = ObjectPool.obtain(DispatcherTask.class);
                        if (null == task) {
                            task = new DispatcherTask(null, msg);
                        } else {
                            task.mMessage = msg;
                        }
                        EXECUTOR.execute(task);
                    }
                    continue;
                }
                ClientConnection client = null;
                try {
                    // The lookup matches the descriptor object by identity, the same object that
                    // was copied into fds at rebuild.
                    client = getConnection(fds[i].fd);
                    Trace.beginSection("recv msg from:"+client.getProcessName());
                    CamLog.d(TAG, client.getProcessName() + " data coming...");
                    SocketMessage msg = client.readSocketMessage();
                    // A null message or a peer-closed flag means the connection is gone. Its
                    // socket is closed, it is removed from the map, and fds is rebuilt in the next
                    // round.
                    if (null == msg || client.isClosedByPeer()) {
                        CamLog.i(TAG, "connection be closed by peer. client: "
                                + client.getProcessName());
                        DBManager.getInstance().writeDBlog("connection be closed by peer. client: " + client.getProcessName());
                        client.closeSocket();
                        synchronized (mClients) {
                            mClients.remove(client.getIndex());
                            rebuild = true;
                        }
                        continue;
                    }
                    DispatcherTask task = ObjectPool.obtain(DispatcherTask.class);
                    if (null == task) {
                        task = new DispatcherTask(client, msg);
                    } else {
                        task.mMessage = msg;
                        task.mClient = client;
                    }
                    DBManager.getInstance().writeDBlog("recv msg from:" + client.getProcessName()+", body : "+ msg.getPayLoad());
                    EXECUTOR.execute(task);
                } catch (Exception e) {
                    CamLog.e(TAG, "Exception execution command", e);
                    client = getConnection(fds[i].fd);
                    if (null != client) {
                        client.closeSocket();
                        synchronized (mClients) {
                            mClients.remove(client.getIndex());
                            rebuild = true;
                        }
                    }
                } finally {
                    // Runs on the continue paths as well, closing the trace section opened for
                    // this client.
                    Trace.endSection();
                }
            }

            synchronized (mClients) {
                if (oldSize != mClients.size()) {
                    String clientInfo = getAllClientInfo();
                    CamLog.i(TAG, "client connected : " + ret + ",  clients.size : " + mClients.size()
                            + ", clientInfo : " + clientInfo);
                }
            }
        }
        closeAllClient();
        closeServerSocket();
        CamLog.w(TAG, "end work run.");
    }

    /**
     * Negative indexes mean that no direct target was given.
     */
    private ClientConnection getConnectionBySocketIndex(int socketIndex) {
        if (socketIndex < 0) {
            return null;
        }
        synchronized (mClients) {
            return mClients.get(socketIndex);
        }
    }

    private ClientConnection getConnectionByProcessName(String processName) {
        if (TextUtils.isEmpty(processName)) {
            return null;
        }
        synchronized (mClients) {
            for (ClientConnection connect : mClients.values()) {
                if (processName.equals(connect.getProcessName())) {
                    return connect;
                }
            }
        }
        return null;
    }

    /**
     * Returns an empty set, not null, for an empty name; onMessageEvent relies on this.
     */
    private HashSet<ClientConnection> getConnectionsByProcessName(String processName) {
        HashSet<ClientConnection> sets = new HashSet<>();
        if (TextUtils.isEmpty(processName)) {
            return sets;
        }
        synchronized (mClients) {
            for (ClientConnection connect : mClients.values()) {
                if (processName.equals(connect.getProcessName())) {
                    sets.add(connect);
                }
            }
        }
        return sets;
    }

    private ClientConnection getConnection(FileDescriptor fd) {
        synchronized (mClients) {
            if (mClients.size() > 0) {
                Iterator<Map.Entry<Integer, ClientConnection>> iter = mClients.entrySet().iterator();
                while (iter.hasNext()) {
                    Map.Entry<Integer, ClientConnection> entry = iter.next();
                    ClientConnection conn = entry.getValue();
                    if (fd == conn.getFileDescriptor()) {
                        return conn;
                    }
                }
            }
        }
        return null;
    }

    private void closeAllClient() {
        synchronized (mClients) {
            if (mClients.size() > 0) {
                Iterator<Map.Entry<Integer, ClientConnection>> iter = mClients.entrySet().iterator();
                while (iter.hasNext()) {
                    Map.Entry<Integer, ClientConnection> entry = iter.next();
                    ClientConnection conn = entry.getValue();
                    conn.closeSocket();
                }
            }
        }
    }

    /**
     * Builds text such as "[1000-500-foo, 1047-812-1047-812]". A length of 1 means only "[" has
     * been written, so the first entry gets no separator.
     */
    private String getAllClientInfo() {
        StringBuilder sb = new StringBuilder();
        sb.append("[");
        synchronized (mClients) {
            if (mClients.size() > 0) {
                Iterator<Map.Entry<Integer, ClientConnection>> iter = mClients.entrySet().iterator();
                while (iter.hasNext()) {
                    Map.Entry<Integer, ClientConnection> entry = iter.next();
                    ClientConnection conn = entry.getValue();
                    if (1 == sb.length()) {
                        sb.append(conn.getUid() + "-" + conn.getPid() + "-" + conn.getProcessName());
                    } else {
                        sb.append(", ");
                        sb.append(conn.getUid() + "-" + conn.getPid() + "-" + conn.getProcessName());
                    }
                }
            }
        }
        sb.append("]");
        return sb.toString();
    }

    private boolean verifySocket(LocalSocket socket) throws IOException {
        return true;
    }

    /**
     * Blocks in accept, and run calls it only once index 0 is readable. Any exception is logged
     * and yields null.
     */
    private ClientConnection acceptCommandPeer() {
        try {
            LocalSocket socket = mServerSocket.accept();
            if (!verifySocket(socket)) {
                CamLog.w(TAG, "Forbidden socket connect "
                        + socket.getPeerCredentials().getUid() + ":"
                        + socket.getPeerCredentials().getPid());
                return null;
            }
            return new ClientConnection(socket);
        } catch (Exception e) {
            CamLog.e(TAG, "error acceptCommandPeer sockets");
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Closes the LocalServerSocket and then its file descriptor. Errors are only logged, and
     * mServerSocket is cleared in every case.
     */
    private synchronized void closeServerSocket() {
        CamLog.d(TAG, "start closeServerSocket");
        if (null != mServerSocket) {
            FileDescriptor fg = mServerSocket.getFileDescriptor();
            try {
                mServerSocket.close();
                if (null != fg) {
                    Os.close(fg);
                }
            } catch (IOException ex) {
                CamLog.e(TAG, "error closing sockets");
                ex.printStackTrace();
            } catch (ErrnoException ex) {
                CamLog.e(TAG, "error closing descriptor");
            }
            mServerSocket = null;
        }
        CamLog.d(TAG, "end closeServerSocket");
    }

    /**
     * Prints a header and one bracketed uid, pid and process-name line per client, holding the map
     * lock while iterating.
     */
    public void dump(FileDescriptor fd, PrintWriter pw, String[] args) {
        pw.println("start to dump all clients....");
        synchronized (mClients) {
            if (mClients.size() > 0) {
                pw.println("[UID     PID     ProcessName   ]");
                Iterator<Map.Entry<Integer, ClientConnection>> iter = mClients.entrySet().iterator();
                boolean firstline = true;
                while (iter.hasNext()) {
                    Map.Entry<Integer, ClientConnection> entry = iter.next();
                    ClientConnection conn = entry.getValue();
                    if (firstline) {
                        pw.println("[" + conn.getUid() + "    " + conn.getPid() + "   " + conn.getProcessName() + "]");
                        firstline = false;
                    } else {
                        pw.println("[" + conn.getUid() + "    " + conn.getPid() + "   " + conn.getProcessName() + "]");
                    }
                }
            }
        }
    }

    /**
     * Pooled runnable that handles one received message off the poll thread. A
     * WHAT_TELL_SOCKET_NAME message renames its connection, sends it its configuration and replays
     * matching sticky messages. Every message is then posted on the event bus.
     */
    private static class DispatcherTask extends PoolItemBase implements Runnable {

        private ClientConnection mClient;
        private SocketMessage mMessage;

        public DispatcherTask(ClientConnection client, SocketMessage message) {
            this.mClient = client;
            this.mMessage = message;
        }

        @Override
        public void run() {
            if (WhatDefine.WHAT_TELL_SOCKET_NAME == mMessage.getWhat()) {
                // The name comes from the "my_name" field, trimmed. If it is empty or not allowed
                // for the uid, the connection keeps its name, but the message is still posted.
                String name = mMessage.getData().optString("my_name", "").trim();
                if (!TextUtils.isEmpty(name) && isPeerName(mClient.getUid(), name)) {
                    String processName = cutProcessName(mClient.getUid(), name);
                    mClient.setProcessName(processName);
                    Item item = PolicyEngine.getInstance()
                            .getConfigItem("system_configuration", processName);
                    if (null != item) {
                        PublishSocketMessage msg = ObjectPool.obtain(PublishSocketMessage.class);
                        if (null == msg) {
                            msg = new PublishSocketMessage();
                        }
                        for (Attr attr : item.getAttrs()) {
                            msg.putData(attr.getName(), attr.getValue());
                        }
                        msg.setWhat(WhatDefine.WHAT_CMD_CONFIG_CLIENT);
                        mClient.publish(msg.buildSendMessage());
                        msg.recycle();
                    }

                    // Replays, across all sticky types, every entry whose name equals the new name
                    // or is empty. The STICKY_MESSAGE lock is held while publishing.
                    synchronized (STICKY_MESSAGE) {
                        for (int i = 0, length = STICKY_MESSAGE.size(); i < length; i++) {
                            ArrayList<StickyMessage> stickys = STICKY_MESSAGE.valueAt(i);
                            if (null == stickys || stickys.isEmpty()) {
                                continue;
                            }
                            for (StickyMessage item2 : stickys) {
                                if (processName.equals(item2.getProcessName())
                                        || TextUtils.isEmpty(item2.getProcessName())) {
                                    String content = item2.getMessage();
                                    CamLog.i(TAG, "publish sticky : " + content);
                                    mClient.publish(content);
                                }
                            }
                        }
                    }
                }
            }
            // Posted whatever its type, so subscribers also see name reports.
            CameraMindContext.getEventBus().post(mMessage);
            recycle();
        }

        /**
         * An app (uid above 10000) may only take the name of one of its own packages, alone or with a
         * ":process" suffix; lower uids are named from their path as cutProcessName does.
         */
        private boolean isPeerName(int uid, String name) {
            if (uid <= 10000) {
                return true;
            }
            String[] packages = CameraMindApplication.getContext().getPackageManager().getPackagesForUid(uid);
            if (packages != null) {
                for (String pkg : packages) {
                    // For example, with packages {"com.example.cam"}, the names "com.example.cam"
                    // and "com.example.cam:remote" pass but "com.example.camera" does not. A null
                    // package list matches nothing.
                    if (name.equals(pkg) || name.startsWith(pkg + ":")) {
                        return true;
                    }
                }
            }
            CamLog.w(TAG, "client uid " + uid + " cannot take the name " + name);
            return false;
        }

        /**
         * uid 10000 以下: 取最后一个 '/' 之后到其后空格之前的部分作为进程名
         */
        private String cutProcessName(int uid, String processName) {
            if (uid > 10000) {
                return processName;
            }
            int length = processName.length();
            int startIndex = processName.lastIndexOf('/');
            int endIndex = processName.lastIndexOf(' ');
            // For example, "/system/bin/foo -x" gives "foo". If the last space comes before the
            // last slash, as in "a b/c", the end moves to the string's length and the result is
            // "c". With no slash, the name is returned unchanged.
            if (startIndex >= 0) {
                endIndex = endIndex < startIndex ? length : endIndex;
                return processName.substring(startIndex + 1, endIndex);
            }
            return processName;
        }

        @Override
        public void recycle() {
            // The task returns to the pool only when it is not in use, and its references are
            // cleared first.
            if (!isInUse()) {
                mClient = null;
                mMessage = null;
                ObjectPool.recycle(this);
            }
        }
    }
}
