/*
 * The host's part (a device's system_server, service manager and shell) for running the app under
 * Robolectric: it registers the HAL stand-in, starts the app's service as the system would, moves
 * Robolectric's clock with real time so that delayed work runs, and answers the shell's dumpsys,
 * broadcast and content-provider calls. Used by the start (Start) and by tests.
 */
package com.xiaomi.cameramind.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.ContentObserver;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.xiaomi.cameramind.CameraMindService;
import com.xiaomi.cameramind.IntentAwareThread;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSystemClock;

import vendor.xiaomi.hardware.aidl.intentaware.IIntentAwareService;

public class CameraMindHost {
    public static final String PROVIDER_AUTHORITY = "com.miui.camdaemon_provider";
    /** The settings provider's cloud-data change Uri, which CloudManager observes. */
    public static final Uri CLOUD_DATA_NOTIFY =
            Uri.parse("content://com.android.settings.cloud.CloudSettings/cloud_all_data/notify");

    private static CameraMindHost sHost;

    private final HalStandIn mHal = new HalStandIn();
    private CameraMindService mService;
    private Thread mClock;
    /** The latest uptime the app has seen; the clock never goes back behind it. */
    private volatile long mLatestUptime;
    private final List<ShadowApplication.Wrapper> mAppReceivers = new ArrayList<>();
    private Collection<ContentObserver> mCloudObservers = new ArrayList<>();
    /** The Application of the test that the host was last set up for. */
    private Context mApplication;

    /**
     * Starts the app's service once per Robolectric sandbox and answers the running host; later
     * calls answer the same host.
     */
    public static synchronized CameraMindHost start() {
        if (sHost == null) {
            sHost = new CameraMindHost();
            sHost.boot();
        } else if (sHost.mApplication != RuntimeEnvironment.getApplication()) {
            // A new test (Robolectric makes a new Application for each): Robolectric has emptied
            // the service manager, forgotten the receivers and content observers registered at
            // run time, reset the network to mobile and set the clock back.
            sHost.mApplication = RuntimeEnvironment.getApplication();
            sHost.restoreClock();
            sHost.registerHal();
            sHost.registerAgain();
            sHost.reportWifi();
        }
        return sHost;
    }

    private void boot() {
        mApplication = RuntimeEnvironment.getApplication();
        List<ShadowApplication.Wrapper> manifestReceivers = appShadow().getRegisteredReceivers();
        registerHal();
        startClock();
        mService = Robolectric.buildService(CameraMindService.class).create().startCommand(0, 1).get();
        // The service's init runs on the app's worker thread; what is posted there after it runs
        // once init is done.
        CountDownLatch initDone = new CountDownLatch(1);
        IntentAwareThread.getHandler().post(initDone::countDown);
        waitFor(() -> initDone.getCount() == 0, 60_000);
        // What the app registered while it started, kept for registerAgain.
        for (ShadowApplication.Wrapper receiver : appShadow().getRegisteredReceivers()) {
            if (manifestReceivers.stream().noneMatch(r -> r.broadcastReceiver == receiver.broadcastReceiver)) {
                mAppReceivers.add(receiver);
            }
        }
        mCloudObservers = shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .getContentObservers(CLOUD_DATA_NOTIFY);
        reportWifi();
    }

    private static ShadowApplication appShadow() {
        return shadowOf(RuntimeEnvironment.getApplication());
    }

    /** Registers again what the app registered at start, as the system keeps it. */
    private void registerAgain() {
        Context context = RuntimeEnvironment.getApplication();
        for (ShadowApplication.Wrapper receiver : mAppReceivers) {
            context.registerReceiver(receiver.broadcastReceiver, receiver.intentFilter,
                    receiver.broadcastPermission, receiver.scheduler, receiver.flags);
        }
        for (ContentObserver observer : mCloudObservers) {
            context.getContentResolver().registerContentObserver(CLOUD_DATA_NOTIFY, false, observer);
        }
    }

    /**
     * Reports Wi-Fi as the active network, as a device at home would (Robolectric's default is
     * mobile), and tells the network callbacks registered by then.
     */
    public void reportWifi() {
        ConnectivityManager manager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        for (int capability : new int[]{NetworkCapabilities.NET_CAPABILITY_INTERNET,
                NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED, NetworkCapabilities.NET_CAPABILITY_TRUSTED,
                NetworkCapabilities.NET_CAPABILITY_NOT_VPN, NetworkCapabilities.NET_CAPABILITY_NOT_VCN_MANAGED,
                NetworkCapabilities.NET_CAPABILITY_NOT_METERED}) {
            shadowOf(wifi).addCapability(capability);
        }
        shadowOf(manager).setNetworkCapabilities(manager.getActiveNetwork(), wifi);
    }

    private void registerHal() {
        ShadowServiceManager.addBinderService(HalStandIn.SERVICE_NAME, IIntentAwareService.class, mHal);
    }

    /** Moves the clock on to where the app last saw it, as a device's clock never goes back. */
    private void restoreClock() {
        long behind = mLatestUptime - SystemClock.uptimeMillis();
        if (behind > 0) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(behind));
        }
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
                // Robolectric's clock moves in whole milliseconds about every 10 ms of real time,
                // not smoothly as on a device. Adding only elapsedMs worth of nanoseconds to last
                // carries the remainder: 12.7 ms advances the clock 12 ms and keeps 0.7 ms for the
                // next turn.
                long elapsedMs = (now - last) / 1_000_000;
                if (elapsedMs > 0) {
                    ShadowSystemClock.advanceBy(Duration.ofMillis(elapsedMs));
                    last += elapsedMs * 1_000_000;
                }
                mLatestUptime = Math.max(mLatestUptime, SystemClock.uptimeMillis());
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
            // A device's dumpsys hands dump the shell's output descriptor; here the descriptor is
            // a new FileDescriptor tied to nothing, so only what the service prints to the
            // PrintWriter comes back.
            dump.invoke(mService, new FileDescriptor(), pw, args);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("dump failed", e.getCause() != null ? e.getCause() : e);
        }
        return out.toString();
    }

    /**
     * Sends a broadcast as the system would: to the manifest receivers whose full filters match
     * (explicitly, since Robolectric registers them by action only), or else to the receivers
     * that the app registered at run time whose filters match, on their handlers. Answers how
     * many manifest receivers matched.
     */
    public int broadcast(Intent intent) {
        Context context = RuntimeEnvironment.getApplication();
        List<ResolveInfo> receivers = context.getPackageManager().queryBroadcastReceivers(intent, 0);
        // Unlike a device, where one broadcast reaches both manifest and run-time receivers,
        // run-time receivers here get it only when no manifest receiver matches. Only those the
        // app registered while booting (mAppReceivers) are reached this way, so a receiver
        // registered later never gets it.
        if (receivers.isEmpty()) {
            for (ShadowApplication.Wrapper receiver : mAppReceivers) {
                if (receiver.intentFilter.match(context.getContentResolver(), intent, false, "host") >= 0) {
                    Handler handler = receiver.scheduler != null ? receiver.scheduler : new Handler(Looper.getMainLooper());
                    handler.post(() -> receiver.broadcastReceiver.onReceive(context, new Intent(intent)));
                }
            }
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
