/*
 * Response carrying VisibleMessageArea entries under the messages key; getMessages returns the
 * field without a null fallback.
 */
package eu.valtavik.sapporo.data.model.ResponseModels;

import eu.valtavik.sapporo.data.model.VisibleMessageArea;

import java.util.List;

public class GetVisibleMessageAreasResponseModel extends ResponseModel {

    List<VisibleMessageArea> messages;

    public List<VisibleMessageArea> getMessages() {
        return messages;
    }
}
