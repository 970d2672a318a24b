/*
 * Parses the value as an integer camera id in init, and the id stays -1 until then. The two
 * constants name ids 0 and 1 as back facing and front facing.
 */
package com.xiaomi.cameramind.intentaware.monitor.attrs;

import com.xiaomi.cameramind.intentaware.utils.AttrValueUtil;
import com.xiaomi.cameramind.intentaware.xml.Attr;

public class CameraIdAttr extends Attr {

    private int mCameraId = -1;

    public static final int CAMERA_FACING_BACK = 0;
    public static final int CAMERA_FACING_FRONT = 1;

    @Override
    public void init() throws Exception {
        mCameraId = AttrValueUtil.parseInt(getValue());
    }

    public int getCameraId() {
        return mCameraId;
    }

    @Override
    public void onEndParsed() {

    }
}
