/*
 * Base for request bodies that carry a fixed action name, taken from each subclass's getAction
 * when the object is built.
 */
package eu.valtavik.sapporo.data.model.RequestModels;

public abstract class ActionModel<U extends ActionModel> extends RequestModel {
    @SuppressWarnings("unused")
    protected final String action = getAction();

    protected ActionModel() {
    }

    protected abstract String getAction();
}
