/*
 * Handles a cloud task that deletes the file or folder named by the path field beneath the camera
 * overlay directory, after checking that the resolved path stays inside that directory. It needs
 * no network and reports that the camera provider needs a restart.
 */
package com.xiaomi.cameramind.cloud;

import com.xiaomi.cameramind.CamLog;
import com.xiaomi.cameramind.intentaware.utils.FileUtil;
import com.xiaomi.cameramind.utils.TextUtils;

import java.io.File;
import java.io.IOException;

import org.json.JSONObject;

public class ClearOverlayTaskProcess implements TaskProcess {
    private static final String TAG = "ClearOverlayTaskProcess";
    private static final String KEY_OVERLAY_DIR = "/data/vendor/camera/overlay";

    @Override
    public boolean processed(JSONObject jsonObject, ThreadLocal<String> errorMessage) {
        String path = jsonObject.optString("path");
        if (TextUtils.isEmpty(path)) {
            CamLog.w(TAG, "Parameter illegal");
            errorMessage.set("Parameter illegal");
            return false;
        }
        File file = new File(KEY_OVERLAY_DIR, path);
        // getCanonicalPath resolves ".." and symlinks, so path "../x" becomes
        // /data/vendor/camera/x and is rejected; "." becomes the overlay directory itself, which
        // lacks the trailing separator, so that directory cannot be removed either.
        if (!isInsideOverlayDir(file)) {
            CamLog.w(TAG, "Parameter illegal");
            errorMessage.set("Parameter illegal");
            return false;
        }
        if (file.exists()) {
            boolean delRet = FileUtil.deleteFolder(file);
            CamLog.i(TAG, "del file " + file.getAbsolutePath() + ", ret : " + delRet);
            errorMessage.set("del file " + file.getAbsolutePath() + ", ret : " + delRet);
        } else {
            errorMessage.set("File " + file.getAbsolutePath() + " not exists.");
        }
        // True here means the path was accepted; a failed delete or a missing file still returns
        // true, with the outcome only in the message.
        return true;
    }

    private static boolean isInsideOverlayDir(File file) {
        try {
            String base = new File(KEY_OVERLAY_DIR).getCanonicalPath();
            return file.getCanonicalPath().startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public boolean isNeedRestartCameraProvider() {
        return true;
    }

    @Override
    public boolean isNeedNetwork() {
        return false;
    }
}
