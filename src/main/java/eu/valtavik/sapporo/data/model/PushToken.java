/*
 * Bundles a push registration id and a device id with device details that android.os.Build
 * supplies when the object is created; fcm is always true.
 */
package eu.valtavik.sapporo.data.model;

import android.os.Build;

public class PushToken {
    private boolean fcm = true;
    private String registration_id, device_id;
    private final String device_os = "Android";
    private final String device_name = Build.DEVICE;
    private final String device_os_version = Build.VERSION.RELEASE;
    private final String device_model = Build.MANUFACTURER + ' ' + Build.MODEL;


    public PushToken(String registrationId, String deviceId) {
        this.registration_id = registrationId;
        this.device_id = deviceId;
    }
}
