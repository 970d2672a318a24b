package com.xiaomi.cameramind.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.xiaomi.cameramind.AppState.count;
import static com.xiaomi.cameramind.AppState.text;

import android.content.ContentValues;
import android.os.SystemClock;

import com.xiaomi.cameramind.host.CameraMindHost;
import com.xiaomi.cameramind.intentaware.HWProviderService;

import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RecordsTest {

    @Test
    public void halMessagesBecomeRecordsAndCoreLog() throws Exception {
        CameraMindHost host = CameraMindHost.start();
        String preview = "{\"what\":1020,\"data\":{\"transaction_id\":\"preview_7001\",\"cam_id\":0,\"iso\":100.5,"
                + "\"req_id\":7001,\"steps\":[{\"pipeA_nodeB\":{\"time\":\"111\",\"pipeline_name\":\"pipeA\","
                + "\"node_stage\":\"1\",\"sequence_id\":\"5\"}},{\"nodeC\":{\"time\":\"222\"}}]}}";
        String capture = "{\"what\":1022,\"data\":{\"transaction_id\":\"IMG_7001.jpg\",\"iso\":200,\"cam_mode\":2,"
                + "\"steps\":[{\"snapshot\":{\"pipeline_name\":\"pipeS\",\"timestamp\":\"333\",\"node_stage\":\"2\"}},"
                + "{\"jpeg\":{\"timestamp\":\"334\"}}]}}";
        String pile = "{\"what\":1021,\"data\":{\"affairId\":\"7001\",\"detailInfo\":\"pile7001\",\"timestamp\":444,"
                + "\"imageUniqueName\":\"IMG_p7001\",\"microModeEnable\":\"false\"}}";
        String launch = "{\"what\":1023,\"data\":{\"activity_name\":\"Act7001\",\"package_name\":\"pkg7001\","
                + "\"code\":5,\"before_execute_time\":1000,\"finish_execute_time\":1250}}";
        for (String json : new String[]{preview, capture, pile, launch}) {
            assertEquals(1, host.getHal().deliver(json));
        }

        assertTrue(host.waitFor(() -> count("SELECT COUNT(*) FROM preview_detail WHERE request_id = 7001") == 2
                && count("SELECT COUNT(*) FROM capture WHERE jpg_name = 'IMG_7001.jpg'") == 1
                && count("SELECT COUNT(*) FROM pile WHERE to_mode = 1250") == 1
                && count("SELECT COUNT(*) FROM pile WHERE pile_name = '7001'") == 1, 15_000));
        assertEquals("nodeB|pipeA|111|1|5|100.5,nodeC|null|222|-1|-1|100.5", text("SELECT name, pipeline_name,"
                + " timestamp, node_stage, sequence_id, iso FROM preview_detail WHERE request_id = 7001 ORDER BY _id"));
        assertEquals("1", text("SELECT COUNT(*) FROM preview WHERE _id IN"
                + " (SELECT preview_id FROM preview_detail WHERE request_id = 7001)"));
        assertEquals("snapshot|pipeS|333|2,jpeg|null|334|-1", text("SELECT name, pipeline_name, timestamp, node_stage"
                + " FROM capture_detail WHERE jpg_name = 'IMG_7001.jpg' ORDER BY _id"));
        assertEquals("2|200", text("SELECT cam_mode, iso FROM capture WHERE jpg_name = 'IMG_7001.jpg'"));
        assertEquals("pile7001|444|IMG_p7001|0", text("SELECT description, timestamp, jpg_name, micro_mode"
                + " FROM pile WHERE pile_name = '7001'"));
        assertEquals("ActivityStartLunch|1000|pkg7001|Act7001|5", text("SELECT pile_name, timestamp, package,"
                + " activity, cam_mode FROM pile WHERE to_mode = 1250"));
        assertTrue(host.waitFor(() -> count("SELECT COUNT(*) FROM core_log WHERE log = ?",
                "recv msg from:cameraProvider, body : " + launch) == 1, 10_000));
    }

    @Test
    public void queuedWritesWaitTwoSecondsUnlessMoreThanTenArePending() {
        CameraMindHost host = CameraMindHost.start();
        long start = SystemClock.uptimeMillis();
        insertMisc("flush-late", 3);
        assertTrue(host.waitFor(() -> count("SELECT COUNT(*) FROM misc WHERE key = 'flush-late'") == 3, 10_000));
        assertTrue("flushed after the 2 s delay", SystemClock.uptimeMillis() - start >= 2000);

        start = SystemClock.uptimeMillis();
        insertMisc("flush-now", 11);
        assertTrue(host.waitFor(() -> count("SELECT COUNT(*) FROM misc WHERE key = 'flush-now'") == 11, 10_000));
        assertTrue("eleventh write flushes at once", SystemClock.uptimeMillis() - start < 2000);
    }

    @Test
    public void pruningKeepsTheNewestRowsOfEachTable() {
        CameraMindHost host = CameraMindHost.start();
        assertTrue(DBManager.getInstance().acquire(db -> {
            ContentValues values = new ContentValues();
            for (int i = 0; i < 5100; i++) {
                values.put("jpg_name", "prune-" + i);
                db.insert("capture", null, values);
            }
        }));
        assertTrue(host.waitFor(() -> count("SELECT COUNT(*) FROM capture WHERE jpg_name LIKE 'prune-%'") == 5100, 20_000));

        // Some write within any 500 prunes every table to its reserve (capture keeps 5000).
        insertMisc("prune", 500);
        assertTrue(host.waitFor(() -> count("SELECT COUNT(*) FROM misc WHERE key = 'prune'") == 500, 20_000));
        assertEquals("5000|prune-100|prune-5099", text("SELECT COUNT(*),"
                + " (SELECT jpg_name FROM capture ORDER BY _id LIMIT 1),"
                + " (SELECT jpg_name FROM capture ORDER BY _id DESC LIMIT 1) FROM capture"));
    }

    @Test
    public void sizeLimitWipesAndRecreatesTheTables() {
        CameraMindHost host = CameraMindHost.start();
        insertMisc("size", 11);
        assertTrue(host.waitFor(() -> count("SELECT COUNT(*) FROM misc WHERE key = 'size'") == 11, 10_000));

        String huge = host.dumpsys("-dbsize", "1000000000");
        assertTrue(huge, huge.contains("set db size done. new size:1000000000"));
        insertMisc("size-kept", 11);
        assertTrue(host.waitFor(() -> count("SELECT COUNT(*) FROM misc WHERE key = 'size-kept'") == 11, 10_000));
        assertEquals(11, count("SELECT COUNT(*) FROM misc WHERE key = 'size'"));

        assertEquals("0/2: :-dbsize\nset db size done. new size:0\n", host.dumpsys("-dbsize", "0"));
        CountDownLatch checked = new CountDownLatch(1);
        assertTrue(DBManager.getInstance().acquire(db -> checked.countDown()));
        assertTrue(host.waitFor(() -> checked.getCount() == 0, 10_000));
        assertEquals(0, count("SELECT COUNT(*) FROM misc"));
        assertEquals(8, count("SELECT COUNT(*) FROM sqlite_master WHERE type = 'table'"
                + " AND name NOT IN ('sqlite_sequence', 'android_metadata')"));
        host.dumpsys("-dbsize", String.valueOf(200L * 1024 * 1024));

        // The core log goes on in the new file (and holds the bind row again, as after a start).
        HWProviderService.getInstance().binderDied();
        assertTrue(host.waitFor(() -> count("SELECT COUNT(*) FROM core_log WHERE log = ?",
                "bind cameraProvider success.") == 1, 10_000));
    }

    private static void insertMisc(String key, int rows) {
        for (int i = 0; i < rows; i++) {
            ContentValues values = new ContentValues();
            values.put(TABLE_MISC.COL_NAME_KEY.mColName, key);
            values.put(TABLE_MISC.COL_NAME_CONTENT.mColName, String.valueOf(i));
            assertTrue(DBManager.getInstance().insert(TABLE_MISC.getTableName(), values, null));
        }
    }
}
