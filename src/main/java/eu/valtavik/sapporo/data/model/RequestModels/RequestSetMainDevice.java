/*
 * Marks the device with the given id as the main device, with the OS value always "Android".
 */
package eu.valtavik.sapporo.data.model.RequestModels;

/*
{"action":"setMainDevice", "device_os":"Android", "device_id":"selejhtkejh" }
 */
public class RequestSetMainDevice   extends ActionModel {
    @Override
    protected String getAction() {
        return "setMainDevice";
    }

    private final String device_os = "Android";
    private String device_id;


    public RequestSetMainDevice(final String deviceId) {
        this.device_id = deviceId;
    }
}
