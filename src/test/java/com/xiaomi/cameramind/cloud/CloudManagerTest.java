/*
 * Tests cloud commands through the running service. Each test writes a cloud data file, points the
 * file property at it and notifies the cloud data URI, then waits for cloud_message rows. A
 * screen-off broadcast followed by a 60 s clock advance makes the pending rows run. A loopback
 * HTTP server answers from the served map and counts requests, and a registered receiver records
 * kill-camera-service broadcasts. Rows are read back as status|execute_count|note, and tearDown
 * restores screen state, Wi-Fi, the property and the folders the tests made.
 */
package com.xiaomi.cameramind.cloud;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.MiuiSettings;

import com.sun.net.httpserver.HttpServer;
import com.xiaomi.cameramind.AppState;
import com.xiaomi.cameramind.db.DBManager;
import com.xiaomi.cameramind.host.CameraMindHost;

import java.io.File;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * Cloud data through the service as it starts: records become cloud_message rows (J31), and after
 * screen off + 60 s the pending rows run against a local HTTP server on 127.0.0.1 (J32).
 */
@RunWith(RobolectricTestRunner.class)
public class CloudManagerTest {
    /**
     * Device folder that overlay and clear_overlay paths such as j32/tuning.bin are resolved
     * under; tearDown removes what the tests make in it.
     */
    private static final File OVERLAY = new File("/data/vendor/camera/overlay");
    /**
     * The MD5 of these bytes goes into each policy command, so serving any other bytes gives
     * md5Equal false.
     */
    private static final byte[] POLICY = ("<policy path=\"cloud_test\"><config name=\"system_configuration\">"
            + "<item name=\"cameraserver\" value=\"1\"/></config></policy>").getBytes(StandardCharsets.UTF_8);
    private static final byte[] TUNING = "tuning-bytes".getBytes(StandardCharsets.UTF_8);

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private CameraMindHost host;
    private HttpServer server;
    /**
     * URL path to response body. A path missing from the map is answered with 404, which the app
     * records as "Download failed.". It is concurrent because the server thread reads it.
     */
    private final Map<String, byte[]> served = new ConcurrentHashMap<>();
    /**
     * Counts every HTTP request, so a test can show that no download was tried on mobile data.
     */
    private final AtomicInteger requests = new AtomicInteger();
    /**
     * Kill-camera-service broadcasts caught by the receiver registered in setUp, in arrival order.
     */
    private final List<Intent> kills = new ArrayList<>();
    /**
     * The highest folder on the OVERLAY path that did not exist before the test, or null; tearDown
     * deletes it with everything under it.
     */
    private File madeFolder;

