/*
 * Response model whose "package" key holds a list of job packages. Validation accepts only a list
 * with exactly one package.
 */
package eu.valtavik.sapporo.data.model.mdo.Responses;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import eu.valtavik.sapporo.data.model.ResponseModels.ResponseModel;
import eu.valtavik.sapporo.data.model.mdo.JobPackage;

import java.util.List;

public class ReportResponse extends ResponseModel {
    @Expose
    @SerializedName("package")
    public List<JobPackage> packageList = null;

    @Override
    public void throwIfBad() throws RuntimeException {
        super.throwIfBad();

        // A missing list fails, and so does a list of the wrong size, such as 0 or 2.
        if (packageList == null || packageList.size() != 1) {
            throw new RuntimeException("Job response size must be 1");
        }
    }
}
