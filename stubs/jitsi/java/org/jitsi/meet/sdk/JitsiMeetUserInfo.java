// Stand-in for the Jitsi Meet SDK's JitsiMeetUserInfo (the SDK is served by no registry): the joining user's name.
package org.jitsi.meet.sdk;

public class JitsiMeetUserInfo {

    String displayName;

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }
}
