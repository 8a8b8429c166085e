/*
 * Parameterless request that only carries the stopMovementTimer action.
 */
package eu.valtavik.sapporo.data.model.RequestModels;

public class StopDmwRequest extends ActionModel {
//    { "action":"stopMovementTimer"}

    @Override
    protected String getAction() {
        return "stopMovementTimer";
    }
}
