/*
 * Builds a multipart form that updates one package, changing either its status or its job, and
 * passes itself to the API's updatePackage call for sending. The type chosen at construction
 * decides which data field goes into the form alongside the package id.
 */
package eu.valtavik.sapporo.data.model.mdo.Requests;

import eu.valtavik.sapporo.data.model.MdoUploadable;
import eu.valtavik.sapporo.data.model.ResponseModels.ResponseModel;
import eu.valtavik.sapporo.data.model.mdo.JobPackageStatusList;
import eu.valtavik.sapporo.rest.MdoAPI;

import okhttp3.MultipartBody;

import retrofit2.Call;

public class UpdatePackageRequest implements MdoUploadable {
    public enum Type {
        STATE,
        TARGET
    }

    private UpdatePackageRequest.Type type;

    private final long packageId;
    private final JobPackageStatusList.JobPackageStatus jobPackageStatus;
    private Long job;

    @Override
    public MultipartBody typedOutput() {
        final MultipartBody.Builder multipartBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM);



        multipartBuilder.addFormDataPart("id", String.valueOf(packageId));

        // Only the field matching the type is added, and with STATE the jobPackageStatus must be
        // non-null or getId() throws.
        if (type == Type.STATE) {
            multipartBuilder.addFormDataPart("data[status]", String.valueOf(jobPackageStatus.getId()));
        }

        if (type == Type.TARGET) {
            // A job stored as null at construction is written by String.valueOf as the text null.
            multipartBuilder.addFormDataPart("data[job]", String.valueOf(job));
        }

        return multipartBuilder.build();
    }

    @Override
    public Call<ResponseModel> upload(MdoAPI mdoAPI) {
        return mdoAPI.updatePackage(this);
    }

    public UpdatePackageRequest(UpdatePackageRequest.Type type, JobPackageStatusList.JobPackageStatus jobPackageStatus, long packageId, Long job) {
        this.type = type;

        this.jobPackageStatus = jobPackageStatus;

        this.packageId = packageId;

        // A non-positive job id is treated as no job
        if (job == null) {
            this.job = null;
        } else {
            // For example, job 0 or -5 becomes null, while job 12 stays 12.
            this.job = job > 0 ? job : null;
        }
    }
}
