/*
 * Sends the pauseAutomation action for the automation with the given id.
 */
package eu.valtavik.sapporo.data.model.RequestModels;

//{ "action":"pauseAutomation", "id":10 }
public class StopAutomationRequest extends ActionModel {
    @Override
    protected String getAction() {
        return "pauseAutomation";
    }

    private final long id;

    public StopAutomationRequest(long id) {
        this.id = id;
    }
}
