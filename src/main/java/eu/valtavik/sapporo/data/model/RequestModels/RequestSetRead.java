/*
 * Marks a single message, identified by its id, as read using the setRead action.
 */
package eu.valtavik.sapporo.data.model.RequestModels;

public class RequestSetRead   extends ActionModel {
    @Override
    protected String getAction() {
        return "setRead";
    }

    private long message_id;


    public RequestSetRead(long message_id) {
        this.message_id = message_id;
    }
}
/**
 * Example:
 *  	 {
 *  	 "action": "setRead",
 *  	 "message_id" : 20453
 *  	 }
 */
