/*
 * Periodically logs CPU policy frequencies, the GPU clock and power levels, and selected thermal
 * zone temperatures read from sysfs. Scheduling goes through the IntentAwareThread handler, while
 * the file reads run on the shared CameraMindContext executor. After each sample the task reposts
 * itself with a 20-second delay for as long as mWork stays true. stop only clears the flag: the
 * next queued run returns at once and the cycle ends.
 */
package com.xiaomi.cameramind;

import android.util.Log;

import com.xiaomi.cameramind.intentaware.utils.FileUtil;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Arrays;
import java.util.Comparator;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class CameraPerfSample implements Runnable {
    private static final String TAG = "CameraPerfSample";
    private static final CameraPerfSample INSTANCE = new CameraPerfSample();
    private static final String CPU_DIR = "/sys/devices/system/cpu/cpufreq/";
    private static final String GPU_DIR = "/sys/class/kgsl/kgsl-3d0/";
    private static final String THERMAL_DIR = "/sys/class/thermal/";

    private static final long DEFAULT_DELAY_TIME = TimeUnit.SECONDS.toMillis(20);

    /**
     * Atomic because start and stop write it from their callers' threads while the handler and
     * pool threads read it. It starts true.
     */
    private final AtomicBoolean mWork = new AtomicBoolean(true);

    public static CameraPerfSample getInstance() {
        return INSTANCE;
    }

    public void start() {
        mWork.set(true);
        // Posts for immediate execution. removeCallbacks in run and in the worker clears any runs
        // already queued, so repeated start calls do not pile up queued posts.
        IntentAwareThread.getHandler().post(this);
    }

    public void stop() {
        mWork.set(false);
    }

    @Override
    public void run() {
        if (!mWork.get()) {
            return;
        }

        // Drops any queued copies of this task before handing the slow reads to the pool.
        IntentAwareThread.getHandler().removeCallbacks(this);

        CameraMindContext.getExecutor().execute(() -> {
            // Cleared again on the worker thread in case start posted another run after the
            // handler dispatched this one.
            IntentAwareThread.getHandler().removeCallbacks(INSTANCE);

            printCpuInfo();
            printGpuInfo();
            printThermalLog();

            // The flag is checked again after the slow reads, so a stop during sampling prevents
            // the next post.
            if (mWork.get()) {
                IntentAwareThread.getHandler().postDelayed(INSTANCE, DEFAULT_DELAY_TIME);
            }
        });
    }

    private void printCpuInfo() {
        File cpuDir = new File(CPU_DIR);
        if (!cpuDir.canRead()) {
            return;
        }

        File[] fs = cpuDir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(final File dir, final String name) {
                return name.startsWith("policy");
            }
        });

        // listFiles returns null when the path is not a directory or an I/O error occurs. An empty
        // result means there is nothing to log.
        if (fs == null || fs.length == 0) {
            return;
        }

        // Plain string order gives a stable output order, but not a numeric one: thermal_zone10
        // sorts before thermal_zone2, and policy10 would sort before policy2.
        Arrays.sort(fs, new Comparator<File>() {
            @Override
            public int compare(final File o1, final File o2) {
                return o1.getName().compareTo(o2.getName());
            }
        });

        final StringBuilder builder = new StringBuilder();
        for(File file : fs) {
            // One builder is reused and reset for each policy directory, giving one log line per
            // policy.
            builder.setLength(0);
            final String curFreqPath = new File(file, "scaling_cur_freq").getAbsolutePath();
            final String maxFreqPath = new File(file, "scaling_max_freq").getAbsolutePath();
            final String minFreqPath = new File(file, "scaling_min_freq").getAbsolutePath();
            final String cpuMaxFreqPath = new File(file, "cpuinfo_max_freq").getAbsolutePath();

            builder.append(file.getName()).append(" ");
            builder.append("cpuMax:").append(FileUtil.readOneLine(maxFreqPath)).
                    append(", ");
            builder.append("cpuMin:").append(FileUtil.readOneLine(minFreqPath)).
                    append(", ");
            builder.append("cpuCur:").append(FileUtil.readOneLine(curFreqPath)).
                    append(", ");
            builder.append("max:").append(FileUtil.readOneLine(cpuMaxFreqPath));

            Log.i(TAG, builder.toString());
        }
    }

    private void printGpuInfo() {
        String gpuClk = FileUtil.readOneLine(GPU_DIR + "clock_mhz");
        // The line is split on runs of spaces, and its first entry is reported as the max clock.
        String maxGpuclk = FileUtil.readOneLine(GPU_DIR + "freq_table_mhz").split(" +")[0];
        String maxPwrlevel = FileUtil.readOneLine(GPU_DIR + "max_pwrlevel");
        String minPwrlevel = FileUtil.readOneLine(GPU_DIR + "min_pwrlevel");
        Log.i(TAG, "gpuclk : " + gpuClk + ", max : " + maxGpuclk);
        Log.i(TAG, "gpuMinPwrlevel : " + minPwrlevel + ", gpuMaxPwrlevel : " + maxPwrlevel);
    }

    private void printThermalLog() {
        File thermalDir = new File(THERMAL_DIR);
        if (!thermalDir.canRead()) {
            return;
        }

        File[] fs = thermalDir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(final File dir, final String name) {
                return name.startsWith("thermal_zone");
            }
        });

        if (fs == null || fs.length == 0) {
            return;
        }

        Arrays.sort(fs, new Comparator<File>() {
            @Override
            public int compare(final File o1, final File o2) {
                return o1.getName().compareTo(o2.getName());
            }
        });

        String type;
        String temp;
        boolean show;
        // A zone is shown when its type starts with cpu, camera or gpu, or equals xo-therm. Its
        // temp value is logged as read, with no unit conversion.
        for (int i = 0; i < fs.length; i++) {
            final File typeFile = new File(fs[i], "type");
            type = FileUtil.readOneLine(typeFile.getAbsolutePath());
            show = false;

            if(type.startsWith("cpu")) {
                show = true;
            }
            if(!show && type.equals("xo-therm")) {
                show = true;
            }
            if(!show && type.startsWith("camera")) {
                show = true;
            }
            if(!show && type.startsWith("cpu")) {
                show = true;
            }
            if(!show && type.startsWith("gpu")) {
                show = true;
            }

            if (show) {
                final File tempFile = new File(fs[i], "temp");
                temp = FileUtil.readOneLine(tempFile.getAbsolutePath());
                Log.i(TAG, type + " : " + temp + ", " + fs[i].getName());
            }
        }
        // The board sensor temperature is logged after the loop, read from a fixed path whatever
        // the zone filter chose.
        Log.i(TAG, "skin-therm : " +
                    FileUtil.readLineFromFile(THERMAL_DIR + "thermal_message/board_sensor_temp"));
    }
}
