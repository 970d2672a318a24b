/*
 * Drives the database layer in two ways: through a started host and its queued writer, and through
 * a DbBulkHelper bound to a database the test opens. HAL messages delivered to the host must end
 * up as rows in the preview, capture and pile tables and in the core log. Writes queued through
 * DBManager are flushed after a delay, or at once when enough are pending. Pruning and a size
 * limit trim or wipe the tables. Every check is polled with a timeout, because rows reach the
 * database on another thread, and the helper-side queries run as the helper's next batch so they
 * see the writes queued before them.
 */
package com.xiaomi.cameramind.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.xiaomi.cameramind.AppState.count;
import static com.xiaomi.cameramind.AppState.text;

import static com.xiaomi.cameramind.AppState.textIn;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.HandlerThread;
import android.os.SystemClock;

import com.xiaomi.cameramind.AppState;
import com.xiaomi.cameramind.CameraMindApplication;
import com.xiaomi.cameramind.host.CameraMindHost;
import com.xiaomi.cameramind.intentaware.HWProviderService;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RecordsTest {

    @Test
    public void halMessagesBecomeRecordsAndCoreLog() throws Exception {
        // Each test starts its own host, and the host's fake HAL is where the deliver() calls go.
        CameraMindHost host = CameraMindHost.start();
        String preview = "{\"what\":1020,\"data\":{\"transaction_id\":\"preview_7001\",\"cam_id\":0,\"iso\":100.5,"
                + "\"req_id\":7001,\"steps\":[{\"pipeA_nodeB\":{\"time\":\"111\",\"pipeline_name\":\"pipeA\","
                + "\"node_stage\":\"1\",\"sequence_id\":\"5\"}},{\"nodeC\":{\"time\":\"222\"}}]}}";
        // The snapshot step gives "timestamp" instead of "time", and the jpeg step has neither a
        // pipeline nor a stage, so its row gets null and -1.
        String capture = "{\"what\":1022,\"data\":{\"transaction_id\":\"IMG_7001.jpg\",\"iso\":200,\"cam_mode\":2,"
                + "\"steps\":[{\"snapshot\":{\"pipeline_name\":\"pipeS\",\"timestamp\":\"333\",\"node_stage\":\"2\"}},"
                + "{\"jpeg\":{\"timestamp\":\"334\"}}]}}";
        // affairId becomes pile_name '7001', and microModeEnable "false" is stored as micro_mode
        // 0.
        String pile = "{\"what\":1021,\"data\":{\"affairId\":\"7001\",\"detailInfo\":\"pile7001\",\"timestamp\":444,"
                + "\"imageUniqueName\":\"IMG_p7001\",\"microModeEnable\":\"false\"}}";
        // The launch is stored as a pile row named ActivityStartLunch. before_execute_time becomes
        // timestamp, finish_execute_time becomes to_mode (1250) and code becomes cam_mode.
        String launch = "{\"what\":1023,\"data\":{\"activity_name\":\"Act7001\",\"package_name\":\"pkg7001\","
                + "\"code\":5,\"before_execute_time\":1000,\"finish_execute_time\":1250}}";
        for (String json : new String[]{preview, capture, pile, launch}) {
            // Each message must be accepted with a count of exactly 1.
            assertEquals(1, host.getHal().deliver(json));
        }

        // All four tables are polled together for up to 15 s, so the content checks that follow
        // only run once every row exists.
        assertTrue(host.waitFor(() -> count("SELECT COUNT(*) FROM preview_detail WHERE request_id = 7001") == 2
                && count("SELECT COUNT(*) FROM capture WHERE jpg_name = 'IMG_7001.jpg'") == 1
                && count("SELECT COUNT(*) FROM pile WHERE to_mode = 1250") == 1
                && count("SELECT COUNT(*) FROM pile WHERE pile_name = '7001'") == 1, 15_000));
        assertEquals("nodeB|pipeA|111|1|5|100.5,nodeC|null|222|-1|-1|100.5", text("SELECT name, pipeline_name,"
                + " timestamp, node_stage, sequence_id, iso FROM preview_detail WHERE request_id = 7001 ORDER BY _id"));
        // Both detail rows point to the same preview row: one transaction makes a single parent.
        assertEquals("1", text("SELECT COUNT(*) FROM preview WHERE _id IN"
                + " (SELECT preview_id FROM preview_detail WHERE request_id = 7001)"));
        assertEquals("snapshot|pipeS|333|2,jpeg|null|334|-1", text("SELECT name, pipeline_name, timestamp, node_stage"
                + " FROM capture_detail WHERE jpg_name = 'IMG_7001.jpg' ORDER BY _id"));
        assertEquals("2|200", text("SELECT cam_mode, iso FROM capture WHERE jpg_name = 'IMG_7001.jpg'"));
        assertEquals("pile7001|444|IMG_p7001|0", text("SELECT description, timestamp, jpg_name, micro_mode"
                + " FROM pile WHERE pile_name = '7001'"));
        assertEquals("ActivityStartLunch|1000|pkg7001|Act7001|5", text("SELECT pile_name, timestamp, package,"
                + " activity, cam_mode FROM pile WHERE to_mode = 1250"));
        // The core log is polled on its own 10 s bound. Its text is a fixed prefix plus the raw
        // launch JSON, passed as a bound parameter so the quotes need no escaping.
        assertTrue(host.waitFor(() -> count("SELECT COUNT(*) FROM core_log WHERE log = ?",
                "recv msg from:cameraProvider, body : " + launch) == 1, 10_000));
    }

    @Test
    public void queuedWritesWaitTwoSecondsUnlessMoreThanTenArePending() {
        CameraMindHost host = CameraMindHost.start();
        // The time is taken before the first insert, so the measured delay includes the time spent
        // queued.
        long start = SystemClock.uptimeMillis();
        insertMisc("flush-late", 3);
        assertTrue(host.waitFor(() -> count("SELECT COUNT(*) FROM misc WHERE key = 'flush-late'") == 3, 10_000));
        // Three pending writes stay at or below the threshold of ten, so they wait for the 2 s
        // timer.
        assertTrue("flushed after the 2 s delay", SystemClock.uptimeMillis() - start >= 2000);

        start = SystemClock.uptimeMillis();
        insertMisc("flush-now", 11);
        assertTrue(host.waitFor(() -> count("SELECT COUNT(*) FROM misc WHERE key = 'flush-now'") == 11, 10_000));
        // Eleven pending writes exceed ten and start a flush at once; finishing under 2 s shows
        // the timer was not awaited.
        assertTrue("eleventh write flushes at once", SystemClock.uptimeMillis() - start < 2000);
    }

    @Test
    public void pruningKeepsTheNewestRowsOfEachTable() {
        CameraMindHost host = CameraMindHost.start();
        // The test requires acquire to return true; the loop then runs as a single batch on the
        // database thread.
        assertTrue(DBManager.getInstance().acquire(db -> {
            ContentValues values = new ContentValues();
            for (int i = 0; i < 5100; i++) {
                values.put("jpg_name", "prune-" + i);
                db.insert("capture", null, values);
            }
        }));
        // 5100 rows is 100 more than capture's reserve of 5000.
        assertTrue(host.waitFor(() -> count("SELECT COUNT(*) FROM capture WHERE jpg_name LIKE 'prune-%'") == 5100, 20_000));

        // Some write within any 500 prunes every table to its reserve (capture keeps 5000).
        insertMisc("prune", 500);
        // After pruning, capture keeps the newest 5000 rows by _id. prune-0 to prune-99 are gone,
        // so the oldest row left is prune-100 and the newest is prune-5099.
        assertTrue(host.waitFor(() -> count("SELECT COUNT(*) FROM misc WHERE key = 'prune'") == 500, 20_000));
        assertEquals("5000|prune-100|prune-5099", text("SELECT COUNT(*),"
                + " (SELECT jpg_name FROM capture ORDER BY _id LIMIT 1),"
                + " (SELECT jpg_name FROM capture ORDER BY _id DESC LIMIT 1) FROM capture"));
    }

    @Test
    public void sizeLimitWipesAndRecreatesTheTables() {
        CameraMindHost host = CameraMindHost.start();
        // Eleven rows force an immediate flush, which keeps the wait short.
        insertMisc("size", 11);
        assertTrue(host.waitFor(() -> count("SELECT COUNT(*) FROM misc WHERE key = 'size'") == 11, 10_000));

        String huge = host.dumpsys("-dbsize", "1000000000");
        assertTrue(huge, huge.contains("set db size done. new size:1000000000"));
        insertMisc("size-kept", 11);
        assertTrue(host.waitFor(() -> count("SELECT COUNT(*) FROM misc WHERE key = 'size-kept'") == 11, 10_000));
        assertEquals(11, count("SELECT COUNT(*) FROM misc WHERE key = 'size'"));

        // The output echoes the arguments and then the confirmation. A limit of 0 is exceeded by
        // any file, so the next batch wipes the tables and recreates them.
        assertEquals("0/2: :-dbsize\nset db size done. new size:0\n", host.dumpsys("-dbsize", "0"));
        // This batch only counts the latch down; once it has run, the wipe triggered by the 0
        // limit is expected to be done.
        CountDownLatch checked = new CountDownLatch(1);
        assertTrue(DBManager.getInstance().acquire(db -> checked.countDown()));
        assertTrue(host.waitFor(() -> checked.getCount() == 0, 10_000));
        assertEquals(0, count("SELECT COUNT(*) FROM misc"));
        // Eight app tables come back. sqlite_sequence and android_metadata are left out because
        // SQLite and Android create those tables themselves.
        assertEquals(8, count("SELECT COUNT(*) FROM sqlite_master WHERE type = 'table'"
                + " AND name NOT IN ('sqlite_sequence', 'android_metadata')"));
        // Sets a 200 MiB limit so that later writes are not wiped again.
        host.dumpsys("-dbsize", String.valueOf(200L * 1024 * 1024));

        // The core log goes on in the new file (and holds the bind row again, as after a start).
        HWProviderService.getInstance().binderDied();
        // Exactly one bind row means the row written at start was lost in the wipe, and only the
        // one written after binderDied exists.
        assertTrue(host.waitFor(() -> count("SELECT COUNT(*) FROM core_log WHERE log = ?",
                "bind cameraProvider success.") == 1, 10_000));
    }

    @Test
    public void helperOnAGivenDatabaseExportsAndSkipsNullConditionValues() throws Exception {
        // A file database in the cache directory, separate from the host's DBManager database.
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(
                new File(CameraMindApplication.getContext().getCacheDir(), "given.db"), null);
        assertTrue(TABLE_MISC.createTable(db));
        // A second table lets the test check that the helper writes to more than one table.
        assertTrue("device info has a table of its own", TABLE_DEVICE_INFO.createTable(db));
        DbBulkHelper helper = givenDbHelper(db);
        // The key "a" appears twice so that one delete removes two rows and reports "deleted 2".
        for (String key : new String[]{"a", "a", "b", "c"}) {
            helper.insert("misc", values("key", key), null);
        }
        helper.insert(TABLE_DEVICE_INFO.getTableName(), values("soc_model", "sm1"), null);

        // A null value is skipped; a condition of null values alone deletes nothing; no condition updates all.
        List<Object> results = new CopyOnWriteArrayList<>();
        // The null tag is dropped from the condition, leaving key = 'a', which deletes both "a"
        // rows.
        helper.delete("misc", values("key", "a", "tag", null), r -> results.add("deleted " + r[0]));
        // A condition of only null values deletes nothing. It adds nothing to results, which ends
        // with three entries.
        helper.delete("misc", values("tag", null), r -> results.add("deleted " + r[0]));
        // With no condition, both remaining rows are updated, giving "updated 2".
        helper.update("misc", null, values("content", "all"), r -> results.add("updated " + r[0]));
        assertEquals("b|all,c|all", query(helper, "SELECT key, content FROM misc ORDER BY _id"));
        // The null tag is dropped again, so only key 'b' matches, giving "updated 1".
        helper.update("misc", values("key", "b", "tag", null), values("content", "b"),
                r -> results.add("updated " + r[0]));
        assertEquals("b|b,c|all,sm1", query(helper, "SELECT key, content FROM misc ORDER BY _id")
                + "," + query(helper, "SELECT soc_model FROM device_info"));
        // Callbacks may arrive on another thread in any order. The test polls up to 10 s for three
        // of them and sorts them before comparing.
        long end = System.currentTimeMillis() + 10_000;
        while (results.size() < 3 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals("[deleted 2, updated 1, updated 2]", String.valueOf(results.stream().sorted().toList()));

        // exportDb runs off the test thread with a 10 s bound, and the file at the returned path
        // holds the two misc rows that existed at that moment.
        String path = Executors.newSingleThreadExecutor().submit(helper::exportDb).get(10, TimeUnit.SECONDS);
        assertEquals("2", textIn(path, "SELECT COUNT(*) FROM misc"));
        // A write made after the export reaches the given database but not the exported file.
        helper.insert("misc", values("key", "d"), null);
        assertEquals("3", query(helper, "SELECT COUNT(*) FROM misc"));
        helper.getDb().close();
    }

    @Test
    public void failingAcquireCallbackNeitherUndoesNorRepeatsItsBatch() throws Exception {
        // An in-memory database, so nothing is left on disk.
        SQLiteDatabase db = SQLiteDatabase.create(null);
        assertTrue(TABLE_MISC.createTable(db));
        DbBulkHelper helper = givenDbHelper(db);
        AtomicInteger inserted = new AtomicInteger();
        CountDownLatch reported = new CountDownLatch(1);
        // Counts how many times the insert is reported, so a repeated batch would show up as 2.
        helper.insert("misc", values("key", "acq"), r -> {
            inserted.incrementAndGet();
            reported.countDown();
        });
        CountDownLatch thrown = new CountDownLatch(1);
        // A callback that throws must neither roll back the queued insert nor cause it to run
        // again.
        helper.acquire(d -> {
            thrown.countDown();
            throw new IllegalStateException("callback fails");
        });
        // Both the throw and the insert report must happen within 10 s each.
        assertTrue(thrown.await(10, TimeUnit.SECONDS) && reported.await(10, TimeUnit.SECONDS));
        // The next batch drains the other queue, the one after it the first queue again.
        assertEquals("1", query(helper, "SELECT COUNT(*) FROM misc WHERE key = 'acq'"));
        // The same count twice means the row neither vanished nor was inserted again across both
        // queues.
        assertEquals("1", query(helper, "SELECT COUNT(*) FROM misc WHERE key = 'acq'"));
        assertEquals(1, inserted.get());
    }

    /**
     * Takes alternating keys and values. An odd count throws at pairs[i + 1]. A null value is
     * stored as null, and the helper's delete and update leave such values out of their
     * conditions.
     */
    private static ContentValues values(String... pairs) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2) {
            values.put(pairs[i], pairs[i + 1]);
        }
        return values;
    }

    /**
     * Starts a new HandlerThread on every call; the helper runs its batches on that thread's
     * looper.
     */
    private static DbBulkHelper givenDbHelper(SQLiteDatabase db) {
        HandlerThread thread = new HandlerThread("given-db");
        thread.start();
        return new DbBulkHelper(db, thread.getLooper());
    }

    /** Runs the query as the helper's next batch; the rows as AppState.rows gives them. */
    private static String query(DbBulkHelper helper, String sql) throws InterruptedException {
        // The latch makes the caller wait for the batch. If the query throws, the latch is never
        // counted down and "batch ran" fails after 10 s.
        CountDownLatch done = new CountDownLatch(1);
        // A one-element array carries the result out of the lambda.
        String[] rows = new String[1];
        assertTrue(helper.acquire(d -> {
            try (Cursor c = d.rawQuery(sql, null)) {
                rows[0] = AppState.rows(c);
            }
            done.countDown();
        }));
        assertTrue("batch ran", done.await(10, TimeUnit.SECONDS));
        return rows[0];
    }

    /**
     * Every row gets the given key and its index as content, and DBManager.insert must accept each
     * one.
     */
    private static void insertMisc(String key, int rows) {
        for (int i = 0; i < rows; i++) {
            ContentValues values = new ContentValues();
            values.put(TABLE_MISC.COL_NAME_KEY.mColName, key);
            values.put(TABLE_MISC.COL_NAME_CONTENT.mColName, String.valueOf(i));
            assertTrue(DBManager.getInstance().insert(TABLE_MISC.getTableName(), values, null));
        }
    }
}
