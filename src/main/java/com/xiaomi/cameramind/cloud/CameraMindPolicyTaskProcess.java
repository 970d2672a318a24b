/*
 * Handles a cloud task that delivers a policy file. It checks the md5, path and url fields and
 * skips the download when the file under the data directory's intent_policy folder already has
 * that md5. Otherwise it downloads the url into a temp file in the cache, checks the file's md5
 * and hands it to the PolicyEngine for XML parsing. The boolean return and a message set in the
 * caller's ThreadLocal report the result; the task needs network but no camera provider restart.
 */
package com.xiaomi.cameramind.cloud;

import com.xiaomi.cameramind.CamLog;
import com.xiaomi.cameramind.CameraMindApplication;
import com.xiaomi.cameramind.intentaware.PolicyEngine;
import com.xiaomi.cameramind.intentaware.utils.FileUtil;
import com.xiaomi.cameramind.utils.MD5Utils;
import com.xiaomi.cameramind.utils.TextUtils;
import com.xiaomi.okdownload.DownloadTask;
import com.xiaomi.okdownload.core.cause.EndCause;
import com.xiaomi.okdownload.core.listener.DownloadListener2;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public class CameraMindPolicyTaskProcess implements TaskProcess {
    private static final String TAG = "CameraMindPolicyTaskProcess";
    private static final String POLICY_FILE_NAME = "intent_policy";

    @Override
    public boolean processed(JSONObject jsonObject, ThreadLocal<String> errorMessage) {
        String md5 = jsonObject.optString("md5", "");
        String path = jsonObject.optString("path", "");
        String url = jsonObject.optString("url", "");
        // All three fields are required; optString returns the empty default for a missing key, so
        // a missing key fails here.
        if (TextUtils.isEmpty(md5)
                || TextUtils.isEmpty(path)
                || TextUtils.isEmpty(url)) {
            CamLog.w(TAG, "Parameter illegal");
            errorMessage.set("Parameter illegal");
            return false;
        }
        File policyFile = new File(new File(CameraMindApplication.getContext().getDataDir(), POLICY_FILE_NAME), path);
        CamLog.i(TAG, "policyFile : " + policyFile.getAbsolutePath());
        // If the file already exists and hashes to the given md5, nothing is fetched and the task
        // counts as done.
        if (policyFile.exists()) {
            String policyFileMd5 = MD5Utils.getMD5(policyFile.getAbsolutePath());
            CamLog.i(TAG, "policyFileMd5 : " + policyFileMd5);
            if (!TextUtils.isEmpty(policyFileMd5)
                    && policyFileMd5.equals(md5)) {
                errorMessage.set(policyFile.getAbsolutePath() + " md5 equals was downloaded.");
                return true;
            }
        }
        String cacheDir = CameraMindApplication.getContext().getCacheDir().getAbsolutePath() + "/cammind_policy_tmp";
        CamLog.i(TAG, "cacheDir : " + cacheDir);
        try {
            File cacheFileDir = new File(cacheDir);
            // Earlier contents of the temp folder are cleared first, and the folder is created if
            // it no longer exists.
            FileUtil.deleteFolderFile(cacheFileDir);
            if (!cacheFileDir.exists()) {
                cacheFileDir.mkdirs();
            }
            File tmpOutFile = File.createTempFile("overlay_", ".tmp", cacheFileDir);
            CamLog.i(TAG, "tmpOutFile : " + tmpOutFile.getAbsolutePath());
            // The download writes to the temp file's name inside cacheDir, requires Wi-Fi, and
            // fetches again even if a completed copy exists; the long callback interval keeps
            // progress callbacks rare.
            DownloadTask task = new DownloadTask.Builder(url, cacheDir, tmpOutFile.getName())
                    .setMinIntervalMillisCallbackProcess(100000)
                    .setPassIfAlreadyCompleted(false)
                    .setAutoCallbackToUIThread(false)
                    .setWifiRequired(true)
                    .build();
            // An AtomicBoolean is used because the anonymous listener can only capture effectively
            // final locals; the flag is read right after execute returns, so this relies on
            // execute running the download on the calling thread.
            AtomicBoolean downloadSuccess = new AtomicBoolean(false);
            task.execute(new DownloadListener2() {
                @Override
                public void taskStart(DownloadTask task) {
                }

                @Override
                public void taskEnd(DownloadTask task, EndCause cause, Exception realCause) {
                    CamLog.i(TAG, "--taskEnd--" + task.getFilename() + ", cause : " + cause);
                    if (cause == EndCause.COMPLETED) {
                        downloadSuccess.set(true);
                    }
                }
            });
            CamLog.i(TAG, "downloadSuccess : " + downloadSuccess.get());
            if (downloadSuccess.get()) {
                String targetFileMd5 = MD5Utils.getMD5(tmpOutFile.getAbsolutePath());
                boolean md5Equal = md5.equals(targetFileMd5);
                // The parse call comes before delete because it reads the temp file; the file is
                // deleted whether or not the hash matched.
                if (md5Equal) {
                    PolicyEngine.getInstance().tryParseXml(null, tmpOutFile.getAbsolutePath());
                }
                tmpOutFile.delete();
                errorMessage.set("Download success, md5Equal : " + md5Equal);
                return md5Equal;
            } else {
                errorMessage.set("Download failed.");
                tmpOutFile.delete();
                return false;
            }
        } catch (Exception e) {
            CamLog.w(TAG, "process", e);
            errorMessage.set("Download failed " + e.getMessage());
            return false;
        }
    }

    @Override
    public boolean isNeedRestartCameraProvider() {
        return false;
    }

    @Override
    public boolean isNeedNetwork() {
        return true;
    }
}
