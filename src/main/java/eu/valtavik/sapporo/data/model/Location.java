/*
 * Stores one GPS fix (position, altitude, speed, bearing, accuracy, provider and time) in the
 * locations table, keyed by its time column. A fix can come from an Android Location, explicit
 * values, a cursor row or a Parcel. An all-zero fix made by keepalive is recognised by
 * isKeepAlive.
 */
package eu.valtavik.sapporo.data.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Parcel;
import android.os.Parcelable;

import eu.valtavik.sapporo.data.database.DatabaseClass;
import eu.valtavik.sapporo.data.database.DatabaseHelper;
import eu.valtavik.sapporo.data.database.DatabaseTable;
import eu.valtavik.sapporo.data.database.LocationsTable;

public class Location extends DatabaseClass<Location> {

    public final double bearing;
    public final String provider;
    public final double lon;
    public final double lat;
    public final double alt;
    public final double speed;
    public final double accuracy;
    public final long time;

    @Override
    public DatabaseTable<Location> table() {
        return new LocationsTable();
    }

    /**
     * Appends the fields after the base state in a fixed order; the Parcel constructor must read
     * them in exactly this order and with these types.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeDouble(this.bearing);
        dest.writeString(this.provider);
        dest.writeDouble(this.lon);
        dest.writeDouble(this.lat);
        dest.writeDouble(this.alt);
        dest.writeDouble(this.speed);
        dest.writeDouble(this.accuracy);
        dest.writeLong(this.time);
    }

    /**
     * Every value is zero and there is no provider; isKeepAlive detects this fix by its zero
     * latitude and longitude.
     */
    public static Location keepalive() {
        return new Location(0.0d, null, 0.0d, 0.0d, 0.0d, 0.0d, 0.0d, 0L);
    }

    /**
     * A null Android location yields the same all-zero values as keepalive, so it also counts as a
     * keep-alive.
     */
    public Location(final android.location.Location location) {
        super(0, null);

        if (location == null) {
            this.bearing = 0;
            this.provider = null;
            this.lon = 0;
            this.lat = 0;
            this.alt = 0;
            this.speed = 0;
            this.accuracy = 0;
            this.time = 0;
        } else {
            this.bearing = location.getBearing();
            this.provider = location.getProvider();
            this.lon = location.getLongitude();
            this.lat = location.getLatitude();
            this.alt = location.getAltitude();
            this.speed = location.getSpeed();
            this.accuracy = location.getAccuracy();
            // Android gives milliseconds since the epoch; integer division by 1000 stores whole
            // seconds, e.g. 12345 ms becomes 12.
            this.time = location.getTime() / 1000;
            location.getExtras();
        }
    }

    public Location(double bearing, String provider, double lon, double lat, double alt, double speed, double accuracy, long time) {
        super(0, null);

        this.bearing = bearing;
        this.provider = provider;
        this.lon = lon;
        this.lat = lat;
        this.alt = alt;
        this.speed = speed;
        this.accuracy = accuracy;
        this.time = time;
    }

    /**
     * Takes the base state from the cursor; the location values are passed in rather than read
     * here.
     */
    public Location(Cursor c, double bearing, String provider, double lon, double lat, double alt, double speed, double accuracy, long time) {
        super(c);

        this.bearing = bearing;
        this.provider = provider;
        this.lon = lon;
        this.lat = lat;
        this.alt = alt;
        this.speed = speed;
        this.accuracy = accuracy;
        this.time = time;
    }

    private Location(Parcel in) {
        super(in);
        this.bearing = in.readDouble();
        this.provider = in.readString();
        this.lon = in.readDouble();
        this.lat = in.readDouble();
        this.alt = in.readDouble();
        this.speed = in.readDouble();
        this.accuracy = in.readDouble();
        this.time = in.readLong();
    }

    /**
     * Only exact zeros match, so any fix with both coordinates at 0.0 is treated as a keep-alive,
     * whatever its other fields hold.
     */
    public boolean isKeepAlive() {
        return this.lon == 0. && this.lat == 0.;
    }

    /**
     * The time in seconds is the key, so two fixes in the same second share one key value.
     */
    @Override
    public String primaryKey() {
        return "time";
    }

    @Override
    public String primaryKeyValue() {
        return String.valueOf(this.time);
    }

    @Override
    protected void afterRead(SQLiteDatabase database, DatabaseHelper databaseHelper) {

    }

    @Override
    protected void customSave(SQLiteDatabase database, DatabaseHelper databaseHelper) {

    }

    public static Parcelable.Creator<Location> CREATOR
            = new Parcelable.Creator<Location>() {
        public Location createFromParcel(Parcel in) {
            return new Location(in);
        }

        public Location[] newArray(int size) {
            return new Location[size];
        }
    };
}
