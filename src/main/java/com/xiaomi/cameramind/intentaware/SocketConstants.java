package com.xiaomi.cameramind.intentaware;

/**
 * Socket通信用的常量定义。
 */
final class SocketConstants {
    // LocalSocketServer名称
    public static final String SOCKET_NAME = "intentaware_socket";
    // 通信时声明的自身名称
    public static final String MY_NAME = "com.xiaomi.cameramind";

    // 报头大小（字节）
    public static final int HEAD_SIZE = 12;
    // 消息数据最大长度1G
    public static final int MSG_MAX_SIZE = 1024 * 1024 * 1024;

    /////// 超时 ///////
    // 连接超时时间：1秒
    public static final int CONNECTION_TIMEOUT_MILLIS = 1000;
    // 收消息超时时间：15分钟
    public static final int PULL_TIMEOUT = 1000 * 60 * 15;

    // 写数据时对方无进程接收的错误码
    public static final int WRITE_ERROR_NO_RECEIVE = -1011;
}
