/*
 * Request body for the createErrorMessage action, stamping an error text with the current time,
 * device maker and model, app version and Android release at construction.
 */
package eu.valtavik.sapporo.data.model.RequestModels;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

public class CreateErrorMessageRequest extends ActionModel {
    @Override
    protected String getAction() {
        return "createErrorMessage";
    }

    private long time;
    private String level;
    private String device;
    private String secapp_version;
    private String os;
    private String message;

    public CreateErrorMessageRequest(final Context appContext, final String message) {
        // Unix time in whole seconds, e.g. 1500 ms becomes 1.
        this.time = System.currentTimeMillis() / 1000L;
        this.level = "error";
        // Maker and model joined by one space.
        this.device = android.os.Build.MANUFACTURER + " " + Build.MODEL;
        try {
            // If the package lookup fails, the trace is printed and secapp_version stays null; the
            // remaining fields are still filled.
            this.secapp_version = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        this.os = "Android " + Build.VERSION.RELEASE;
        this.message = message;
    }
}
