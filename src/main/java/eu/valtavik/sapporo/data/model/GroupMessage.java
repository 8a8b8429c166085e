/*
 * Outgoing quick SOS message built only through setters; nothing in the class reads the fields
 * back.
 */
package eu.valtavik.sapporo.data.model;

/**
 * Body of the quick SOS message sent to a group.
 */
public class GroupMessage {
    private String alarm_key;
    private String description;
    private String directions;
    private String username;
    private boolean send_sms;
    /**
     * Set separately from lat and lon. Those two stay 0 if never set, as do accuracy and time,
     * since all four are primitives.
     */
    private boolean locationless;
    private double lat;
    private double lon;
    private float accuracy;
    private long time;
    /**
     * Held as set, and null when never set.
     */
    private String pin;

    public void setAlarm_key(String alarm_key) {
        this.alarm_key = alarm_key;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setDirections(String directions) {
        this.directions = directions;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setSend_sms(boolean send_sms) {
        this.send_sms = send_sms;
    }

    public void setLocationless(boolean locationless) {
        this.locationless = locationless;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public void setLon(double lon) {
        this.lon = lon;
    }

    public void setAccuracy(float accuracy) {
        this.accuracy = accuracy;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public void setPin(String pin) {
        this.pin = pin;
    }
}
