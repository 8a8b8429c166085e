/*
 * Declares the backend's HTTP calls for Retrofit, which generates the implementation and resolves
 * each relative path against its base URL. Most calls post a JSON body to the shared action path,
 * two use action2, and a few have their own REST paths; since dozens of methods share one path,
 * the server can tell them apart only by the body. Calls return RxJava Observables, except
 * getReport, which returns a Single, and the methods returning a Retrofit Call, which the caller
 * executes or enqueues itself. The String tag on closeSession is what RetryInterceptor reads to
 * skip logout on a 401.
 */
package eu.valtavik.sapporo.rest;

import com.google.gson.JsonArray;

import eu.valtavik.sapporo.data.model.DMSMessage;
import eu.valtavik.sapporo.data.model.Empty;
import eu.valtavik.sapporo.data.model.GroupMessage;
import eu.valtavik.sapporo.data.model.RequestModels.AddUsersToChatRequestModel;
import eu.valtavik.sapporo.data.model.RequestModels.AddUsersToMessage;
import eu.valtavik.sapporo.data.model.RequestModels.AlarmRequestModel;
import eu.valtavik.sapporo.data.model.RequestModels.ChangeCompanyRequestModel;
import eu.valtavik.sapporo.data.model.RequestModels.ChangePasswordRequest;
import eu.valtavik.sapporo.data.model.RequestModels.CloseSessionRequestModel;
import eu.valtavik.sapporo.data.model.RequestModels.ContactRequestModel;
import eu.valtavik.sapporo.data.model.RequestModels.ConversationRequestModel;
import eu.valtavik.sapporo.data.model.RequestModels.CreateChatGroupRequest;
import eu.valtavik.sapporo.data.model.RequestModels.CreateChatTopicRequest;
import eu.valtavik.sapporo.data.model.RequestModels.CreateErrorMessageRequest;
import eu.valtavik.sapporo.data.model.RequestModels.CreateSessionRequestModel;
import eu.valtavik.sapporo.data.model.RequestModels.DeleteAlarmsRequest;
import eu.valtavik.sapporo.data.model.RequestModels.DeleteChatMessagesRequest;
import eu.valtavik.sapporo.data.model.RequestModels.DeleteConversationsRequest;
import eu.valtavik.sapporo.data.model.RequestModels.DeleteUsersRequest;
import eu.valtavik.sapporo.data.model.RequestModels.DmwDeviceMovedRequest;
import eu.valtavik.sapporo.data.model.RequestModels.GetAcknowledgementsRequest;
import eu.valtavik.sapporo.data.model.RequestModels.GetAuthToken;
import eu.valtavik.sapporo.data.model.RequestModels.GetChatMessageListRequest;
import eu.valtavik.sapporo.data.model.RequestModels.GetChatTopicRequest;
import eu.valtavik.sapporo.data.model.RequestModels.GetChatUserListRequest;
import eu.valtavik.sapporo.data.model.RequestModels.GetGroupChatRequest;
import eu.valtavik.sapporo.data.model.RequestModels.GetIndoormapsRequest;
import eu.valtavik.sapporo.data.model.RequestModels.GetMdoSessionKeyRequestModel;
import eu.valtavik.sapporo.data.model.RequestModels.GetMessageChatData;
import eu.valtavik.sapporo.data.model.RequestModels.GetNotificationsRequestModel;
import eu.valtavik.sapporo.data.model.RequestModels.GetPushKeyRequestModel;
import eu.valtavik.sapporo.data.model.RequestModels.GetUserLocationsRequest;
import eu.valtavik.sapporo.data.model.RequestModels.GetVisibleMessageAreasRequest;
import eu.valtavik.sapporo.data.model.RequestModels.GroupRequestModel;
import eu.valtavik.sapporo.data.model.RequestModels.ListGroupUsersRequest;
import eu.valtavik.sapporo.data.model.RequestModels.ManageGroupChatAdminRequestModel;
import eu.valtavik.sapporo.data.model.RequestModels.PutLocationsRequest;
import eu.valtavik.sapporo.data.model.RequestModels.RemoveUsersFromChatRequest;
import eu.valtavik.sapporo.data.model.RequestModels.RequestSetMainDevice;
import eu.valtavik.sapporo.data.model.RequestModels.RequestSetRead;
import eu.valtavik.sapporo.data.model.RequestModels.RequestSetReceived;
import eu.valtavik.sapporo.data.model.RequestModels.SendChatMessageRequest;
import eu.valtavik.sapporo.data.model.RequestModels.SendSosButtonMessageRequest;
import eu.valtavik.sapporo.data.model.RequestModels.SetChatDataControllerRequest;
import eu.valtavik.sapporo.data.model.RequestModels.StartAutomationRequest;
import eu.valtavik.sapporo.data.model.RequestModels.StartDmwRequest;
import eu.valtavik.sapporo.data.model.RequestModels.StopAutomationRequest;
import eu.valtavik.sapporo.data.model.RequestModels.StopDmwRequest;
import eu.valtavik.sapporo.data.model.RequestModels.UpdateDeviceRequest;
import eu.valtavik.sapporo.data.model.RequestModels.UpdateResponseRequestModel;
import eu.valtavik.sapporo.data.model.RequestModels.UploadLogsTextRequest;
import eu.valtavik.sapporo.data.model.ResponseModels.AlarmResponseModel;
import eu.valtavik.sapporo.data.model.ResponseModels.AuthTokenResponse;
import eu.valtavik.sapporo.data.model.ResponseModels.ChatMessageList;
import eu.valtavik.sapporo.data.model.ResponseModels.ChatUserList;
import eu.valtavik.sapporo.data.model.ResponseModels.ContactResponseModel;
import eu.valtavik.sapporo.data.model.ResponseModels.ConversationResponseModel;
import eu.valtavik.sapporo.data.model.ResponseModels.CreateChatMessageModel;
import eu.valtavik.sapporo.data.model.ResponseModels.CreateSessionResponseModel;
import eu.valtavik.sapporo.data.model.ResponseModels.DeleteChatMessagesResponse;
import eu.valtavik.sapporo.data.model.ResponseModels.DeleteConversationsResponseModel;
import eu.valtavik.sapporo.data.model.ResponseModels.GetChatDataResponseModel;
import eu.valtavik.sapporo.data.model.ResponseModels.GetChatTopicResponse;
import eu.valtavik.sapporo.data.model.ResponseModels.GetIndoorMapsResponse;
import eu.valtavik.sapporo.data.model.ResponseModels.GetMdoSessionKeyResponseModel;
import eu.valtavik.sapporo.data.model.ResponseModels.GetNotificationsResponseModel;
import eu.valtavik.sapporo.data.model.ResponseModels.GetPushKeyResponseModel;
import eu.valtavik.sapporo.data.model.ResponseModels.GetVisibleMessageAreasResponseModel;
import eu.valtavik.sapporo.data.model.ResponseModels.GroupChatResponseModel;
import eu.valtavik.sapporo.data.model.ResponseModels.GroupsResponseModel;
import eu.valtavik.sapporo.data.model.ResponseModels.ListGroupUsersResponse;
import eu.valtavik.sapporo.data.model.ResponseModels.ManageGroupChatAdminResponseModel;
import eu.valtavik.sapporo.data.model.ResponseModels.MessageAcknowledgementListContainer;
import eu.valtavik.sapporo.data.model.ResponseModels.ResponseModel;
import eu.valtavik.sapporo.data.model.ResponseModels.SendTemplateResponseModel;
import eu.valtavik.sapporo.data.model.ResponseModels.SetChatDataControllerResponse;
import eu.valtavik.sapporo.data.model.ResponseModels.StartDmwResponse;
import eu.valtavik.sapporo.data.model.ResponseModels.UserLocationList;
import eu.valtavik.sapporo.data.model.Settings;
import eu.valtavik.sapporo.data.model.UserResponse;
import eu.valtavik.sapporo.data.model.mdo.Requests.ReportRequest;
import eu.valtavik.sapporo.data.model.mdo.Responses.ReportResponse;
import eu.valtavik.sapporo.userstatus.UserStatus;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Single;

