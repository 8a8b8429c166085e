/*
 * Read-only holder of a device id and name, with no setters or constructor.
 */
package eu.valtavik.sapporo.data.model;

public class Device {
    private String device_id;
    private String device_name;

    public String getDevice_id() {
        return device_id;
    }

    public String getDevice_name() {
        return device_name;
    }
}
