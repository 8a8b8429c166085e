/*
 * Callback that VideoCallMuteOverrider uses to unmute the call's microphone.
 */
package eu.valtavik.sapporo.videocall;

public interface JitsiMuteHandler {

   void setUnmuted();
}
