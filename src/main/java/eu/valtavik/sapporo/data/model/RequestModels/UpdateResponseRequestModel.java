/*
 * Reports an acknowledgement for an alarm, optionally with a recent location fix attached.
 */
package eu.valtavik.sapporo.data.model.RequestModels;

import eu.valtavik.sapporo.data.Alarm;
import eu.valtavik.sapporo.data.model.Location;

import java.util.Date;

public class UpdateResponseRequestModel  extends ActionModel {
    private long id;


    private Boolean acknowledged;
    private String message;

    private Double bearing;
    private String provider;
    private Double accuracy;
    private Double lat;
    private Double lon;
    private Double alt;
    private Double speed;
    private Long time;

    private Long tcs_number;
    private Boolean text_only;


    public UpdateResponseRequestModel(Alarm alarm) {
        // Without an acknowledgement the constructor returns early, leaving id at 0 and every
        // other field null.
        if (alarm.getAck() == null)
            return;
        this.id = alarm.getId();
        this.acknowledged = alarm.getAck().getAcknowledged();
        this.message = alarm.getAck().getMessage();
    }

    public UpdateResponseRequestModel(Alarm alarm, Location location) {
        if (alarm.getAck() == null)
            return;
        this.id = alarm.getId();
        this.acknowledged = alarm.getAck().getAcknowledged();
        this.message = alarm.getAck().getMessage();

        setLocation(location);
    }

    @Override
    protected String getAction() {
        return "updateResponse";
    }

    private void setLocation(Location location) {
        Date date = new Date();

        // Only fixes at most 300000 ms (five minutes) old are attached. A fix taken 200 s ago
        // passes, while one taken 400 s ago is dropped, as is a null location.
        if (location != null && location.time >= date.getTime() - 300000) {
            this.bearing = location.bearing;
            this.provider = location.provider;
            this.lon = location.lon;
            this.lat = location.lat;
            this.alt = location.alt;
            this.speed = location.speed;
            this.accuracy = location.accuracy;
            // Time goes from milliseconds to whole seconds, so 1234567 becomes 1234.
            this.time = location.time / 1000;
        }
    }

}
