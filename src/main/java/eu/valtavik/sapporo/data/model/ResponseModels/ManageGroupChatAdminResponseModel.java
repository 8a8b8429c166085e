/*
 * Response whose only content is an array of longs named info.
 */
package eu.valtavik.sapporo.data.model.ResponseModels;

public class ManageGroupChatAdminResponseModel extends ResponseModel {

    long[] info;

    public long[] getInfo() {
        return info;
    }
}
