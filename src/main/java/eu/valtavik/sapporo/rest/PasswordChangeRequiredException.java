/*
 * Checked exception that carries a session key and device data, plus an optional extra message set
 * after construction.
 */
package eu.valtavik.sapporo.rest;

import eu.valtavik.sapporo.data.DeviceData;

public class PasswordChangeRequiredException extends Exception {

    private String session_key;
    private DeviceData deviceData;

    public PasswordChangeRequiredException(String session_key, DeviceData deviceData) {
        this.session_key = session_key;
        this.deviceData = deviceData;
    }

    public String getSession_key() {
        return session_key;
    }

    public DeviceData getDeviceData() {
        return deviceData;
    }


    /**
     * Not set by the constructor; stays null unless setExtraMessage is called.
     */
    private String extraMessage;

    public String getExtraMessage() {
        return extraMessage;
    }

    public void setExtraMessage(String extraMessage) {
        this.extraMessage = extraMessage;
    }
}
