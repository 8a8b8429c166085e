/*
 * Response model holding a job read from the "job" key. throwIfBad runs the base checks first,
 * then rejects a response whose job stayed null.
 */
package eu.valtavik.sapporo.data.model.mdo.Responses;

import com.google.gson.annotations.SerializedName;

import eu.valtavik.sapporo.data.model.ResponseModels.ResponseModel;
import eu.valtavik.sapporo.data.model.mdo.Category;

public class CompanyAttachmentJobResponse extends ResponseModel {
    @SerializedName("job")
    public Category job = null;

    @Override
    public void throwIfBad() throws RuntimeException {
        super.throwIfBad();
        if (job == null) {
            throw new RuntimeException("job is null");
        }
    }
}
