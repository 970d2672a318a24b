/*
 * Handles writeFile actions by writing the content straight away in doAction. It writes only into
 * a file that already exists, is a regular file and is writable, and returns true only when the
 * write is attempted.
 */
package com.xiaomi.cameramind.intentaware.executor;

import com.xiaomi.cameramind.CamLog;
import com.xiaomi.cameramind.intentaware.utils.FileUtil;
import com.xiaomi.cameramind.intentaware.xml.Action;

import java.io.File;

public class WriteFileExecutor extends BaseExecutor {
    public static final String TAG = "WriteFileExecutor";

    @Override
    public boolean doAction(Action action) {
        CamLog.i(TAG, "do "+action.getActionName() + " " + action.getActionValue());
        if (action.getActionName().equals("writeFile")) { // write file
            String value = action.getActionValue();
            // The value has the form "path:content". It is split at the first colon, so "/a:1:2"
            // writes "1:2" and "/a:" writes an empty content.
            if( !value.contains(":") ) {
                CamLog.e(TAG,"writeFile format error:"+value);
                return false;
            }
            String[] valueParts = value.split(":", 2);
            File f = new File(valueParts[0]);
            // No file is created: "/missing:1" logs an access error and returns false.
            if( f.exists() && f.isFile() && f.canWrite() ) {

            } else {
                CamLog.e(TAG,"file can not access." + valueParts[0]);
                return false;
            }
            FileUtil.writeLineToFile(valueParts[0], valueParts[1]);
            return true;
        }
        // Any other action name is ignored beyond the log above.
        return false;
    }

}