import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.Tag;

public interface SecappAPI {

    /**
     * Relative path carrying its own format=json query. With no leading slash, Retrofit appends it
     * to the base URL's path, so a base ending in api/ yields .../api/action?format=json.
     */
    String action = "action?format=json";
    /**
     * Used only by createSession and changePassword, both of which decode
     * CreateSessionResponseModel, so the two replies can be parsed by the same code.
     */
    String action2 = "action2?format=json";

    @POST(action2)
    Observable<CreateSessionResponseModel> createSession(@Body CreateSessionRequestModel requestModel);

    @POST(action2)
    Observable<CreateSessionResponseModel> changePassword(@Body ChangePasswordRequest requestModel);

    @POST(action)
    Observable<ResponseModel> closeSession(@Body CloseSessionRequestModel requestModel, @Tag String tag);

    /**
     * Like the other action calls, only the body type and the decoded response type distinguish
     * this call from its neighbours.
     */
    @POST(action)
    Observable<GroupsResponseModel> getGroupList(@Body GroupRequestModel requestModel);

    /**
     * A GET sends no body, so RetryInterceptor's 401 check, which requires one, hands a 401 here
     * back to the caller without logging out.
     */
    @GET("user?format=json")
    Observable<UserResponse> getUser();

    /**
     * PUT to the same path that getUser reads, with the Settings model as body. The reply is kept
     * as a raw JsonArray, not a typed model.
     */
    @PUT("user?format=json")
    Observable<JsonArray> putSettings(@Body Settings model);

