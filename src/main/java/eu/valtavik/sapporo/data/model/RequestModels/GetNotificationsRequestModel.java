/*
 * Request body for the getNotifications action, which carries no fields besides the action.
 */
package eu.valtavik.sapporo.data.model.RequestModels;

public class GetNotificationsRequestModel extends ActionModel {
    @Override
    protected String getAction() {
        return "getNotifications";
    }
}
