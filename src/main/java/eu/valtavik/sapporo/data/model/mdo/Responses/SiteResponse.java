/*
 * Response model for a single site read from the "site" key. throwIfBad applies the base checks,
 * then throws when no site arrived.
 */
package eu.valtavik.sapporo.data.model.mdo.Responses;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import eu.valtavik.sapporo.data.model.ResponseModels.ResponseModel;
import eu.valtavik.sapporo.data.model.mdo.Site;

public class SiteResponse extends ResponseModel {
    @Expose
    @SerializedName("site")
    public Site site = null;

    @Override
    public void throwIfBad() throws RuntimeException {
        super.throwIfBad();
        if (site == null) {
            throw new RuntimeException("null site response");
        }
    }
}
