/*
 * Drives the app's receivers and content provider through a started CameraMindHost, and checks
 * their effects through captured log lines, core_log rows and messages sent to the HAL. The
 * secret-code test loads a minimal policy and forces HAL logging off by shell command. It then
 * starts and stops a bug report by broadcast, awaiting each decision before checking the HAL
 * flags. The other tests check which caller the debug receiver and the provider report, and when
 * the provider sees the write permission.
 */
package com.xiaomi.cameramind;

import static com.xiaomi.cameramind.AppState.awaitDecision;
import static com.xiaomi.cameramind.AppState.halLogFlagsBecome;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Binder;

import com.xiaomi.cameramind.host.CameraMindHost;
import com.xiaomi.cameramind.intentaware.PolicyRules;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ReceiversAndProviderTest {
    /**
     * Compared as exact JSON text by halLogFlagsBecome, so key order and quoting must match what
     * the app sends.
     */
    private static final String HAL_LOG_ON = "{\"androidLog\":\"1\",\"halTrace\":\"1\",\"offlineLog\":\"1\"}";
    private static final String HAL_LOG_OFF = "{\"androidLog\":\"6\",\"halTrace\":\"0\",\"offlineLog\":\"0\"}";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void secretCodeBugReportForcesHalLogsOnAndOff() throws Exception {
        CameraMindHost host = CameraMindHost.start();
        // A policy holding only a default app is loaded and awaited first, so later decisions run
        // against a known policy.
        awaitDecision(host, "reloadxml", () -> PolicyRules.load(tmp.getRoot(), "<policy path=\"test\">"
                + "<app name=\"__DEFAULT__\" prio=\"0\"><profile name=\"normal\"/></app></policy>"));
        // The decision title, suffix included, is matched inside the core log text between '='
        // signs.
        awaitDecision(host, "shellhallogchange#8", () -> host.dumpsys("-disablehallog"));
        try {
            assertTrue(halLogFlagsBecome(host, HAL_LOG_OFF));
            // The broadcast still reaches one receiver for an unrecognised caller; only the bug
            // report state shows it was ignored.
            assertEquals(1, host.broadcast(secretCode("someone", "start")));
            assertFalse("other callers are ignored", CatchLogReceiver.BugReportStart());

            // Each start or stop is awaited through a new catchlogchange row, because the HAL
            // flags are checked only after that decision has run.
            awaitDecision(host, "catchlogchange", () -> host.broadcast(secretCode("miuibugreport", "start")));
            assertTrue(CatchLogReceiver.BugReportStart());
            assertTrue(halLogFlagsBecome(host, HAL_LOG_ON));

            awaitDecision(host, "catchlogchange", () -> host.broadcast(secretCode("miuibugreport", "stop")));
            assertFalse(CatchLogReceiver.BugReportStart());
            assertTrue(halLogFlagsBecome(host, HAL_LOG_OFF));
        } finally {
            // In finally, so automatic HAL logging is requested again even when an assertion above
            // fails.
            awaitDecision(host, "shellhallogchange#10", () -> host.dumpsys("-autohallog"));
        }
    }

    @Test
    public void debugReceiverLogsDumpAndPolicyPath() {
        CameraMindHost host = CameraMindHost.start();
        // Sets the app's log level to DEBUG before broadcasting; the assertions below expect its
        // debug lines.
        CamLog.setLogLevel(CamLog.DEBUG);
        // The receiver is expected to log the same uid and pid that Binder reports on this thread.
        String caller = Binder.getCallingUid() + ":" + Binder.getCallingPid();

        assertEquals(1, host.broadcast(new Intent("camdaemon.debug.action.dump")));
        assertEquals(1, host.broadcast(new Intent("camdaemon.policy").putExtra("path", "/sdcard/p.xml")));
        assertEquals(1, host.broadcast(new Intent("camdaemon.policy")));
        // Each of the three broadcasts logs its action under the DebugReceiver tag, in broadcast
        // order.
        assertEquals(List.of("DebugReceiver action:camdaemon.debug.action.dump",
                "DebugReceiver action:camdaemon.policy", "DebugReceiver action:camdaemon.policy"), logs("DebugReceiver"));
        // Only three prefixed lines are expected. The dump broadcast gives a notify line and a cmd
        // line, and the policy broadcast with a path gives an update line. The policy broadcast
        // without a path adds none.
        assertEquals(List.of("[DebugReceiver]Notify from " + caller + " dump.",
                "[DebugReceiver]cmd from " + caller + " cmd = dump", "[DebugReceiver]update policy:/sdcard/p.xml"),
                logs("CameraMind").stream().filter(log -> log.startsWith("[DebugReceiver]")).collect(Collectors.toList()));
    }

    @Test
    public void providerAnswersAsCodedAndChecksTheDeclaredWritePermission() {
        CameraMindHost host = CameraMindHost.start();
        CamLog.setLogLevel(CamLog.DEBUG);
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        Uri single = Uri.parse("content://" + CameraMindHost.PROVIDER_AUTHORITY + "/camparam");
        Uri multi = Uri.withAppendedPath(single, "7");

        // Bundles are compared through toString, so key and value must match exactly. One method
        // answers result -1; the other answers null.
        assertEquals("Bundle[{result=-1}]", host.call("getTempUpSpeed", null).toString());
        assertNull(host.call("getTempDownSpeed", null));
        // Query, insert and delete answer null or 0. getType tells the plain URI apart from the
        // one with a trailing segment.
        assertNull(resolver.query(single, null, null, null, null));
        assertEquals("vnd.android.cursor.item/camdaemon_record", resolver.getType(single));
        assertEquals("vnd.android.cursor.dir/camdaemon_record", resolver.getType(multi));
        assertEquals(0, resolver.delete(multi, null, null));

        String caller = "uid=" + Binder.getCallingUid() + ", pid=" + Binder.getCallingPid();
        // Insert and update without the permission are each logged as denied. Insert still returns
        // null once granted, so the log is the only sign of the check.
        assertNull(resolver.insert(single, new ContentValues()));
        assertEquals(0, resolver.update(multi, new ContentValues(), null, null));
        // Grants the permission name the provider checks, for the pid and uid Binder reports here.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Binder.getCallingPid(), Binder.getCallingUid(),
                "com.xiaomi.cameramind_provider.write");
        assertNull(resolver.insert(single, new ContentValues()));
        String denied = "[CamDaemonProvider]has not WritePermission, wperm=com.xiaomi.cameramind_provider.write, " + caller;
        String granted = "[CamDaemonProvider]has WritePermission, wperm = com.xiaomi.cameramind_provider.write, " + caller;
        // Two denials and then one grant, in call order, so update is checked the same way as
        // insert.
        assertEquals(List.of(denied, denied, granted), logs("CameraMind").stream()
                .filter(log -> log.contains("WritePermission")).collect(Collectors.toList()));
    }

    private static Intent secretCode(String caller, String action) {
        // Same action and code that ManifestTest resolves to the catch-log receiver. The extras
        // choose who asks and whether the bug report starts or stops.
        return new Intent("android.provider.Telephony.SECRET_CODE", Uri.parse("android_secret_code://999999"))
                .putExtra("extra_caller", caller).putExtra("extra_action", action);
    }

    private static List<String> logs(String tag) {
        // Keeps only the message text, in logging order, without tag or level.
        return ShadowLog.getLogsForTag(tag).stream().map(log -> log.msg).collect(Collectors.toList());
    }
}
