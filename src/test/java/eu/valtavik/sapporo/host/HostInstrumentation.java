package eu.valtavik.sapporo.host;

import android.app.Application;
import android.app.Instrumentation;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowInstrumentation;

/**
 * The host's part that Robolectric leaves out: a device has an ANDROID_ID, and Android installs the
 * content providers of the manifest (androidx.startup's, which starts WorkManager) before
 * Application.onCreate, and a bindService to one of the app's services creates that service and
 * hands its onBind binder to the connection.
 */
@Implements(Instrumentation.class)
public class HostInstrumentation extends ShadowInstrumentation {
    @Implementation
    protected void callApplicationOnCreate(Application app) throws Exception {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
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
