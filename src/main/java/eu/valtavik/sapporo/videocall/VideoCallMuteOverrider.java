package eu.valtavik.sapporo.videocall;

import eu.valtavik.sapporo.interfaces.Logger;
import eu.valtavik.sapporo.misc.TimberLogger;

import java.util.Objects;

/**
 * Reopens the user's mic the first time the call grows past one participant, unless the user had
 * muted it before that.
 */
public class VideoCallMuteOverrider {

    private final JitsiMuteHandler jitsiMuteHandler;
    private final Logger logger;

    /**
     * Has the user currently manually muted his mic, meaning that it was manually muted by the end
     * user and not by the Jitsi video system (before the expand to meeting with multiple people).
     */
    private boolean isMuted = false;

    /**
     * The video call may expand to a multi-user meeting. If this already has been handled, no need
     * to handle it anymore.
     */
    private boolean isExpandingToMultipleUsersHandled = false;

    /**
     * The number of the participants on the meeting.
     */
    private int participantCount = 1;


    public VideoCallMuteOverrider(final JitsiMuteHandler jitsiMuteHandler, final Logger logger) {
        this.jitsiMuteHandler = Objects.requireNonNull(jitsiMuteHandler);
        this.logger = Objects.requireNonNullElseGet(logger, TimberLogger::new);
    }

    /**
     * The first event after the count reaches 2 is not stored as the user's choice. A mute there,
     * while the user was unmuted, is undone. All other events record the user's state.
     */
    public void audioMuteChanged(final boolean muted) {
        if ((participantCount >= 2) && !isExpandingToMultipleUsersHandled) {
            isExpandingToMultipleUsersHandled = true;

            if (muted && !isMuted) { // If previously, the user wasn't muted
                jitsiMuteHandler.setUnmuted();
                logger.info("User was muted by system, unmuting to keep audio open for priority meeting");
            }
        } else {
            isMuted = muted; // Save user's manual mute/unmute status
        }
    }

    /**
     * If the user had already muted, mark the expansion as handled, so their mute is kept.
     */
    public void participantJoined() {
        participantCount++;

        if (!isExpandingToMultipleUsersHandled) {
            if (isMuted) {
                isExpandingToMultipleUsersHandled = true;
            }
        }
    }

    /**
     * Falling back to one participant rearms the override for the next expansion. There is no
     * lower bound on the count.
     */
    public void participantLeft() {
        participantCount--;

        if (participantCount <= 1) {
            if (isExpandingToMultipleUsersHandled) {
                isExpandingToMultipleUsersHandled = false;
            }
        }
    }
}
