/*
 * Samples battery current and voltage from the power_supply sysfs nodes on a background thread and
 * logs them as one "current:voltage" line about every 10 ms. A single shared instance owns at most
 * one sampling thread. start replaces any running thread, and stop only clears that thread's work
 * flag, so the thread ends after its current sample and sleep.
 */
package com.xiaomi.cameramind.utils;

import android.util.Log;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.concurrent.atomic.AtomicBoolean;

//read current and voltage information
public class ReadPowerData {

    private static final String CURRENT_PATH = "/sys/class/power_supply/battery/current_now";
    private static final String VOLTAGE_PATH = "/sys/class/power_supply/battery/voltage_now";
    private static ReadPowerData INSTANCE = new ReadPowerData();
    private ReadPowerThread mReadPowerThread = null;
    private ReadPowerData() {
    }

    public static ReadPowerData getInstance() {
        return INSTANCE;
    }

    public void start() {
        // Stopping first keeps two threads from logging at the same time.
        stop();
        mReadPowerThread = new ReadPowerThread();
        mReadPowerThread.start();
        Log.i("PowerData", "start");
    }

    public void stop() {
        if (null != mReadPowerThread) {
            mReadPowerThread.work.set(false);
            mReadPowerThread = null;
            Log.i("PowerData", "stop");
        }
    }

    private class ReadPowerThread extends Thread {

        private AtomicBoolean work = new AtomicBoolean(true);

        @Override
        public void run() {
            RandomAccessFile fin1 = null;
            RandomAccessFile fin2 = null;
            try {
                fin1 = new RandomAccessFile(CURRENT_PATH, "r");
                fin2 = new RandomAccessFile(VOLTAGE_PATH, "r");
                // Each read takes at most 10 bytes per node; a read of -1 on an empty node makes
                // the String constructor throw, which ends the loop through the catch.
                byte[] buffer = new byte[10];
                int len = 0;
                StringBuilder sb = new StringBuilder();
                while (work.get()) {
                    sb.setLength(0);
                    // Rewinding both files lets each pass read the node's current value instead of
                    // hitting end of file.
                    fin1.seek(0);
                    fin2.seek(0);
                    len = fin1.read(buffer);
                    sb.append(new String(buffer, 0, len).trim());
                    len = fin2.read(buffer);
                    sb.append(":").append(new String(buffer, 0, len).trim());
                    Log.i("PowerData", sb.toString());
                    sleep(10);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (null != fin1) {
                    try {
                        fin1.close();
                    } catch (IOException e) {
                    }
                }

                if (null != fin2) {
                    try {
                        fin2.close();
                    } catch (IOException e) {
                    }
                }
            }
        }
    }
}
