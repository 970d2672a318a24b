/*
 * Runs each executor through a real decision. Every test loads a policy whose default profile
 * holds the actions, calls -decision via dumpsys, and checks the effect where the executor
 * delivers it: messages sent to the fake HAL, messages published for system_server on the bus,
 * written files, perf locks held by the IPerf service, system properties, broadcasts, the native
 * shadow and log lines. The helpers decide, halGot, logged and held turn these outputs into
 * booleans, so each check can be polled with host.waitFor. A temporary folder holds the policy
 * files and the files that actions write.
 */
package com.xiaomi.cameramind.intentaware;

import static com.xiaomi.cameramind.intentaware.PolicyDecisionTest.policy;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemProperties;

import com.xiaomi.cameramind.CamLog;
import com.xiaomi.cameramind.CameraMindContext;
import com.xiaomi.cameramind.eventbus.Subscribe;
import com.xiaomi.cameramind.eventbus.ThreadMode;
import com.xiaomi.cameramind.host.CameraMindHost;
import com.xiaomi.cameramind.host.ShadowTextFileNativeUtils;
import com.xiaomi.cameramind.intentaware.executor.IExecutor;
import com.xiaomi.cameramind.intentaware.executor.QcomPerfdExecutor;
import com.xiaomi.cameramind.intentaware.executor.WriteFileExecutor;
import com.xiaomi.cameramind.intentaware.message.EventMessage;
import com.xiaomi.cameramind.intentaware.message.PublishSocketMessage;
import com.xiaomi.cameramind.intentaware.message.StickyMessage;
import com.xiaomi.cameramind.intentaware.utils.FileUtil;
import com.xiaomi.cameramind.intentaware.utils.QcomPerfUtil;
import com.xiaomi.cameramind.intentaware.utils.Utils;
import com.xiaomi.cameramind.intentaware.xml.Action;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import vendor.qti.hardware.perf.IPerf;

