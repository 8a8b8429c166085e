/*
 * Response to a created chat message with its id and time; thread_color is read through
 * getThreadColor.
 */
package eu.valtavik.sapporo.data.model.ResponseModels;

public class CreateChatMessageModel extends ResponseModel {
    private long id;
    private long time;
    private String thread_color;

    public long getId() {
        return id;
    }

    public long getTime() {
        return time;
    }

    public String getThreadColor() {
        return thread_color;
    }
}
