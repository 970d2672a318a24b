/*
 * Holds shared constants: a debuggable flag read from a system property, the camera app package,
 * camera and stream usage names, the camera app's video resolution ids, eBPF listener event bits
 * and names used for engine statistics.
 */
package com.xiaomi.cameramind;

import android.os.SystemProperties;

public class Constants {

    /**
     * Read once when the class loads; true only when ro.debuggable is exactly 1, and an absent
     * property counts as 0.
     */
    public static final boolean IS_DEBUGGABLE = SystemProperties.getInt("ro.debuggable", 0) == 1;

    public static final String DEFAULT_NAME = "__DEFAULT__";
    public static final String CAMERA_APP_PACKAGE_NAME = "com.android.camera";

    public static final String CAMERA_ID_FRONT = "front";
    public static final String CAMERA_ID_REAR = "rear";
    public static final String CAMERA_STREAM_USAGE_PREVIEW = "preview";
    public static final String CAMERA_STREAM_USAGE_VIDEO = "video";

    //camera相机那边视频分辨率id对应
    public static final int APP_VIDEO_RESOLUSION_720P = 5;
    public static final int APP_VIDEO_RESOLUSION_1080P = 6;
    public static final int APP_VIDEO_RESOLUSION_4K = 8;
    public static final int APP_VIDEO_RESOLUSION_8K = 3001;


    public static final String CAMERA_STREAM_USAGE_SNAPSHOT = "snapshot";

    /**
     * Each event is its own bit, so events can be OR'ed into one mask and tested with &; for
     * example CREATE | EXIT gives 6.
     */
    public static final int EBPF_LISTENER_PROC_CGROUP_CHANGE =
            1 << 0;   // cgroup changed
    public static final int EBPF_LISTENER_PROC_CREATE = 1 << 1;   // new task
    public static final int EBPF_LISTENER_PROC_EXIT = 1 << 2;   // task gone


    //engine common statistics name
    public static final String STATISTICS_NAME_MATCH = "Match";
    public static final String STATISTICS_NAME_DATA_UPDATE = "DataUpdate";
    public static final String STATISTICS_NAME_EXCEPTION = "Execption";
    public static final String STATISTICS_NAME_DOACTION = "DoAction";
    public static final String STATISTICS_NAME_FINISH = "Finish";


}
