/*
 * Keeps the stream sizes the camera server last configured and answers whether a stream of a given
 * usage falls in an area range, either on any camera or only on the configured front or rear ids.
 * onMessageEvent rebuilds the per-camera lists from a config-stream message and asks the policy
 * engine to adjust. match turns a ResolutionAttr into a call to find, which scans those lists.
 * mResolutions is the only state, shared by the event handler, match and dump.
 */
package com.xiaomi.cameramind.intentaware.monitor;

import com.xiaomi.cameramind.CamLog;
import com.xiaomi.cameramind.eventbus.Subscribe;
import com.xiaomi.cameramind.eventbus.ThreadMode;
import com.xiaomi.cameramind.intentaware.PolicyEngine;
import com.xiaomi.cameramind.intentaware.WhatDefine;
import com.xiaomi.cameramind.intentaware.message.SocketMessage;
import com.xiaomi.cameramind.intentaware.monitor.attrs.ResolutionAttr;
import com.xiaomi.cameramind.intentaware.xml.Attr;
import com.xiaomi.cameramind.intentaware.xml.Item;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResolutionMonitor extends BaseMonitor {
    public static final String TAG = "ResolutionMonitor";

    /**
     * Maps the camera_id of each config-stream message to one ResolutionItem per stream; a key
     * stays once added, and cameras from earlier messages only have their lists emptied.
     */
    private HashMap<String, ArrayList<ResolutionItem>> mResolutions = new HashMap<>();

    /**
     * Returns the value of the camera_id_name config item for idName, or null when it is not
     * configured. find treats the value as bracketed ids, so a value of "[0][2]" selects streams
     * of cameras 0 and 2.
     */
    private String getCamIdStr(String idName) {
        Item configItem = PolicyEngine.getInstance().getConfigItem("camera_id_name", idName);
        if (configItem == null) return null;
        String camIdStr = configItem.getItemValue();
        return camIdStr;
    }

    /**
     * Picks a usage (video or preview) and a camera filter from the attribute name. The plain
     * names search every camera, and the front and rear names restrict the search to the
     * configured ids, failing when no id is configured. The left and right areas become find's
     * inclusive lower and exclusive upper bound; an unknown name never matches.
     */
    @Override
    public boolean match(Attr attr) {
        if (!(attr instanceof ResolutionAttr)) return false;
        CamLog.d(TAG, "match be called");

        ResolutionAttr resolutionAttr = (ResolutionAttr) attr;
        if (resolutionAttr.getName().equals("videoResolution")) {
            CamLog.d(TAG, "match ATTR_NAME_RESOLUTION_VIDEO");
            return find(null, "video", resolutionAttr.getLeftArea(), resolutionAttr.getRightArea());
        } else if (resolutionAttr.getName().equals("frontVideoResolution")) {
            CamLog.d(TAG, "match ATTR_NAME_RESOLUTION_VIDEO_FRONT");
            String camIdStr = getCamIdStr("front");
            if (camIdStr == null) {
                CamLog.d(TAG, "not found CAMERA_ID_FRONT");
                return false;
            }
            return find(camIdStr, "video", resolutionAttr.getLeftArea(), resolutionAttr.getRightArea());
        } else if (resolutionAttr.getName().equals("rearVideoResolution")) {
            CamLog.d(TAG, "match ATTR_NAME_RESOLUTION_VIDEO_REAR");
            String camIdStr = getCamIdStr("rear");
            if (camIdStr == null) {
                CamLog.d(TAG, "not found CAMERA_ID_REAR");
                return false;
            }
            return find(camIdStr, "video", resolutionAttr.getLeftArea(), resolutionAttr.getRightArea());
        } else if (resolutionAttr.getName().equals("previewResolution")) {
            CamLog.d(TAG, "match ATTR_NAME_RESOLUTION_PREVIEW");
            return find(null, "preview", resolutionAttr.getLeftArea(), resolutionAttr.getRightArea());
        } else if (resolutionAttr.getName().equals("frontPreviewResolution")) {
            CamLog.d(TAG, "match ATTR_NAME_RESOLUTION_PREVIEW_FRONT");
            String camIdStr = getCamIdStr("front");
            if (camIdStr == null) {
                CamLog.d(TAG, "not found CAMERA_ID_FRONT");
                return false;
            }
            return find(camIdStr, "preview", resolutionAttr.getLeftArea(), resolutionAttr.getRightArea());
        } else if (resolutionAttr.getName().equals("rearPreviewResolution")) {
            CamLog.d(TAG, "match ATTR_NAME_RESOLUTION_PREVIEW_REAR");
            String camIdStr = getCamIdStr("rear");
            if (camIdStr == null) {
                CamLog.d(TAG, "not found CAMERA_ID_REAR");
                return false;
            }
            return find(camIdStr, "preview", resolutionAttr.getLeftArea(), resolutionAttr.getRightArea());
        } else {
            CamLog.d(TAG, "not match!");
            return false;
        }
    }

    /**
     * Handles only config-stream messages, returning true for them and false otherwise. Every
     * camera's list is emptied first, so afterwards only the camera in this message has streams
     * and earlier cameras can no longer match.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND_ORDER)
    public boolean onMessageEvent(SocketMessage message) {
        if (message.getWhat() == WhatDefine.WHAT_CAMERA_SERVER_CONFIG_STREAM) {
            //clear all
            for (Map.Entry<String, ArrayList<ResolutionItem>> item : mResolutions.entrySet()) {
                if (item.getValue() != null) {
                    item.getValue().clear();
                }
            }
            JSONArray jStreams = message.getData().optJSONArray("streams");
            // A missing camera_id gives the empty string from optString, so those streams are
            // stored under the key "".
            String cameraId = message.getData().optString("camera_id");
            ArrayList<ResolutionItem> items = mResolutions.get(cameraId);
            if (items == null) {
                items = new ArrayList<>();
                mResolutions.put(cameraId, items);
            } else {
                items.clear();
            }

            for (int i = 0; i < jStreams.length(); i++) {
                // An entry that is not a JSON object is logged and skipped while the rest are
                // still stored; missing usage, width or height default to an empty string and
                // zero.
                try {
                    JSONObject jStream = jStreams.getJSONObject(i);
                    String usage = jStream.optString("usage");
                    int width = jStream.optInt("width");
                    int height = jStream.optInt("height");
                    update(items, cameraId, usage, width, height);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            // Called only once the list is complete, so any matching the adjustment triggers sees
            // the whole new configuration.
            PolicyEngine.getInstance().adjust("configstream");
            addStatistics("DataUpdate");
            return true;
        }

        return false;
    }

    /**
     * Appends one item and caches its pixel area, e.g. 1920 x 1080 gives 2073600; a null cameraId
     * adds nothing.
     */
    private void update(ArrayList<ResolutionItem> items, String cameraId, String usage, int width, int height) {
        if (cameraId == null) return;

        CamLog.d(TAG, "update cameraId:" + cameraId + " usage:" + usage + " width:" + width + " height:" + height);
        ResolutionItem item = new ResolutionItem();
        item.cameraId = cameraId;
        item.usage = usage;
        item.width = width;
        item.height = height;
        item.area = width * height;
        items.add(item);
    }

    /**
     * Returns true at the first item in any camera's list that fits, so map order affects only the
     * logging. An item fits when its area is in [minArea, maxArea), its usage equals usage unless
     * usage is null, and, unless cameraId is null, its bracketed id occurs in cameraId. Bounds
     * 2073600 and 8294400 accept a 1920x1080 stream but not a 3840x2160 one, whose area equals the
     * upper bound.
     */
    private boolean find(String cameraId, String usage, long minArea, long maxArea) {
        for (Map.Entry<String, ArrayList<ResolutionItem>> entry : mResolutions.entrySet()) {
            ArrayList<ResolutionItem> items = entry.getValue();
            for (int i = 0; i < items.size(); i++) {
                ResolutionItem current = items.get(i);
                CamLog.d(TAG, "camid: " + entry.getKey() + ", item: " + current);
                CamLog.d(TAG, "'" + cameraId + "' == '" + current.cameraId + "'  '" + usage + "' == '" + current.usage + "' ");
                if (cameraId == null) {
                    if (usage != null) {
                        CamLog.d(TAG, "no care camera, care usage, current:" + current.toString() + " minArea:" + minArea + " maxArea:" + maxArea);
                        if (usage.equals(current.usage) && minArea <= current.area && current.area < maxArea) {
                            CamLog.d(TAG, "1 matched!");
                            return true;
                        }
                    } else {
                        CamLog.d(TAG, "no care camera, no care usage, current:" + current.toString() + " minArea:" + minArea + " maxArea:" + maxArea);
                        if (minArea <= current.area && current.area < maxArea) {
                            CamLog.d(TAG, "2 matched!");
                            return true;
                        }
                    }
                } else {
                    if (usage != null) {
                        CamLog.d(TAG, "care camera, care usage, current:" + current.toString() + " minArea:" + minArea + " maxArea:" + maxArea);
                        // Substring test on brackets: item camera "1" fits "[1][3]" but not
                        // "[11]", since "[1]" does not occur in "[11]".
                        if (cameraId.contains("[" + current.cameraId + "]") && usage.equals(current.usage) && minArea <= current.area && current.area < maxArea) {
                            CamLog.d(TAG, "3 matched!");
                            return true;
                        }
                    } else {
                        CamLog.d(TAG, "care camera, no care usage, current:" + current.toString() + " minArea:" + minArea + " maxArea:" + maxArea);
                        if (cameraId.contains("[" + current.cameraId + "]") && minArea <= current.area && current.area < maxArea) {
                            CamLog.d(TAG, "4 matched!");
                            return true;
                        }
                    }
                }
            }
        }

        CamLog.d(TAG, "not match!");
        return false;
    }

    /**
     * Prints each camera key under the base output, then its streams; a camera whose list was
     * emptied still prints its key with nothing below it.
     */
    @Override
    public void dump(PrintWriter writer) {
        super.dump(writer);

        for (Map.Entry<String, ArrayList<ResolutionItem>> entry : mResolutions.entrySet()) {
            ArrayList<ResolutionItem> items = entry.getValue();
            writer.println("        " + entry.getKey() + ":");
            for (int i = 0; i < items.size(); i++) {
                ResolutionItem item = items.get(i);
                writer.println("            cameraId:" + item.cameraId +
                        " usage:" + item.usage +
                        " width:" + item.width +
                        " height:" + item.height);
            }
        }
    }


    private class ResolutionItem {
        public String cameraId;
        public String usage;
        public int width = 0;
        public int height = 0;
        public int area = 0;

        @Override
        public String toString() {
            return " cameraId:" + cameraId +
                    " usage:" + usage +
                    " area:" + area +
                    " (" + width + "," + height + ")";
        }
    }
}
