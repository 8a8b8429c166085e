/*
 * Checks a video call link against fixed schemas and against hosts read from string resources, and
 * serves the link's parts as a VideoCallDataProvider. A link that cannot be split leaves the
 * separator null. Then isValidVideoCallUrl returns false and both getters return null.
 */
package eu.valtavik.sapporo.videocall;

import android.content.Context;

import eu.valtavik.sapporo.R;

import java.util.Arrays;
import java.util.List;

public class VideoCallUrlValidator implements VideoCallDataProvider {

    public static final String SCHEMA_HTTPS = "https";

    public static final String SCHEMA_HTTP = "http";

    public static final String SCHEMA_APP = "eu.valtavik.sapporo";

    private static final String SCHEMA_DELIMITER = "://";

    private final String[] acceptedSchemas = {
            SCHEMA_HTTPS,
            SCHEMA_HTTP,
            SCHEMA_APP};

    private final String[] acceptedHosts;
    private VideoCallUrlSeparator videoCallUrlSeparator;

    public VideoCallUrlValidator(final Context context, final String videoCallBackendUrl) {
        acceptedHosts = new String[]{
                context.getString(R.string.meet_backend),
                context.getString(R.string.meet_can_backend),
                context.getString(R.string.meet_test_backend)
        };

        // Parsing failures are swallowed, so a bad link never makes this constructor throw. The
        // null separator reports the failure later.
        try {
            videoCallUrlSeparator = new VideoCallUrlSeparator(videoCallBackendUrl);
        } catch (IllegalArgumentException e) {
            // Do nothing - if the parts can't be split, there is no way the URL is valid
        }
    }

    /**
     * The schema must exactly match one of the three accepted values, and the host must equal one
     * of the resource hosts. The room is not checked.
     */
    public boolean isValidVideoCallUrl() {
        if (videoCallUrlSeparator == null) {
            return false;
        }

        // Check the schema is included in the allowed schemas
        final List<String> acceptedSchemas = Arrays.asList(this.acceptedSchemas);
        if (!acceptedSchemas.contains(videoCallUrlSeparator.getSchema())) {
            return false;
        }

        // Check that the host is included in the allowed hosts
        final List<String> acceptedHosts = Arrays.asList(this.acceptedHosts);
        return acceptedHosts.contains(videoCallUrlSeparator.getHost());
    }

    @Override
    public String getServer() {
        if (videoCallUrlSeparator == null) {
            return null;
        }

        return "https://" + videoCallUrlSeparator.getHost();
    }

    @Override
    public String getRoom() {
        if (videoCallUrlSeparator == null) {
            return null;
        }

        return videoCallUrlSeparator.getRoom();
    }
}
