/*
 * Reads a camera stage from the value in init and turns it into two flags: "taking_photo" sets
 * capturing and "video_recording" sets recording.
 */
package com.xiaomi.cameramind.intentaware.monitor.attrs;

import com.xiaomi.cameramind.intentaware.xml.Attr;

public class CameraStageAttr extends Attr {
    public static final String TAG = "CameraStageAttr";
    private boolean mCaptureing = false;
    private boolean mRecording = false;
    @Override
    public void init() {
        String statStr = getValue();
        // Matches are exact and case-sensitive. Any other value leaves both flags false, and at
        // most one flag becomes true.
        if("taking_photo".equals(statStr)){
            mCaptureing = true;
        }else if("video_recording".equals(statStr)){
            mRecording = true;
        }
    }

    @Override
    public void onEndParsed() {

    }

    public boolean isCaptureing(){
        return mCaptureing;
    }

    public boolean isRecording(){
        return mRecording;
    }
}
