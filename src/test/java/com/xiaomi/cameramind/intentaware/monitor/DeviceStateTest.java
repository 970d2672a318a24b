/*
 * Checks device conditions fed by broadcasts, sampled files and the gyroscope. Battery and screen
 * state come from intents the host broadcasts. Skin temperature, memory, CPU load and motion come
 * from samplers that the rules switch on through setting actions and switch off again in a finally
 * block, after which none of their cases may match. The gyroscope is a Robolectric shadow sensor
 * that the test feeds events by hand.
 */
package com.xiaomi.cameramind.intentaware.monitor;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.BatteryManager;

import com.xiaomi.cameramind.CameraMindApplication;
import com.xiaomi.cameramind.Constants;
import com.xiaomi.cameramind.cloud.CloudManager;

import java.io.File;
import java.lang.reflect.Field;

import org.junit.Test;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

/** J11: device state from broadcasts, sysfs, /proc and the gyroscope. */
public class DeviceStateTest extends ConditionTest {
    /**
     * The same actions with enable 0 turn the samplers off; motion takes no interval.
     */
    private static String samplers(int enable) {
        return "<action name=\"skinTempMonitorSetting\" enable=\"" + enable + "\" interval=\"100\"/>"
                + "<action name=\"memoryInfoMonitorSetting\" enable=\"" + enable + "\" interval=\"100\"/>"
                + "<action name=\"cpuLoadingMonitorSetting\" enable=\"" + enable + "\" interval=\"300\"/>"
                + "<action name=\"motionStateMonitorSetting\" enable=\"" + enable + "\"/>";
    }

    private void battery(int level, int status) {
        // With scale 100, the level reads as a percent.
        host.broadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_STATUS, status));
    }

    @Test
    public void broadcastsSetBatteryAndScreenState() throws Exception {
        rules("", act("batteryLevel=\"-1:20\"", "low") + act("batteryLevel=\"20:-1\"", "high")
                + act("batteryCharging=\"1\"", "charging") + act("batteryCharging=\"0\"", "unplugged")
                + act("screenState=\"0\"", "screenOff") + act("screenState=\"2\"", "screenOn")
                + act("buildType=\"debugable\"", "debug") + act("buildType=\"undebugable\"", "user"));

        battery(15, BatteryManager.BATTERY_STATUS_CHARGING);
        // Which build type case matches follows Constants.IS_DEBUGGABLE of the build running the
        // test.
        decides(on("low", "charging", Constants.IS_DEBUGGABLE ? "debug" : "user"),
                "high", "unplugged", Constants.IS_DEBUGGABLE ? "user" : "debug");
        settle();
        // Level 20 meets 20:-1 but not -1:20, so a lower bound is inclusive and an upper bound
        // exclusive.
        battery(20, BatteryManager.BATTERY_STATUS_DISCHARGING);
        decision("batteryChange#false#20");
        decides(on("high", "unplugged"), "low", "charging");

        // The private last screen-off time is read by reflection before the broadcast, so the
        // check below can see the screen-off handling reach CloudManager.
        Field screenOffTime = CloudManager.class.getDeclaredField("mLastScreenOffTime");
        screenOffTime.setAccessible(true);
        long before = screenOffTime.getLong(CloudManager.getInstance());
        settle();
        host.broadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        decision("screenOff");
        decides(on("screenOff"), "screenOn");
        assertTrue("cloud told", screenOffTime.getLong(CloudManager.getInstance()) > before);
        host.broadcast(new Intent(Intent.ACTION_SCREEN_ON));
        decides(on("screenOn"), "screenOff");
    }

    @Test
    public void samplersReadSkinTempMemoryCpuAndGyroscope() throws Exception {
        File temp = tmp.newFile("board_sensor_temp");
        // Builds one 0:101 range per cpufreq policy folder of the machine running the test, for
        // example 0:101:0:101 with two folders; under an exclusive bound, 101 is above any load.
        String[] policies = new File("/sys/devices/system/cpu/cpufreq/").list((d, n) -> n.startsWith("policy"));
        int count = policies == null ? 0 : policies.length;
        StringBuilder anyLoad = new StringBuilder("0:101");
        for (int i = 1; i < count; i++) {
            anyLoad.append(":0:101");
        }
        SensorManager sensors = (SensorManager) CameraMindApplication.getContext().getSystemService(Context.SENSOR_SERVICE);
        ShadowSensorManager shadowSensors = shadowOf(sensors);
        // A gyroscope is added so the motion sampler has a sensor to listen to.
        Sensor gyroscope = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE);
        shadowSensors.addSensor(gyroscope);

        String config = "<config name=\"system_configuration\"><item name=\"skinTemp\" path=\""
                + temp.getPath() + "\" intervalTime=\"100\"/></config>";
        String cases = act("skinTemp=\"40:45\"", "warm") + act("skinTemp=\"45:-1\"", "hot")
                + act("memTotal=\"2G:-1\"", "mem2g") + act("memTotal=\"-1:2G\"", "memSmall")
                + act("cpuLoading=\"" + anyLoad + "\"", "loaded")
                + act("motion=\"true\"", "moving") + act("motion=\"false\"", "still");
        try {
            rules(config, samplers(1) + cases);
            skinTemp(temp, 42000);
            decides(on("warm", "mem2g"), "hot", "memSmall");
            skinTemp(temp, 46000);
            decides(on("hot"), "warm");
            // Without cpufreq policy folders cpuLoading never matches; with them, any load meets
            // the range.
            if (count > 0) {
                decides(on("loaded"));
            } else {
                decides(on(), "loaded");
            }

            // Events sent before the monitor registers would reach no listener.
            until(() -> !shadowSensors.getListeners().isEmpty());
            for (int i = 0; i < 8; i++) {
                shadowSensors.sendSensorEventToListeners(
                        SensorEventBuilder.newBuilder().setSensor(gyroscope).setValues(new float[] {0, 0, 0}).build());
            }
            decides(on("still"), "moving");
            settle();
            // Settling first lets asked find the action in the decision that this single reading
            // asks for.
            shadowSensors.sendSensorEventToListeners(
                    SensorEventBuilder.newBuilder().setSensor(gyroscope).setValues(new float[] {1, 0, 0}).build());
            asked("moving");
            decides(on("moving"), "still");
        } finally {
            rules(config, samplers(0) + cases);
        }
        // Once the samplers are off, none of their cases may match any more.
        decides(on(), "warm", "hot", "mem2g", "loaded", "moving", "still");
    }
}
