/*
 * Tests how the policy engine loads rules and picks actions, all through a CameraMindHost started
 * for each test. Policy XML is written to temporary files and loaded in one of two ways: through
 * the shell reload options, whose printed refusal reasons are checked, or through
 * PolicyRules.load, which puts plain rules straight into PolicyEngine. Results are read back from
 * the "-decision" and "-dump" output, from the messages the host's HAL records, from the perf
 * service's held locks and from log lines tagged CameraMind. Tests share the PolicyEngine and
 * EventManager singletons and the Robolectric clock. awaitReloadDecision makes the decision a load
 * queues finish before a test adds events of its own.
 */
package com.xiaomi.cameramind.intentaware;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.xiaomi.cameramind.Constants;
import com.xiaomi.cameramind.host.CameraMindHost;
import com.xiaomi.cameramind.intentaware.utils.FileUtil;
import com.xiaomi.cameramind.intentaware.utils.Utils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;

import vendor.qti.hardware.perf.IPerf;

/** J12 policy load and reload, J13 decisions, and the rules the picking rests on. */
@RunWith(RobolectricTestRunner.class)
public class PolicyDecisionTest {
    /**
     * A what-1003 message that the priority test delivers through the HAL so that this package and
     * its Camera activity become the top ones; the dump then prints them as the current top
     * package and activity.
     */
    static final String CAMERA_TOP = "{\"what\":1003,\"data\":{\"package_name\":\"com.android.camera\","
            + "\"activity_name\":\"com.android.camera.Camera\",\"id\":1,\"uid\":10050,\"state\":2}}";

    /**
     * Holds each test's policy files and the intent_policy folder PolicyRules.load writes; JUnit
     * makes a new one per test and removes it afterwards.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private CameraMindHost host;

    @Before
    public void setUp() {
        // Runs before every test, so each test works with a started host through dumpsys.
        host = CameraMindHost.start();
    }

    /** A policy whose __DEFAULT__ app holds {@code body} in its normal profile, after {@code head}. */
    static String policy(String head, String body) {
        // For example, policy("", "<action name=\"a\" value=\"1\"/>") gives <policy
        // path="test"><app name="__DEFAULT__" prio="0"><profile name="normal"><action name="a"
        // value="1"/></profile></app></policy>. The path attribute is always set, because the
        // reload test shows that a policy tag without one is refused. The head goes before the
        // app, which is where define and config elements are placed.
        return "<policy path=\"test\">" + head + "<app name=\"__DEFAULT__\" prio=\"0\"><profile name=\"normal\">"
                + body + "</profile></app></policy>";
    }

