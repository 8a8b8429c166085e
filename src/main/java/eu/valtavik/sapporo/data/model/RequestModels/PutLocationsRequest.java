/*
 * Bundles one or more location fixes under the bulk key together with data identifying the device
 * and the app. Device model, OS version, device id and app version are all read once, when the
 * object is built.
 */
package eu.valtavik.sapporo.data.model.RequestModels;

import android.content.Context;
import android.os.Build;

import com.google.gson.annotations.SerializedName;

import eu.valtavik.sapporo.data.model.Location;
import eu.valtavik.sapporo.misc.utils.DeviceUtils;

import java.util.List;

public class PutLocationsRequest {
    @SerializedName("device_model")
    public final String deviceModel = Build.MANUFACTURER + " " + Build.MODEL;
    @SerializedName("device_os")
    public final String deviceOs = "Android";
    @SerializedName("device_os_version")
    public final String deviceOsVersion = Build.VERSION.RELEASE;
    @SerializedName("device_id")
    public final String deviceId;
    @SerializedName("secapp_version")
    public final String secappVersion;
    @SerializedName("bulk")
    public final Location[] locations;

    public PutLocationsRequest(final Context context, final Location... locations) {
        deviceId = DeviceUtils.getDeviceId(context);
        secappVersion = DeviceUtils.getSecappVersionString(context);
        // Copies into a new array, so later changes to the caller's array do not alter the
        // request, though the Location objects themselves are shared.
        this.locations = new Location[locations.length];
        for (int i = 0; i < this.locations.length; i++) {
            this.locations[i] = locations[i];
        }
    }

    public PutLocationsRequest(final Context context, final List<Location> locations) {
        // An empty list yields an empty bulk array.
        this(context, locations.toArray(new Location[0]));
    }
}
