/*
 * Response carrying two arrays of conversation ids, not_found_chats and value_error_chats, which
 * reuse the request's ConversationIdItem type so each entry has the shape that was sent; field
 * names match the JSON keys directly.
 */
package eu.valtavik.sapporo.data.model.ResponseModels;

import eu.valtavik.sapporo.data.model.RequestModels.DeleteConversationsRequest;

public class DeleteConversationsResponseModel extends ResponseModel {

    public final DeleteConversationsRequest.ConversationIdItem [] not_found_chats;
    public final DeleteConversationsRequest.ConversationIdItem [] value_error_chats;

    public DeleteConversationsResponseModel(DeleteConversationsRequest.ConversationIdItem[] not_found_chats, DeleteConversationsRequest.ConversationIdItem[] value_error_chats) {
        this.not_found_chats = not_found_chats;
        this.value_error_chats = value_error_chats;
    }
}