    private File file(String name, String content) throws Exception {
        // Files.write with no options creates the file, or truncates it if it already exists, so
        // calling this twice with one name keeps only the second content.
        File f = new File(tmp.getRoot(), name);
        Files.write(f.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    private String reloadText(File f) {
        // The text "-reloadText" prints is where the refusal reasons checked below appear, each
        // ending a line with the failing path.
        return host.dumpsys("-reloadText", f.getPath());
    }

    private static boolean logged(String text) {
        // Matches a substring against every captured CameraMind message of the test so far, so a
        // line logged earlier in the test also counts.
        return ShadowLog.getLogsForTag("CameraMind").stream().anyMatch(item -> item.msg.contains(text));
    }

    /**
     * Waits until the decision that a load queues has picked {@code marker}, then moves the clock on, so that the
     * events it erases when it ends are older than those a test adds next.
     */
    static void awaitReloadDecision(CameraMindHost host, String marker) {
        // If the marker is not in the dump within 10 000 ms, waitFor's result fails the assertion.
        assertTrue(host.waitFor(() -> host.dumpsys("-dump").contains(marker), 10_000));
        ShadowSystemClock.advanceBy(Duration.ofMillis(1));
    }

    @Test
    public void reloadPrintsWhyAPolicyIsRefusedAndAnEmptyPolicyFolderPicksNothing() throws Exception {
        // The app's own policy folder, which the reloads below check. It is removed in the finally
        // block so that later tests do not load anything left over here.
        File dir = new File(host.getContext().getDataDir(), "intent_policy");
        File good = file("good.xml", policy("", "<action name=\"logLevel\" value=\"j12\"/>"));
        try {
            String missing = new File(tmp.getRoot(), "none.xml").getPath();
            // A path that does not exist is refused before the file is read, with the path in the
            // message.
            assertTrue(host.dumpsys("-reloadText", missing).contains("File not exists :" + missing + "\nupdate xml fail."));
            // A zero-byte file fails the size check, so it never reaches the parser.
            assertTrue(reloadText(file("empty.xml", "")).contains("File size invalid :"));
            File bad = file("bad.xml", "<policy path=\"t\"><app name=\"x\" prio=\"high\"/></policy>");
            // prio must be a number: "high" fails the number parse, and the message carries the
            // parser's own text, For input string: "high".
            assertTrue(reloadText(bad).contains("File parse fail :" + bad.getPath() + "\n For input string: \"high\""));
            // The refused tag is echoed back with its attributes, which here are none, so the echo
            // is "<policy  >".
            assertTrue(reloadText(file("nopath.xml", "<policy><app name=\"x\"/></policy>"))
                    .contains("fail, not find path in policy TAG! must contain path attr in policy TAG.<policy  >"));
            FileUtil.deleteFolder(dir);
            // Once the folder is gone, even a valid policy is refused, and the message names the
            // missing folder.
            assertTrue(reloadText(good).contains("fail, directory not exist! " + dir.getPath()));
            assertTrue(dir.mkdirs());
            // Valid plain text, but the native library encrypts nothing here.
            assertTrue(reloadText(good).contains("fail, encryptedFile file error :" + good.getPath() + "\nupdate xml fail."));
            // -reloadxml reads through the native decrypt, which decodes nothing.
            assertTrue(host.dumpsys("-reloadxml", good.getPath()).contains("File parse fail :" + good.getPath()));
            // None of the refused reloads left a file in the policy folder.
            assertEquals(0, dir.list().length);

            // Loading as at start: a file the native decrypt cannot read fails the load and keeps the rules.
            PolicyRules.load(tmp.getRoot(), policy("", "<action name=\"logLevel\" value=\"j12\"/>"));
            // Three bytes that the decrypt cannot read, placed under the name the folder reload
            // reads.
            Files.write(new File(dir, "policy.xml.enc").toPath(), new byte[]{1, 2, 3});
            // The reload runs off the test thread, so its result is read from the log with a wait.
            PolicyEngine.getInstance().notifyReloadXml();
            assertTrue(host.waitFor(() -> logged("Fatal, policy file parse fail!"), 10_000));
            // The j12 action from the earlier load is still picked, so the failed parse did not
            // replace the rule map.
            assertTrue(host.dumpsys("-decision").contains("name:logLevel value:j12"));

            // An empty policy folder gives an empty rule map.
            assertTrue(new File(dir, "policy.xml.enc").delete());
            PolicyEngine.getInstance().notifyReloadXml();
            // With the folder empty the reload installs an empty map, so "-decision" stops
            // printing any selected Actions line; the wait covers the asynchronous reload.
            assertTrue(host.waitFor(() -> !host.dumpsys("-decision").contains("selected Actions"), 10_000));
        } finally {
            FileUtil.deleteFolder(dir);
        }
    }

    @Test
    public void decisionPrintsAndRunsTheSelectedActionsAndDumpShowsTheLastDecision() throws Exception {
        // "-feature 0" switches the feature off engine-wide. The test shows that "-decision" still
        // prints and runs actions while it is off, and the finally block turns it back on for the
        // tests after it.
        host.dumpsys("-feature", "0");
        try {
            PolicyRules.load(tmp.getRoot(), policy("", "<action name=\"setMfmrNum\" value=\"7\"/>"));
            String out = host.dumpsys("-decision");
            // "0/1" is index 0 of 1 selected action.
            assertTrue(out, out.contains("selected Actions: 0/1 {Action  name:setMfmrNum value:7}"));
            assertTrue(out, out.contains(" at:intent_policy/policy.xml:1\n"));
            // setMfmrNum reaches the HAL as a what-2009 message with mfnr_num 7. It is sent
            // asynchronously, so the test waits for it.
            assertTrue(host.waitFor(() -> host.getHal().getSent().stream()
                    .anyMatch(s -> s.contains("\"what\":2009") && s.contains("\"mfnr_num\":7")), 10_000));
        } finally {
            host.dumpsys("-feature", "1");
        }
        // A decision being handled drops those queued meanwhile, so the request is repeated until it is seen.
        assertTrue(host.waitFor(() -> {
            // adjust queues a decision whose reason, j13, heads the "-dump" banner above the last
            // decision. Because the request can be dropped, it is sent again on each poll until
            // the banner appears.
            PolicyEngine.getInstance().adjust("j13");
            return host.dumpsys("-dump").contains("======================j13==========="
                    + "================\nselected Actions: 0/1 {Action  name:setMfmrNum value:7}");
        }, 10_000));
    }

    @Test
    public void priorityDefaultAppProfileActivityCaseAndBreakDecideWhatIsPicked() throws Exception {
        // The wait below makes sure the top package and activity are set before the rules are
        // loaded and a decision is made.
        host.getHal().deliver(CAMERA_TOP);
        assertTrue(host.waitFor(() -> host.dumpsys("-dump")
                .contains("current top package:com.android.camera top Activity:com.android.camera.Camera"), 10_000));
        // yes names the case buildType that matches this run's build and no names the other one,
        // so the test picks the same actions on debuggable and non-debuggable builds.
        String yes = Constants.IS_DEBUGGABLE ? "debugable" : "undebugable";
        String no = Constants.IS_DEBUGGABLE ? "undebugable" : "debugable";
        // Removing "</policy>" lets more app elements be appended to the generated policy before
        // it is closed again.
        PolicyRules.load(tmp.getRoot(), policy("",
                "<action name=\"refreshRate\" value=\"default\"/><action name=\"previewFps\" value=\"default\"/>")
                .replace("</policy>", "")
                + "<app name=\"com.android.camera\" prio=\"0\"><profile name=\"normal\">"
                + "<action name=\"previewFps\" value=\"app0\"/><action name=\"logLevel\" value=\"app0\"/></profile></app>"
                + "<app name=\"com.android.camera\" prio=\"5\"><profile name=\"normal\">"
                + "<activity name=\"com.android.camera.Other\"><action name=\"gcSetting\" value=\"other\"/></activity>"
                + "<activity name=\"com.android.camera.Camera\">"
                + "<case buildType=\"" + no + "\"><action name=\"gcSetting\" value=\"no\"/></case>"
                + "<case buildType=\"" + yes + "\"><action name=\"logLevel\" value=\"app5\"/><break/>"
                + "<action name=\"cpuShare\" value=\"after\"/></case>"
                + "<action name=\"prop\" value=\"after\"/></activity></profile>"
                + "<profile name=\"power\"><action name=\"gcSetting\" value=\"power\"/></profile></app></policy>");

        // Tracing the rules: __DEFAULT__ gives refreshRate and previewFps as default. The prio-0
        // camera app overrides previewFps with app0 and adds logLevel app0. In the prio-5 app, the
        // Other activity is not the top one, and the "no" case does not match. The "yes" case sets
        // logLevel to app5, and its break skips both cpuShare and the activity's prop action. The
        // power profile is not the current one. That leaves exactly three actions: refreshRate
        // default, previewFps app0 and logLevel app5.
        String out = host.dumpsys("-decision");
        assertTrue(out, out.contains("selected Actions: 0/3 {Action  name:refreshRate value:default}"));
        assertTrue(out, out.contains("selected Actions: 1/3 {Action  name:previewFps value:app0}"));
        assertTrue(out, out.contains("selected Actions: 2/3 {Action  name:logLevel value:app5}"));
    }

    @Test
    public void caseDurationKeepsTheCaseMatchedUntilItExpires() throws Exception {
        // The case matches while the j13held event is present and, given duration 60000, stays
        // matched for 60 000 ms after that.
        PolicyRules.load(tmp.getRoot(), policy("", "<action name=\"previewFps\" value=\"j13\"/><activity name=\"__DEFAULT__\">"
                + "<case eventDetector=\"j13held\" duration=\"60000\"><action name=\"refreshRate\" value=\"held\"/></case>"
                + "</activity>"));
        // The previewFps j13 action marks that the load's own decision has run.
        awaitReloadDecision(host, "name:previewFps value:j13");
        EventManager.getInstance().addEvent("j13held");
        assertTrue(host.dumpsys("-decision").contains("name:refreshRate value:held"));
        // Erasing every event up to now removes j13held, but the case is still held by its
        // duration.
        EventManager.getInstance().eraseEvent(Utils.now());
        assertTrue(host.dumpsys("-decision").contains("name:refreshRate value:held"));

        // 61 s is past the 60 000 ms duration, so the case no longer matches.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(61));
        assertFalse(host.dumpsys("-decision").contains("name:refreshRate value:held"));
    }

    @Test
    public void macroExpandsTheDefineAfterAResolutionConditionAndKeepsTheRestOfTheFile() throws Exception {
        // The define named hd holds a case on previewResolution followed by a plain action. The
        // body expands it with a macro and then adds one more action.
        PolicyRules.load(tmp.getRoot(), policy("<define name=\"hd\">"
                        + "<case previewResolution=\"1920x1080:-1\"><action name=\"gcSetting\" value=\"hd\"/></case>"
                        + "<action name=\"refreshRate\" value=\"macro\"/></define>",
                "<macro name=\"hd\"/><action name=\"previewFps\" value=\"tail\"/>"));
        // refreshRate, which follows the case inside the define, and previewFps, which follows the
        // macro in the file, are both picked. The test asserts this without depending on whether
        // the resolution case matches.
        String out = host.dumpsys("-decision");
        assertTrue(out, out.contains("name:refreshRate value:macro"));
        assertTrue(out, out.contains("name:previewFps value:tail"));
    }

    @Test
    public void opcodeConfigPrunesAndBindsPerfNamesAndAliasesAddNames() throws Exception {
        // An item value may hold several opcodes separated by ':'. Here cpuMaxFreq has two and
        // j13Boost has one.
        String opcode = "<config name=\"opcode\"><item name=\"cpuMaxFreq\" value=\"0x40804000:0x40804100\"/>"
                + "<item name=\"j13Boost\" value=\"0x41000100\"/>";
        PolicyRules.load(tmp.getRoot(), policy(opcode + "<item name=\"maxNumCores\" value=\"0x41000000\"/></config>", ""));
        // While maxNumCores is listed in the opcode config, the dump shows it as a bound action.
        assertTrue(host.dumpsys("-dump").contains("Action :maxNumCores : "));

        // The second load leaves maxNumCores out of the opcode config and adds the alias j13Mfnr
        // for setMfmrNum.
        PolicyRules.load(tmp.getRoot(), policy(opcode + "</config><config name=\"actionAlias\">"
                        + "<item name=\"setMfmrNum\" value=\"j13Mfnr\"/></config>",
                "<action name=\"cpuMaxFreq\" value=\"1300:900\"/><action name=\"j13Boost\" value=\"3\"/>"
                        + "<action name=\"maxNumCores\" value=\"2\"/><action name=\"j13Mfnr\" value=\"6\"/>"));
        String dump = host.dumpsys("-dump");
        // The new opcode config drops maxNumCores from the bound actions.
        assertFalse(dump, dump.contains("Action :maxNumCores : "));
        // An opcode item becomes an action bound to the executor that takes perf locks.
        assertTrue(dump, dump.contains("Action :j13Boost : com.xiaomi.cameramind.intentaware.executor.QcomPerfdExecutor"));
        // The alias is bound to the same executor as setMfmrNum.
        assertTrue(dump, dump.contains("Action :j13Mfnr : com.xiaomi.cameramind.intentaware.executor.SetMfnrNumExecutor"));

        host.dumpsys("-decision");
        // The action values are paired with their opcodes in order. "1300:900" for the two
        // cpuMaxFreq opcodes and 3 for j13Boost give one lock of opcode, value pairs:
        // 0x40804000,1300, 0x40804100,900, 0x41000100,3.
        assertTrue(IPerf.getService().getHeldLocks().values().stream().anyMatch(lock -> Arrays.equals(lock,
                new int[]{0x40804000, 1300, 0x40804100, 900, 0x41000100, 3})));
        // The alias runs the same way as setMfmrNum, so its value 6 reaches the HAL as mfnr_num.
        assertTrue(host.waitFor(() -> host.getHal().getSent().stream().anyMatch(s -> s.contains("\"mfnr_num\":6")), 10_000));
        // maxNumCores is still named in the body but has no executor now, so it is logged and
        // skipped.
        assertTrue(logged("fail, executor not found action name : maxNumCores"));
    }
}
