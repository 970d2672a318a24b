/*
 * Builds key/value config messages for the camera provider process from an action's attributes,
 * merged with a HAL logging mode that shell events can force open or closed. doAction only
 * remembers the action; finish publishes its attributes, or none when no action came, and then
 * clears it. publishMessage adds the log keys for the current mode. postMessage applies a
 * system-property override to the androidLog level and drops any message whose data equals the
 * last one posted. onMessageEvent runs asynchronously, stores the new mode and asks PolicyEngine
 * to adjust.
 */
package com.xiaomi.cameramind.intentaware.executor;

import android.os.SystemProperties;

import com.xiaomi.cameramind.CamLog;
import com.xiaomi.cameramind.CameraMindContext;
import com.xiaomi.cameramind.CatchLogReceiver;
import com.xiaomi.cameramind.eventbus.Subscribe;
import com.xiaomi.cameramind.eventbus.ThreadMode;
import com.xiaomi.cameramind.intentaware.PolicyEngine;
import com.xiaomi.cameramind.intentaware.WhatDefine;
import com.xiaomi.cameramind.intentaware.message.EventMessage;
import com.xiaomi.cameramind.intentaware.message.EventMessage.EventWhat;
import com.xiaomi.cameramind.intentaware.message.PublishSocketMessage;
import com.xiaomi.cameramind.intentaware.xml.Action;
import com.xiaomi.cameramind.intentaware.xml.Attr;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ExternalConfigExecutor extends BaseExecutor {
    public String TAG = "ExternalConfigExecutor";
    /**
     * Only its null or non-null state selects a branch in publishMessage; equality of contents is
     * checked in postMessage instead.
     */
    private List<Attr> mLastAttrs = new ArrayList<>();
    private Action mAction = null;
    /**
     * Written by onMessageEvent on an async thread and read during finish, hence volatile. In AUTO
     * mode no log keys are added, so the action's own attributes decide them.
     */
    private volatile int mShellHalLogConfig = EventWhat.WHAT_SHELL_HAL_LOG_AUTO;
    /**
     * Copy of the data last posted, used to suppress identical repeats. It is cleared when a
     * message with no data is recycled.
     */
    private final Map<String, Object> mLastPostMessage = new HashMap<>();
    /**
     * Message code used both as the message what and as its sticky type; the no-argument
     * constructor uses WHAT_CMD_SEND_INTENT_CONFIG.
     */
    private final int mWhat;
    private static final String KEY_STR_ANDROIDLOG = "androidLog";
    private static final String KEY_STR_OFFLINELOG = "offlineLog";
    private static final String KEY_STR_HALTRACE = "halTrace";
    
    public ExternalConfigExecutor() {
        this(WhatDefine.WHAT_CMD_SEND_INTENT_CONFIG);
    }

    public ExternalConfigExecutor(int what) {
        this.mWhat = what;
    }

    /**
     * Always returns true. A null action leaves any action already stored for this round in place.
     */
    public boolean doAction(Action action) {
        if (action == null) {
            return true;
        } else {
            this.mAction = action;
            return true;
        }
    }

    public void finish() {
        super.finish();
        if (this.mAction == null) {
            this.publishMessage(null);
        } else {
            this.publishMessage(this.mAction.getAttrs());
        }

        this.mAction = null;
    }

    @Subscribe(
            threadMode = ThreadMode.ASYNC
    )
    public boolean onMessageEvent(EventMessage message) {
        boolean result = false;
        switch(message.what) {
            case EventWhat.WHAT_SHELL_HAL_LOG_CLOSE:
            case EventWhat.WHAT_SHELL_HAL_LOG_OPEN:
            case EventWhat.WHAT_SHELL_HAL_LOG_AUTO:
                mShellHalLogConfig = message.what;
                // The reason is "shellhallogchange#" followed by the numeric what, so each mode
                // gives a distinct adjust reason.
                PolicyEngine.getInstance().adjust("shellhallogchange#" + message.what);
                result = true;
                break;
            default:
                break;

        }
        return result;
    }
    
    private int getHalLogConfigFlag() {
        int halLogConfig = this.mShellHalLogConfig;
        // While a bug report is running, the mode is forced to OPEN whatever the shell setting is.
        if (CatchLogReceiver.BugReportStart()){
            halLogConfig = EventWhat.WHAT_SHELL_HAL_LOG_OPEN;
        }
        return halLogConfig;
    }

    private void publishMessageByHalLogConfig(int halLogConfigFlag){
        PublishSocketMessage message;
        // In AUTO mode with no attributes nothing is posted, so mLastPostMessage keeps its
        // previous data.
        if (EventWhat.WHAT_SHELL_HAL_LOG_AUTO == halLogConfigFlag){
            return ;
        }

        message = PublishSocketMessage.obtain(mWhat);
        message.setProcessName("vendor.qti.camera.provider-service_64");
        message.setStickyType(mWhat);
        // OPEN sets all three keys to "1". CLOSE sets androidLog to "6" and the other two to "0",
        // before any property override in postMessage.
        if (EventWhat.WHAT_SHELL_HAL_LOG_OPEN == halLogConfigFlag) {
            message.putData(KEY_STR_ANDROIDLOG, "1");
            message.putData(KEY_STR_OFFLINELOG, "1");
            message.putData(KEY_STR_HALTRACE, "1");
        } else if (EventWhat.WHAT_SHELL_HAL_LOG_CLOSE == halLogConfigFlag) {
            message.putData(KEY_STR_ANDROIDLOG, "6");
            message.putData(KEY_STR_OFFLINELOG, "0");
            message.putData(KEY_STR_HALTRACE, "0");
        }
        postMessage(message);
    }

    private void publishMessage(List<Attr> attrs) {
        int halLogConfigFlag = this.getHalLogConfigFlag();
        PublishSocketMessage message;
        // Both non-null branches build the same message. Attributes called "name" are left out,
        // and the log keys are written after the attributes, so they override any attribute with
        // the same name.
        if (attrs == null && this.mLastAttrs == null) {
            publishMessageByHalLogConfig(halLogConfigFlag);
        } else if (attrs == null) {
            this.mLastAttrs = null;
            publishMessageByHalLogConfig(halLogConfigFlag);
        } else if (this.mLastAttrs == null) {
            this.mLastAttrs = attrs;
            message = PublishSocketMessage.obtain(this.mWhat);
            message.setProcessName("vendor.qti.camera.provider-service_64");
            message.setStickyType(this.mWhat);

            for (Attr attr : attrs) {
                if (!"name".equals(attr.getName())) {
                    message.putData(attr.getName(), attr.getValue());
                }
            }
            if (EventWhat.WHAT_SHELL_HAL_LOG_OPEN == halLogConfigFlag) {
                message.putData(KEY_STR_ANDROIDLOG, "1");
                message.putData(KEY_STR_OFFLINELOG, "1");
                message.putData(KEY_STR_HALTRACE, "1");
            } else if (EventWhat.WHAT_SHELL_HAL_LOG_CLOSE == halLogConfigFlag) {
                message.putData(KEY_STR_ANDROIDLOG, "6");
                message.putData(KEY_STR_OFFLINELOG, "0");
                message.putData(KEY_STR_HALTRACE, "0");
            }
            this.postMessage(message);
        } else {
            this.mLastAttrs = attrs;
            message = PublishSocketMessage.obtain(this.mWhat);
            message.setProcessName("vendor.qti.camera.provider-service_64");
            message.setStickyType(this.mWhat);

            for (Attr attr : attrs) {
                if (!"name".equals(attr.getName())) {
                    message.putData(attr.getName(), attr.getValue());
                }

            }

            if (EventWhat.WHAT_SHELL_HAL_LOG_OPEN == halLogConfigFlag) {
                message.putData(KEY_STR_ANDROIDLOG, "1");
                message.putData(KEY_STR_OFFLINELOG, "1");
                message.putData(KEY_STR_HALTRACE, "1");
            } else if (EventWhat.WHAT_SHELL_HAL_LOG_CLOSE == halLogConfigFlag) {
                message.putData(KEY_STR_ANDROIDLOG, "6");
                message.putData(KEY_STR_OFFLINELOG, "0");
                message.putData(KEY_STR_HALTRACE, "0");
            }
            this.postMessage(message);
        }
    }

    private void postMessage(PublishSocketMessage message) {
        if (message.getData() == null) {
            message.recycle();
            this.mLastPostMessage.clear();
        } else {
            // The androidLog value is replaced before the comparison, so the cache stores the
            // level actually posted.
            if (message.getData().containsKey("androidLog")) {
                message.putData("androidLog", this.getHalLogLevel(String.valueOf(message.getData().get("androidLog"))));
            }

            if (this.mLastPostMessage.equals(message.getData())) {
                message.recycle();
            } else {
                this.mLastPostMessage.clear();
                this.mLastPostMessage.putAll(message.getData());
                CameraMindContext.getEventBus().post(message);
            }
        }
    }

    private String getHalLogLevel(String androidLevel) {
        final String VENDOR_LOG_LEVEL = "persist.sys.miui.camera.cameramind.halloglevel";
        int level = SystemProperties.getInt(VENDOR_LOG_LEVEL, -1);
        CamLog.d(TAG, "getHalLogLevel level : " + level);
        // A property of 0 or less, or unset (read as -1), keeps the mode's level. For example,
        // property 3 with androidLog "6" posts "3".
        if (level <= 0) {
            return String.valueOf(androidLevel);
        }
        return String.valueOf(level);
    }
}
