/*
 * Static helpers used across the intent-aware code: a broadcast that carries a message string, two
 * synchronized wrapping counters, a /proc scan that maps process names to PIDs, a raw string write
 * to a file path, an uptime clock, and map-to-text formatting. The counters keep static state
 * shared by every caller and guarded by the class lock, while the other helpers hold no state.
 */
package com.xiaomi.cameramind.intentaware.utils;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class Utils {
    private static int SESSION_ID = 1000;
    private static int ID = 0;
    /**
     * Upper bound for both counters, kept 10 below Integer.MAX_VALUE so the increment done before
     * the bound check can never overflow int.
     */
    public static final int MAX_NUMBER = Integer.MAX_VALUE - 10;

    public static void sendToSkyNetMessage(Context context, String msg) {
        StringBuilder sb = new StringBuilder(msg);
        sb.append("\n");
        String title = sb.toString();
        // The title extra is msg plus a trailing newline, and setPackage makes the broadcast
        // explicit so only that package receives it.
        Intent intent = new Intent("com.miui.daemon.camera.app.error");
        intent.setPackage("com.miui.daemon");
        intent.putExtra("title", title);
        intent.putExtra("packageName", "com.xiaomi.cameramind");
        context.sendBroadcast(intent);
    }

    /**
     * Increments before returning, so the first call returns 1001; once the value passes
     * MAX_NUMBER it restarts at 1000, and 1000 is the value returned by that call.
     */
    public static synchronized int nextSessionId() {
        SESSION_ID++;
        if (SESSION_ID > MAX_NUMBER) {
            SESSION_ID = 1000;
        }
        return SESSION_ID;
    }

    /**
     * Increments after reading, so it returns 0 first, then 1, 2 and so on; after MAX_NUMBER is
     * handed out the counter resets and the next call returns 0 again.
     */
    public static synchronized int nextId() {
        int id = ID;
        ID++;
        if (ID > MAX_NUMBER) {
            ID = 0;
        }
        return id;
    }

    // Utility method to check if a string is numeric
    public static boolean isNumericString(String str) {
        // An empty string contains no non-digit and returns true; directory names under /proc are
        // never empty, so the scan below does not hit that case.
        for (int i = 0; i < str.length(); i++) {
            if (!Character.isDigit(str.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the PID of every /proc entry whose command-line name equals one of processNames,
     * with both sides trimmed. The break adds each PID at most once, and the result is empty if
     * /proc cannot be listed.
     */
    public static ArrayList<Integer> findProcessIds(String[] processNames) {
        ArrayList<Integer> res = new ArrayList<>();
        File procDir = new File("/proc");
        File[] files = procDir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    try {
                        String pid = file.getName().trim();
                        // Check if the directory name is numeric, indicating it's a PID
                        if (isNumericString(pid)) {
                            // Read the command line of the process
                            String processName = readProcessName(pid).trim();

                            for (String name : processNames) {
                                if (name.trim().equals(processName)) {
                                    res.add(Integer.parseInt(pid));
                                    break;
                                }
                            }

                        }
                    } catch (NumberFormatException | IOException e) {
                        // A process that exits during the scan leaves its cmdline unreadable; the
                        // IOException is printed and the scan moves on to the next entry.
                        e.printStackTrace();
                    }
                }
            }
        }
        return res;
    }

    private static String readProcessName(String pid) throws IOException {
        String cmdlinePath = "/proc/" + pid + "/cmdline";
        BufferedReader reader = new BufferedReader(new FileReader(cmdlinePath));
        // cmdline holds NUL-separated arguments with no newline, so readLine returns the whole
        // buffer; splitting on NUL keeps the first argument, e.g. "app\0--flag" gives "app".
        String line = reader.readLine();
        reader.close();
        // Kernel threads have an empty command line
        if (line == null) {
            return "";
        }
        // Process name is usually the first part of the command line (before '\0')
        return line.split("\0")[0];
    }

    private static String readProcCommName(String pid) throws IOException {
        String commPath = "/proc/" + pid + "/comm";
        BufferedReader reader = new BufferedReader(new FileReader(commPath));
        String line = reader.readLine();
        reader.close();
        // Keep the part before the first '\0'
        return line.split("\0")[0];
    }

    public static boolean writeToDevice(String path, String data) {
        boolean result = false;
        try (FileOutputStream outputStream = new FileOutputStream(path)) {
            // getBytes uses the platform default charset; result turns true only after the write
            // returns, and try-with-resources closes the stream in every case.
            outputStream.write(data.getBytes());
            result = true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    public static long now() {
        // Milliseconds since boot, not counting deep sleep; it does not jump when the wall clock
        // changes, so differences between two readings suit timeouts.
        return SystemClock.uptimeMillis();
    }

    public static String convertMapToString(HashMap<String, Long> map) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, Long> entry : map.entrySet()) {
            sb.append(entry.getKey()).append("=").append(entry.getValue()).append(", ");
        }
        // Remove the last ", " for cleaner output
        if (sb.length() > 0) {
            // Drops the trailing ", " left by the loop: a map holding a=1 and b=2 gives "a=1, b=2"
            // in HashMap iteration order, and an empty map gives "".
            sb.setLength(sb.length() - 2);
        }
        return sb.toString();
    }
}
