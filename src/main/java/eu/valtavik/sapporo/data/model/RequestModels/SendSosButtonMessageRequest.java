package eu.valtavik.sapporo.data.model.RequestModels;

/**
 * Sends the one-click template with id; the location is sent only when known.
 */
public class SendSosButtonMessageRequest extends ActionModel<SendSosButtonMessageRequest> {
    private long id;
    private Double lat;
    private Double lon;
    private Float accuracy;

    @Override
    protected String getAction() {
        return "sendSosButtonMessage";
    }

    public SendSosButtonMessageRequest() {
    }

    public SendSosButtonMessageRequest(double lat, double lon, float accuracy) {
        this.lat = lat;
        this.lon = lon;
        this.accuracy = accuracy;
    }

    public void setId(long id) {
        this.id = id;
    }
}
