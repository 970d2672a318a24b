/*
 * Runs the host's shell options through dumpsys and checks their exact output together with what
 * they change: log lines, HAL log flags, the log level, files, database rows and binder dumps.
 * Every option is echoed as "i/n: :option", where i is its argument index and n the total argument
 * count, followed by what it printed. Arguments an option consumes are not echoed; refused ones
 * are echoed one by one. For example, "-sendmsg com.android.camera hello -broadcast hi all" has 5
 * arguments: -sendmsg at index 0 takes the next two, so -broadcast is at index 3. Tests that
 * change the global log level or the feature switch set them back, and ShadowBinder's calling uid
 * selects system or app callers.
 */
package com.xiaomi.cameramind.intentaware;

import static com.xiaomi.cameramind.AppState.awaitDecision;
import static com.xiaomi.cameramind.AppState.count;
import static com.xiaomi.cameramind.AppState.halLogFlagsBecome;
import static com.xiaomi.cameramind.AppState.textIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.IBinder;

import com.xiaomi.cameramind.CamLog;
import com.xiaomi.cameramind.CameraMindApplication;
import com.xiaomi.cameramind.host.CameraMindHost;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemProperties;

@RunWith(RobolectricTestRunner.class)
public class ShellTest {
    /**
     * One setMfmrNum action gives decisions and rule dumps something to show. The dumpxml item
     * carries the value -rules, the option engineOptionsDumpAndSwitch calls to print the rule map.
     */
    private static final String POLICY = "<policy path=\"test\"><config name=\"system_configuration\">"
            + "<item name=\"dumpxml\" value=\"-rules\"/></config><app name=\"__DEFAULT__\" prio=\"0\">"
            + "<profile name=\"normal\"><action name=\"setMfmrNum\" value=\"3\"/></profile></app></policy>";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void socketOptionsReachTheServer() {
        CameraMindHost host = CameraMindHost.start();
        // At DEBUG level the SocketServer lines checked below are logged and captured by
        // ShadowLog.
        CamLog.setLogLevel(CamLog.DEBUG);

        assertEquals("0/1: :-debug\ndebug be called.\n", host.dumpsys("-debug"));
        assertEquals("0/5: :-sendmsg\nsendmsg be called.\n3/5: :-broadcast\nbroadcast be called.\n",
                host.dumpsys("-sendmsg", "com.android.camera", "hello", "-broadcast", "hi all"));
        // The filter keeps only SocketServer broadcast and send lines, in the order they were
        // logged.
        assertEquals(List.of("[SocketServer]broadCast:hello! I am server.",
                "[SocketServer]sendMsg:com.android.camera  msg:hello", "[SocketServer]broadCast:hi all"),
                ShadowLog.getLogsForTag("CameraMind").stream().map(log -> log.msg)
                        .filter(msg -> msg.matches("\\[SocketServer\\](broadCast|sendMsg):.*")).collect(Collectors.toList()));
        assertTrue(host.dumpsys("-clients").startsWith("0/1: :-clients\nstart to dump all clients....\nInfoCollertor dump:"));
    }

    @Test
    public void halLogOptionsSetTheFlagsTheHalGets() throws Exception {
        CameraMindHost host = CameraMindHost.start();
        // Each step is wrapped in awaitDecision with the decision reason it should queue, so one
        // command's decision is through before the next command runs.
        awaitDecision(host, "reloadxml", () -> PolicyRules.load(tmp.getRoot(), POLICY));

        awaitDecision(host, "shellhallogchange#9",
                () -> assertEquals("0/1: :-enablehallog\n", host.dumpsys("-enablehallog")));
        // -enablehallog sets all three flags to 1.
        assertTrue(halLogFlagsBecome(host, "{\"androidLog\":\"1\",\"halTrace\":\"1\",\"offlineLog\":\"1\"}"));
        int sent = host.getHal().getSent().size();
        awaitDecision(host, "shellhallogchange#8", () -> host.dumpsys("-disablehallog"));
        // -disablehallog gives androidLog 6 with the other two flags at 0, and sends the HAL at
        // least one new message.
        assertTrue(halLogFlagsBecome(host, "{\"androidLog\":\"6\",\"halTrace\":\"0\",\"offlineLog\":\"0\"}"));
        assertTrue(host.getHal().getSent().size() > sent);
        sent = host.getHal().getSent().size();
        awaitDecision(host, "shellhallogchange#10", () -> host.dumpsys("-autohallog"));
        // Only messages sent after the count taken above are checked; none of them is a what-2011
        // message.
        assertTrue("auto sends no flags", host.getHal().getSent().subList(sent, host.getHal().getSent().size())
                .stream().noneMatch(json -> json.contains("\"what\":2011")));
    }

