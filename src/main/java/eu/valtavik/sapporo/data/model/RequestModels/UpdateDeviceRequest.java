/*
 * Sends a device's details by copying seven DeviceData fields and an encryption key into one
 * updateDevice request. The field names become the JSON keys, except encryptionKey, which is
 * renamed to encryption_key.
 */
package eu.valtavik.sapporo.data.model.RequestModels;

import com.google.gson.annotations.SerializedName;

import eu.valtavik.sapporo.data.DeviceData;

public class UpdateDeviceRequest extends ActionModel {
    @Override
    protected String getAction() {
        return "updateDevice";
    }

    private final String device_id;
    private final String device_token;
    private final String device_type;
    private final String device_name;
    private final String device_os;
    private final String device_os_version;
    private final String device_model;

    @SerializedName("encryption_key") private final String encryptionKey;

    /**
     * Field values are copied at construction, so reassigning deviceData's fields afterwards does
     * not reach this request.
     */
    public UpdateDeviceRequest(DeviceData deviceData, String encryptionKey){
        this.device_id = deviceData.device_id;
        this.device_token = deviceData.device_token;
        this.device_type = deviceData.device_type;
        this.device_name = deviceData.device_name;
        this.device_os = deviceData.device_os;
        this.device_os_version = deviceData.device_os_version;
        this.device_model = deviceData.device_model;
        this.encryptionKey = encryptionKey;
    }

}
/* json sent:
{
    "action": "updateDevice",
    "device_id": "deviceidfortesting",
    "device_type": "pager",
    "device_token": "devicetokenfortesting",
    "device_name": "my name is enough",
    "device_os": "Android",
    "device_os_version": "7.2",
    "device_model": "Samsung S9"
}
 */
