/*
 * The host's part (a device's system_server, service manager and shell) for running the app under
 * Robolectric: it registers the HAL stand-in, starts the app's service as the system would, moves
 * Robolectric's clock with real time so that delayed work runs, and answers the shell's dumpsys,
 * broadcast and content-provider calls. Used by the start (Start) and by tests.
 */
package com.xiaomi.cameramind.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import com.xiaomi.cameramind.CameraMindService;
import com.xiaomi.cameramind.IntentAwareThread;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSystemClock;

import vendor.xiaomi.hardware.aidl.intentaware.IIntentAwareService;

public class CameraMindHost {
    public static final String PROVIDER_AUTHORITY = "com.miui.camdaemon_provider";

    private static CameraMindHost sHost;

    private final HalStandIn mHal = new HalStandIn();
    private final List<ShadowApplication.Wrapper> mReceivers = new ArrayList<>();
    private CameraMindService mService;
    private Thread mClock;

    /**
     * Starts the app's service once per Robolectric sandbox and answers the running host; later
     * calls answer the same host.
     */
    public static synchronized CameraMindHost start() {
        if (sHost == null) {
            sHost = new CameraMindHost();
            sHost.boot();
        } else {
            // Robolectric empties the service manager and forgets run-time receivers after each test.
            sHost.registerHal();
            sHost.registerReceivers();
        }
        return sHost;
    }

    private void boot() {
        registerHal();
        startClock();
        mService = Robolectric.buildService(CameraMindService.class).create().startCommand(0, 1).get();
        // The service's init runs on the app's worker thread; what is posted there after it runs
        // once init is done.
        CountDownLatch initDone = new CountDownLatch(1);
        IntentAwareThread.getHandler().post(initDone::countDown);
        waitFor(() -> initDone.getCount() == 0, 60_000);
        mReceivers.addAll(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers());
    }

    /** Registers again the receivers that the app registered at run time during its start. */
    private void registerReceivers() {
        Application app = RuntimeEnvironment.getApplication();
        List<ShadowApplication.Wrapper> registered = shadowOf(app).getRegisteredReceivers();
        for (ShadowApplication.Wrapper w : mReceivers) {
            if (registered.stream().noneMatch(r -> r.broadcastReceiver == w.broadcastReceiver)) {
                app.registerReceiver(w.broadcastReceiver, w.intentFilter, w.broadcastPermission, w.scheduler, w.flags);
            }
        }
    }

    private void registerHal() {
        ShadowServiceManager.addBinderService(HalStandIn.SERVICE_NAME, IIntentAwareService.class, mHal);
    }

    /** Moves Robolectric's clock with real time, on a thread of its own. */
    private void startClock() {
        mClock = new Thread(() -> {
            long last = System.nanoTime();
            while (true) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    return;
                }
                long now = System.nanoTime();
                long elapsedMs = (now - last) / 1_000_000;
                if (elapsedMs > 0) {
                    ShadowSystemClock.advanceBy(Duration.ofMillis(elapsedMs));
                    last += elapsedMs * 1_000_000;
                }
            }
        }, "host-clock");
        mClock.setDaemon(true);
        mClock.start();
    }

    public HalStandIn getHal() {
        return mHal;
    }

    public CameraMindService getService() {
        return mService;
    }

    public Context getContext() {
        return mService;
    }

    /** Runs what is due on the main thread; call it from the main (test) thread. */
    public void idleMain() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Keeps the main thread's work running for {@code millis} of real time, or until
     * {@code done} answers true; answers whether it did.
     */
    public boolean waitFor(BooleanSupplier done, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            idleMain();
            if (done.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() >= end) {
                return false;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    /** What `adb shell dumpsys` prints for the service with these arguments. */
    public String dumpsys(String... args) {
        StringWriter out = new StringWriter();
        try (PrintWriter pw = new PrintWriter(out)) {
            Method dump = Service.class.getDeclaredMethod("dump", FileDescriptor.class,
                    PrintWriter.class, String[].class);
            dump.setAccessible(true);
            dump.invoke(mService, new FileDescriptor(), pw, args);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("dump failed", e.getCause() != null ? e.getCause() : e);
        }
        return out.toString();
    }

    /**
     * Sends a broadcast as the system would: to the manifest receivers whose full filters match
     * (explicitly, since Robolectric registers them by action only), or else to the receivers
     * registered at run time. Answers how many manifest receivers matched.
     */
    public int broadcast(Intent intent) {
        Context context = RuntimeEnvironment.getApplication();
        List<ResolveInfo> receivers = context.getPackageManager().queryBroadcastReceivers(intent, 0);
        if (receivers.isEmpty()) {
            context.sendBroadcast(intent);
        }
        for (ResolveInfo info : receivers) {
            Intent explicit = new Intent(intent);
            explicit.setComponent(new ComponentName(info.activityInfo.packageName, info.activityInfo.name));
            context.sendBroadcast(explicit);
        }
        idleMain();
        return receivers.size();
    }

    /** ContentResolver.call on the app's provider. */
    public Bundle call(String method, String arg) {
        return RuntimeEnvironment.getApplication().getContentResolver()
                .call(Uri.parse("content://" + PROVIDER_AUTHORITY), method, arg, null);
    }
}
