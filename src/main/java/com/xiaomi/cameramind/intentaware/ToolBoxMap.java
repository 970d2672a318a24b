/*
 * Registry that maps policy names to their handlers: each condition name maps to an Attr class
 * plus the monitor that feeds it, and each action name maps to an executor instance, both held in
 * static maps. regAllTools must run first, because every other method only walks or reads these
 * maps and they start empty. The parse hooks fan out to the registered handlers; onEndParsed also
 * prunes and extends the action map from the "opcode" and "actionAlias" configs, and start and end
 * events go out on the event bus. One monitor or executor instance often serves several names, so
 * most loops gather a HashSet to reach each instance once.
 */
package com.xiaomi.cameramind.intentaware;

import com.xiaomi.cameramind.CamLog;
import com.xiaomi.cameramind.CameraMindContext;
import com.xiaomi.cameramind.ObjectPool;
import com.xiaomi.cameramind.intentaware.executor.CamBehaviorExecutor;
import com.xiaomi.cameramind.intentaware.executor.CameraPerfModeExecutor;
import com.xiaomi.cameramind.intentaware.executor.CameraPreviewFpsExecutor;
import com.xiaomi.cameramind.intentaware.executor.CaptureTraceExecutor;
import com.xiaomi.cameramind.intentaware.executor.CompressMemoryExecutor;
import com.xiaomi.cameramind.intentaware.executor.CpuIsolationExecutor;
import com.xiaomi.cameramind.intentaware.executor.CpushareExecutor;
import com.xiaomi.cameramind.intentaware.executor.DebugExecutor;
import com.xiaomi.cameramind.intentaware.executor.DriverSwitchesExecutor;
import com.xiaomi.cameramind.intentaware.executor.DropFrameCoeffExecutor;
import com.xiaomi.cameramind.intentaware.executor.ExternalConfigExecutor;
import com.xiaomi.cameramind.intentaware.executor.FunctionsSwitchExecutor;
import com.xiaomi.cameramind.intentaware.executor.GcExecutor;
import com.xiaomi.cameramind.intentaware.executor.IExecutor;
import com.xiaomi.cameramind.intentaware.executor.InhibitExecutor;
import com.xiaomi.cameramind.intentaware.executor.MemWaterMarkExecutor;
import com.xiaomi.cameramind.intentaware.executor.PreviewNodePIExecutor;
import com.xiaomi.cameramind.intentaware.executor.PropExecutor;
import com.xiaomi.cameramind.intentaware.executor.QcomPerfdExecutor;
import com.xiaomi.cameramind.intentaware.executor.QcomThermalBoostExecutor;
import com.xiaomi.cameramind.intentaware.executor.RefreshRateExecutor;
import com.xiaomi.cameramind.intentaware.executor.SelfSettingExecutor;
import com.xiaomi.cameramind.intentaware.executor.SetMfnrNumExecutor;
import com.xiaomi.cameramind.intentaware.executor.SkyNetSwitchExecutor;
import com.xiaomi.cameramind.intentaware.executor.SystemWriteExecutor;
import com.xiaomi.cameramind.intentaware.executor.VipTaskExecutor;
import com.xiaomi.cameramind.intentaware.executor.WriteFileExecutor;
import com.xiaomi.cameramind.intentaware.message.EventMessage;
import com.xiaomi.cameramind.intentaware.message.EventMessage.EventWhat;
import com.xiaomi.cameramind.intentaware.monitor.AppFpsInnerRangeMonitor;
import com.xiaomi.cameramind.intentaware.monitor.BatteryMonitor;
import com.xiaomi.cameramind.intentaware.monitor.CameraFpsMonitor;
import com.xiaomi.cameramind.intentaware.monitor.CaptureMonitor;
import com.xiaomi.cameramind.intentaware.monitor.CpuLoadingMonitor;
import com.xiaomi.cameramind.intentaware.monitor.EventDetectorMonitor;
import com.xiaomi.cameramind.intentaware.monitor.ExposureTimeMonitor;
import com.xiaomi.cameramind.intentaware.monitor.FaceMonitor;
import com.xiaomi.cameramind.intentaware.monitor.FpsMonitor;
import com.xiaomi.cameramind.intentaware.monitor.FreeWindowMonitor;
import com.xiaomi.cameramind.intentaware.monitor.IMonitor;
import com.xiaomi.cameramind.intentaware.monitor.MemInfoMonitor;
import com.xiaomi.cameramind.intentaware.monitor.MotionStateMonitor;
import com.xiaomi.cameramind.intentaware.monitor.PlatformMonitor;
import com.xiaomi.cameramind.intentaware.monitor.PreviewMonitor;
import com.xiaomi.cameramind.intentaware.monitor.ResolutionMonitor;
import com.xiaomi.cameramind.intentaware.monitor.ScreenStateMonitor;
import com.xiaomi.cameramind.intentaware.monitor.SensitivityMonitor;
import com.xiaomi.cameramind.intentaware.monitor.SkinTempMonitor;
import com.xiaomi.cameramind.intentaware.monitor.ThumbnailClickMonitor;
import com.xiaomi.cameramind.intentaware.monitor.UIStateMonitor;
import com.xiaomi.cameramind.intentaware.monitor.WindowMonitor;
import com.xiaomi.cameramind.intentaware.monitor.attrs.AppFpsInnerRangeAttr;
import com.xiaomi.cameramind.intentaware.monitor.attrs.BatteryChargingAttr;
import com.xiaomi.cameramind.intentaware.monitor.attrs.BatteryLevelAttr;
import com.xiaomi.cameramind.intentaware.monitor.attrs.BuildTypeAttr;
import com.xiaomi.cameramind.intentaware.monitor.attrs.CamModeAttr;
import com.xiaomi.cameramind.intentaware.monitor.attrs.CameraIdAttr;
import com.xiaomi.cameramind.intentaware.monitor.attrs.CameraStageAttr;
import com.xiaomi.cameramind.intentaware.monitor.attrs.CameraUsingAttr;
import com.xiaomi.cameramind.intentaware.monitor.attrs.CaptureDetailAttr;
import com.xiaomi.cameramind.intentaware.monitor.attrs.CpuloadingAttr;
import com.xiaomi.cameramind.intentaware.monitor.attrs.DurationAttr;
import com.xiaomi.cameramind.intentaware.monitor.attrs.EventDetectorAttr;
import com.xiaomi.cameramind.intentaware.monitor.attrs.ExposureTimerAttr;
import com.xiaomi.cameramind.intentaware.monitor.attrs.FaceBeautyAttr;
import com.xiaomi.cameramind.intentaware.monitor.attrs.FaceDetectedAttr;
import com.xiaomi.cameramind.intentaware.monitor.attrs.FpsAttr;
import com.xiaomi.cameramind.intentaware.monitor.attrs.FreeFormPackageNameAttr;
import com.xiaomi.cameramind.intentaware.monitor.attrs.FreeFormWindowStateAttr;
import com.xiaomi.cameramind.intentaware.monitor.attrs.FreeWindowAttr;
import com.xiaomi.cameramind.intentaware.monitor.attrs.FrontPreviewFpsAttr;
import com.xiaomi.cameramind.intentaware.monitor.attrs.MemAvaliableAttr;
import com.xiaomi.cameramind.intentaware.monitor.attrs.MemCacheAttr;
import com.xiaomi.cameramind.intentaware.monitor.attrs.MemFreeAttr;
import com.xiaomi.cameramind.intentaware.monitor.attrs.MemSwapFreeAttr;
import com.xiaomi.cameramind.intentaware.monitor.attrs.MemSwapTotalAttr;
import com.xiaomi.cameramind.intentaware.monitor.attrs.MemTotalAttr;
import com.xiaomi.cameramind.intentaware.monitor.attrs.MotionStateAttr;
import com.xiaomi.cameramind.intentaware.monitor.attrs.PreviewDetailAttr;
import com.xiaomi.cameramind.intentaware.monitor.attrs.RearPreviewFpsAttr;
import com.xiaomi.cameramind.intentaware.monitor.attrs.RecordStateAttr;
import com.xiaomi.cameramind.intentaware.monitor.attrs.ResolutionAttr;
import com.xiaomi.cameramind.intentaware.monitor.attrs.ScreenStateAttr;
import com.xiaomi.cameramind.intentaware.monitor.attrs.SensitivityAttr;
import com.xiaomi.cameramind.intentaware.monitor.attrs.SkinTempAtrr;
import com.xiaomi.cameramind.intentaware.monitor.attrs.SkinTempUpSpeedAtrr;
import com.xiaomi.cameramind.intentaware.monitor.attrs.ThumbnailClickAttr;
import com.xiaomi.cameramind.intentaware.monitor.attrs.UIStateAttr;
import com.xiaomi.cameramind.intentaware.monitor.attrs.VideoFpsAttr;
import com.xiaomi.cameramind.intentaware.monitor.attrs.WindowAreaAttr;
import com.xiaomi.cameramind.intentaware.monitor.attrs.WindowPackageNameAttr;
import com.xiaomi.cameramind.intentaware.monitor.attrs.WindowTitleAttr;
import com.xiaomi.cameramind.intentaware.monitor.attrs.WindowTypeAttr;
import com.xiaomi.cameramind.intentaware.xml.Attr;
import com.xiaomi.cameramind.intentaware.xml.Config;
import com.xiaomi.cameramind.intentaware.xml.Item;
import com.xiaomi.cameramind.intentaware.xml.XmlTag;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class ToolBoxMap {

    /**
     * Log tag for the CamLog calls in createAttrByName and in the action alias step of
     * onEndParsed.
     */
    private static final String TAG = "ToolBoxMap";

    //condition name
    public static final String ATTR_NAME_CPULOADING = "cpuLoading";
    /**
     * The condition names below are the keys of sAllAttrClasses that createAttrByName looks up, so
     * a name used in a policy must match one of these strings exactly.
     */
    public static final String ATTR_NAME_PREVIEWFPS = "previewFps";
    public static final String ATTR_NAME_SKINTEMP = "skinTemp";
    public static final String ATTR_NAME_SKINTEMP_UP_SPEED = "skinTempUpSpeed";
    public static final String ATTR_NAME_FREE_WINDOW = "freeWindow";
    public static final String ATTR_NAME_BATTERY_LEVEL = "batteryLevel";
    public static final String ATTR_NAME_MOTION_STATE = "motion";
    public static final String ATTR_NAME_BATTERY_CHARGING = "batteryCharging";
    public static final String ATTR_NAME_CAMERA_USING = "cameraUsing";
    public static final String ATTR_NAME_CAM_MODE = "camMode";
    public static final String ATTR_NAME_CAMERA_ID = "cameraId";
    public static final String ATTR_NAME_SCREEN_STATE = "screenState";
    public static final String ATTR_NAME_UISTATE = "uiState";
    public static final String ATTR_NAME_BUILD_TYPE = "buildType";
    public static final String ATTR_NAME_RECORD_STATE = "recordState";
    public static final String ATTR_VIDEO_FPS = "videoFps";
    public static final String ATTR_CAMERA_STAGE = "cameraStage";
    public static final String ATTR_NAME_MEM_TOTAL = "memTotal";
    public static final String ATTR_NAME_MEM_CACHE = "memCache";
    public static final String ATTR_NAME_MEM_AVALIABLE = "memAvaliable";
    public static final String ATTR_NAME_MEM_FREE = "memFree";
    public static final String ATTR_NAME_MEM_SWAPFREE = "memSwapFree";
    public static final String ATTR_NAME_MEM_SWAPTOTAL = "memSwapTotal";
    public static final String ATTR_NAME_FRONT_PREVIEW_FPS = "frontPreviewFps";
    public static final String ATTR_NAME_BACK_PREVIEW_FPS = "rearPreviewFps";
    /**
     * All six resolution names below map to the same ResolutionAttr class and the same
     * ResolutionMonitor instance; only the name set on each created Attr tells their instances
     * apart.
     */
    public static final String ATTR_NAME_RESOLUTION_PREVIEW = "previewResolution";
    public static final String ATTR_NAME_RESOLUTION_VIDEO = "videoResolution";
    public static final String ATTR_NAME_RESOLUTION_VIDEO_FRONT = "frontVideoResolution";
    public static final String ATTR_NAME_RESOLUTION_VIDEO_REAR = "rearVideoResolution";
    public static final String ATTR_NAME_RESOLUTION_PREVIEW_FRONT = "frontPreviewResolution";
    public static final String ATTR_NAME_RESOLUTION_PREVIEW_REAR = "rearPreviewResolution";
    public static final String ATTR_NAME_FACE_BEAUTY = "faceBeauty";
    public static final String ATTR_NAME_FACE_DETECT = "faceDetect";
    public static final String ATTR_WINDOW_PACKAGE = "windowPackageName";
    public static final String ATTR_WINDOW_AREA = "windowArea";
    public static final String ATTR_WINDOW_TITLE = "windowTitle";
    public static final String ATTR_WINDOW_TYPE = "windowType";
    public static final String ATTR_FREE_FORM_PACKAGE = "freeFormPackageName";
    public static final String ATTR_FREE_FORM_WINDOW_STATE = "freeFormWindowState";
    public static final String ATTR_EVENT_DETECTOR = "eventDetector";
    public static final String ATTR_DURATION = "duration";
    public static final String ATTR_PREVIEW_DETAIL = "previewDetail";
    public static final String ATTR_CAPTURE_DETAIL = "captureDetail";
    public static final String ATTR_SENSITIVITY = "sensitivity";
    public static final String ATTR_APP_FPS_INNER_RANGE = "appFpsInnerRange";
    public static final String ATTR_EXPOSURE_TIME = "exposureTime";
    public static final String ATTR_THUMBNAIL_CLICK = "thumbnailClick";

    //action name
    public static final String ACTION_NAME_CPU_MIN_CORE = "minNumCores";                         //最小core数
    public static final String ACTION_NAME_CPU_MAX_CORE = "maxNumCores";                         //最大core数
    public static final String ACTION_NAME_WRITE_FILE = "writeFile";                    //设置fs
    public static final String ACTION_NAME_DECISION_PERIOD = "decsionPeriod";           //设置cammind决策周期
    /**
     * Same string as ATTR_NAME_PREVIEWFPS, but it is a key in sAllExecutor rather than
     * sAllAttrClasses, so the two do not collide.
     */
    public static final String ACTION_NAME_PREVIEW_FPS = "previewFps";
    public static final String ACTION_NAME_REFRESH_RATE = "refreshRate";
    public static final String ACTION_NAME_CAMERA_PREVIEW_FPS = "cameraPreviewFps";         //设置相机预览帧率
    public static final String ACTION_NAME_CAMERA_PERF_MODE = "cameraPerfMode";             //相机拍照perflock  
    public static final String ACTION_NAME_CPU_MAX_FREQ = "cpuMaxFreq";                 //perf cpu最大频率
    public static final String ACTION_NAME_CPU_MIN_FREQ = "cpuMinFreq";                 //perf cpu最小频率
    public static final String ACTION_NAME_GPU_MAX_FREQ = "gpuMaxFreq";                 //perf gpu最大频率
    public static final String ACTION_NAME_GPU_MIN_FREQ = "gpuMinFreq";                 //perf gpu最小频率
    public static final String ACTION_NAME_CPU_UP_MIGRATE = "schedUpMigrate";           //上迁移
    public static final String ACTION_NAME_CPU_DOWN_MIGRATE = "schedDownMigrate";       //下迁移
    public static final String ACTION_NAME_CPU_HIGHT_SPEED_LOAD = "schedHighSpeedLoad";         //最小负载
    public static final String ACTION_NAME_CPU_HIGHT_SPEED_FREQ = "schedHighSpeedFreq";         //小核最小频率
    public static final String ACTION_NAME_LOGLEVEL = "logLevel";       //日志级别
    public static final String ACTION_NAME_SELF_LOG = "selfLog";       //日志开关
    public static final String ACTION_NAME_SELF_FEATURE_ENABLE = "featureEnable";       //各feature开关
    public static final String ACTION_NAME_COMPRESS_MEMORY = "compressMemory";       //内存压缩
    public static final String ACTION_NAME_SKY_NET_SWITCH = "skyNetSwitch";        //skynet开关
    public static final String ACTION_NAME_THERMALBOOST = "thermalBoost";         //高通热升
    public static final String ACTION_NAME_SKIN_TEMP_MONITOR_SETTING = "skinTempMonitorSetting";
    public static final String ACTION_NAME_MEMORY_INFO_MONITOR_SETTING = "memoryInfoMonitorSetting";
    public static final String ACTION_NAME_MOTION_STATE_MONITOR_SETTING = "motionStateMonitorSetting";
    public static final String ACTION_NAME_CPU_LOADING_MONITOR_SETTING = "cpuLoadingMonitorSetting";
    public static final String ACTION_NAME_LAYER_FPS_SETTING = "layerFpsSetting";
    public static final String ACTION_NAME_PROC_STATE_SETTING = "procStateSetting";
    public static final String ACTION_NAME_CPU_ISOLATION = "cpuIsolation";
    public static final String ACTION_NAME_CAPTURE_TRACE = "captureTrace";
    public static final String ACTION_NAME_DUMP_NODEPI = "dumpNodePInfo";

    public static final String ACTION_NAME_DRIVER_SWITCHES = "driverSwitches";
    public static final String ACTION_NAME_GC = "gcSetting";      // gc 触发条件再调整
    /**
     * Same string as ACTION_NAME_WRITE_FILE. Both are registered in regAllActions, and the later
     * put under this key replaces the earlier one, so the map ends up holding the
     * SystemWriteExecutor under "writeFile".
     */
    public static final String ACTION_SYS_WRITE_FILE = "writeFile";      //操作系统的update字段

    public static final String ACTION_SCHED_BOOST = "schedBoost";      //操作schedboost
    public static final String ACTION_KGSL_IDLE_TIMER = "kgslIdleTimer";
    public static final String ACTION_MIN_PARTIAL_CPUS = "minPartialCpus";
    public static final String ACTION_DROP_FRAME_COEFF = "dropFrameCoeff";
    public static final String ACTION_Set_MFNR_NUM = "setMfmrNum";
    public static final String ACTION_INTENT_CONFIG = "halConfig";
    public static final String ACTION_INHIBIT = "inhibit";      // 互斥
    public static final String ACTION_VIPTASK = "viptask";      // VIP
    public static final String ACTION_CPUSHARE = "cpuShare";
    public static final String ACTION_MEM_WATER_MARK = "memWaterMark";
    public static final String ACTION_PROP = "prop";


    /**
     * Condition name to (Attr class, monitor) pairs, filled by regAllConditions. Access to it is
     * not synchronized.
     */
    public static final Map<String, MonitorClsStruct> sAllAttrClasses = new HashMap<>();

    /**
     * Action name to executor, filled by regAllActions and rewritten in onEndParsed. Several keys
     * may point to one instance, and the map itself serves as the lock for the bulk updates and
     * snapshots in this class.
     */
    public static final Map<String, IExecutor> sAllExecutor = new HashMap<>();

    /**
     * Pairs the Attr subclass that createAttrByName instantiates for a condition name with the
     * monitor instance that serves that condition. The parse, publish and dump loops reach the
     * monitor through this pair.
     */
    static class MonitorClsStruct {
        Class<? extends Attr> mClsAttr;
        IMonitor mMonitor;

        public MonitorClsStruct(Class<? extends Attr> clsAttr, IMonitor monitor) {
            mClsAttr = clsAttr;
            mMonitor = monitor;
        }
    }

    /**
     * A later call with the same name replaces the earlier pair, because HashMap.put overwrites.
     */
    public static void regCondition(String nameAttr, Class<? extends Attr> clsAttr, IMonitor monitor) {
        sAllAttrClasses.put(nameAttr, new MonitorClsStruct(clsAttr, monitor));
    }

    /**
     * Overwrites any executor already bound to nameSrc. onEndParsed also calls this to bind opcode
     * item names to the default perfd executor.
     */
    public static void regAction(String nameSrc, IExecutor executor) {
        sAllExecutor.put(nameSrc, executor);
    }

    /**
     * Where one monitor instance is created once and passed to several regCondition calls, every
     * name in that group shares it. The dedupe loops then reach it once, while onTagTakePosition
     * reaches it once per name.
     */
    public static void regAllConditions() {
        regCondition(ATTR_NAME_CPULOADING, CpuloadingAttr.class, new CpuLoadingMonitor());
        regCondition(ATTR_NAME_PREVIEWFPS, FpsAttr.class, new FpsMonitor());
        // One SkinTempMonitor serves both the temperature and the temperature-rise-speed
        // conditions.
        SkinTempMonitor skinTempMonitor = new SkinTempMonitor();
        regCondition(ATTR_NAME_SKINTEMP, SkinTempAtrr.class, skinTempMonitor);
        regCondition(ATTR_NAME_SKINTEMP_UP_SPEED, SkinTempUpSpeedAtrr.class, skinTempMonitor);

        regCondition(ATTR_NAME_FREE_WINDOW, FreeWindowAttr.class, new FreeWindowMonitor());

        // Seven condition names share this single UIStateMonitor, so it receives seven
        // onTagTakePosition calls per tag but only one onStartParse, onEndParsed, bus registration
        // and dump.
        UIStateMonitor uiStateMonitor = new UIStateMonitor();
        regCondition(ATTR_NAME_CAMERA_USING, CameraUsingAttr.class, uiStateMonitor);
        regCondition(ATTR_NAME_CAMERA_ID, CameraIdAttr.class, uiStateMonitor);
        regCondition(ATTR_NAME_CAM_MODE, CamModeAttr.class, uiStateMonitor);
        regCondition(ATTR_NAME_UISTATE, UIStateAttr.class, uiStateMonitor);
        regCondition(ATTR_NAME_RECORD_STATE, RecordStateAttr.class, uiStateMonitor);
        regCondition(ATTR_CAMERA_STAGE, CameraStageAttr.class, uiStateMonitor);
        regCondition(ATTR_VIDEO_FPS, VideoFpsAttr.class, uiStateMonitor);

        BatteryMonitor batteryMonitor = new BatteryMonitor();
        regCondition(ATTR_NAME_BATTERY_LEVEL, BatteryLevelAttr.class, batteryMonitor);
        regCondition(ATTR_NAME_BATTERY_CHARGING, BatteryChargingAttr.class, batteryMonitor);
        regCondition(ATTR_NAME_SCREEN_STATE, ScreenStateAttr.class, new ScreenStateMonitor());

        regCondition(ATTR_NAME_MOTION_STATE, MotionStateAttr.class, new MotionStateMonitor());

        // Six resolution names share this instance and the ResolutionAttr class.
        ResolutionMonitor resolutionMonitor = new ResolutionMonitor();
        regCondition(ATTR_NAME_RESOLUTION_VIDEO, ResolutionAttr.class, resolutionMonitor);
        regCondition(ATTR_NAME_RESOLUTION_PREVIEW, ResolutionAttr.class, resolutionMonitor);
        regCondition(ATTR_NAME_RESOLUTION_VIDEO_FRONT, ResolutionAttr.class, resolutionMonitor);
        regCondition(ATTR_NAME_RESOLUTION_VIDEO_REAR, ResolutionAttr.class, resolutionMonitor);
        regCondition(ATTR_NAME_RESOLUTION_PREVIEW_FRONT, ResolutionAttr.class, resolutionMonitor);
        regCondition(ATTR_NAME_RESOLUTION_PREVIEW_REAR, ResolutionAttr.class, resolutionMonitor);

        MemInfoMonitor memInfoMonitor = new MemInfoMonitor();
        regCondition(ATTR_NAME_MEM_TOTAL, MemTotalAttr.class, memInfoMonitor);
        regCondition(ATTR_NAME_MEM_CACHE, MemCacheAttr.class, memInfoMonitor);
        regCondition(ATTR_NAME_MEM_AVALIABLE, MemAvaliableAttr.class, memInfoMonitor);
        regCondition(ATTR_NAME_MEM_FREE, MemFreeAttr.class, memInfoMonitor);
        regCondition(ATTR_NAME_MEM_SWAPFREE, MemSwapFreeAttr.class, memInfoMonitor);
        regCondition(ATTR_NAME_MEM_SWAPTOTAL, MemSwapTotalAttr.class, memInfoMonitor);

        CameraFpsMonitor cameraFpsMonitor = new CameraFpsMonitor();
        regCondition(ATTR_NAME_FRONT_PREVIEW_FPS, FrontPreviewFpsAttr.class, cameraFpsMonitor);
        regCondition(ATTR_NAME_BACK_PREVIEW_FPS, RearPreviewFpsAttr.class, cameraFpsMonitor);

        FaceMonitor faceMonitor = new FaceMonitor();
        regCondition(ATTR_NAME_FACE_BEAUTY, FaceBeautyAttr.class, faceMonitor);
        regCondition(ATTR_NAME_FACE_DETECT, FaceDetectedAttr.class, faceMonitor);
        PlatformMonitor platformMonitor = new PlatformMonitor();
        regCondition(ATTR_NAME_BUILD_TYPE, BuildTypeAttr.class, platformMonitor);


        WindowMonitor windowMonitor = new WindowMonitor();
        regCondition(ATTR_WINDOW_PACKAGE, WindowPackageNameAttr.class, windowMonitor);
        regCondition(ATTR_WINDOW_AREA, WindowAreaAttr.class, windowMonitor);
        regCondition(ATTR_WINDOW_TITLE, WindowTitleAttr.class, windowMonitor);
        regCondition(ATTR_WINDOW_TYPE, WindowTypeAttr.class, windowMonitor);
        regCondition(ATTR_FREE_FORM_PACKAGE, FreeFormPackageNameAttr.class, windowMonitor);
        regCondition(ATTR_FREE_FORM_WINDOW_STATE, FreeFormWindowStateAttr.class, windowMonitor);

        EventDetectorMonitor eventDetectorMonitor = new EventDetectorMonitor();
        regCondition(ATTR_EVENT_DETECTOR, EventDetectorAttr.class, eventDetectorMonitor);
        regCondition(ATTR_DURATION, DurationAttr.class, eventDetectorMonitor);

        CaptureMonitor captureMonitor = new CaptureMonitor();
        regCondition(ATTR_CAPTURE_DETAIL, CaptureDetailAttr.class, captureMonitor);

        PreviewMonitor previewMonitor = new PreviewMonitor();
        regCondition(ATTR_PREVIEW_DETAIL, PreviewDetailAttr.class, previewMonitor);

        regCondition(ATTR_SENSITIVITY, SensitivityAttr.class, new SensitivityMonitor());
        regCondition(ATTR_APP_FPS_INNER_RANGE, AppFpsInnerRangeAttr.class, new AppFpsInnerRangeMonitor());
        regCondition(ATTR_EXPOSURE_TIME, ExposureTimerAttr.class, new ExposureTimeMonitor());

        ThumbnailClickMonitor thumbnailClickMonitor = new ThumbnailClickMonitor();
        regCondition(ATTR_THUMBNAIL_CLICK, ThumbnailClickAttr.class, thumbnailClickMonitor);
    }

    /**
     * Fills sAllExecutor while holding its lock, so snapshots taken under the same lock in
     * onEndParsed, publishAllExecutors and dump never see a half-filled map.
     */
    public static void regAllActions() {
        synchronized (sAllExecutor) {
            // This instance is the one that onEndParsed treats as the default executor. It looks
            // it up through the minNumCores key, then binds opcode item names to it and removes
            // its other default keys when the opcode config omits them.
            IExecutor qcomPerfdExecutor = new QcomPerfdExecutor();
            regAction(ACTION_NAME_CPU_MIN_CORE, qcomPerfdExecutor);
            regAction(ACTION_NAME_CPU_MAX_CORE, qcomPerfdExecutor);
            regAction(ACTION_NAME_CPU_MAX_FREQ, qcomPerfdExecutor);
            regAction(ACTION_NAME_CPU_MIN_FREQ, qcomPerfdExecutor);
            regAction(ACTION_NAME_GPU_MAX_FREQ, qcomPerfdExecutor);
            regAction(ACTION_NAME_GPU_MIN_FREQ, qcomPerfdExecutor);
            regAction(ACTION_NAME_CPU_UP_MIGRATE, qcomPerfdExecutor);
            regAction(ACTION_NAME_CPU_DOWN_MIGRATE, qcomPerfdExecutor);
            regAction(ACTION_NAME_CPU_HIGHT_SPEED_LOAD, qcomPerfdExecutor);
            regAction(ACTION_NAME_CPU_HIGHT_SPEED_FREQ, qcomPerfdExecutor);
            regAction(ACTION_MIN_PARTIAL_CPUS, qcomPerfdExecutor);
            regAction(ACTION_SCHED_BOOST, qcomPerfdExecutor);
            regAction(ACTION_KGSL_IDLE_TIMER, qcomPerfdExecutor);

            RefreshRateExecutor refreshRateExecutor = new RefreshRateExecutor();
            regAction(ACTION_NAME_REFRESH_RATE, refreshRateExecutor);
            CamBehaviorExecutor camBehaviorExecutor = new CamBehaviorExecutor();
            regAction(ACTION_NAME_PREVIEW_FPS, camBehaviorExecutor);
            WriteFileExecutor writeFileExecutor = new WriteFileExecutor();
            regAction(ACTION_NAME_WRITE_FILE, writeFileExecutor);

            DebugExecutor debugExecutor = new DebugExecutor();
            regAction(ACTION_NAME_LOGLEVEL, debugExecutor);

            // One SelfSettingExecutor handles the decision period, the self log switch and the
            // feature switches.
            SelfSettingExecutor selfSettingExecutor = new SelfSettingExecutor();

            regAction(ACTION_NAME_DECISION_PERIOD, selfSettingExecutor);
            regAction(ACTION_NAME_SELF_LOG, selfSettingExecutor);
            regAction(ACTION_NAME_SELF_FEATURE_ENABLE, selfSettingExecutor);

            regAction(ACTION_NAME_CAMERA_PREVIEW_FPS, new CameraPreviewFpsExecutor());
            regAction(ACTION_NAME_CAMERA_PERF_MODE, new CameraPerfModeExecutor());
            regAction(ACTION_NAME_SKY_NET_SWITCH, new SkyNetSwitchExecutor());
            regAction(ACTION_NAME_COMPRESS_MEMORY, new CompressMemoryExecutor());
            regAction(ACTION_NAME_THERMALBOOST, new QcomThermalBoostExecutor());
            // Six monitor-setting action names share this one FunctionsSwitchExecutor.
            FunctionsSwitchExecutor functionsSwitchExecutor = new FunctionsSwitchExecutor();
            regAction(ACTION_NAME_SKIN_TEMP_MONITOR_SETTING, functionsSwitchExecutor);
            regAction(ACTION_NAME_MEMORY_INFO_MONITOR_SETTING, functionsSwitchExecutor);
            regAction(ACTION_NAME_MOTION_STATE_MONITOR_SETTING, functionsSwitchExecutor);
            regAction(ACTION_NAME_CPU_LOADING_MONITOR_SETTING, functionsSwitchExecutor);
            regAction(ACTION_NAME_LAYER_FPS_SETTING, functionsSwitchExecutor);
            regAction(ACTION_NAME_PROC_STATE_SETTING, functionsSwitchExecutor);
            regAction(ACTION_NAME_CPU_ISOLATION, new CpuIsolationExecutor());
            regAction(ACTION_NAME_CAPTURE_TRACE, new CaptureTraceExecutor());
            regAction(ACTION_NAME_DUMP_NODEPI, new PreviewNodePIExecutor());

            regAction(ACTION_NAME_DRIVER_SWITCHES, new DriverSwitchesExecutor());
            regAction(ACTION_NAME_GC, new GcExecutor());

            regAction(ACTION_DROP_FRAME_COEFF, new DropFrameCoeffExecutor());
            regAction(ACTION_Set_MFNR_NUM, new SetMfnrNumExecutor());
            regAction(ACTION_INTENT_CONFIG, new ExternalConfigExecutor());

            regAction(ACTION_INHIBIT, new InhibitExecutor());
            // Replaces the WriteFileExecutor put under "writeFile" a few lines up, since
            // ACTION_SYS_WRITE_FILE has the same value.
            regAction(ACTION_SYS_WRITE_FILE, new SystemWriteExecutor());
            regAction(ACTION_CPUSHARE, new CpushareExecutor());
            regAction(ACTION_MEM_WATER_MARK, new MemWaterMarkExecutor());
            regAction(ACTION_PROP, new PropExecutor());


            regAction(ACTION_VIPTASK, new VipTaskExecutor());
        }

    }

    /**
     * Conditions are registered before actions; both must be in place before any parse hook or
     * publish method runs.
     */
    public static void regAllTools() {
        regAllConditions();
        regAllActions();
    }

    /**
     * Builds a fresh Attr for a condition name by calling the no-argument constructor of the
     * registered class through reflection. For example, "skinTemp" yields a new SkinTempAtrr whose
     * name, value and tag are set before init runs, so init can read them. An unknown name returns
     * null, and so does any exception (a missing constructor, or a failure inside a setter or
     * init), after its stack trace is printed; callers must handle null.
     */
    public static Attr createAttrByName(String nameAttr, String value, XmlTag xmlTag) {

        try {
            MonitorClsStruct monitor = sAllAttrClasses.get(nameAttr);
            if (monitor != null) {
                Class<? extends Attr> cls = monitor.mClsAttr;
                CamLog.i(TAG, "=========>createAttrByName:" + nameAttr + " value:" + value + " cls:" + cls);
                // getDeclaredConstructor() finds the constructor with no parameters whatever its
                // visibility, but newInstance still throws if that constructor is not accessible
                // from here. That throw lands in the catch below and the method returns null.
                Attr attr = cls.getDeclaredConstructor().newInstance();
                attr.setName(nameAttr);
                attr.setValue(value);
                attr.setXmlTag(xmlTag);
                // init runs last, after name, value and tag are set.
                attr.init();
                return attr;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Gives each distinct monitor one onStartParse call, then posts the parse-start event.
     * Executors get no start hook here.
     */
    public static void onStartParse() {

        // A monitor shared by several names, such as the UIStateMonitor under seven keys, would
        // otherwise be started several times. The set limits it to one call.
        HashSet<IMonitor> startSet = new HashSet<>();
        for (Map.Entry<String, MonitorClsStruct> entry : sAllAttrClasses.entrySet()) {
            MonitorClsStruct monitorClsStruct = entry.getValue();
            if (startSet.contains(monitorClsStruct.mMonitor)) {
                continue;
            }
            startSet.add(monitorClsStruct.mMonitor);
            monitorClsStruct.mMonitor.onStartParse();
        }

        // Reuses a pooled EventMessage when the pool returns one and otherwise allocates a new
        // one; only the what field is set before posting.
        EventMessage eventMessage = ObjectPool.obtain(EventMessage.class);
        if (eventMessage == null) {
            eventMessage = new EventMessage();
        }
        // start-parse event
        eventMessage.what = EventWhat.WHAT_POLICY_FILE_PARSE_START;
        CameraMindContext.getEventBus().post(eventMessage);

    }

    /**
     * Forwards one parsed tag to every monitor and executor. A null tag returns at once. Unlike
     * the other hooks, neither loop dedupes, so a handler registered under n names receives the
     * same tag n times and must tolerate repeats.
     */
    public static void onTagTakePosition(XmlTag xmlTag) {
        if (xmlTag == null) {
            return;
        }

        for (Map.Entry<String, MonitorClsStruct> entry : sAllAttrClasses.entrySet()) {
            MonitorClsStruct monitorClsStruct = entry.getValue();
            monitorClsStruct.mMonitor.onTagTakePosition(xmlTag);
        }

        // Null map values are skipped. No lock is taken for this walk, unlike the executor
        // snapshots elsewhere.
        for (Map.Entry<String, IExecutor> entry : sAllExecutor.entrySet()) {
            if (entry.getValue() == null) {
                continue;
            }
            entry.getValue().onTagTakePosition(xmlTag);
        }

    }

    /**
     * Finishes a parse in a fixed order: monitors end first, then the action map is reshaped from
     * the "opcode" config, then each distinct executor ends. After that, aliases from
     * "actionAlias" are added and the parse-end event is posted. Aliases are added after executor
     * onEndParsed, but they point to instances that already ended, so no extra call is needed.
     */
    public static void onEndParsed() {

        HashSet<IMonitor> endSet = new HashSet<>();
        for (Map.Entry<String, MonitorClsStruct> entry : sAllAttrClasses.entrySet()) {
            MonitorClsStruct monitorClsStruct = entry.getValue();
            if (endSet.contains(monitorClsStruct.mMonitor)) {
                continue;
            }
            endSet.add(monitorClsStruct.mMonitor);
            monitorClsStruct.mMonitor.onEndParsed();
        }

        // May be null; the branch below then skips adding names, and every default perfd key
        // except minNumCores is removed.
        Config config = PolicyEngine.getInstance().getConfig("opcode");
        synchronized (sAllExecutor) {
            // The executor bound to minNumCores, normally the shared QcomPerfdExecutor. If the key
            // is missing, a fresh unregistered instance is used, no existing key matches it, and
            // defSet starts empty.
            IExecutor defaultExe = sAllExecutor.getOrDefault(ACTION_NAME_CPU_MIN_CORE, new QcomPerfdExecutor());
            // defSet first collects every key currently bound to the default executor. Each opcode
            // item found in it is taken out (kept), and what remains at the end is removed from
            // the map. Example: if the opcode config lists "cpuMaxFreq" and "fooOp", then
            // cpuMaxFreq stays, fooOp is newly bound to the default executor, and keys such as
            // gpuMaxFreq or schedBoost are dropped.
            HashSet<String> defSet = new HashSet<>();
            for (Map.Entry<String, IExecutor> entry : sAllExecutor.entrySet()) {
                if (defaultExe == entry.getValue()) {
                    defSet.add(entry.getKey());
                }
            }

            if (config != null) {
                ArrayList<Item> items = config.getItems();
                for (Item item : items) {
                    // A repeated item name is no longer in defSet on its second pass, so it falls
                    // through to regAction. That rebinds the same executor and changes nothing.
                    if (defSet.contains(item.getItemName())) {
                        defSet.remove(item.getItemName());
                        continue;
                    }
                    // Binds any opcode item name not already on the default executor to it. This
                    // includes a name currently held by another executor, which is overwritten.
                    regAction(item.getItemName(), defaultExe);
                }
            }

            // minNumCores is always kept, so the default executor stays reachable by that key on
            // the next parse.
            defSet.remove(ACTION_NAME_CPU_MIN_CORE);
            for (String name : defSet) {
                sAllExecutor.remove(name);
            }
        }

        // Collects distinct executors under the lock, then calls onEndParsed on them outside it. A
        // long-running or re-entrant hook then cannot hold up or deadlock other users of
        // sAllExecutor.
        HashSet<IExecutor> endSet2 = new HashSet<>();

        synchronized (sAllExecutor) {
            for (IExecutor iExecutor : sAllExecutor.values()) {
                if (endSet2.contains(iExecutor)) {
                    continue;
                }
                endSet2.add(iExecutor);
            }
        }

        for (IExecutor exe : endSet2) {
            exe.onEndParsed();
        }

        // Obtained here but only filled and posted after the alias step.
        EventMessage eventMessage = ObjectPool.obtain(EventMessage.class);
        if (eventMessage == null) {
            eventMessage = new EventMessage();
        }

        /*action alias map set*/
        Config actionAliasConfig = PolicyEngine.getInstance().getConfig("actionAlias");
        // Each alias item's name must already be an action key; its value becomes a new key bound
        // to the same executor. For example, name "refreshRate" with value "fps" makes "fps" map
        // to the RefreshRateExecutor. Names that are not keys, and null values, are skipped.
        if (actionAliasConfig != null) {
            ArrayList<Item> items = actionAliasConfig.getItems();
            CamLog.d(TAG, "action alias items size:" + items.size());
            if (items != null) {
                for (int i = 0; i < items.size(); i++) {
                    Item item = items.get(i);
                    if (item != null) {
                        String alias = item.getItemName();
                        String name = item.getItemValue();
                        CamLog.d(TAG, "action alias " + alias + " - " + name);
                        // An alias pointing at a key removed just above by the opcode pruning is
                        // silently ignored. An alias value equal to an existing key replaces that
                        // key's executor.
                        if (sAllExecutor.containsKey(alias)) {
                            IExecutor executor = sAllExecutor.get(alias);
                            if (executor != null && name != null) {
                                sAllExecutor.put(name, executor);
                            }
                        }
                    }
                }
            }
        }

        // end-parsed event
        eventMessage.what = EventWhat.WHAT_POLICY_FILE_PARSE_END;
        // Posted only after the action map has its final opcode and alias entries.
        CameraMindContext.getEventBus().post(eventMessage);

    }

    /**
     * Registers each distinct monitor with the event bus once, even when it serves several
     * condition names.
     */
    public static void publishAllMonitors() {
        HashSet<IMonitor> pubSet = new HashSet<>();
        for (Map.Entry<String, MonitorClsStruct> entry : sAllAttrClasses.entrySet()) {
            MonitorClsStruct monitorClsStruct = entry.getValue();
            if (pubSet.contains(monitorClsStruct.mMonitor)) {
                continue;
            }
            pubSet.add(monitorClsStruct.mMonitor);
            CameraMindContext.getEventBus().register(monitorClsStruct.mMonitor);
        }
    }

    /**
     * Takes a deduplicated snapshot of executors under the map lock, then registers them with the
     * event bus outside it. Executors bound only by later map changes are not registered by this
     * call.
     */
    public static void publishAllExecutors() {
        HashSet<IExecutor> pubSet = new HashSet<>();

        synchronized (sAllExecutor) {
            for (IExecutor iExecutor : sAllExecutor.values()) {
                if (pubSet.contains(iExecutor)) {
                    continue;
                }
                pubSet.add(iExecutor);
            }
        }

        for (IExecutor iExecutor : pubSet) {
            CameraMindContext.getEventBus().register(iExecutor);
        }
    }

    /**
     * Prints every action key with its executor class, then each distinct executor's own dump,
     * then each distinct monitor's dump. An exception from one handler's dump is printed and
     * skipped, so the remaining handlers are still dumped.
     */
    public static void dump(PrintWriter pw) {
        pw.println("\n==================================== dump all executors=====================================");
        // Lists keys, so a shared executor appears once per name here but is dumped once in the
        // loop below.
        for (Map.Entry<String, IExecutor> entry : sAllExecutor.entrySet()) {
            String key = entry.getKey();
            IExecutor executor = entry.getValue();
            pw.println("Action :" + key + " : " + executor.getClass().getName());
        }


        HashSet<IExecutor> pubSet = new HashSet<>();
        synchronized (sAllExecutor) {
            for (IExecutor iExecutor : sAllExecutor.values()) {
                if (pubSet.contains(iExecutor)) {
                    continue;
                }
                pubSet.add(iExecutor);
            }
        }
        for (IExecutor iExecutor : pubSet) {
            try {
                iExecutor.dump(pw);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


        pw.println("\n==================================== dump all monitors=====================================");
        HashSet<IMonitor> dumpSet = new HashSet<>();
        // Monitors are deduplicated the same way as in onStartParse, so a shared monitor such as
        // the WindowMonitor is dumped once.
        for (Map.Entry<String, MonitorClsStruct> entry : sAllAttrClasses.entrySet()) {
            MonitorClsStruct monitorClsStruct = entry.getValue();
            if (dumpSet.contains(monitorClsStruct.mMonitor)) {
                continue;
            }
            dumpSet.add(monitorClsStruct.mMonitor);
            try {
                monitorClsStruct.mMonitor.dump(pw);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
