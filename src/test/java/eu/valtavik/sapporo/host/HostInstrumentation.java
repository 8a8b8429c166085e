package eu.valtavik.sapporo.host;

import android.app.Application;
import android.app.Instrumentation;
import android.content.ContentProvider;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowInstrumentation;

/**
 * The host's part that Robolectric leaves out: Android installs the content providers of the
 * manifest (androidx.startup's, which starts WorkManager) before Application.onCreate.
 */
@Implements(Instrumentation.class)
public class HostInstrumentation extends ShadowInstrumentation {
    @Implementation
    protected void callApplicationOnCreate(Application app) throws Exception {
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
}
