/*
 * Retrofit description of the document service's calls, each chosen by an action value in the
 * relative path or query. The base URL and the per-company session key come from
 * RetrofitClient.buildMdoAPI: its interceptor appends the key as a "key" query parameter to every
 * call. Bodies and parts go through that builder's converters. A type implementing MdoUploadable
 * supplies its own body, a String part goes as plain text, and anything else is encoded by Gson.
 */
package eu.valtavik.sapporo.rest;

import eu.valtavik.sapporo.data.model.ResponseModels.ResponseModel;
import eu.valtavik.sapporo.data.model.mdo.Category;
import eu.valtavik.sapporo.data.model.mdo.Requests.UpdatePackageRequest;
import eu.valtavik.sapporo.data.model.mdo.Responses.CompanyAttachmentJobResponse;
import eu.valtavik.sapporo.data.model.mdo.Responses.JobPackageStatusListResponse;
import eu.valtavik.sapporo.data.model.mdo.Responses.ReportResponse;
import eu.valtavik.sapporo.data.model.mdo.Responses.SiteResponse;
import eu.valtavik.sapporo.data.model.mdo.Responses.SitesResponse;
import eu.valtavik.sapporo.data.model.mdo.Responses.TaskResponse;
import eu.valtavik.sapporo.data.model.mdo.Responses.UploadFileResponse;
import eu.valtavik.sapporo.data.model.mdo.Task;

import io.reactivex.rxjava3.core.Observable;

import okhttp3.MultipartBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Query;
import retrofit2.http.Streaming;

public interface MdoAPI {

    /**
     * Streamed, so the body is not buffered in memory and the caller must read and close it; a
     * null task or job is left out of the query by Retrofit.
     */
    @Streaming
    @GET("index.php?action=downloadFile")
    Call<ResponseBody> downloadFile(@Query("id") long id, @Query("task") Long task,
                                    @Query("job") Long job);

    @Streaming
    @GET("index.php?action=getEditorImage")
    Call<ResponseBody> downloadRevision(@Query("revision") long revision, @Query("task") Long task,
                                    @Query("job") Long job);

    /**
     * Form-encoded, so the id is sent as its decimal string.
     */
    @POST("?action=getSiteNew")
    @FormUrlEncoded
    Call<SiteResponse> getSite(@Field("id") long siteID);

    /**
     * Blocking variant; updateTaskAsync posts the same action but returns an Observable through
     * the RxJava3 call adapter.
     */
    @POST("?action=updateTaskNew")
    Call<TaskResponse> updateTask(@Body Task body);

    @POST("?action=updateTaskNew")
    Observable<TaskResponse> updateTaskAsync(@Body Task body);

    @POST("?action=updatePackageNew")
    Call<ResponseModel> updatePackage(@Body UpdatePackageRequest request);

    @POST("?action=getTask")
    @FormUrlEncoded
    Call<TaskResponse> getTask(@Field("id") String id);

    /**
     * A null taskId, itemId or name part is skipped by Retrofit. The name part is sent as plain
     * text, while the Long ids go through Gson as JSON numbers.
     */
    @Multipart
    @POST("?action=uploadFile")
    Call<UploadFileResponse> uploadFile(@Part MultipartBody.Part file,
                                        @Part("task") Long taskId,
                                        @Part("item") Long itemId,
                                        @Part("name") String name);

    @POST("?action=updateJobNew")
    Call<UploadFileResponse> updateJob(@Body Category category);

    @FormUrlEncoded
    @POST("?action=getImage")
    Call<ResponseBody> getImage(@Field("file_id") long fileId);

    @FormUrlEncoded
    @POST("?action=getSitesMiniNew")
    Call<SitesResponse> getSitesMini(@Field("limit") int limit, @Field("q") String query);

    @FormUrlEncoded
    @POST("?action=getJobPackageStatusList")
    Call<JobPackageStatusListResponse> getJobPackageStatusList(@Field("list") String list);

    /**
     * The extra query flags are fixed in the path, so every report request carries them alongside
     * the appended session key.
     */
    @FormUrlEncoded
    @POST("?action=getPackage&useExtendedStatuses=yes&expectsUnixTime=yes")
    Call<ReportResponse> getReport(@Field("id") String reportId);

    /**
     * The boolean is sent as the text "true" or "false".
     */
    @FormUrlEncoded
    @POST("?action=getCompanyAttachmentJob")
    Call<CompanyAttachmentJobResponse> getCompanyAttachmentJob(@Field("personal") boolean isPersonal);
}