    @Test
    public void logOptionsBuildTypeAndPropertySetTheLogLevel() throws Exception {
        CameraMindHost host = CameraMindHost.start();
        // -enablelog creates this file and -disablelog deletes it, and CamLog.init takes it into
        // account through initAs.
        File logSwitch = new File(host.getContext().getFilesDir(), "LogSwitch");
        // The log level is global, so it is saved here and restored in the finally block.
        int level = CamLog.getLogLevel();
        try {
            awaitDecision(host, "shellselflogchange#5",
                    () -> assertEquals("0/1: :-disablelog\n", host.dumpsys("-disablelog")));
            assertEquals(CamLog.WARN, CamLog.getLogLevel());
            assertFalse(logSwitch.exists());
            // With no switch file and the property off: a user build gives INFO, an eng build
            // gives DEBUG, and a userdebug build gives DEBUG only while the property is "on".
            assertEquals(CamLog.INFO, initAs("user"));
            assertEquals(CamLog.DEBUG, initAs("eng"));
            ShadowSystemProperties.override("persist.sys.miui.camera.log.enable", "on");
            assertEquals(CamLog.DEBUG, initAs("userdebug"));
            // The property is set back to off, so initAs("userdebug") later gives INFO.
            ShadowSystemProperties.override("persist.sys.miui.camera.log.enable", "off");

            awaitDecision(host, "shellselflogchange#6", () -> host.dumpsys("-enablelog"));
            assertTrue(logSwitch.exists());
            // While the switch file exists, even a user build gives DEBUG.
            assertEquals(CamLog.DEBUG, initAs("user"));
            awaitDecision(host, "shellselflogchange#5", () -> host.dumpsys("-disablelog"));
            assertFalse(logSwitch.exists());
            assertEquals(CamLog.INFO, initAs("userdebug"));
            awaitDecision(host, "shellselflogchange#7", () -> host.dumpsys("-autolog"));
        } finally {
            CamLog.setLogLevel(level);
        }
    }

    @Test
    public void engineOptionsDumpAndSwitch() throws Exception {
        CameraMindHost host = CameraMindHost.start();
        PolicyRules.load(tmp.getRoot(), POLICY);

        String dump = host.dumpsys("-dump");
        // "-dump" starts with the client dump and also includes the PolicyEngine dump.
        assertTrue(dump, dump.startsWith("0/1: :-dump\nCameraMind dump:\nstart to dump all clients....\n"));
        assertTrue(dump, dump.contains("PolicyEngine dump:\n"));
        String rules = host.dumpsys("-rules");
        assertTrue(rules, rules.startsWith("0/1: :-rules\n--------------RuleMap Begin---------------\n"));
        assertTrue(rules, rules.contains("setMfmrNum"));
        assertEquals("0/1: :-ebpfwatch\nebpftest be called.\n", host.dumpsys("-ebpfwatch"));

        try {
            // "-feature" takes an integer: 0 switches the engine off, and "on" fails the integer
            // parse and prints the parser's text.
            assertEquals("0/2: :-feature\nintentaware feature: 0\n", host.dumpsys("-feature", "0"));
            assertFalse(PolicyEngine.isFeatureEnable());
            assertEquals("0/2: :-feature\nfail. For input string: \"on\"\n", host.dumpsys("-feature", "on"));
        } finally {
            // The feature is switched back on in the finally block so that later tests run with it
            // on.
            assertEquals("0/2: :-feature\nintentaware feature: 1\n", host.dumpsys("-feature", "1"));
        }
    }

    @Test
    public void fileOptionsReadAndWriteTheGivenPathForSystemCallersOnly() throws Exception {
        CameraMindHost host = CameraMindHost.start();
        String path = new File(tmp.getRoot(), "node").getPath();

        // Uid 1000 is Android's system uid, the only kind of caller the file options act for.
        ShadowBinder.setCallingUid(1000);
        // -writefile at index 1 takes the path and the value, so 4 arguments give just two echo
        // lines.
        assertEquals("0/4: :-debug\ndebug be called.\n1/4: :-writefile\nWrite " + path + ":42\nWrite result : true\n",
                host.dumpsys("-debug", "-writefile", path, "42"));
        assertEquals("42", new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8));
        // -readfile prints the file's content followed by an empty line.
        assertEquals("0/2: :-readfile\nRead " + path + "\n42\n\n", host.dumpsys("-readfile", path));
        // Without a path and value, -writefile prints only the argument error.
        assertEquals("0/1: :-writefile\nWriteFile Arg error.\n", host.dumpsys("-writefile"));