    @POST(action)
    Observable<ContactResponseModel> getContactList(@Body ContactRequestModel requestModel);

    @POST(action)
    Observable<ConversationResponseModel> getChatList(@Body ConversationRequestModel requestModel);

    @POST(action)
    Observable<DeleteConversationsResponseModel> deleteConversations(@Body DeleteConversationsRequest requestModel);

    @POST(action)
    Observable<ChatUserList> getChatUserList(@Body GetChatUserListRequest requestModel);

    @POST(action)
    Observable<ListGroupUsersResponse> listGroupUsers(@Body ListGroupUsersRequest requestModel);

    /**
     * Returns the same GroupChatResponseModel as getGroupChat, so a newly created chat and a
     * fetched one are decoded alike.
     */
    @POST(action)
    Observable<GroupChatResponseModel> createGroupChat(@Body CreateChatGroupRequest requestModel);

    @POST(action)
    Observable<GetChatDataResponseModel> getMessageChatData(@Body GetMessageChatData requestModel);

    @POST(action)
    Observable<AlarmResponseModel> getAlarms(@Body AlarmRequestModel requestModel);

    /**
     * Replies with the generic ResponseModel, whose error and error_code fields are what
     * SecappError reads to build its message.
     */
    @POST(action)
    Observable<ResponseModel> setRead(@Body RequestSetRead requestModel);

    @POST(action)
    Observable<ResponseModel> setMainDevice(@Body RequestSetMainDevice requestModel);

    @POST(action)
    Observable<ResponseModel> deleteMessage(@Body DeleteAlarmsRequest requestModel);

    @POST(action)
    Observable<GetNotificationsResponseModel> getNotification(@Body GetNotificationsRequestModel requestModel);

    @POST(action)
    Observable<GroupChatResponseModel> getGroupChat(@Body GetGroupChatRequest requestModel);

    @POST(action)
    Observable<ManageGroupChatAdminResponseModel> manageGroupChatAdmin(@Body ManageGroupChatAdminRequestModel requestModel);

    @POST(action)
    Observable<GetPushKeyResponseModel> getPushKey(@Body GetPushKeyRequestModel requestModel);

    @POST(action)
    Observable<ResponseModel> addUsersToChat(@Body AddUsersToChatRequestModel requestModel);

    @POST(action)
    Observable<ResponseModel> removeUsersFromChat(@Body RemoveUsersFromChatRequest requestModel);

    @POST(action)
    Observable<ResponseModel> deleteUsers(@Body DeleteUsersRequest requestModel);

    @POST(action)
    Observable<ResponseModel> updateDevice(@Body UpdateDeviceRequest requestModel);

    /**
     * Observable form of the call; getMdoSessionKeySYNC sends the identical body to the same path.
     */
    @POST(action)
    Observable<GetMdoSessionKeyResponseModel> getMdoSessionKey(@Body GetMdoSessionKeyRequestModel requestModel);

    /**
     * Returns a Retrofit Call, run either with enqueue() or with execute(), which blocks and on
     * Android must not run on the main thread. A Call can be executed only once; clone() gives a
     * fresh one.
     */
    @POST(action)
    Call<GetMdoSessionKeyResponseModel> getMdoSessionKeySYNC(@Body GetMdoSessionKeyRequestModel requestModel);

    @POST(action)
    Observable<ResponseModel> createErrorMessage(@Body CreateErrorMessageRequest requestModel);

    @POST(action)
    Observable<ResponseModel> setReceived(@Body RequestSetReceived requestModel);

    @POST(action)
    Observable<CreateChatMessageModel> sendChatMessage(@Body SendChatMessageRequest requestModel);

    @POST(action)
    Observable<GetVisibleMessageAreasResponseModel> getVisibleMessageAreas(@Body GetVisibleMessageAreasRequest requestModel);

    /**
     * Goes through action with a typed StartDmwResponse reply, unlike startDMS below, which has
     * its own path and an untyped JsonArray reply.
     */
    @POST(action)
    Observable<StartDmwResponse> startDeadMansWidget(@Body StartDmwRequest requestModel);

