/*
 * Holds shared integer codes carried in a message's what field, grouped by who sends them: codes
 * in the 1000s come from client processes, the 2000s are commands this service sends out, and the
 * 3000s are eBPF events. It also holds the fixed process names that routing compares against.
 * SocketServer, for example, checks WHAT_TELL_SOCKET_NAME when a client reports its name and tags
 * configuration pushes with WHAT_CMD_CONFIG_CLIENT.
 */
package com.xiaomi.cameramind.intentaware;

public interface WhatDefine {
    /**
     * Send by app
     */
    // 应用进程启动
    int WHAT_APP_PROCESS_START = 1001;
    // 应用进程死亡
    int WHAT_APP_PROCESS_DIED = 1002;
    // Activity 生命周期变化
    int WHAT_APP_ACTIVITY_STATE_CHANGE = 1003;
    // 焦点变化
    int WHAT_APP_FOCUS_CHANGE = 1004;
    // 上报socket
    int WHAT_TELL_SOCKET_NAME = 1005;
    // 相机打开
    int WHAT_CAMERA_OPEN = 1006;
    // 相机关闭
    int WHAT_CAMERA_CLOSE = 1007;
    // 相机发送stream的id
    int WHAT_CAMERA_SERVER_CONFIG_STREAM = 1008;
    // 启动预览
    int WHAT_CAMERA_START_PREVIEW = 1009;
    // 相机应用发送数据到cameraserver
    int WHAT_CAMERA_APP_REPORT_DATA = 1010;
    // 检测到死锁
    int WHAT_CAMERA_DETECTED_DEADLOCK = 1011;
    // 预览帧率
    int WHAT_CAMERA_PREVIEW_FPS = 1012;
    // 检测到人脸
    int WHAT_CAMERA_FACE_DETECTED = 1013;
    // 检测到美颜
    int WHAT_CAMERA_FACE_BEAUTY = 1014;
    // 录像状态
    int WHAT_CAMERA_RECORD_STATE = 1016;
    // 相机显示
    int WHAT_WINDOW_SHOW = 1017;
    // 相机隐藏
    int WHAT_WINDOW_HIDE = 1018;
    // app收到socket发来的内容
    int WHAT_RECV_SENSITITY = 1019;
    // app第一次绘制(preview)
    int WHAT_PREVIEW_DETAIL = 1020;
    // 上报打大小文件
    int WHAT_CAMERA_APP_PILE = 1021;
    // 拍照包名
    int WHAT_CAPTURE_DETAIL = 1022;
    // dnpi 情况
    int WHAT_CAMERA_DNPI = 1020;
    // 点击了开启相机的 icon 或桌面棒
    int WHAT_ONCLICK_ACTIVITY_LAUNCH = 1023;
    // 拍照包名
    int WHAT_CAPTURE_EVENT = 1025;
    // 上报启动时延, 曝光时间
    int WHAT_REPORT_EXPOSURE_TIME = 1029;

    String PROCESS_CAMERA_SYSTEM_SERVER_NAME = "system_server";
    String PROCESS_CAMERA_SERVER_NAME = "cameraserver";
    /**
     * SocketServer compares a message's process name with this constant and sends matching
     * messages through HWProviderService first, falling back to socket clients only when that send
     * returns zero or less.
     */
    String PROCESS_CAMERA_PROVIDER_NAME = "vendor.qti.camera.provider-service_64";

    /**
     * Send by intent aware
     */
    // 调整预览帧率
    int WHAT_CHANGE_CAMERA_PREVIEW_REFRESH_RATE = 2001;
    // 压低后台
    int WHAT_CMD_CONTROLLER_SKY_NET = 2003;
    // 消息转发
    int WHAT_CMD_MESSAGE_FORWARD = 2004;
    // 压缩内存
    int WHAT_CMD_COMPRESS_MEMORY = 2005;
    // 控制配置启动回调
    int WHAT_CMD_CONFIG_CLIENT = 2006;
    // 调整xs算法丢帧的系数
    int WHAT_CMD_DROP_FRAME_COEFF = 2007;
    // 调整接受sensor数据的灵敏度阈值
    int WHAT_CMD_SENSITIVITY_THRESHOLDS = 2008;
    // 调整mnfr实例数目
    int WHAT_CMD_SET_MFNR_NUM = 2009;
    // 调整dnpi实例数目
    int WHAT_CMD_SET_DNPI_NUM = 2010;
    // 设置人像模式
    int WHAT_CMD_CONTROLLER_CAMERA_MODE = 2011;
     // 下发相机intent设置
    int WHAT_CMD_SEND_INTENT_CONFIG = 2011;
    // ebpf system workmode的下发内容
    int WHAT_CMD_SYSTEM_ACCESS_FILE = 2013;
    // IntentAware send water mark setting to system_server
    int WHAT_CMD_SYSTEM_SET_MEM_WATER_MARK = 2014;

    /**
     * EBPF TO IntentAware
     */
    // 进程创建
    int WHAT_EBPF_PROC_CREATE = 3000;
    // 进程退出
    int WHAT_EBPF_PROC_EXIT = 3001;
    // 进程cpuset change
    int WHAT_EBPF_PROC_CPUSET_CHANGE = 3002;
}
