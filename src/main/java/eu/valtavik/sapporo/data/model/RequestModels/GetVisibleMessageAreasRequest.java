/*
 * Parameterless request whose only content is the getVisibleMessageAreas action name.
 */
package eu.valtavik.sapporo.data.model.RequestModels;

public class GetVisibleMessageAreasRequest  extends ActionModel {

    @Override
    protected String getAction() {
        return "getVisibleMessageAreas";
    }
}
