/*
 * Request body for the setDeviceMovedTime action, reporting a device id and the given moved time.
 */
package eu.valtavik.sapporo.data.model.RequestModels;

public class DmwDeviceMovedRequest extends ActionModel {

    private String device_id;
    private long time;

    @Override
    protected String getAction() {
        return "setDeviceMovedTime";
    }

    public DmwDeviceMovedRequest(String deviceId, long timeStamp) {
        this.device_id = deviceId;
        this.time = timeStamp;
    }
}
