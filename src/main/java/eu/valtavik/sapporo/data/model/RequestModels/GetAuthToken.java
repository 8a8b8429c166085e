/*
 * Request body for the getAuthToken action, which carries no fields besides the action.
 */
package eu.valtavik.sapporo.data.model.RequestModels;

public class GetAuthToken extends ActionModel {
    @Override
    protected String getAction() {
        return "getAuthToken";
    }
}