    /**
     * Dedicated path with no format=json query; the DMSMessage body is posted as is.
     */
    @POST("dead_mans_switch")
    Observable<JsonArray> startDMS(@Body DMSMessage body);

    @POST("dead_mans_switch_stop")
    Observable<JsonArray> stopDMS(@Body Empty dmsMessage );

    /**
     * The trailing slash is kept in the request path; the reply is an untyped JsonArray.
     */
    @POST("alarm_to_group/create/")
    Observable<JsonArray> sendMessage(@Body GroupMessage body);

    @POST(action)
    Observable<ResponseModel> startAlarmAutomation(@Body StartAutomationRequest requestModel);

    @POST(action)
    Observable<ResponseModel> stopAlarmAutomation(@Body StopAutomationRequest requestModel);

    /**
     * Like stopDeadMansWidget below, this call goes through action and expects only the generic
     * ResponseModel.
     */
    @POST(action)
    Observable<ResponseModel> deadMansWidgetMoved(@Body DmwDeviceMovedRequest requestModel);

    @POST(action)
    Observable<ResponseModel> stopDeadMansWidget(@Body StopDmwRequest requestModel);

    @POST(action)
    Observable<SetChatDataControllerResponse>  setChatDataController(@Body SetChatDataControllerRequest requestModel);

    @POST(action)
    Observable<ResponseModel> addUsersToMessage(@Body AddUsersToMessage requestModel);

    @POST(action)
    Observable<ResponseModel> uploadErrorLogsText(@Body UploadLogsTextRequest requestModel);

    /**
     * Has a dedicated response type, as deleteConversations does, while deleteMessage and
     * deleteUsers return only ResponseModel.
     */
    @POST(action)
    Observable<DeleteChatMessagesResponse> deleteChatMessages(@Body DeleteChatMessagesRequest requestModel);

    @POST(action)
    Observable<MessageAcknowledgementListContainer> getMessageAcknowledgements(@Body GetAcknowledgementsRequest requestModel);

    /**
     * Decoded as SendTemplateResponseModel, not the generic ResponseModel.
     */
    @POST(action)
    Observable<SendTemplateResponseModel> sendSosButtonMessage(@Body SendSosButtonMessageRequest requestModel);

    @POST(action)
    Observable<ResponseModel> changeCompany(@Body ChangeCompanyRequestModel requestModel);

    @POST(action)
    Observable<ChatMessageList> getChatMessageList(@Body GetChatMessageListRequest requestModel);

    @POST(action)
    Observable<AuthTokenResponse> getAuthToken(@Body GetAuthToken requestModel);

    /**
     * PUT to its own location path rather than a POST to action, with the same ResponseModel reply
     * the action calls use.
     */
    @PUT("location?format=json")
    Observable<ResponseModel> putLocations(@Body PutLocationsRequest requestModel);

    @POST(action)
    Observable<UserLocationList> getUserLocations(@Body GetUserLocationsRequest requestModel);

    @POST(action)
    Observable<ResponseModel> updateResponse(@Body UpdateResponseRequestModel requestModel);

    //TOPICS
    @POST(action)
    Observable<GetChatTopicResponse> getTopics(@Body GetChatTopicRequest requestModel);

    /**
     * Creating a topic yields only ResponseModel, while getTopics, declared just above, decodes
     * GetChatTopicResponse.
     */
    @POST(action)
    Observable<ResponseModel> createTopic(@Body CreateChatTopicRequest requestModel);

    //INDOOR MAPS
    @POST(action)
    Observable<GetIndoorMapsResponse> getIndoormaps(@Body GetIndoormapsRequest requestModel);

    //MDO files

    @POST("mdo")
    Single<ReportResponse> getReport(@Body ReportRequest requestModel, @Query("key") String key );

    @GET("download/{id}")
    Observable<ResponseBody> downloadFile(@Path("id") long id);

    /**
     * Call form of downloadFile for blocking reads with execute() off the main thread; the body
     * must still be closed.
     */
    @GET("download/{id}")
    Call<ResponseBody> downloadFileSync(@Path("id") long id);

    /**
     * Same path with thumbnail=1 added to the query; for example, id 42 gives
     * download/42?thumbnail=1.
     */
    @GET("download/{id}?thumbnail=1")
    Call<ResponseBody> downloadThumbnailSync(@Path("id") long id);

    //ChatApp

    @GET("v2/extendedstatuses")
    Observable<List<UserStatus>> getExtendedStatuses();
}
