/*
 * Request body for the getIndoorMaps action, which carries no fields besides the action.
 */
package eu.valtavik.sapporo.data.model.RequestModels;

public class GetIndoormapsRequest extends ActionModel {

	@Override
	protected String getAction() {
		return "getIndoorMaps";
	}
}
