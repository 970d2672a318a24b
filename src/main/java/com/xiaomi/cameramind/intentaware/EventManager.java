/*
 * Keeps a timestamped set of event names that other code can query and expire. addEvent records or
 * refreshes an event with Utils.now(), match tests a pipe-separated list of names against the set,
 * and eraseEvent drops entries at or before a cutoff. All three lock on mEvents, so they can be
 * called from any thread.
 */
package com.xiaomi.cameramind.intentaware;

import android.util.ArrayMap;

import com.xiaomi.cameramind.intentaware.utils.Utils;
import com.xiaomi.cameramind.utils.TextUtils;

import java.util.Iterator;
import java.util.Map;

public class EventManager {

    public static final String EVENT_THUMBNAIL_CLICK = "thumbnailClick";
    public static final String EVENT_STR_CLICK_ACTION_DOWN = "clickActionDown";
    public static final String EVENT_ACTIVITY_LAUNCH = "activityLaunch";

    /**
     * These codes are plain strings, so they are stored and matched through the same map as the
     * named events.
     */
    public static final String EVENT_CODE_FIRST_FRAME_ARRIVE = "2001";
    public static final String EVENT_CODE_I_SWITCH_MODE = "2002";
    public static final String EVENT_CODE_SWITCH_CAMERA = "2003";
    public static final String EVENT_CODE_START_VIDEO_RECORD_BEGIN = "2004";
    public static final String EVENT_CODE_START_VIDEO_RECORD_END = "2005";
    public static final String EVENT_CODE_STOP_VIDEO_RECORD_BEGIN = "2006";
    public static final String EVENT_CODE_THUMBNAIL_UPDATE = "2007";
    public static final String EVENT_CODE_ON_SNAP_CLICK = "2008";
    public static final String EVENT_CODE_CLICK_ACTION_DOWN = "2009";
    public static final String EVENT_CODE_PREVIEW_IMAGE_SAVE = "2010";
    public static final String EVENT_CODE_FULL_IMAGE_SAVE = "2011";
    public static final String EVENT_CODE_IMAGE_UNIQUE_TITLE = "2012";
    public static final String EVENT_APP_UI_VIDEO_SETTING = "2013";
    public static final String EVENT_CODE_THUMBNAIL_CLICK = "2014";

    public static final String EVENT_CAMERA_MODE_TOGGLE = "cameraModeToggle";
    public static final String EVENT_APP_LAUNCH = "appLaunch";


    /**
     * Maps an event name to the time of its latest addEvent call.
     */
    private final ArrayMap<String, Long> mEvents = new ArrayMap<>();
    private static final EventManager INSTANCE = new EventManager();

    private EventManager() {
    }

    public static EventManager getInstance() {
        return INSTANCE;
    }

    public void addEvent(String event) {
        synchronized (mEvents) {
            // put replaces any earlier time, so a repeated event keeps only its latest timestamp.
            mEvents.put(event, Utils.now());
        }
    }

    public boolean match(String event) {
        if (TextUtils.isEmpty(event)) {
            return false;
        }
        // The pipe is escaped because split takes a regex; e.g. "2008|appLaunch" matches if either
        // name is present.
        String[] events = event.split("\\|");
        synchronized (mEvents) {
            if (mEvents.isEmpty()) {
                return false;
            }
            for (String e : events) {
                if (mEvents.containsKey(e)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The cutoff is inclusive and must come from the same clock as Utils.now(); e.g. an event
     * added at 100 is removed by eraseEvent(100) but kept by eraseEvent(99).
     */
    public void eraseEvent(long time) {
        synchronized (mEvents) {
            // Removal goes through the iterator, so the map is not modified behind the loop's
            // back.
            Iterator<Map.Entry<String, Long>> it = mEvents.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, Long> entry = it.next();
                long value = entry.getValue();
                if (value <= time) {
                    it.remove();
                }
            }
        }
    }
}
