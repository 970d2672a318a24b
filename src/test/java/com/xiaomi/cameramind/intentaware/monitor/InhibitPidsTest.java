/*
 * Checks that the pids of processes named in the inhibit lists are tracked from 1001/1002 messages
 * and from eBPF events posted on the event bus, with -1 shown when no pid is known. Taking a pid
 * asks for a decision titled inhibit- plus the process name.
 */
package com.xiaomi.cameramind.intentaware.monitor;

import static org.junit.Assert.assertFalse;

import com.xiaomi.cameramind.CameraMindContext;
import com.xiaomi.cameramind.intentaware.message.EventMessage;

import org.junit.Test;

/** J9: pids of the inhibit-list processes from 1001/1002 and from the eBPF events 3000-3002. */
public class InhibitPidsTest extends ConditionTest {
    /** Posts the event that TextFileNativeUtils posts when the eBPF probe reports. */
    private static void ebpf(int what, int pid, String name) {
        EventMessage event = EventMessage.obtain(what);
        event.arg1 = pid;
        event.name = name;
        CameraMindContext.getEventBus().post(event);
    }

    private void pid(String name, int pid) {
        // Matches the dump line exactly, indentation and newline included, so a pid of 90 cannot
        // pass for 901.
        until(() -> dump().contains("     " + name + " pid: " + pid + "\n"));
    }

    @Test
    public void listedProcessesKeepTheirPidsAndAskForDecisions() throws Exception {
        rules("<config name=\"inhibit_native_list\"><item name=\"j9.native\" value=\"1\"/></config>"
                + "<config name=\"inhibit_app_list\"><item name=\"j9.app\" value=\"1\"/></config>", "");
        pid("j9.native", -1);
        pid("j9.app", -1);

        hal(1001, "\"pid\":901,\"process_name\":\"j9.app\"");
        pid("j9.app", 901);
        decision("inhibit-j9.app");
        hal(1002, "\"pid\":901,\"process_name\":\"j9.app\"");
        pid("j9.app", -1);

        // Settling first lets decision find the title that the 3000 event asks for.
        settle();
        ebpf(3000, 902, "j9.native");
        pid("j9.native", 902);
        decision("inhibit-j9.native");
        // A cpuset change carries the cgroup path as its name, and an unlisted name is ignored.
        ebpf(3002, 903, "/dev/cpuset/camera-daemon/cgroup.procs");
        ebpf(3000, 904, "j9.other");
        ebpf(3001, 902, "j9.native");
        pid("j9.native", -1);
        assertFalse(dump().contains("j9.other"));
    }
}
