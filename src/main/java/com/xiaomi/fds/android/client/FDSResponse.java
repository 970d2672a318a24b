/*
 * Holds the result of one FDS request: an HTTP status code fixed at construction, plus optional
 * text content or a file set afterwards.
 */
package com.xiaomi.fds.android.client;

import java.io.File;
import java.net.HttpURLConnection;

public class FDSResponse{

    private String mContent;
    private File mFile;
    private final int mCode;

    public FDSResponse(int code){
        mCode = code;
    }

    public int code() {
        return mCode;
    }

    public String content() {
        return mContent;
    }

    /**
     * Only 200 counts as success, and negative codes mark network errors, so other HTTP errors
     * count as neither.
     */
    public boolean isSucess(){
        return HttpURLConnection.HTTP_OK == mCode;
    }

    public boolean isNetworkError(){
        return mCode < 0;
    }

    public File file(){
        return mFile;
    }

    public void setContent(String content) {
        this.mContent = content;
    }

    public void setFile(File file) {
        this.mFile = file;
    }
}
