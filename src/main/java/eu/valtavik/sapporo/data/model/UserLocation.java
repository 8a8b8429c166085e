/*
 * Read-only snapshot of one user's position, with id, name, coordinates, a long time value and a
 * float accuracy, exposed through getters and no setters.
 */
package eu.valtavik.sapporo.data.model;

public class UserLocation {
    private long id;
    private String name;
    private double lat;
    private double lon;
    private long time;
    private float accuracy;

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public double getLat() {
        return lat;
    }

    public double getLon() {
        return lon;
    }

    public long getTime() {
        return time;
    }

    public float getAccuracy() {
        return accuracy;
    }
}
