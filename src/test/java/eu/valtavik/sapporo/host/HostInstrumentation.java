package eu.valtavik.sapporo.host;

import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowSigningInfo;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

/**
 * The host's part that Robolectric leaves out: a device has an ANDROID_ID, an installed app has a
 * signing certificate (MSAL checks its redirect URI against it), and Android installs the
 * content providers of the manifest (androidx.startup's, which starts WorkManager) before
 * Application.onCreate, and a bindService to one of the app's services creates that service and
 * hands its onBind binder to the connection (an unbindService, as on a device, calls no
 * onServiceDisconnected); the AndroidKeyStore provider comes from HostKeyStore. It also notes which activities were started for a
 * result, so that Host can hand the result back when they finish.
 */
@Implements(Instrumentation.class)
public class HostInstrumentation extends ShadowInstrumentation {
    /** The app's signing certificate: a stand-in, as the build makes no signed APK (the bytes of "Sapporo host certificate"). */
    private static final String SIGNING_CERTIFICATE = "536170706f726f20686f7374206365727469666963617465";

    /** The intents of activities started for a result. */
    static final Set<Intent> forResult = Collections.synchronizedSet(Collections.newSetFromMap(new IdentityHashMap<>()));

    @Implementation
    @Override
    protected Instrumentation.ActivityResult execStartActivity(Context who, IBinder contextThread, IBinder token,
            Activity target, Intent intent, int requestCode, Bundle options) {
        if (target != null && requestCode >= 0) {
            forResult.add(intent);
        }
        return super.execStartActivity(who, contextThread, token, target, intent, requestCode, options);
    }

    @Implementation
    protected void callApplicationOnCreate(Application app) throws Exception {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        HostKeyStore.install();
        setUnbindServiceCallsOnServiceDisconnected(false);
        PackageInfo installed = Shadows.shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        Signature certificate = new Signature(SIGNING_CERTIFICATE);
        installed.signatures = new Signature[]{certificate};
        installed.signingInfo = Shadow.newInstanceOf(SigningInfo.class);
        ((ShadowSigningInfo) Shadow.extract(installed.signingInfo)).setSignatures(new Signature[]{certificate});
        ProviderInfo[] providers = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS | PackageManager.GET_META_DATA).providers;
        if (providers != null) {
            for (ProviderInfo info : providers) {
                ContentProvider provider = (ContentProvider) Class.forName(info.name).getDeclaredConstructor().newInstance();
                provider.attachInfo(app, info);
                org.robolectric.shadows.ShadowContentResolver.registerProviderInternal(info.authority, provider);
            }
        }
        app.onCreate();
    }

    @Override
    protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName component = intent.getComponent();
        if (component == null || !component.getPackageName().equals(app.getPackageName())) {
            return super.bindService(intent, connection, flags);
        }
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                Service service = Robolectric.buildService(Class.forName(component.getClassName()).asSubclass(Service.class), intent).create().get();
                connection.onServiceConnected(component, service.onBind(intent));
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        });
        return true;
    }
}
