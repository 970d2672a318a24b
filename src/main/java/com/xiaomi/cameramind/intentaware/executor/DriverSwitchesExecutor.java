package com.xiaomi.cameramind.intentaware.executor;

import com.xiaomi.cameramind.CamLog;
import com.xiaomi.cameramind.intentaware.xml.Action;
import com.xiaomi.cameramind.intentaware.xml.Attr;
import com.xiaomi.cameramind.utils.TextFileNativeUtils;
import com.xiaomi.cameramind.utils.TextUtils;

import java.io.PrintWriter;
import java.util.HashMap;

public class DriverSwitchesExecutor extends BaseExecutor {
    public static final String TAG = "DriverSwitchesExecutor";

    private String mLastContent;

    @Override
    public boolean doAction(Action action) {
        // switches
        int code = 0;
        HashMap<String, Integer> swh2int = new HashMap<>();
        swh2int.put("ALL", 0b1111);
        swh2int.put("COC", 0b0001);
        swh2int.put("SCD", 0b0010);
        swh2int.put("PID", 0b0100);
        swh2int.put("BID", 0b1000);
        Attr attr_value = action.getAttrByName("value");
        Attr att_switches = action.getAttrByName("switches");
        String value ="";
        String switches = "";
        if (attr_value != null) value = attr_value.getValue();
        if (att_switches != null) switches = att_switches.getValue();

        // The COC bit is set by default whenever the switches list names neither COC nor ALL. For
        // example, switches "SCD|PID" with value "1:0" gives 1 + 2 = 3, written as "swh|3".
        if (!switches.contains("COC") && !switches.contains("ALL"))
            code++;
        if (switches.contains("ALL") && switches.contains("|")) {
            CamLog.i(TAG, "All switch cannot be combined with any other switch.");
            return false;
        }
        // Switches and values are parallel lists, separated by "|" and ":", and are matched by
        // index.
        final String[] switchesArray = switches.split("\\|");
        final String[] valueArray = value.split(":");
        if (switchesArray.length != valueArray.length) {
            CamLog.i(TAG, "switchesArray.length != valueArray.length");
            return false;
        }
        String content = "swh|";
        for (int i = 0; i < switchesArray.length; i++) {
            // Non-numeric or zero values skip their switch, and unknown names add nothing. Bits
            // are added rather than OR-ed, so a name repeated with nonzero values is counted
            // twice.
            if (!TextUtils.isDigitsOnly(valueArray[i]) || Integer.valueOf(valueArray[i]) == 0)
                continue;
            final Integer tmpCode = swh2int.get(switchesArray[i]);
            if (tmpCode != null)
                code += tmpCode;
        }

        content += code;
        CamLog.i(TAG, "do " + content);

        // Returns true when the mask equals the last one written and nothing is sent; after a
        // write it returns false.
        if (content.equals(mLastContent)) {
            return true;
        }

        mLastContent = content;
        final int fd =  TextFileNativeUtils.open_node("/dev/cam_msger");
        int ret = TextFileNativeUtils.write_node(fd, content);
        TextFileNativeUtils.close_node(fd);
        CamLog.i(TAG, "write cam_msger: '" + content + "' done. ret:" + ret);
        return false;
    }

    @Override
    public void dump(PrintWriter pw) {
    	super.dump(pw);
    	pw.println("    mLastContent : " + mLastContent);
    }
}
