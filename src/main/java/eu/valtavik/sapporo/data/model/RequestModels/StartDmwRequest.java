/*
 * Starts the movement timer, sending the caller's start time unchanged under the start_time key.
 */
package eu.valtavik.sapporo.data.model.RequestModels;

import com.google.gson.annotations.SerializedName;

public class StartDmwRequest extends ActionModel {
    //    { "action":"startMovementTimer", "start_time": 1551522776}
    @SerializedName("start_time")
    public final long startTime;

    @Override
    protected String getAction() {
        return "startMovementTimer";
    }

    public StartDmwRequest(long startTime) {
        this.startTime = startTime;
    }
}
