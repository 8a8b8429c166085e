/*
 * Supplies a call's server and room, and VideoCallLauncher skips the call if either is null.
 */
package eu.valtavik.sapporo.videocall;

public interface VideoCallDataProvider {

    String getServer();

    String getRoom();
}