        // 10050 is an app uid. The options and their arguments are echoed one by one and nothing
        // runs, so the file still holds 42.
        ShadowBinder.setCallingUid(10050);
        assertEquals("0/3: :-writefile\n1/3: :" + path + "\n", host.dumpsys("-writefile", path, "7"));
        assertEquals("0/2: :-readfile\n1/2: :" + path + "\n", host.dumpsys("-readfile", path));
        assertEquals("42", new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void dbOptionsInsertUpdateDeleteAndExport() {
        CameraMindHost host = CameraMindHost.start();
        // The count before the insert is taken first, because the database may already hold rows
        // with this name.
        int captures = count("SELECT COUNT(*) FROM capture WHERE jpg_name = 'testa.jpg'");

        // The insert runs asynchronously, so the test waits for one more capture row and at least
        // 10 detail rows.
        assertEquals("0/2: :-dbtest\ndbtest insert\n1/2: :insert\n", host.dumpsys("-dbtest", "insert"));
        assertTrue(host.waitFor(() -> count("SELECT COUNT(*) FROM capture WHERE jpg_name = 'testa.jpg'") > captures
                && count("SELECT COUNT(*) FROM capture_detail WHERE pipeline_name = 'manualsnapshot'") >= 10, 10_000));
        // The second line of "-exportdb" output is the exported database's path.
        String export = host.dumpsys("-exportdb").split("\n")[1];
        File exported = new File(export);
        assertEquals(CameraMindApplication.getContext().getExternalCacheDir(), exported.getParentFile());
        // textIn runs the query on the exported file, which holds the row inserted above.
        assertEquals(String.valueOf(captures + 1),
                textIn(export, "SELECT COUNT(*) FROM capture WHERE jpg_name = 'testa.jpg'"));
        assertTrue(exported.delete());

        // The sum of the two counts goes above 0 after "update" and back to 0 after "delete"; both
        // commands are asynchronous, so each is waited for.
        String updated = "(SELECT COUNT(*) FROM capture WHERE activity = 'settingActivity')"
                + " + (SELECT COUNT(*) FROM preview WHERE activity = 'preview_history_table_Activity')";
        host.dumpsys("-dbtest", "update");
        assertTrue(host.waitFor(() -> count("SELECT " + updated) > 0, 10_000));
        host.dumpsys("-dbtest", "delete");
        assertTrue(host.waitFor(() -> count("SELECT " + updated) == 0, 10_000));
    }

    @Test
    public void binderDumpStreamsTheExportToSystemCallersOnly() throws Exception {
        CameraMindHost host = CameraMindHost.start();
        // dump is called on the bound service's binder, as a system dump of the service would call
        // it.
        IBinder token = host.getService().onBind(new Intent());
        File cache = CameraMindApplication.getContext().getExternalCacheDir();
        assertFalse("nothing may be written there", new File("/data/vendor/camera/offlinelog").exists());

        // For an app uid the binder dump writes nothing, and "-system_server_dump" only echoes the
        // option.
        ShadowBinder.setCallingUid(10050);
        File other = tmp.newFile();
        try (FileOutputStream out = new FileOutputStream(other)) {
            token.dump(out.getFD(), new String[0]);
        }
        assertEquals(0, other.length());
        assertEquals("0/1: :-system_server_dump\n", host.dumpsys("-system_server_dump"));

        ShadowBinder.setCallingUid(1000);
        File system = tmp.newFile();
        try (FileOutputStream out = new FileOutputStream(system)) {
            token.dump(out.getFD(), new String[0]);
        }
        // For the system uid the stream is a database export holding 8 tables, apart from SQLite's
        // and Android's own.
        assertEquals("8", textIn(system.getPath(), "SELECT COUNT(*) FROM sqlite_master WHERE type = 'table'"
                + " AND name NOT IN ('sqlite_sequence', 'android_metadata')"));
        String dump = host.dumpsys("-system_server_dump");
        assertTrue(dump, dump.contains(".db\n--------------RuleMap Begin---------------\n"));
        // The export is deleted once it has been dumped, so the external cache folder is left
        // empty.
        assertFalse(new File(dump.split("\n")[1]).exists());
        assertEquals("exports deleted", 0, cache.list().length);
    }

    private static int initAs(String buildType) {
        // The log level is computed again from the build type, the log property and the LogSwitch
        // file; this returns what CamLog.init chose.
        ShadowBuild.setType(buildType);
        CamLog.init(CameraMindHost.start().getContext());
        return CamLog.getLogLevel();
    }
}
