/*
 * Response model holding a job package status list. getList returns it exactly as stored, and no
 * extra validation is added.
 */
package eu.valtavik.sapporo.data.model.mdo.Responses;

import eu.valtavik.sapporo.data.model.ResponseModels.ResponseModel;
import eu.valtavik.sapporo.data.model.mdo.JobPackageStatusList;

public class JobPackageStatusListResponse extends ResponseModel {
    private JobPackageStatusList list;


    public JobPackageStatusList getList() {
        return list;
    }
}
