/*
 * Stand-in for Agora RTC (io.agora.rtc, not served by any registry here): the callbacks of the
 * call service. Every callback does nothing unless overridden.
 */
package io.agora.rtc;

public abstract class IRtcEngineEventHandler {

    /** Statistics of the call just left. */
    public static class RtcStats {
        /** Seconds in the channel. */
        public int totalDuration;
        public int users;
    }

    public void onError(int err) {
    }

    public void onJoinChannelSuccess(String channel, int uid, int elapsed) {
    }

    public void onLeaveChannel(RtcStats stats) {
    }

    public void onUserJoined(int uid, int elapsed) {
    }

    public void onUserMuteAudio(int uid, boolean muted) {
    }

    public void onUserOffline(int uid, int reason) {
    }
}
