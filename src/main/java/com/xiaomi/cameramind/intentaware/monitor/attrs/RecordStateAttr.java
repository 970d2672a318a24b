/*
 * Maps the value to a recording state code in init, where "prepare", "start" and "stop" become 0,
 * 1 and 2 through the public constants.
 */
package com.xiaomi.cameramind.intentaware.monitor.attrs;

import com.xiaomi.cameramind.intentaware.xml.Attr;

public class RecordStateAttr extends Attr {

    private int mState = -1;

    public static final int CAMERA_RECORD_STATE_PREPARE = 0;
    public static final int CAMERA_RECORD_STATE_START = 1;
    public static final int CAMERA_RECORD_STATE_STOP = 2;

    @Override
    public void init() throws Exception {
        String statStr = getValue();
        // Matches are exact and case-sensitive, so any other value, such as "Start", keeps the
        // state at -1.
        if("prepare".equals(statStr)){
            mState = CAMERA_RECORD_STATE_PREPARE;
        }else if("start".equals(statStr)){
            mState = CAMERA_RECORD_STATE_START;
        }else if("stop".equals(statStr)){
            mState = CAMERA_RECORD_STATE_STOP;
        }
    }

    @Override
    public void onEndParsed() {

    }

    public int getState(){
        return mState;
    }
}
