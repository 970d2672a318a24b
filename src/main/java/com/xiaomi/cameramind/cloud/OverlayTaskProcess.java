/*
 * Ensures that the file named by a task's relative path, MD5 and URL exists with that MD5 under
 * the vendor camera overlay directory. A path that resolves outside that directory is refused. A
 * file already present with a matching MD5 ends the task without downloading. Otherwise the file
 * is fetched over Wi-Fi into a cleared cache folder and copied into place only if its MD5 matches,
 * and every entry under the overlay directory is then made world-readable and executable. Status
 * text for the caller is left in the ThreadLocal message.
 */
package com.xiaomi.cameramind.cloud;

import com.xiaomi.cameramind.CamLog;
import com.xiaomi.cameramind.CameraMindApplication;
import com.xiaomi.cameramind.intentaware.utils.FileUtil;
import com.xiaomi.cameramind.utils.MD5Utils;
import com.xiaomi.cameramind.utils.TextUtils;
import com.xiaomi.okdownload.DownloadTask;
import com.xiaomi.okdownload.core.cause.EndCause;
import com.xiaomi.okdownload.core.listener.DownloadListener2;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public class OverlayTaskProcess implements TaskProcess {

    private static final String TAG = "OverlayTaskProcess";

    private static final String KEY_OVERLAY_DIR = "/data/vendor/camera/overlay";

    @Override
    public boolean processed(JSONObject params, ThreadLocal<String> message) {
        // Missing keys default to empty strings, so absent and empty values are both refused by
        // the check below.
        String path = params.optString(KEY_PATH, "");
        String md5 = params.optString(KEY_MD5, "");
        String url = params.optString(KEY_URL, "");

        if (TextUtils.isEmpty(md5) || TextUtils.isEmpty(path) || TextUtils.isEmpty(url)) {
            CamLog.w(TAG, "Parameter illegal");
            message.set("Parameter illegal");
            return false;
        }

        File targetFile = new File(KEY_OVERLAY_DIR, path);
        // Canonical resolution follows .. and symlinks: for example path "../x" becomes
        // /data/vendor/camera/x and is refused.
        if (!isInsideDir(new File(KEY_OVERLAY_DIR), targetFile)) {
            CamLog.w(TAG, "Parameter illegal");
            message.set("Parameter illegal");
            return false;
        }

        CamLog.i(TAG, "targetFile : " + targetFile.getAbsolutePath());
        if (targetFile.exists()) {
            String fileMd5 = MD5Utils.getMD5(targetFile.getAbsolutePath());
            CamLog.i(TAG, "fileMd5 : " + fileMd5);
            CamLog.i(TAG, "md5 : " + md5);
            // Exact string match, so the expected MD5 must use the same letter case as the
            // MD5Utils output; a mismatch falls through to a fresh download that replaces the
            // file.
            if (fileMd5 != null && fileMd5.equals(md5)) {
                message.set(targetFile.getAbsolutePath() + " md5 equals was downloaded.");
                return true;
            }
        } else {
            CamLog.i(TAG, "targetFile not exists.");
        }

        String cacheDirPath = CameraMindApplication.getContext().getCacheDir().getAbsolutePath() + "/overlay_tmp";
        CamLog.i(TAG, "cacheDir : " + cacheDirPath);

        try {
            File cacheDir = new File(cacheDirPath);
            // Clears leftovers from earlier runs; the exists check recreates the folder if the
            // delete removed it too.
            FileUtil.deleteFolderFile(cacheDir);
            if (!cacheDir.exists()) {
                cacheDir.mkdirs();
            }

            File tmpOutFile  = File.createTempFile("overlay_", ".tmp", cacheDir);

            CamLog.i(TAG, "tmpOutFile : " + tmpOutFile.getAbsolutePath());

            // Progress callbacks are throttled to one per 100 seconds because the listener does
            // not use them, and without Wi-Fi the task ends with a cause other than COMPLETED.
            DownloadTask task = new DownloadTask.Builder(url, cacheDirPath, tmpOutFile.getName())
                    .setMinIntervalMillisCallbackProcess(100000)
                    .setPassIfAlreadyCompleted(false)
                    .setAutoCallbackToUIThread(false)
                    .setWifiRequired(true)
                    .build();
            AtomicBoolean downloadSuccess = new AtomicBoolean(false);

            task.execute(new DownloadListener2() {
                @Override
                public void taskStart(DownloadTask task) {
                }

                @Override
                public void taskEnd(DownloadTask task, EndCause cause,
                                    Exception realCause) {
                    CamLog.i(TAG, "--taskEnd--" + task.getFilename() + ", cause : " + cause);
                    if (cause == EndCause.COMPLETED) {
                        downloadSuccess.set(true);
                    }
                }
            });

            // The flag is read as soon as execute returns, so this relies on execute finishing the
            // whole download on the calling thread.
            CamLog.i(TAG, "downloadSuccess : " + downloadSuccess.get());
            if (downloadSuccess.get()) {
                if (!targetFile.getParentFile().exists()) {
                    targetFile.getParentFile().mkdirs();
                }
                String tmpFileMd5 = MD5Utils.getMD5(tmpOutFile.getAbsolutePath());
                boolean md5Equals = md5.equals(tmpFileMd5);
                // Short-circuit: a downloaded file with a different MD5 is never copied, so any
                // existing target stays untouched.
                boolean cpSuccess = md5Equals && FileUtil.copyFile(tmpOutFile, targetFile);
                CamLog.i(TAG, "cpSuccess : " + cpSuccess + ", md5Equals : " + md5Equals);
                message.set("cpSuccess : " + cpSuccess + ", md5Equals : " + md5Equals);
                tmpOutFile.delete();
                // Runs even when the copy was skipped, and covers every entry in the overlay
                // directory, not only the new file.
                setDirFilesReadablePermission(new File(KEY_OVERLAY_DIR));
                return cpSuccess && md5Equals;
            } else {
                message.set("Download failed.");
            }

            tmpOutFile.delete();
        } catch (Exception e) {
            CamLog.w(TAG, "process", e);
            message.set("Download failed." + e.getMessage());
        }
        return false;
    }

    @Override
    public boolean isNeedRestartCameraProvider() {
        // Always true, so every overlay task asks for a camera provider restart, even one that
        // found the file already in place.
        return true;
    }

    @Override
    public boolean isNeedNetwork() {
        return true;
    }

    private static boolean isInsideDir(File baseDir, File file) {
        try {
            String basePath = baseDir.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            // Appending the separator keeps a sibling such as /data/vendor/camera/overlay2 from
            // matching and refuses the directory itself; an IOException while resolving counts as
            // outside.
            return filePath.startsWith(basePath + File.separator);
        } catch (IOException e) {
            CamLog.w(TAG, "resolve path", e);
            return false;
        }
    }

    /**
     * Only the children are changed; the overlay directory's own permissions stay as they are.
     */
    private void setDirFilesReadablePermission(File file) {
        if (!file.exists()) {
            return;
        }

        if (file.isDirectory()) {
            File[] fs = file.listFiles();
            if (fs != null && fs.length > 0) {
                for (File f : fs) {
                    setReadablePermission(f);
                }
            }
        }
    }

    private void setReadablePermission(File file) {
        if (!file.exists()) {
            return;
        }
        if (file.isDirectory()) {
            File[] fs = file.listFiles();
            if (fs != null && fs.length > 0) {
                for (File f : fs) {
                    setReadablePermission(f);
                }
            }
        }
        // ownerOnly false grants the bit to everyone. Entries are handled depth first, children
        // before their directory, and a failure is only logged while the walk continues.
        boolean readableRet = file.setReadable(true, false);
        boolean executableRet = file.setExecutable(true, false);
        if (!readableRet || !executableRet) {
            CamLog.w(TAG, "set " + file.getAbsolutePath() + " permission failed.");
        }
    }
}
