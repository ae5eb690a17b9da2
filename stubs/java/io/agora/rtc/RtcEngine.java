/*
 * Stand-in for Agora RTC (io.agora.rtc, not served by any registry here): the call service as
 * the app sees it. No media or network: the engine only keeps its state and reports to the
 * handler as the service would, posting each callback on the main looper so that it arrives
 * after the call that caused it has returned.
 *
 * - create(context, appId, handler) gives a new engine in no channel and ends the one before it,
 *   as only one engine lives at a time; an empty appId or a null handler fails with an exception.
 * - joinChannel reports onJoinChannelSuccess(channel, uid, elapsed ms since create); uid 0 gets a
 *   uid assigned. It returns 0, or -2 for an empty channel name, -17 when already in a channel.
 * - leaveChannel reports onLeaveChannel(stats) if in a channel; it returns 0.
 * - muteLocalAudioStream and setEnableSpeakerphone keep their flag and return 0.
 * - destroy() ends the engine: nothing more reaches its handler, its methods return -7.
 * No remote user ever joins, so onUserJoined, onUserMuteAudio and onUserOffline never come.
 */
package io.agora.rtc;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.Random;

public class RtcEngine {
    private static final int ERR_INVALID_ARGUMENT = -2;
    private static final int ERR_NOT_INITIALIZED = -7;
    private static final int ERR_JOIN_CHANNEL_REJECTED = -17;

    private static RtcEngine instance;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final long createdAt = SystemClock.elapsedRealtime();
    private IRtcEngineEventHandler handler;
    private volatile boolean destroyed;
    private int channelProfile;
    private String channel;
    private int uid;
    private long joinedAt;
    private boolean localAudioMuted;
    private boolean speakerphone;

    private RtcEngine() {
    }

    public static synchronized RtcEngine create(Context context, String appId,
            IRtcEngineEventHandler handler) throws Exception {
        if (context == null || appId == null || appId.isEmpty() || handler == null) {
            throw new IllegalArgumentException("context, appId and handler are required");
        }
        if (instance != null) {
            instance.destroyed = true;
        }
        instance = new RtcEngine();
        instance.handler = handler;
        return instance;
    }

    public static synchronized void destroy() {
        if (instance != null) {
            instance.destroyed = true;
            instance = null;
        }
    }

    public int setChannelProfile(int profile) {
        if (destroyed) return ERR_NOT_INITIALIZED;
        channelProfile = profile;
        return 0;
    }

    public int joinChannel(String token, final String channelName, String optionalInfo,
            int optionalUid) {
        if (destroyed) return ERR_NOT_INITIALIZED;
        if (channelName == null || channelName.isEmpty()) return ERR_INVALID_ARGUMENT;
        if (channel != null) return ERR_JOIN_CHANNEL_REJECTED;
        channel = channelName;
        uid = optionalUid != 0 ? optionalUid : 1 + new Random().nextInt(Integer.MAX_VALUE - 1);
        joinedAt = SystemClock.elapsedRealtime();
        final int joinedUid = uid;
        final int elapsed = (int) (joinedAt - createdAt);
        post(new Runnable() {
            @Override
            public void run() {
                handler.onJoinChannelSuccess(channelName, joinedUid, elapsed);
            }
        });
        return 0;
    }

    public int leaveChannel() {
        if (destroyed) return ERR_NOT_INITIALIZED;
        if (channel == null) return 0;
        final IRtcEngineEventHandler.RtcStats stats = new IRtcEngineEventHandler.RtcStats();
        stats.totalDuration = (int) ((SystemClock.elapsedRealtime() - joinedAt) / 1000);
        stats.users = 1;
        channel = null;
        post(new Runnable() {
            @Override
            public void run() {
                handler.onLeaveChannel(stats);
            }
        });
        return 0;
    }

    public int muteLocalAudioStream(boolean muted) {
        if (destroyed) return ERR_NOT_INITIALIZED;
        localAudioMuted = muted;
        return 0;
    }

    public int setEnableSpeakerphone(boolean enabled) {
        if (destroyed) return ERR_NOT_INITIALIZED;
        speakerphone = enabled;
        return 0;
    }

    /** Runs the callback on the main looper unless the engine has been destroyed by then. */
    private void post(final Runnable callback) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!destroyed) {
                    callback.run();
                }
            }
        });
    }
}
