/*
 * Response listing message ids that were deleted and, from not_deleted, those that were not; both
 * arrays are final and assigned in the constructor.
 */
package eu.valtavik.sapporo.data.model.ResponseModels;

import com.google.gson.annotations.SerializedName;

public class DeleteChatMessagesResponse extends ResponseModel {

    public final Long[] deleted;
    @SerializedName("not_deleted")
    public final Long[] notDeleted;

    public DeleteChatMessagesResponse(Long[] deleted, Long[] notDeleted) {
        this.deleted = deleted;
        this.notDeleted = notDeleted;
    }
}
