/*
 * Builds a pipe-separated control string from an action's cpuMask, func and procs attributes and
 * writes it to a device node through native helpers. The write is skipped when the string equals
 * the last one written, and dump adds that last string.
 */
package com.xiaomi.cameramind.intentaware.executor;

import com.xiaomi.cameramind.CamLog;
import com.xiaomi.cameramind.intentaware.utils.AttrValueUtil;
import com.xiaomi.cameramind.intentaware.xml.Action;
import com.xiaomi.cameramind.intentaware.xml.Attr;
import com.xiaomi.cameramind.utils.TextFileNativeUtils;
import com.xiaomi.cameramind.utils.TextUtils;

import java.io.PrintWriter;

public class CpuIsolationExecutor extends BaseExecutor {

    public static final String TAG = "CpuIsolationExecutor";
    private String mLastContent;

    @Override
    public boolean doAction(Action action) {
        String funcValue = "";
        String cpuMaskValue = "";
        String procsValue = "";

        Attr attr_func = action.getAttrByName("func");
        Attr attr_cpumask = action.getAttrByName("cpuMask");
        Attr attr_procs = action.getAttrByName("procs");

        if (null != attr_func) {
            funcValue = attr_func.getValue();
        }
        if (null != attr_cpumask) {
            cpuMaskValue = attr_cpumask.getValue();
        }
        if (null != attr_procs) {
            procsValue = attr_procs.getValue();
        }

        String[] procs = procsValue.split("\\|");
        String fullNodeEntry = "ctl|";

        CamLog.i(TAG, "do " + cpuMaskValue + " " + funcValue + " " + procsValue);

        // The mask is parsed with 0 as the fallback, and both branches give "ctl|" followed by the
        // mask as a decimal number.
        long cpumask = AttrValueUtil.parseLong(cpuMaskValue, 0);
        if(0 == cpumask) {
            fullNodeEntry += cpumask;
        }
        else {
            fullNodeEntry = "ctl|" + cpumask;
        }
        // Func and process names are appended only when func is non-empty. For example, mask 240,
        // func iso and procs "a | b" give "ctl|240|iso|a|b".
        if(!TextUtils.isEmpty(funcValue)) {
            fullNodeEntry += "|" + funcValue;
            for (int i = 0; i < procs.length; i++) {
                fullNodeEntry += "|" + procs[i].trim();
            }
        }

        // A repeat returns true without writing. A new string is stored before the write, so it
        // counts as last content whatever the write returns.
        if (fullNodeEntry.equals(mLastContent)) {
            return true;
        } else {
            mLastContent = fullNodeEntry;
        }

        String fileName = "/dev/cam_msger";
        int fd = TextFileNativeUtils.open_node(fileName);
        int err = TextFileNativeUtils.write_node(fd, fullNodeEntry);
        TextFileNativeUtils.close_node(fd);
        CamLog.i(TAG, "write cam_msger: '" + fullNodeEntry + "' done. ret:" + err);
        return false;
    }

    @Override
    public void dump(PrintWriter pw) {
        super.dump(pw);
        pw.println("    mLastContent : "+mLastContent);
    }

}