/** J14-J23: each executor's action, run by a decision, reaches its result. */
@RunWith(RobolectricTestRunner.class)
public class ExecutorJobsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private CameraMindHost host;

    @Before
    public void setUp() {
        // Each test gets a freshly started host.
        host = CameraMindHost.start();
    }

    /** Loads a policy whose __DEFAULT__ profile holds {@code actions} and runs -decision. */
    private String decide(String head, String actions) throws Exception {
        // head carries config blocks, such as the opcode or thermalboost lists, that the actions
        // look up. The dumpsys output is returned.
        PolicyRules.load(tmp.getRoot(), policy(head, actions));
        return host.dumpsys("-decision");
    }

    private boolean halGot(int from, String... parts) {
        List<String> sent = host.getHal().getSent();
        // Only messages sent from index from onward count, and a single message must contain every
        // part. For example, halGot(from, "\"what\":2003", "\"switch\":5") needs both in one
        // message.
        return sent.subList(from, sent.size()).stream().anyMatch(s -> Arrays.stream(parts).allMatch(s::contains));
    }

    private static boolean logged(String text) {
        // Only log lines with the tag CameraMind are searched.
        return ShadowLog.getLogsForTag("CameraMind").stream().anyMatch(item -> item.msg.contains(text));
    }

    /** Keeps what the app publishes for system_server on its bus. */
    public static class SystemServerRecorder {
        /**
         * Synchronized because a POSTING subscriber runs on whichever thread posts.
         */
        final List<String> sent = Collections.synchronizedList(new ArrayList<>());

        @Subscribe(threadMode = ThreadMode.POSTING)
        public boolean onMessageEvent(PublishSocketMessage message) {
            if ("system_server".equals(message.getProcessName())) {
                sent.add(message.getWhat() + " " + new TreeMap<>(message.getData()));
            }
            return false;
        }
    }

    @Test
    public void halActionsSendTheirMessagesAndDumpNodePInfoWaitsForReplies() throws Exception {
        // This runs before from is taken, so its messages are not counted, and the later
        // cameraPerfMode values differ from it.
        decide("", "<action name=\"cameraPerfMode\" androidLog=\"0\" offlineLog=\"0\" halTrace=\"0\"/>");
        int from = host.getHal().getSent().size();
        // "15:30" is split into min_fps 15 and max_fps 30, and num="2" is sent as prev_dnpi_num 2.
        decide("", "<action name=\"cameraPreviewFps\" value=\"15:30\"/><action name=\"skyNetSwitch\" value=\"5\"/>"
                + "<action name=\"dropFrameCoeff\" value=\"4\"/><action name=\"setMfmrNum\" value=\"3\"/>"
                + "<action name=\"cameraPerfMode\" androidLog=\"1\" offlineLog=\"0\" halTrace=\"1\"/>"
                + "<action name=\"halConfig\" j14=\"sticky\"/><action name=\"dumpNodePInfo\" num=\"2\" interval=\"0\"/>");
        // The 2011 perf-mode check lists the keys in alphabetical order, as they appear in the
        // sent JSON.
        assertTrue(host.waitFor(() -> halGot(from, "\"what\":2001", "\"min_fps\":15", "\"max_fps\":30")
                && halGot(from, "\"what\":2003", "\"switch\":5") && halGot(from, "\"what\":2007", "\"drop_coeff\":4")
                && halGot(from, "\"what\":2009", "\"mfnr_num\":3") && halGot(from, "\"what\":2010", "\"prev_dnpi_num\":2")
                && halGot(from, "\"what\":2011", "\"androidLog\":\"1\",\"halTrace\":\"1\",\"offlineLog\":\"0\"")
                && halGot(from, "\"what\":2011", "\"j14\":\"sticky\""), 10_000));
        assertTrue(host.waitFor(() -> {
            // Reads the sticky list for 2011 while holding the map's lock.
            synchronized (SocketServer.STICKY_MESSAGE) {
                List<StickyMessage> stickies = SocketServer.STICKY_MESSAGE.get(2011);
                return stickies != null && stickies.stream().anyMatch(m -> m.getMessage().contains("\"j14\":\"sticky\""));
            }
        }, 10_000));

        // Another dump request waits until the HAL has replied (1020) for each node asked.
        int asked = host.getHal().getSent().size();
        host.dumpsys("-decision");
        // For 500 ms no new 2010 is sent, because the earlier dump is still waiting for its
        // replies.
        assertFalse(host.waitFor(() -> halGot(asked, "\"what\":2010"), 500));
        // Two empty 1020 replies arrive, one for each of the num="2" nodes.
        host.getHal().deliver("{\"what\":1020,\"data\":{}}");
        host.getHal().deliver("{\"what\":1020,\"data\":{}}");
        // Each poll runs a further decision, since the dump request is only sent again by a
        // decision made after the replies.
        assertTrue(host.waitFor(() -> {
            host.dumpsys("-decision");
            return halGot(asked, "\"what\":2010", "\"prev_dnpi_num\":2");
        }, 10_000));
    }

    @Test
    public void systemServerActionsPublishTheirMessagesAndCompressMemoryRunsAgainAfterARoundWithout()
            throws Exception {
        SystemServerRecorder recorder = new SystemServerRecorder();
        CameraMindContext.getEventBus().register(recorder);
        try {
            // writeFile and memWaterMark apply always; compressMemory only applies while the event
            // j15compress is present.
            PolicyRules.load(tmp.getRoot(), policy("", "<action name=\"writeFile\" path=\"/sys/j15\" value=\"1\"/>"
                    + "<action name=\"memWaterMark\" value=\"3\"/><activity name=\"__DEFAULT__\">"
                    + "<case eventDetector=\"j15compress\"><action name=\"compressMemory\" value=\"900\""
                    + " compressionType=\"file\" interval=\"0\"/></case></activity>"));
            // Waits until a decision under the new policy has written /sys/j15.
            PolicyDecisionTest.awaitReloadDecision(host, "path:/sys/j15");
            EventManager events = EventManager.getInstance();
            // The event is present for two decisions, absent for one, then present again. The
            // two-decision stretch publishes one 2005 and the return publishes a second, which
            // gives two 2005 entries in total.
            events.addEvent("j15compress");
            host.dumpsys("-decision");
            host.dumpsys("-decision");
            events.eraseEvent(Utils.now());
            host.dumpsys("-decision");
            events.addEvent("j15compress");
            host.dumpsys("-decision");
            events.eraseEvent(Utils.now());

            List<String> sent = new ArrayList<>(recorder.sent);
            // The session number changes from run to run, so it is normalized. The TreeMap fixes
            // the key order and the sort fixes the list order.
            sent.replaceAll(m -> m.replaceAll("session=\\d+", "session=N"));
            Collections.sort(sent);
            assertEquals(Arrays.asList("2005 {adj=900, type=file}", "2005 {adj=900, type=file}",
                    "2013 {content=1, path=/sys/j15, session=N, type=write}", "2014 {action=aquire, factor=3}"), sent);
        } finally {
            CameraMindContext.getEventBus().unregister(recorder);
        }
    }

    @Test
    public void writeFileWritesAnEmptyContentAfterThePath() throws Exception {
        File file = tmp.newFile("j15write");
        Files.write(file.toPath(), "old".getBytes(StandardCharsets.UTF_8));
        Action action = new Action();
        action.setActionName("writeFile");
        // "path:" with nothing after the colon writes an empty string, replacing "old".
        action.setActionValue(file + ":");
        assertTrue(new WriteFileExecutor().doAction(action));
        assertEquals("", FileUtil.readFileContent(file.getPath()));
    }

    @Test
    public void perfActionsAcquireChangeAndReleaseOneLock() throws Exception {
        String opcode = "<config name=\"opcode\"><item name=\"cpuMaxFreq\" value=\"0x40804000:0x40804100\"/>"
                + "<item name=\"minNumCores\" value=\"0x41000000\"/></config>";
        // One lock holds every opcode followed by its value: cpuMaxFreq "1800:1200" fills both of
        // its opcodes, and minNumCores adds 2.
        int[] first = {0x40804000, 1800, 0x40804100, 1200, 0x41000000, 2};
        // A value of -1 drops the second cpuMaxFreq opcode, leaving 4 ints.
        int[] second = {0x40804000, 1500, 0x41000000, 2};
        decide(opcode, "<action name=\"cpuMaxFreq\" value=\"1800:1200\"/><action name=\"minNumCores\" value=\"2\"/>");
        assertTrue(held(first));
        decide(opcode, "<action name=\"cpuMaxFreq\" value=\"1500:-1\"/><action name=\"minNumCores\" value=\"2\"/>");
        assertTrue(held(second));
        // The change replaces the first lock rather than adding a second one.
        assertFalse(held(first));
        // A decision with no actions releases the lock.
        decide(opcode, "");
        assertFalse(held(second));

        // A change the HAL refuses holds nothing, so asking for the earlier values again acquires them.
        decide(opcode, "<action name=\"cpuMaxFreq\" value=\"1800:1200\"/><action name=\"minNumCores\" value=\"2\"/>");
        IExecutor executor = ToolBoxMap.sAllExecutor.get("minNumCores");
        // Reflection swaps in a QcomPerfUtil whose acquire returns -1 while refuse is true.
        Field util = QcomPerfdExecutor.class.getDeclaredField("mQcomPerfUtil");
        util.setAccessible(true);
        Object original = util.get(executor);
        AtomicBoolean refuse = new AtomicBoolean(true);
        util.set(executor, new QcomPerfUtil() {
            @Override
            public int perfLockAcquire(int[] values) {
                return refuse.get() ? -1 : super.perfLockAcquire(values);
            }
        });
        try {
            decide(opcode, "<action name=\"cpuMaxFreq\" value=\"1500:-1\"/><action name=\"minNumCores\" value=\"2\"/>");
            // The refused change leaves no lock held at all.
            assertFalse(held(first) || held(second));
            refuse.set(false);
            // Because nothing is held, the first values are acquired afresh once the HAL accepts
            // again.
            decide(opcode, "<action name=\"cpuMaxFreq\" value=\"1800:1200\"/><action name=\"minNumCores\" value=\"2\"/>");
            assertTrue(held(first));
        } finally {
            // Releases the lock and restores the real util so that later decisions use it.
            decide(opcode, "");
            util.set(executor, original);
        }
    }

    private static boolean held(int[] lock) {
        // Compares whole arrays against every lock the IPerf service holds.
        return IPerf.getService().getHeldLocks().values().stream().anyMatch(l -> Arrays.equals(l, lock));
    }

    @Test
    public void thermalBoostWritesTheCommandToTheConfiguredFile() throws Exception {
        File boost = tmp.newFile("thermalboost");
        File freqs = tmp.newFile("freqs");
        Files.write(freqs.toPath(), "300 600 900\n".getBytes(StandardCharsets.UTF_8));
        // One cluster, the output file, and the frequency file for cluster c0, whose highest entry
        // is 900, so the expected command ends in "c0:900".
        decide("<config name=\"thermalboost\"><item name=\"cluster_num\" value=\"1\"/>"
                + "<item name=\"thermalboost_path\" value=\"" + boost + "\"/>"
                + "<item name=\"cluster0_avaliable_freq_list\" cluster=\"c0\" value=\"" + freqs + "\"/></config>",
                "<action name=\"thermalBoost\" value=\"1000\"/>");
        // Each decision rewrites the file, so it is read until it holds the whole command.
        assertTrue(host.waitFor(() -> "boost:1 time:1000  c0:900 \n".equals(FileUtil.readFileContent(boost.getPath())),
                10_000));
    }

    @Test
    public void inhibitWritesTheListedProcessesToTheirCgroupsWhichFailsHere() throws Exception {
        // The two lists name a native process and an app process.
        String lists = "<config name=\"inhibit_native_list\"><item name=\"j18proc\"/></config>"
                + "<config name=\"inhibit_app_list\"><item name=\"com.vr.late\"/></config>";
        PolicyRules.load(tmp.getRoot(), policy(lists, ""));
        // Event 3000 carries the pid in arg1 and the process name; the test waits until
        // InfoCollector has recorded it.
        EventMessage created = EventMessage.obtain(3000);
        created.arg1 = 4321;
        created.name = "j18proc";
        CameraMindContext.getEventBus().post(created);
        assertTrue(host.waitFor(() -> InfoCollector.getInstance().getProcPid("j18proc") == 4321, 10_000));
        // The first list goes to limit_group0 and the second to limit_group1, and cpushare 512
        // applies to group0.
        decide(lists, "<action name=\"inhibit\" group=\"inhibit_native_list:inhibit_app_list\" cpushare=\"512:256\"/>");
        // Writes under /dev/cpuctl fail here, so the failure logs are the evidence of which path
        // got which content.
        assertTrue(host.waitFor(() -> logged("writeLineToFile failed path : "
                + "/dev/cpuctl/camera-inhibit/limit_group0/cgroup.procs, content : 4321")
                && logged("writeLineToFile failed path : /dev/cpuctl/camera-inhibit/limit_group0/cpu.shares, content : 512"),
                10_000));
        // A listed process that starts after the action is in force is moved by the decision its start asks for.
        host.getHal().deliver("{\"what\":1001,\"data\":{\"pid\":4322,\"process_name\":\"com.vr.late\"}}");
        // The late process's pid 4322 lands in limit_group1, the group of the app list.
        assertTrue(host.waitFor(() -> logged("writeLineToFile failed path : "
                + "/dev/cpuctl/camera-inhibit/limit_group1/cgroup.procs, content : 4322"), 10_000));
    }

    @Test
    public void cpuShareSetsBothFactorProperties() throws Exception {
        // The first value goes to the background factor and the second to the foreground factor.
        decide("", "<action name=\"cpuShare\" value=\"10:20\"/>");
        assertEquals("10", SystemProperties.get("sys.camera.bgcpushare_factor"));
        assertEquals("20", SystemProperties.get("sys.camera.fgcpushare_factor"));
    }

    @Test
    public void captureTraceBroadcastsStartThenStopAfterTheDuration() throws Exception {
        decide("", "<action name=\"captureTrace\" duration=\"300\" interval=\"600\" filename=\"j20\"/>");
        // The test waits for the stop broadcast (optcode 2) that follows the 300 ms duration.
        assertTrue(host.waitFor(() -> traces().stream().anyMatch(i -> i.getIntExtra("trace_optcode", 0) == 2), 10_000));
        List<Intent> sent = traces();
        // Exactly two broadcasts are sent: the start, with optcode 4 and trace_name taken from
        // filename, and then the stop.
        assertEquals(2, sent.size());
        Intent start = sent.get(0);
        assertEquals("com.android.traceur", start.getPackage());
        assertEquals(4, start.getIntExtra("trace_optcode", 0));
        assertEquals("j20", start.getStringExtra("trace_name"));
        assertEquals(2, sent.get(1).getIntExtra("trace_optcode", 0));
    }

    private static List<Intent> traces() {
        // Every broadcast the application sent is kept, filtered down to the trace action.
        List<Intent> traces = new ArrayList<>(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents());
        traces.removeIf(i -> !"com.android.traceur.CameraMindReceiver".equals(i.getAction()));
        return traces;
    }

    @Test
    public void nativeActionsReachTheNativeLibrary() throws Exception {
        // cpuMask 12 and procs "a | b" become the command 'ctl|12|set|a|b'.
        decide("", "<action name=\"cpuIsolation\" cpuMask=\"12\" func=\"set\" procs=\"a | b\"/>"
                + "<action name=\"driverSwitches\" switches=\"SCD|PID\" value=\"1:0\"/><action name=\"viptask\" value=\"60\"/>"
                + "<action name=\"procStateSetting\" procCreate=\"1\" procCgroup=\"1\"/>"
                + "<action name=\"layerFpsSetting\" enable=\"1\" layerName=\"j21layer\" interval=\"100\"/>");
        // No /dev/cam_msger here: the node writes fail as on a device without it.
        assertTrue(logged("write cam_msger: 'ctl|12|set|a|b' done. ret:-1"));
        assertTrue(logged("write cam_msger: 'swh|3' done. ret:-1"));
        // The viptask value of 60 reaches the native shadow as the fps.
        assertEquals(60f, ShadowTextFileNativeUtils.getViptaskFps(), 0f);
        // procCreate and procCgroup turn on ebpf types 1 and 2, and layerFpsSetting puts the layer
        // name into -dump.
        assertTrue(host.waitFor(() -> ShadowTextFileNativeUtils.getEbpfTypes().containsAll(Arrays.asList(1, 2))
                && host.dumpsys("-dump").contains("LayerName : j21layer"), 10_000));
        assertTrue(host.waitFor(() -> logged("Error fps : 0.0"), 10_000));

        // A procStateSetting without attributes removes both types, and enable 0 clears the layer
        // name.
        decide("", "<action name=\"procStateSetting\"/><action name=\"layerFpsSetting\" enable=\"0\"/>");
        assertTrue(host.waitFor(() -> !ShadowTextFileNativeUtils.getEbpfTypes().contains(1)
                && !ShadowTextFileNativeUtils.getEbpfTypes().contains(2)
                && host.dumpsys("-dump").contains("LayerName : null"), 10_000));
    }

    @Test
    public void engineAndLogSwitchesTakeEffect() throws Exception {
        // The current level is saved so the finally block can restore it.
        int level = CamLog.getLogLevel();
        try {
            decide("", "<action name=\"featureEnable\" value=\"0\"/><action name=\"selfLog\" value=\"3\"/>"
                    + "<action name=\"memoryInfoMonitorSetting\" enable=\"1\" interval=\"100\"/>");
            assertFalse(PolicyEngine.isFeatureEnable());
            assertEquals(3, CamLog.getLogLevel());
            // With the memory monitor on, -dump shows a nonzero mMemtotal.
            assertTrue(host.waitFor(() -> host.dumpsys("-dump").matches("(?s).*mMemtotal:\\s+[1-9].*"), 10_000));
        } finally {
            // Restored in finally so later tests run with the feature on, the old log level and
            // the monitor off.
            decide("", "<action name=\"featureEnable\" value=\"1\"/><action name=\"selfLog\" value=\"" + level + "\"/>"
                    + "<action name=\"memoryInfoMonitorSetting\" enable=\"0\"/>");
        }
        assertTrue(PolicyEngine.isFeatureEnable());
        // Once the monitor is off, mMemtotal drops back to 0.
        assertTrue(host.waitFor(() -> host.dumpsys("-dump").matches("(?s).*mMemtotal:\\s+0\n.*"), 10_000));
    }

    @Test
    public void logOnlyActionsLogWhatTheyWereGiven() throws Exception {
        int level = CamLog.getLogLevel();
        try {
            // selfLog sets the log level to 1 while these actions run; their log lines are checked
            // next.
            decide("", "<action name=\"selfLog\" value=\"1\"/><action name=\"refreshRate\" value=\"120\"/>"
                    + "<action name=\"previewFps\" value=\"30\"/><action name=\"logLevel\" value=\"4\"/>"
                    + "<action name=\"prop\" enable=\"0\"/><action name=\"gcSetting\" enable=\"1\"/>");
            assertTrue(logged("[RefreshRateExecutor]do refreshRate 120"));
            assertTrue(logged("[CamBehaviorExecutor]do previewFps 30"));
            assertTrue(logged("[DebugExecutor]do logLevel 4"));
            assertTrue(logged("[PropExecutor]Enable false value : 0"));
            // The first GC waits until uptime passes the 1 s interval; each later round retries.
            assertTrue(host.waitFor(() -> logged("[GcExecutor]doGc time = ") || host.dumpsys("-decision").isEmpty(), 10_000));
        } finally {
            // The saved log level is put back even when a check fails.
            CamLog.setLogLevel(level);
        }
    }
}
