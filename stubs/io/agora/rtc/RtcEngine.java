package io.agora.rtc;

import android.content.Context;
import android.view.SurfaceView;

import io.agora.rtc.video.AgoraVideoFrame;
import io.agora.rtc.video.VideoCanvas;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * STAND-IN for Agora RTC v3 (not served; the real SDK needs its native libraries and Agora's
 * servers). In-process, called members only: it keeps the handler and answers join, leave,
 * mute, speaker, effects, data-stream and external-video calls with the callbacks a real engine
 * sends, on a background thread. The far side of the call is played through one entry,
 * {@link #farSide()}: a peer joining, muting its video, sending a stream message or leaving, and
 * what that peer receives from this engine.
 */
public class RtcEngine {
    private static volatile RtcEngine last;
    private final ExecutorService callbacks = Executors.newSingleThreadExecutor();
    private final IRtcEngineEventHandler handler;
    private final FarSide farSide = new FarSide();
    private String channel;
    private int uid;
    private boolean speakerphone;
    private boolean externalVideoSource;
    private int nextStreamId = 1;

    private RtcEngine(IRtcEngineEventHandler handler) {
        this.handler = handler;
    }

    public static RtcEngine create(Context context, String appId, IRtcEngineEventHandler handler) throws Exception {
        if (context == null || appId == null || appId.isEmpty()) {
            throw new IllegalArgumentException("context and appId are required");
        }
        last = new RtcEngine(handler);
        return last;
    }

    public static SurfaceView CreateRendererView(Context context) {
        return new SurfaceView(context);
    }

    /** The far side of the call on the engine created last. */
    public static FarSide farSide() {
        return last.farSide;
    }

    private void callback(Runnable r) {
        callbacks.execute(r);
    }

    public synchronized int joinChannel(String token, String channelName, String optionalInfo, int optionalUid) {
        if (channel != null) {
            return -17;
        }
        // A null or empty token fails here, whereas Agora accepts a null token for projects
        // without an app certificate.
        if (token == null || token.isEmpty() || channelName == null) {
            callback(() -> handler.onError(110));
            return -2;
        }
        channel = channelName;
        uid = optionalUid;
        // Success is reported at once with the uid passed in, even 0, whereas Agora assigns and
        // reports a uid of its own when 0 is passed.
        callback(() -> handler.onJoinChannelSuccess(channelName, optionalUid, 0));
        return 0;
    }

    public synchronized int leaveChannel() {
        if (channel != null) {
            channel = null;
            farSide.peers.clear();
            // The stats are left empty, so totalDuration reads 0, unlike Agora's figures for the
            // call just left.
            callback(() -> handler.onLeaveChannel(new IRtcEngineEventHandler.RtcStats()));
        }
        return 0;
    }

    /**
     * This has no effect here; Agora applies the profile, which must be set before joining.
     */
    public int setChannelProfile(int profile) {
        return 0;
    }

    public synchronized int enableVideo() {
        farSide.videoEnabled = true;
        return 0;
    }

    public synchronized int disableVideo() {
        farSide.videoEnabled = false;
        return 0;
    }

    public int enableAudio() {
        return 0;
    }

    public synchronized int muteLocalAudioStream(boolean muted) {
        farSide.localAudioMuted = muted;
        return 0;
    }

    public synchronized int muteLocalVideoStream(boolean muted) {
        farSide.localVideoMuted = muted;
        return 0;
    }

    public synchronized int setEnableSpeakerphone(boolean enabled) {
        speakerphone = enabled;
        callback(() -> handler.onAudioRouteChanged(enabled ? 3 : 1));
        return 0;
    }

    public synchronized boolean isSpeakerphoneEnabled() {
        return speakerphone;
    }

    public synchronized int switchCamera() {
        farSide.cameraSwitches++;
        return 0;
    }

    public synchronized int createDataStream(boolean reliable, boolean ordered) {
        return channel == null ? -113 : nextStreamId++;
    }

    public synchronized int sendStreamMessage(int streamId, byte[] message) {
        if (channel == null || streamId <= 0 || streamId >= nextStreamId) {
            return -2;
        }
        farSide.streamMessages.add(new String(message, java.nio.charset.StandardCharsets.UTF_8));
        return 0;
    }

    public synchronized void setExternalVideoSource(boolean enable, boolean useTexture, boolean pushMode) {
        externalVideoSource = enable;
    }

    public synchronized boolean pushExternalVideoFrame(AgoraVideoFrame frame) {
        if (!externalVideoSource || frame == null || frame.buf == null) {
            return false;
        }
        farSide.framesReceived++;
        return true;
    }

    public int setupLocalVideo(VideoCanvas canvas) {
        // Nothing is drawn here: only a null canvas is refused, whereas Agora renders the local
        // camera or the remote stream into the canvas's view.
        return canvas == null ? -2 : 0;
    }

    public int setupRemoteVideo(VideoCanvas canvas) {
        return canvas == null ? -2 : 0;
    }

    public IAudioEffectManager getAudioEffectManager() {
        return effects;
    }

    private final IAudioEffectManager effects = new IAudioEffectManager() {
        @Override
        public int playEffect(int soundId, String filePath, int loopCount, double pitch, double pan, double gain, boolean publish, int startPos) {
            synchronized (RtcEngine.this) {
                // The file is never read or played here; only the sound id is recorded, for the
                // far side to query.
                farSide.playingEffects.add(soundId);
            }
            return 0;
        }

        @Override
        public int stopEffect(int soundId) {
            synchronized (RtcEngine.this) {
                farSide.playingEffects.remove((Integer) soundId);
            }
            return 0;
        }

        @Override
        public int stopAllEffects() {
            synchronized (RtcEngine.this) {
                farSide.playingEffects.clear();
            }
            return 0;
        }
    };

    /** The peer in this engine's channel, and what reaches it from this engine. */
    public class FarSide {
        final List<Integer> peers = new ArrayList<>();
        final List<String> streamMessages = new ArrayList<>();
        final List<Integer> playingEffects = new ArrayList<>();
        boolean localAudioMuted;
        boolean localVideoMuted;
        boolean videoEnabled;
        int cameraSwitches;
        int framesReceived;

        public void join(int peerUid) {
            synchronized (RtcEngine.this) {
                if (channel == null) {
                    return;
                }
                peers.add(peerUid);
            }
            callback(() -> handler.onUserJoined(peerUid, 0));
        }

        public void leave(int peerUid) {
            synchronized (RtcEngine.this) {
                if (!peers.remove((Integer) peerUid)) {
                    return;
                }
            }
            callback(() -> handler.onUserOffline(peerUid, 0));
        }

        public void muteVideo(int peerUid, boolean muted) {
            callback(() -> {
                handler.onUserMuteVideo(peerUid, muted);
                handler.onRemoteVideoStateChanged(peerUid, muted ? 0 : 2, muted ? 5 : 6, 0);
            });
        }

        public void sendFirstFrame(int peerUid, int width, int height) {
            callback(() -> handler.onFirstRemoteVideoFrame(peerUid, width, height, 0));
        }

        public void sendStreamMessage(int peerUid, String message) {
            callback(() -> handler.onStreamMessage(peerUid, 1, message.getBytes(java.nio.charset.StandardCharsets.UTF_8)));
        }

        public synchronized String channel() {
            return channel;
        }

        public synchronized boolean localAudioMuted() {
            return localAudioMuted;
        }

        public synchronized boolean localVideoMuted() {
            return localVideoMuted;
        }

        public synchronized int cameraSwitches() {
            return cameraSwitches;
        }

        public synchronized int framesReceived() {
            return framesReceived;
        }

        public synchronized List<String> streamMessages() {
            return new ArrayList<>(streamMessages);
        }

        public synchronized boolean ringing() {
            return playingEffects.contains(1);
        }
    }
}
