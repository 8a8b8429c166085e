/*
 * Response to a sent template, holding its id plus the video_call flag read through gotVideoCall.
 */
package eu.valtavik.sapporo.data.model.ResponseModels;

public class SendTemplateResponseModel extends ResponseModel {
    private long id;
    private boolean video_call;

    public long getId() {
        return id;
    }

    public boolean gotVideoCall() {
        return video_call;
    }
}
