/*
 * Response model for a list of compact site entries under the "sites" key, checked after the base
 * validation.
 */
package eu.valtavik.sapporo.data.model.mdo.Responses;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import eu.valtavik.sapporo.data.model.ResponseModels.ResponseModel;
import eu.valtavik.sapporo.data.model.mdo.SiteMini;

import java.util.List;

public class SitesResponse extends ResponseModel {
    @Expose
    @SerializedName("sites")
    public List<SiteMini> sitesList = null;

    @Override
    public void throwIfBad() throws RuntimeException {
        super.throwIfBad();

        // An empty list passes, and only a missing list throws.
        if (sitesList == null) {
            throw new RuntimeException("null sitesList");
        }
    }
}
