/*
 * Sends a log text under the uploadErrorLogs action together with the app version, the device
 * model and the OS version.
 */
package eu.valtavik.sapporo.data.model.RequestModels;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

public class UploadLogsTextRequest extends ActionModel {

    @Override
    protected String getAction() {
        return "uploadErrorLogs";
    }

    private String secapp_version;
    private String device = Build.MANUFACTURER + " " + Build.MODEL;
    private String os;
    private String message;
    private String name;

    public UploadLogsTextRequest(final Context appContext, final String name, final String messageLog) {
        String version = null;
        try {
            version = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // If the package lookup fails, the trace is printed and secapp_version stays null.
            e.printStackTrace();
        }
        this.secapp_version = version;
        // The OS is reported as "Android " followed by the release string.
        this.os = "Android " + Build.VERSION.RELEASE;
        this.message = messageLog;
        this.name = name;
    }
}
