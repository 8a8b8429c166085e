/*
 * Reports a message as received at the given time, with the channel always set to "android".
 */
package eu.valtavik.sapporo.data.model.RequestModels;

public class RequestSetReceived  extends ActionModel {
    @Override
    protected String getAction() {
        return "setReceived";
    }

    private final String channel = "android";
    private long message_id;
    private long time;


    public RequestSetReceived(final long message_id, final long time) {
        this.message_id = message_id;
        this.time = time;
    }
}
