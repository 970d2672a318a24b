/*
 * Starts the service through CameraMindHost and checks its startup through the text of its -dump
 * output, the HAL callback count and rows in core_log. The tests also deliver a HAL message for a
 * resumed camera activity, simulate the camera provider's binder death and rotate the screen. Each
 * time they poll with waitFor until the dump or core_log shows the effect.
 */
package com.xiaomi.cameramind;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.xiaomi.cameramind.host.CameraMindHost;
import com.xiaomi.cameramind.intentaware.HWProviderService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ServiceStartTest {
    /**
     * The tests rely on this message naming com.android.camera and its Camera activity, which the
     * dump must then report as the top app.
     */
    private static final String CAMERA_RESUMED = "{\"what\":1003,\"data\":{\"package_name\":\"com.android.camera\","
            + "\"activity_name\":\"com.android.camera.Camera\",\"id\":1,\"uid\":10050,\"state\":2}}";

    @Test
    public void startInitialisesEngineToolsAndBindsHal() {
        CameraMindHost host = CameraMindHost.start();

        String dump = host.dumpsys("-dump");
        assertTrue(dump, dump.contains("PolicyEngine dump:"));
        // "Fail, not init" in the dump would mean the engine did not initialise.
        assertTrue("engine initialised: " + dump, !dump.contains("Fail, not init"));
        assertTrue(dump, dump.contains("Action :cameraPreviewFps : "
                + "com.xiaomi.cameramind.intentaware.executor.CameraPreviewFpsExecutor"));
        assertTrue(dump, dump.contains("dump of com.xiaomi.cameramind.intentaware.monitor.UIStateMonitor"));
        // Exactly one callback must be registered with the HAL after start.
        assertEquals(1, host.getHal().getCallbackCount());
        // Binding completes later, so the core_log row is polled for up to 10 s.
        assertTrue("bind logged", host.waitFor(() -> coreLogCount("bind cameraProvider success.") > 0, 10_000));
    }

    @Test
    public void halMessageSetsTopAppAndBinderDeathRebinds() throws Exception {
        CameraMindHost host = CameraMindHost.start();

        host.getHal().deliver(CAMERA_RESUMED);
        assertTrue(host.waitFor(() -> host.dumpsys("-dump")
                .contains("current top package:com.android.camera top Activity:com.android.camera.Camera"), 10_000));

        // Counting binds before binderDied tells the rebind apart from the first bind, which is
        // already logged.
        int binds = coreLogCount("bind cameraProvider success.");
        HWProviderService.getInstance().binderDied();
        assertTrue("rebound", host.waitFor(() -> coreLogCount("bind cameraProvider success.") > binds, 10_000));
        // The death row is checked once the rebind has been seen.
        assertTrue(coreLogCount("receive cameraProvider died.") > 0);
    }

    @Test
    public void configurationChangeReachesWindowMonitor() {
        CameraMindHost host = CameraMindHost.start();
        // The dump puts the height on the next line after eight spaces, so the exact whitespace is
        // part of the match.
        assertTrue(host.dumpsys("-dump").contains("ScreenWidth : 320\n        ScreenHeight : 470"));

        // "+land" adds the landscape qualifier to the current ones, swapping width and height. The
        // new configuration is then handed to the service directly.
        RuntimeEnvironment.setQualifiers("+land");
        host.getService().onConfigurationChanged(RuntimeEnvironment.getApplication().getResources().getConfiguration());

        assertTrue(host.waitFor(() -> host.dumpsys("-dump")
                .contains("ScreenWidth : 470\n        ScreenHeight : 320"), 10_000));
    }

    private static int coreLogCount(String text) {
        // Matches the whole log text exactly with a bound parameter, unlike the LIKE match in
        // AppState.awaitDecision.
        return AppState.count("SELECT COUNT(*) FROM core_log WHERE log = ?", text);
    }
}
