/*
 * getTopics never gives null; a missing list yields a new empty ArrayList per call, which is not
 * stored back.
 */
package eu.valtavik.sapporo.data.model.ResponseModels;

import eu.valtavik.sapporo.data.model.Topic;

import java.util.ArrayList;
import java.util.List;

public class GetChatTopicResponse extends ResponseModel {
    private List<Topic> topics;

    public List<Topic> getTopics() {
        return topics == null ? new ArrayList<>() : topics;
    }
}
