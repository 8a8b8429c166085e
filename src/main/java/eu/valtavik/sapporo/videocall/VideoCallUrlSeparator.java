package eu.valtavik.sapporo.videocall;

import android.text.TextUtils;

public class VideoCallUrlSeparator {

    private final String schema;
    private final String host;
    private final String room;

    public VideoCallUrlSeparator(String videoCallBackendUrl) {
        if (TextUtils.isEmpty(videoCallBackendUrl)) {
            throw new IllegalArgumentException("Video call backend URL cannot be null or empty");
        }

        final String schemaDelimiter = "://";
        final String roomDelimiter = "/";

        final String[] schemaAndNoSchemaUrl = videoCallBackendUrl.split(schemaDelimiter);
        if (schemaAndNoSchemaUrl.length != 2) {
            throw new IllegalArgumentException("Invalid video call backend URL format");
        }

        schema = schemaAndNoSchemaUrl[0];

        final int roomDelimiterIndex = schemaAndNoSchemaUrl[1].indexOf(roomDelimiter);
        // Index 0 means an empty host; -1 means there is no room part.
        if (roomDelimiterIndex <= 0) {
            throw new IllegalArgumentException("Invalid video call backend URL format");
        }

        host = schemaAndNoSchemaUrl[1].substring(0, roomDelimiterIndex);

        // Rejects a URL ending in the slash, which would leave an empty room.
        if (roomDelimiterIndex + 1 >= schemaAndNoSchemaUrl[1].length()) {
            throw new IllegalArgumentException("Invalid video call backend URL format");
        }

        room = schemaAndNoSchemaUrl[1].substring(roomDelimiterIndex + 1);
    }

    public String getSchema() {
        return schema;
    }

    public String getHost() {
        return host;
    }

    public String getRoom() {
        return room;
    }
}