    @Before
    public void setUp() throws Exception {
        host = CameraMindHost.start();
        // In use with the screen on, whatever an earlier test left: no run is pending.
        host.broadcast(new Intent(Intent.ACTION_SCREEN_ON));
        host.broadcast(new Intent(Intent.ACTION_USER_PRESENT));
        // Port 0 lets the system choose a free port on the loopback address, and command() reads
        // it back into each URL.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            byte[] body = served.get(exchange.getRequestURI().getPath());
            // A length of -1 tells HttpExchange that no body follows, which fits the 404 case.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        server.start();
        // The device folder is made by the tasks when missing; what they make here goes again.
        madeFolder = null;
        // Walks up while folders are missing, so the last one assigned is the highest. If only
        // /data/vendor exists, madeFolder ends as /data/vendor/camera.
        for (File folder = OVERLAY; !folder.exists(); folder = folder.getParentFile()) {
            madeFolder = folder;
        }
        // Registered on the application so kill broadcasts sent while tasks run are collected in
        // kills.
        RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                kills.add(intent);
            }
        }, new IntentFilter("com.android.camera.action.KILL_CAMERA_SERVICE"));
    }

    @After
    public void tearDown() {
        server.stop(0);
        // Screen on and user present again, so no run is left pending; Wi-Fi is reported again
        // because one test switches to mobile data.
        host.broadcast(new Intent(Intent.ACTION_SCREEN_ON));
        host.broadcast(new Intent(Intent.ACTION_USER_PRESENT));
        host.reportWifi();
        // Clearing the property leaves no cloud data file for the next test.
        System.clearProperty(MiuiSettings.SettingsCloudData.FILE_PROPERTY);
        for (String made : new String[]{"j32", "j32-clear", "j32b"}) {
            delete(new File(OVERLAY, made));
        }
        if (madeFolder != null) {
            delete(madeFolder);
        }
    }

    @Test
    public void cloudDataBecomesRowsOncePerIdAndObserverRereads() throws Exception {
        // Records use single quotes, which publish turns into JSON. The SDK condition is stored
        // with the row and checked only when the row runs.
        String first = "{'conditions':{'ro.build.version.sdk':'34|35'},'commands':["
                + "{'id':'j31-a','what':'clear_overlay','path':'j31-none'}]}";
        // The second record repeats j31-a padded with spaces and adds an id of spaces only.
        publish(first + ",{'commands':[{'id':' j31-a ','what':'overlay','path':'x'},{'id':'  ','what':'overlay'}]}");
        // A fresh row reads -1|0|null: pending, never executed, no note.
        assertTrue(host.waitFor(() -> "-1|0|null".equals(row("j31-a")), 15_000));
        // The id is trimmed: " j31-a " repeats j31-a and the first stays; a blank id is dropped.
        assertEquals(1, count("command_id LIKE '%j31-a%'"));
        assertTrue(query("command", "j31-a").contains("clear_overlay"));
        // trim also catches ids made only of spaces, so the blank record must have left no row.
        assertEquals(0, count("trim(command_id) = ''"));

        // The observer re-reads the whole list: the new record is added, j31-a stays one row.
        publish(first + ",{'conditions':{'ro.build.version.sdk':'1'},'commands':["
                + "{'id':'j31-c','what':'clear_overlay','path':'j31-none'}]}");
        assertTrue(host.waitFor(() -> row("j31-c") != null, 15_000));
        assertEquals(1, count("command_id = 'j31-a'"));

        // Conditions are checked when the row runs: the unmet one fails without running.
        screenOffAndWait();
        // j31-c's condition is not met, so status 1 with execute_count 0 shows it failed without
        // running.
        assertTrue(host.waitFor(() -> row("j31-c").startsWith("1|0|Condition match failed.ro.build.version.sdk:1"),
                15_000));
        // j31-a met its condition and ran once. Clearing a missing folder ends with status 2 and a
        // note naming the path.
        assertEquals("2|1|File " + OVERLAY + "/j31-none not exists.", row("j31-a"));
    }

    @Test
    public void tasksRunAfterScreenOffOnWifi() throws Exception {
        // A file in j32-clear that the clear_overlay command must delete together with its folder.
        File old = new File(OVERLAY, "j32-clear/old.bin");
        old.getParentFile().mkdirs();
        Files.write(old.toPath(), TUNING);
        // A file outside OVERLAY that j32-e points at through ../ segments; it must survive the
        // run.
        File victim = tmp.newFile("victim");
        served.put("/policy.xml", POLICY);
        served.put("/tuning.bin", TUNING);
        publish("{'commands':["
                + command("j32-p", "cammind_policy", "j32_policy", POLICY, "/policy.xml") + ","
                + command("j32-o", "overlay", "j32/tuning.bin", TUNING, "/tuning.bin") + ","
                + "{'id':'j32-c','what':'clear_overlay','path':'j32-clear'},"
                + "{'id':'j32-e','what':'clear_overlay','path':'../../../.." + victim.getPath() + "'}]}");
        // Waits for the last record's row before starting the run.
        assertTrue(host.waitFor(() -> row("j32-e") != null, 15_000));

        screenOffAndWait();
        // The run counts as done once j32-e has been tried and a kill broadcast has arrived.
        assertTrue(host.waitFor(() -> row("j32-e").startsWith("-1|1|") && !kills.isEmpty(), 20_000));
        assertEquals("2|1|Download success, md5Equal : true", row("j32-p"));
        assertTrue("handed to tryParseXml", ShadowLog.getLogsForTag("CameraMind").stream()
                .anyMatch(log -> log.msg.startsWith("[XmlUtil]path :") && log.msg.contains("/cammind_policy_tmp/")));
        assertEquals("2|1|cpSuccess : true, md5Equals : true", row("j32-o"));
        // The installed overlay holds exactly the served bytes.
        assertArrayEquals(TUNING, Files.readAllBytes(new File(OVERLAY, "j32/tuning.bin").toPath()));
        assertEquals("2|1|del file " + OVERLAY + "/j32-clear, ret : true", row("j32-c"));
        assertFalse(old.getParentFile().exists());
        // A path leaving the overlay folder is refused, and the row stays pending.
        assertEquals("-1|1|Parameter illegal", row("j32-e"));
        assertTrue(victim.exists());
        Intent kill = kills.get(0);
        // The kill must name cameraserver at index 4 of process_name and ask for no backtrace.
        // Because getBooleanExtra defaults to true, a missing extra fails this check.
        assertEquals("cameraserver", kill.getStringArrayExtra("process_name")[4]);
        assertFalse(kill.getBooleanExtra("dump_backtrace", true));
    }

    @Test
    public void badMd5FailedDownloadAndMobileDataLeaveRowsPending() throws Exception {
        // Wrong bodies for both URLs: the policy MD5 cannot match, and /other.bin differs from the
        // TUNING MD5 that j32b-w expects.
        served.put("/policy.xml", "not the policy".getBytes(StandardCharsets.UTF_8));
        served.put("/other.bin", "not the tuning".getBytes(StandardCharsets.UTF_8));
        // An overlay already in place that a bad download must leave unchanged.
        File installed = new File(OVERLAY, "j32b/installed.bin");
        installed.getParentFile().mkdirs();
        Files.write(installed.toPath(), "installed".getBytes(StandardCharsets.UTF_8));
        String policy = command("j32b-p", "cammind_policy", "j32b_policy", POLICY, "/policy.xml");
        // /tuning.bin is not served yet, so this download gets a 404.
        String overlay = command("j32b-o", "overlay", "j32b/tuning.bin", TUNING, "/tuning.bin");
        publish("{'commands':[" + policy + "," + overlay + ","
                + command("j32b-w", "overlay", "j32b/installed.bin", TUNING, "/other.bin") + "]}");
        assertTrue(host.waitFor(() -> row("j32b-w") != null, 15_000));
        screenOffAndWait();
        // j32b-w downloads bytes whose MD5 differs from TUNING, so nothing is copied and both
        // flags are false.
        assertTrue(host.waitFor(() -> "-1|1|cpSuccess : false, md5Equals : false".equals(row("j32b-w")), 20_000));
        assertEquals("-1|1|Download failed.", row("j32b-o"));
        assertEquals("-1|1|Download success, md5Equal : false", row("j32b-p"));
        // A download with the wrong MD5 leaves the installed overlay as it was.
        assertEquals("installed", new String(Files.readAllBytes(installed.toPath()), StandardCharsets.UTF_8));

        // On mobile data the network tasks are left as they are; a local one still runs.
        ConnectivityManager manager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        // Republishes the same two network commands plus a local clear_overlay; the existing rows
        // keep their status and count.
        publish("{'commands':[" + policy + "," + overlay + ",{'id':'j32b-c','what':'clear_overlay','path':'j32b-none'}]}");
        assertTrue(host.waitFor(() -> row("j32b-c") != null, 15_000));
        // Requests counted before the run, so an unchanged count shows no download was attempted.
        int before = requests.get();
        screenOffAndWait();
        // The local command finishing shows the run itself happened.
        assertTrue(host.waitFor(() -> row("j32b-c").startsWith("2|"), 20_000));
        assertEquals(before, requests.get());
        // execute_count stays at 1: the network task was skipped on mobile data, not retried.
        assertEquals("-1|1|Download failed.", row("j32b-o"));

        // Back on Wi-Fi with the right files served, the pending rows are retried and succeed.
        host.reportWifi();
        served.put("/policy.xml", POLICY);
        served.put("/tuning.bin", TUNING);
        screenOffAndWait();
        // execute_count 2: the earlier failed attempt counted once and this run counts as the
        // second.
        assertTrue(host.waitFor(() -> row("j32b-o").startsWith("2|2|"), 20_000));
        assertEquals("2|2|Download success, md5Equal : true", row("j32b-p"));
    }

    @Test
    public void aRunThatFailsInTheDatabaseDoesNotStopLaterRuns() throws Exception {
        publish("{'commands':[{'id':'j32f-c','what':'clear_overlay','path':'j32f-none'}]}");
        assertTrue(host.waitFor(() -> row("j32f-c") != null, 15_000));
        // Moving the table away makes the run's database work fail inside acquire.
        DBManager.getInstance().acquire(db -> db.execSQL("ALTER TABLE cloud_message RENAME TO cloud_message_away"));
        screenOffAndWait();
        // The failure is logged by DbBulkHelper rather than thrown out of the run.
        assertTrue(host.waitFor(() -> ShadowLog.getLogsForTag("CameraMind").stream()
                .anyMatch(log -> log.msg.startsWith("[DbBulkHelper]acquire callback error!")), 15_000));
        DBManager.getInstance().acquire(db -> db.execSQL("ALTER TABLE cloud_message_away RENAME TO cloud_message"));
        // Polls until the table is back under its name before the next run is started.
        assertTrue(host.waitFor(() -> AppState.count("SELECT COUNT(*) FROM sqlite_master WHERE name = 'cloud_message'") == 1,
                15_000));
        // Screen on and user present first, so the next screen off starts a fresh run.
        host.broadcast(new Intent(Intent.ACTION_SCREEN_ON));
        host.broadcast(new Intent(Intent.ACTION_USER_PRESENT));
        screenOffAndWait();
        // The row completes on its first counted execution, showing the earlier failure did not
        // stop later runs.
        assertTrue(host.waitFor(() -> row("j32f-c").startsWith("2|1|"), 20_000));
    }

    /** The stand-in's cloud data file holds these records; the settings provider tells the change. */
    private void publish(String records) throws Exception {
        // Each call writes a new file and wraps the records as {"policy":[...]}, turning single
        // quotes into double quotes.
        File file = tmp.newFile();
        Files.write(file.toPath(), ("{'policy':[" + records + "]}").replace('\'', '"').getBytes(StandardCharsets.UTF_8));
        System.setProperty(MiuiSettings.SettingsCloudData.FILE_PROPERTY, file.getPath());
        // The notification on the cloud data URI tells observers to read again; the file path
        // comes from the property set just above.
        RuntimeEnvironment.getApplication().getContentResolver().notifyChange(CameraMindHost.CLOUD_DATA_NOTIFY, null);
    }

    private String command(String id, String what, String path, byte[] content, String urlPath) throws Exception {
        // Signum 1 makes BigInteger treat the digest as unsigned, and %032x pads leading zeros, so
        // a digest starting 0x0a still gives 32 hex digits.
        String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(content)));
        return "{'id':'" + id + "','what':'" + what + "','path':'" + path + "','md5':'" + md5
                + "','url':'http://127.0.0.1:" + server.getAddress().getPort() + urlPath + "'}";
    }

    private void screenOffAndWait() {
        host.broadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // The broadcast comes before the clock moves, so the 60 s are counted from screen off.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(60));
    }

    /** "status|execute_count|note" of the row, or null when there is none. */
    private String row(String commandId) {
        // SQLite's || yields NULL if any part is NULL; ifnull keeps a missing note as the text
        // "null" so the row string survives.
        return query("status || '|' || execute_count || '|' || ifnull(note, 'null')", commandId);
    }

    private String query(String column, String commandId) {
        String value = AppState.text("SELECT " + column + " FROM cloud_message WHERE command_id = ?", commandId);
        // AppState.text returns an empty string when there are no rows, and that is mapped to null
        // here.
        return value.isEmpty() ? null : value;
    }

    private int count(String where) {
        // The where clause is spliced in as SQL text, so callers write quoted literals in it.
        return AppState.count("SELECT COUNT(*) FROM cloud_message WHERE " + where);
    }

    private static void delete(File file) {
        // listFiles returns null for a plain file or a missing path, so recursion ends there and
        // only delete runs.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }
}
