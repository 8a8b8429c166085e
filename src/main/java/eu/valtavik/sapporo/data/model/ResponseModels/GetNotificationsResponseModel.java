/*
 * Response holding notifications, each with a timestamp, a type and a content string that
 * stringMap parses as a JSON object mapping string keys to string values.
 */
package eu.valtavik.sapporo.data.model.ResponseModels;

import android.text.TextUtils;

import com.google.common.reflect.TypeToken;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GetNotificationsResponseModel extends ResponseModel {
    private List<Notification> notifications;

    public List<Notification> getNotifications() {
        return notifications;
    }

    public static class Notification {
        private int timestamp;
        private String content;
        private String type;

        public int getTimestamp() {
            return timestamp;
        }

        public String getContent() {
            return content;
        }

        public String getType() {
            return type;
        }

        /**
         * Empty or null content gives an empty map; otherwise content is parsed as JSON, so
         * {"a":"b"} yields one entry a→b.
         */
        public Map<String, String> stringMap() {
            if (TextUtils.isEmpty(content)) return new HashMap<>();
            return new Gson().fromJson(content, new TypeToken<Map<String, String>>() {
            }.getType());
        }
    }
}
