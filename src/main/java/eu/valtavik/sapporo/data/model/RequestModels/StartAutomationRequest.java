/*
 * Sends the continueAutomation action for the automation with the given id.
 */
package eu.valtavik.sapporo.data.model.RequestModels;

// {"action":"continueAutomation", "id":10 }

public class StartAutomationRequest extends ActionModel {
    @Override
    protected String getAction() {
        return "continueAutomation";
    }

    private final long id;

    public StartAutomationRequest(long id) {
        this.id = id;
    }
}
