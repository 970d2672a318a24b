/*
 * Stand-in for com.xiaomi.okdownload.DownloadTask (see OkDownloadInitializer): downloads one URL
 * into a file with OkHttp, on the calling thread, and tells the listener how it ended.
 */
package com.xiaomi.okdownload;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import com.xiaomi.okdownload.core.Util;
import com.xiaomi.okdownload.core.cause.EndCause;
import com.xiaomi.okdownload.core.listener.DownloadListener2;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class DownloadTask {
    private static final String TAG = "DownloadTask";
    private static final OkHttpClient CLIENT = new OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(45, TimeUnit.SECONDS)
            .build();

    private final String mUrl;
    private final File mFile;
    private final boolean mPassIfAlreadyCompleted;
    private final boolean mWifiRequired;

    private DownloadTask(Builder builder) {
        mUrl = builder.mUrl;
        mFile = new File(builder.mParentPath, builder.mFilename);
        mPassIfAlreadyCompleted = builder.mPassIfAlreadyCompleted;
        mWifiRequired = builder.mWifiRequired;
    }

    public String getFilename() {
        return mFile.getName();
    }

    /** Downloads on the calling thread; the listener has been told the end when this returns. */
    public void execute(DownloadListener2 listener) {
        listener.taskStart(this);
        if (mPassIfAlreadyCompleted && mFile.length() > 0) {
            listener.taskEnd(this, EndCause.COMPLETED, null);
            return;
        }
        try {
            if (mWifiRequired && !isWifi(OkDownloadInitializer.context)) {
                throw new IOException("Only allows downloading this task on the wifi network type");
            }
            download();
            listener.taskEnd(this, EndCause.COMPLETED, null);
        } catch (Exception e) {
            Util.w(TAG, "download " + mUrl + " failed: " + e);
            listener.taskEnd(this, EndCause.ERROR, e);
        }
    }

    private void download() throws IOException {
        Util.d(TAG, "download " + mUrl + " to " + mFile);
        Request request = new Request.Builder().url(mUrl).build();
        try (Response response = CLIENT.newCall(request).execute()) {
            if (!response.isSuccessful() || response.body() == null) {
                throw new IOException("response code " + response.code());
            }
            File parent = mFile.getParentFile();
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
            try (InputStream in = response.body().byteStream();
                 OutputStream out = new FileOutputStream(mFile)) {
                byte[] buffer = new byte[8192];
                int len;
                while ((len = in.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                }
            }
        }
    }

    private static boolean isWifi(Context context) {
        if (context == null) {
            return false;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network network = manager.getActiveNetwork();
        NetworkCapabilities capabilities = network == null ? null : manager.getNetworkCapabilities(network);
        return capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
    }

    public static class Builder {
        private final String mUrl;
        private final String mParentPath;
        private final String mFilename;
        private boolean mPassIfAlreadyCompleted = true;
        private boolean mWifiRequired = false;

        public Builder(String url, String parentPath, String filename) {
            mUrl = url;
            mParentPath = parentPath;
            mFilename = filename;
        }

        /** Progress is not reported by this stand-in, so the interval is not kept. */
        public Builder setMinIntervalMillisCallbackProcess(int millis) {
            return this;
        }

        public Builder setPassIfAlreadyCompleted(boolean passIfAlreadyCompleted) {
            mPassIfAlreadyCompleted = passIfAlreadyCompleted;
            return this;
        }

        /** Callbacks always come on the downloading thread here. */
        public Builder setAutoCallbackToUIThread(boolean autoCallbackToUIThread) {
            return this;
        }

        public Builder setWifiRequired(boolean wifiRequired) {
            mWifiRequired = wifiRequired;
            return this;
        }

        public DownloadTask build() {
            return new DownloadTask(this);
        }
    }
}
