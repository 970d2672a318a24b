/*
 * Reads back what the app has stored and sent. It opens the app's database file read-only for each
 * query and renders the answer as delimited text. It also scans the messages the HAL received for
 * the newest log-flag message. awaitDecision counts matching core_log rows before running a step,
 * then polls until that count grows, so a test waits for an effect instead of sleeping.
 */
package com.xiaomi.cameramind;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.xiaomi.cameramind.host.CameraMindHost;

import java.util.List;

/**
 * Test helper: what the running app has recorded: its database (read through a connection of its
 * own), the decisions in its core log, the log flags the HAL got last.
 */
public final class AppState {
    private AppState() {
    }

    public interface Step {
        void run() throws Exception;
    }

    /** Takes the step, then waits until the decision it asks for has run (its title is in the core log). */
    public static void awaitDecision(CameraMindHost host, String title, Step step) throws Exception {
        // Counting before the step, rather than only testing for existence, lets the same title be
        // awaited again. A second "catchlogchange" passes only when a new row appears.
        String sql = "SELECT COUNT(*) FROM core_log WHERE log LIKE '%=" + title + "=%'";
        int before = count(sql);
        step.run();
        if (!host.waitFor(() -> count(sql) > before, 10_000)) {
            throw new AssertionError("no decision " + title);
        }
    }

    public static int count(String sql, String... args) {
        // Expects a single-cell answer: the text "3" from COUNT(*) parses to 3, and an empty
        // answer throws NumberFormatException.
        return Integer.parseInt(text(sql, args));
    }

    public static String text(String sql, String... args) {
        // The file is located through the context that CameraMindHost.start() returns, and a new
        // connection is opened for every query.
        return textIn(CameraMindHost.start().getContext().getDatabasePath("cameramind.db").getPath(), sql, args);
    }

    /** The rows a query answers, columns joined by '|', rows by ','. */
    public static String textIn(String path, String sql, String... args) {
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY);
             Cursor cursor = db.rawQuery(sql, args)) {
            return rows(cursor);
        }
    }

    /** The cursor's rows, columns joined by '|', rows by ','. */
    public static String rows(Cursor cursor) {
        StringBuilder sb = new StringBuilder();
        while (cursor.moveToNext()) {
            for (int i = 0; i < cursor.getColumnCount(); i++) {
                // The first column of the first row gets no prefix, the first column of each later
                // row gets ',' and every other column gets '|'. Rows (1,a) and (2,b) give
                // "1|a,2|b". A SQL NULL is appended as "null", and no rows give "".
                sb.append(i == 0 ? (sb.length() == 0 ? "" : ",") : "|").append(cursor.getString(i));
            }
        }
        return sb.toString();
    }

    /** Waits until the last 2011 message the HAL got carries these log flags. */
    public static boolean halLogFlagsBecome(CameraMindHost host, String flags) {
        return host.waitFor(() -> flags.equals(lastHalLogFlags(host)), 10_000);
    }

    private static String lastHalLogFlags(CameraMindHost host) {
        List<String> sent = host.getHal().getSent();
        // Walks backwards so the newest message containing "what":2011 is used; returns null when
        // none has been sent.
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (sent.get(i).contains("\"what\":2011")) {
                // The leading greedy .* makes the capture start at the last "data": and run up to
                // the brace before the final one. So {"what":2011,"data":{"a":"1"}} yields
                // {"a":"1"}, and a message not ending this way comes back whole.
                return sent.get(i).replaceAll(".*\"data\":(\\{.*\\})}$", "$1");
            }
        }
        return null;
    }
}
