/*
 * Checks the manifest and resources as Robolectric's package manager resolves them: the
 * application class and its static context, the service, the provider with its permissions, the
 * secret-code and debug receivers, and two resource values. Every receiver query must resolve to
 * exactly one receiver of the expected class.
 */
package com.xiaomi.cameramind;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ManifestTest {

    @Test
    public void manifestComponentsResolve() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof CameraMindApplication);
        // The static getContext must return the very application instance Robolectric created.
        assertEquals(RuntimeEnvironment.getApplication(), CameraMindApplication.getContext());
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        String pkg = RuntimeEnvironment.getApplication().getPackageName();

        assertEquals(CameraMindService.class.getName(),
                pm.getServiceInfo(new ComponentName(pkg, CameraMindService.class.getName()), 0).name);

        // The provider is looked up by its authority string, so changing the authority in the
        // manifest fails here.
        ProviderInfo provider = pm.resolveContentProvider("com.miui.camdaemon_provider", 0);
        assertEquals(CameraMindContentProvider.class.getName(), provider.name);
        assertEquals(Manifest.permission.read, provider.readPermission);
        assertEquals(Manifest.permission.write, provider.writePermission);
        // Looking the write permission up by name checks that it is declared in the package, not
        // only referenced by the provider.
        assertEquals(Manifest.permission.write, pm.getPermissionInfo(Manifest.permission.write, 0).name);

        Intent secretCode = new Intent("android.provider.Telephony.SECRET_CODE",
                Uri.parse("android_secret_code://999999"));
        assertReceivers(pm.queryBroadcastReceivers(secretCode, 0), CatchLogReceiver.class);
        // The same action with a different code must match nothing, so the receiver's data filter
        // is bound to the one code used above.
        assertTrue(pm.queryBroadcastReceivers(new Intent("android.provider.Telephony.SECRET_CODE",
                Uri.parse("android_secret_code://123")), 0).isEmpty());
        assertReceivers(pm.queryBroadcastReceivers(new Intent("camdaemon.debug.action.dump"), 0), DebugReceiver.class);
        assertReceivers(pm.queryBroadcastReceivers(new Intent("camdaemon.policy"), 0), DebugReceiver.class);
        assertEquals("CameraMind", RuntimeEnvironment.getApplication().getString(R.string.app_name));
        // Color resources resolve to ARGB ints, so the expected literal includes the alpha byte.
        assertEquals(0xFF018786, RuntimeEnvironment.getApplication().getColor(R.color.teal_700));
    }

    private static void assertReceivers(List<ResolveInfo> infos, Class<?> receiver) {
        // Exactly one match is required, so a duplicate declaration fails just as a missing one
        // does.
        assertEquals(1, infos.size());
        assertEquals(receiver.getName(), infos.get(0).activityInfo.name);
    }
}
