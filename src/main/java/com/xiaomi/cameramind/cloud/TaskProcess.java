/*
 * Contract for one cloud task kind: process JSON parameters, leave status text in message, and
 * declare restart and network needs.
 */
package com.xiaomi.cameramind.cloud;

import org.json.JSONObject;

public interface TaskProcess {
    String KEY_WHAT = "what";
    String KEY_PATH = "path";
    String KEY_MD5 = "md5";
    String KEY_URL = "url";
    boolean processed(JSONObject params, ThreadLocal<String> message);

    boolean isNeedRestartCameraProvider();

    boolean isNeedNetwork();
}
