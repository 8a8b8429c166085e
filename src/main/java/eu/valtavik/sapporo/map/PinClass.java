/*
 * Holds one named pin with an optional root name, coordinates and a type that marks it for online,
 * offline or unsorted use; the type codes and the fallback come from PinHolder, which stores these
 * pins.
 */
package eu.valtavik.sapporo.map;

public class PinClass {
    private String name, rootName;
    private double latitude, longitude;
    private int type;

    /**
     * Starts at 0,0, which hasLocation reports as no location, and with type 1, the offline code.
     */
    public PinClass(String pinName, String rootName) {
        this.name = pinName;
        this.rootName = rootName;
        this.latitude = 0.0;
        this.longitude = 0.0;
        this.type = 1;
    }

    public PinClass(String pinName, String rootName, double latitude, double longitude) {
        this.name = pinName;
        this.rootName = rootName;
        this.latitude = latitude;
        this.longitude = longitude;
        this.type = 1;
    }

    public String getPinName() {
        return name;
    }

    public String getRootName() {
        return rootName;
    }

    /**
     * Joins root and name with a dot, so root "site" and name "gate" give "site.gate"; a null or
     * empty root gives just the name. PinHolder looks pins up by this form.
     */
    public String getFullPinName() {
        if (rootName != null && rootName.length() > 0)
            return rootName + "." + name;
        return name;
    }

    /**
     * A zero in either coordinate counts as no location, so (0.0, 25.0) returns false.
     */
    public boolean hasLocation() {
        return latitude != 0.0 && longitude != 0.0;
    }

    /**
     * A new array of latitude then longitude on each call.
     */
    public double[] getPosition() {
        return new double[]{latitude, longitude};
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    @Override
    public String toString() {
        return  "PINName = "    + this.name + "\n"      +
                "rootName = "   + this.rootName + "\n"  +
                "Latitude = "   + this.getLatitude() + "\n" +
                "Longitude = "  + this.getLongitude();
    }

    /**
     * Any value other than the three known types falls back to DEFAULT_TYPE, so 7 becomes the
     * offline type.
     */
    public void setType(int type) {
        if (type == PinHolder.ONLINE_TYPE
                || type == PinHolder.OFFLINE_TYPE
                || type == PinHolder.UNSORTED_TYPE) {
            this.type = type;
        } else {
            this.type = PinHolder.DEFAULT_TYPE;
        }
    }

    public void setForOnline() {
        this.type = PinHolder.ONLINE_TYPE;
    }

    public void setForOffline() {
        this.type = PinHolder.OFFLINE_TYPE;
    }

    public void setAsUnsortedPin() {
        this.type = PinHolder.UNSORTED_TYPE;
    }

    public int getType() {
        return this.type;
    }

    public boolean isForOnline() {
        return this.type == PinHolder.ONLINE_TYPE;
    }

    public boolean isForOffline() {
        return this.type == PinHolder.OFFLINE_TYPE;
    }

    public boolean isUnsortedPin() {
        return this.type == PinHolder.UNSORTED_TYPE;
    }
}
