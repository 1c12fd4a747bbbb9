/*
 * Runs one-to-one voice and video calls over the Agora RtcEngine as a process-wide singleton that
 * owns the current LocalCallInfo and moves its CallingState on user actions, server notices and
 * engine callbacks. An outgoing call requests an RTC token, creates the call on the server, then
 * joins the channel. An answered incoming call requests a token and joins. Video joins first wait
 * for the camera policy, or for 2 seconds. Engine callbacks are reposted to mainHandler before
 * they touch call state. Changes go out on EventBus and into a floating window, and ending paths
 * finish in destroyCall.
 */
package com.zy.openchat.core.model.call;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.blankj.utilcode.util.ScreenUtils;
import com.google.gson.JsonObject;
import com.ja.openchat.R;
import com.ja.openchat.ui.chat.call.C2CCallActivity;
import com.lxj.xpopup.XPopup;
import com.lxj.xpopup.interfaces.OnSelectListener;
import com.yhao.floatwindow.FloatWindow;
import com.yhao.floatwindow.IFloatWindow;
import com.yhao.floatwindow.ViewStateListener;
import com.zy.openchat.App;
import com.zy.openchat.Constants;
import com.zy.openchat.core.manager.TelegramManager;
import com.zy.openchat.core.manager.TelegramManager.EUser_TgEvent;
import com.zy.openchat.core.manager.TgEvent;
import com.zy.openchat.core.manager.TgResponse;
import com.zy.openchat.core.manager.TgResultBlock;
import com.zy.openchat.core.model.config.AppConfigInfo;
import com.zy.openchat.core.model.user.UserInfo;
import com.zy.openchat.util.LocalNotificationHelper;

import io.agora.rtc.IRtcEngineEventHandler;
import io.agora.rtc.RtcEngine;
import io.agora.rtc.video.VideoCanvas;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

/**
 * Holds one call at a time. getCallManager builds it lazily, and its constructor creates the
 * engine and registers the headset receiver, so both happen once per process.
 */
public class CallManager {

    private static final String TAG = "CallManager";
    /**
     * Declared volatile so the double-checked locking in getCallManager hands other threads a
     * fully constructed instance.
     */
    private volatile static CallManager g_callManager = null;
    /**
     * Stays null when RtcEngine.create throws in load; canNewCall then reports false, and newCall
     * and newIncomingCall return early.
     */
    private RtcEngine agoraKit;
    /**
     * The current or most recent call. destroyCall does not clear it, so after a call ends it
     * keeps a terminal state, which isInCalling treats as idle, until newCall or newIncomingCall
     * replaces it.
     */
    private LocalCallInfo curCallInfo;

    /**
     * isInCalling counts None and the five error, cancel, timeout and end states as idle; Init and
     * the prepare, calling, waiting and in-call states count as busy. In this class Init is set
     * only by startC2CNewCall, and newCall replaces it with Outgoing_Prepare.
     */
    public enum CallingState {
        CallingState_Init,
        CallingState_None,                          // 初始状态，无通话
        CallingState_Outgoing_Prepare,              // 呼出状态，准备
        CallingState_Outgoing_Prepare_error,        // 呼出状态，准备异常：服务器异常、网络异常
        CallingState_Outgoing_Calling,              // 呼出状态，等待对方接听中。如果对方接听，则state会变成 EIn_Calling 状态。

        CallingState_Incoming_Waiting,              // 收到别人呼叫请求，等待本方回应。这时会出现呼入弹窗界面，界面上可取消（拒绝）、接听
        CallingState_Incoming_Prepare,              // 接收状态，准备
        CallingState_Canceled,                      // 等待对方接听过程中，这时候state会变成 ECanceled 状态
        CallingState_Canceled_2_Timeout,            // 等待对方接听，超时未接听，系统自动取消

        CallingState_C2C_Canceled,                  // 一对一视频电话，对方已取消视频通话
        CallingState_In_Calling,                    // 双方音视频通话中
        CallingState_Call_End                       // 音视频通话结束

    }

    /**
     * The microphone mute the user wants. It is pushed to the engine at once only while
     * In_Calling; otherwise onUserJoined applies it when the call connects. newCall and
     * newIncomingCall reset it to false.
     */
    private boolean isLocalVoiceMute;
    /**
     * Set once the user toggles mute. When a voice call connects and this is still false, the mute
     * is forced off, because resetAgoraConfig muted the microphone for the ringing phase.
     */
    private boolean isUserControlLocalVoiceMute;

    /**
     * Camera policy for the local user. When true, joinChannelNow switches the engine to an
     * external video source so only substitute frames can be sent, and toggleCamera does nothing.
     */
    private boolean forbidCamera;
    /**
     * True once the policy fetch has returned or timed out, the 2-second join fallback has fired,
     * or no fetch was needed; enterChannel holds video joins while this is false.
     */
    private boolean cameraPolicyLoaded;
    /**
     * Delayed fallback posted by enterChannel, kept so cancelPendingJoin can remove it once the
     * policy arrives or the join happens.
     */
    private Runnable pendingJoin;
    /**
     * Set while a video join waits for the policy. The policy callbacks join only when this is
     * true, and cancelPendingJoin clears it, so a single join results.
     */
    private boolean waitingToJoin;

    /**
     * Remote camera hidden. updateRemoteVideoMuted sets it after its 600 ms delay; a substitute
     * announcement from the peer clears it.
     */
    private boolean remoteVideoMuted;
    /**
     * Whether the remote picture is treated as substitute content; noteRemoteContentSize records
     * sizes only while this is true.
     */
    private boolean remoteSubstitute;
    /**
     * Remote content size in pixels. 0 means unknown, and both values are cleared when the remote
     * video is hidden.
     */
    private int remoteContentWidth;
    private int remoteContentHeight;

    /**
     * Set on the main thread when the publisher reports ready. It gates publishLocalVideoIfAllowed
     * and the periodic size announcements.
     */
    private boolean substituteActive;
    private boolean substituteIsVideo;
    private Uri substituteUri;
    private Bitmap substituteBitmap;
    /**
     * Local substitute size last announced to the peer; 0 means none yet.
     */
    private int substituteContentWidth;
    private int substituteContentHeight;
    /**
     * Agora data stream used for the announcements. -1 means none has been created for this
     * channel; each join and stopSubstituteAnnounce reset it.
     */
    private int substituteStreamId = -1;
    /**
     * Delayed hide of the remote video, held so a later mute update or a substitute announcement
     * can cancel it.
     */
    private Runnable pendingRemoteMuteUi;
    /**
     * Created on first use by startSubstitute and reused across calls; resetCameraSession stops it
     * between calls.
     */
    private CallSubstitutePublisher substitutePublisher;

    /**
     * How long a video join waits for the camera policy before assuming the camera is allowed.
     */
    private static final long PENDING_JOIN_MS = 2000;
    /**
     * Delay before a remote mute report hides the remote view, so a short stall followed by
     * resumed video does not flicker the view.
     */
    private static final long SUBSTITUTE_REMOTE_HIDE_DELAY_MS = 600;
    /**
     * Period at which substituteAnnounceTask resends the substitute size while a substitute is
     * active.
     */
    private static final long SUBSTITUTE_ANNOUNCE_INTERVAL_MS = 1000;

    /**
     * Single refresh timer. startRefreshTimer does nothing while one exists, so callers stop it
     * before starting it again.
     */
    private Timer timerRefreshTask;

    /**
     * Proximity wake lock, created in initSensor when a call connects and released in
     * releaseSensor.
     */
    private PowerManager.WakeLock wakeLock;
    private SensorEventListener sensorEventListener = null;

    /**
     * Engine callbacks, the refresh timer and the delayed join, hide and announce tasks all run
     * their work through this main-looper handler.
     */
    Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Receives Agora engine events on the engine's own thread; handlers that change call state
     * repost their work to mainHandler.
     */
    private IRtcEngineEventHandler mRtcEventHandler = new IRtcEngineEventHandler() {

        // Engine errors matter only while a call is preparing. Codes 2, 3 and 5 fail an outgoing
        // call (Outgoing_Prepare_error) or an answer (Canceled) and tear the call down; other
        // codes, and errors in other states, are only logged.
        @Override
        public void onError(int errorCode) {
            super.onError(errorCode);

            Constants.Loge(TAG, "AgoraRtc->onError:" + errorCode);
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (curCallInfo.callState == CallingState.CallingState_Outgoing_Prepare) {
                        if (errorCode == 2 || errorCode == 3 || errorCode == 5) {
                            curCallInfo.callState = CallingState.CallingState_Outgoing_Prepare_error;
                            showTips(curCallInfo.isVideo ? App.getInstanse().getString(R.string.failed_video_call) : App.getInstanse().getString(R.string.failed_voice_call));
                            EventBus.getDefault().post(TgEvent.event(EUser_TgEvent.EUser_Call_State_Changed, null));
                            resetCallInfoToSmallTopView();
                            destroyCall();
                        }
                    }
                    // After the branch above the state is Outgoing_Prepare_error, so this second
                    // check cannot fire for the same error.
                    if (curCallInfo.callState == CallingState.CallingState_Incoming_Prepare) {
                        if (errorCode == 2 || errorCode == 3 || errorCode == 5) {
                            curCallInfo.callState = CallingState.CallingState_Canceled;
                            showTips(curCallInfo.isVideo ? App.getInstanse().getString(R.string.failed_answer_video) : App.getInstanse().getString(R.string.failed_answer_voice));
                            EventBus.getDefault().post(TgEvent.event(EUser_TgEvent.EUser_Call_State_Changed, null));
                            resetCallInfoToSmallTopView();
                            destroyCall();
                        }
                    }
                }
            });
        }

        // A successful join drives the next step only for the current non-meeting call, and only
        // from the two prepare states.
        @Override
        public void onJoinChannelSuccess(final String channel, int uid, int elapsed) {
            super.onJoinChannelSuccess(channel, uid, elapsed);

            Constants.Logd(TAG, String.format("AgoraRtc->onJoinChannelSuccess:%s,%d,%d", channel, uid, elapsed));

            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Drops joins from a channel that is no longer the current call's channel.
                    if (StringUtils.isEmpty(channel) || !channel.equals(curCallInfo.channelName)) {
                        return;
                    }

                    if (curCallInfo.isMeetingAV) {
                        return;
                    }

                    if (curCallInfo.callState == CallingState.CallingState_Outgoing_Prepare) {
                        // 拨打对方视频、语音电话：在onJoinChannelSuccess直接更新状态，等待对方接听
                        curCallInfo.callState = CallingState.CallingState_Outgoing_Calling;
                        // callTime is reset to the moment of joining, so the 30-second no-answer
                        // timeout in doRefreshTask counts from here and not from dialling.
                        curCallInfo.callTime = new Date().getTime() / 1000;
                        // Restarting the timer makes doRefreshTask start polling for the no-answer
                        // timeout.
                        stopRefreshTimer();
                        startRefreshTimer(500);
                        EventBus.getDefault().post(TgEvent.event(EUser_TgEvent.EUser_Call_State_Changed, null));
                        resetCallInfoToSmallTopView();

                        // Ringback plays as engine effect id 1. onUserJoined stops it when the
                        // peer answers, and destroyCall stops it through stopAllEffects.
                        int retVal = agoraKit.getAudioEffectManager().playEffect(1, "/assets/ringtone.mp3",
                                0, 1.0, 0.0, 100.0, false, 0);
                        Constants.Loge(TAG, "playEffect:" + retVal);

                    } else if (curCallInfo.callState == CallingState.CallingState_Incoming_Prepare) {
                        // 接听对方视频、语音电话
                        // 加入房间后，等待对方流的到达
                        curCallInfo.incoming_join_time = new Date().getTime() / 1000;
                        // incoming_join_time arms the 3-second check in doRefreshTask: unless
                        // onUserJoined moves the call to In_Calling first, the answer times out.
                        stopRefreshTimer();
                        startRefreshTimer(500);
                    }
                }
            });

        }

        @Override
        public void onRejoinChannelSuccess(String channel, int uid, int elapsed) {
            super.onRejoinChannelSuccess(channel, uid, elapsed);

            Constants.Logd(TAG, String.format("AgoraRtc->onRejoinChannelSuccess:%s,%d,%d", channel, uid, elapsed));
        }

        @Override
        public void onLeaveChannel(RtcStats stats) {
            super.onLeaveChannel(stats);

            Constants.Logd(TAG, String.format("AgoraRtc->onLeaveChannel:%s", stats.toString()));
        }

        // A peer joining the channel means the call is answered: either the caller joined for an
        // incoming call we accepted, or the callee joined for our outgoing call.
        @Override
        public void onUserJoined(final int uid, int elapsed) {
            super.onUserJoined(uid, elapsed);

            Constants.Logd(TAG, String.format("AgoraRtc->onUserJoined:%d,%d", uid, elapsed));

            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (curCallInfo.isMeetingAV) {
                        return;
                    }

                    // isIncoming compares the caller id with the logged-in user, which tells which
                    // side answered.
                    if (isIncoming()) {
                        // 这是主动接听视频、语音通话收到的通知
                        if (curCallInfo.callState == CallingState.CallingState_Incoming_Prepare) {
                            // Reports the started call to the server; the result is not used.
                            TelegramManager.getTelegramManager().startCall(App.getInstanse(), curCallInfo.callId, new TgResultBlock<TgResponse>() {
                                @Override
                                public void onResult(Map<String, Object> map, JsonObject json, TgResponse tgResponse) {

                                }

                                @Override
                                public void onTimeout(Map<String, Object> map) {

                                }
                            });
                            // startTime is the base for the duration text that doRefreshTask
                            // refreshes every 500 ms.
                            curCallInfo.callState = CallingState.CallingState_In_Calling;
                            curCallInfo.startTime = new Date().getTime() / 1000;
                            stopRefreshTimer();
                            startRefreshTimer(500);
                            EventBus.getDefault().post(TgEvent.event(EUser_TgEvent.EUser_Call_State_Changed, null));
                            resetCallInfoToSmallTopView();

                            // Stops the ringback effect and the incoming-call notification, and
                            // starts the proximity sensor for the connected call.
                            agoraKit.getAudioEffectManager().stopEffect(1);
                            LocalNotificationHelper.stopIncoming();
                            initSensor();

                            // A video call sends local video only if allowed and applies the saved
                            // mute. A voice call clears the mute unless the user chose it, which
                            // undoes the ringing-phase mute. Example: a user who tapped mute while
                            // ringing connects muted.
                            if (isVideo()) {
                                publishLocalVideoIfAllowed();
                                agoraKit.muteLocalAudioStream(isLocalVoiceMute);
                            } else {
                                if (isUserControlLocalVoiceMute) {
                                    agoraKit.muteLocalAudioStream(isLocalVoiceMute);
                                } else {
                                    isLocalVoiceMute = false;
                                    agoraKit.muteLocalAudioStream(isLocalVoiceMute);
                                }
                                EventBus.getDefault().post(TgEvent.event(EUser_TgEvent.EUser_Call_Local_Voice_Mute_Changed, null));
                            }
                        }
                    } else {
                        // 这是对方主动接听本方发起通话收到的通知
                        TelegramManager.getTelegramManager().startCall(App.getInstanse(), curCallInfo.callId, new TgResultBlock<TgResponse>() {
                            @Override
                            public void onResult(Map<String, Object> map, JsonObject json, TgResponse tgResponse) {

                            }

                            @Override
                            public void onTimeout(Map<String, Object> map) {

                            }
                        });
                        // This branch runs in any state and reuses the 500 ms timer started in
                        // onJoinChannelSuccess, which now refreshes the duration.
                        curCallInfo.callState = CallingState.CallingState_In_Calling;
                        curCallInfo.startTime = new Date().getTime() / 1000;
                        EventBus.getDefault().post(TgEvent.event(EUser_TgEvent.EUser_Call_State_Changed, null));
                        resetCallInfoToSmallTopView();

                        // Same cleanup as the incoming branch: ringback, notification and sensor.
                        agoraKit.getAudioEffectManager().stopEffect(1);
                        LocalNotificationHelper.stopIncoming();
                        initSensor();

                        if (isVideo()) {
                            publishLocalVideoIfAllowed();
                            agoraKit.muteLocalAudioStream(isLocalVoiceMute);
                        } else {
                            if (isUserControlLocalVoiceMute) {
                                agoraKit.muteLocalAudioStream(isLocalVoiceMute);
                            } else {
                                isLocalVoiceMute = false;
                                agoraKit.muteLocalAudioStream(isLocalVoiceMute);
                            }
                            EventBus.getDefault().post(TgEvent.event(EUser_TgEvent.EUser_Call_Local_Voice_Mute_Changed, null));
                        }
                    }
                }
            });
        }

        // A peer leaving ends the call only while In_Calling. Offline events during ringing are
        // left to the timeouts and to server notices.
        @Override
        public void onUserOffline(final int uid, int reason) {
            super.onUserOffline(uid, reason);

            Constants.Logd(TAG, String.format("AgoraRtc->onUserOffline:%d,%d", uid, reason));

            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (curCallInfo.callState == CallingState.CallingState_In_Calling) {
                        // Meeting calls keep running when a participant leaves.
                        if (curCallInfo.isMeetingAV) {

                        } else {
                            curCallInfo.callState = CallingState.CallingState_C2C_Canceled;
                            showTips(App.getInstanse().getString(R.string.other_hung_up));
                            EventBus.getDefault().post(TgEvent.event(EUser_TgEvent.EUser_Call_State_Changed, null));
                            resetCallInfoToSmallTopView();
                            destroyCall();
                        }
                    }
                }
            });

        }

        @Override
        public void onAudioRouteChanged(int routing) {
            super.onAudioRouteChanged(routing);

            Constants.Logd(TAG, String.format("AgoraRtc->onAudioRouteChanged:%d", routing));

            // Route changes post the same headset event as the plug broadcast registered in load.
            EventBus.getDefault().post(TgEvent.event(EUser_TgEvent.EUser_Headset_State_Changed, null));
        }

        @Override
        public void onAudioPublishStateChanged(String channel, int oldState, int newState, int elapseSinceLastState) {
            super.onAudioPublishStateChanged(channel, oldState, newState, elapseSinceLastState);
        }

        // 远端用户/主播禁用/启用视频功能。关闭视频功能代表关闭摄像头采集
        @Override
        public void onUserMuteVideo(int uid, boolean muted) {
            super.onUserMuteVideo(uid, muted);
            mainHandler.post(() -> updateRemoteVideoMuted(muted));
        }

        // 远端视频状态回调。0: 远端视频默认初始状态; 3: 远端视频已冻结; 4: 远端视频播放失败
        @Override
        public void onRemoteVideoStateChanged(int uid, int state, int reason, int elapsed) {
            super.onRemoteVideoStateChanged(uid, state, reason, elapsed);
            // Any other state counts as video playing and reaches updateRemoteVideoMuted as
            // unmuted.
            boolean muted = (state == 0 || state == 3 || state == 4);
            mainHandler.post(() -> updateRemoteVideoMuted(muted));
        }

        @Override
        public void onFirstLocalVideoFrame(int width, int height, int elapsed) {
            super.onFirstLocalVideoFrame(width, height, elapsed);
        }

        @Override
        public void onFirstRemoteVideoFrame(int uid, int width, int height, int elapsed) {
            super.onFirstRemoteVideoFrame(uid, width, height, elapsed);
            // The first frame's size is only a starting value; noteRemoteContentSize ignores it
            // when a size is already known or the remote is not a substitute.
            mainHandler.post(() -> noteRemoteContentSize(width, height, false));
        }

        @Override
        public void onStreamMessage(int uid, int streamId, byte[] data) {
            super.onStreamMessage(uid, streamId, data);
            // Empty packets are ignored. Others are decoded as UTF-8 and parsed on the main thread
            // as substitute announcements.
            if (data == null || data.length == 0) {
                return;
            }
            String msg = new String(data, StandardCharsets.UTF_8);
            mainHandler.post(() -> applyRemoteSubstituteMessage(msg));
        }
    };

    /**
     * Private, so getCallManager is the only way to get an instance.
     */
    private CallManager() {
        load();
    }

    /**
     * Double-checked locking. The unsynchronized check keeps later calls cheap, and the
     * synchronized check keeps two threads from creating two engines.
     */
    public static CallManager getCallManager() {
        if (g_callManager == null) {
            synchronized (CallManager.class) {
                if (g_callManager == null) {
                    g_callManager = new CallManager();
                }
            }
        }
        return g_callManager;
    }

    /**
     * Creates the engine with this manager's event handler. A failure is logged and leaves
     * agoraKit null instead of throwing.
     */
    private void load() {
        try {
            agoraKit = RtcEngine.create(App.getInstanse(), Constants.getAgoraAppId(), mRtcEventHandler);
        } catch (Exception e) {
            Constants.Loge(TAG, e.getLocalizedMessage());
        }

        // 监听耳机状态变化的广播
        IntentFilter headsetFilter = new IntentFilter();
        headsetFilter.addAction(Intent.ACTION_HEADSET_PLUG);

        BroadcastReceiver headsetReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Plugging and unplugging post the same event; the intent's extras are not read.
                EventBus.getDefault().post(TgEvent.event(EUser_TgEvent.EUser_Headset_State_Changed, null));
            }
        };

        // Registered on the application context, so it lives as long as the process.
        App.getInstanse().registerReceiver(headsetReceiver, headsetFilter);
    }

    /**
     * Called by joinChannelNow just before each join, so every new channel starts with the
     * ringing-phase mutes; onUserJoined later opens the muted streams.
     */
    private void resetAgoraConfig() {
        agoraKit.setChannelProfile(0); // 通信场景
        if (isVideo()) {
            agoraKit.enableVideo(); // 打开音视频。 Enables the local and remote video streams. 该方法可以在通话中和通话前调用。 若在通话前调用，则自动开启音视频模式。 若在通话中调用，则会从纯语音模式切换到音视频模式。
            agoraKit.muteLocalVideoStream(true); // 先不发送视频流，等对方接通后再发送
        } else {
            agoraKit.disableVideo(); // 关闭视频。 Disables the video. 该方法可以在通话中和通话前调用。 若在通话前调用，则自动进入纯语音模式。 若在通话中调用，则会从音视频模式切换到纯语音模式。
            agoraKit.enableAudio(); // Enables the audio.
            agoraKit.muteLocalAudioStream(true); // 先不发送麦克风声音，等对方接通后再发送
        }
    }

    /**
     * Called right after joinChannel. A video call plays through the loudspeaker unless a headset
     * is connected; a voice call uses the earpiece.
     */
    private void resetSpeakerMode() {
        if (isVideo()) {
            if (hasHeadset()) {
                agoraKit.setEnableSpeakerphone(false);
            } else {
                agoraKit.setEnableSpeakerphone(true);
            }
        } else {
            agoraKit.setEnableSpeakerphone(false);
        }
    }

    /**
     * On API 23 and later, the first wired or Bluetooth A2DP/SCO output found returns true; older
     * versions fall back to AudioManager's wired and Bluetooth flags.
     */
    public boolean hasHeadset() {
        boolean result = false;
        AudioManager mAudioManager = (AudioManager) App.getInstanse().getSystemService(Context.AUDIO_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            AudioDeviceInfo[] audioDevices = mAudioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
            for (AudioDeviceInfo deviceInfo : audioDevices) {
                if (deviceInfo.getType() == AudioDeviceInfo.TYPE_WIRED_HEADPHONES
                        || deviceInfo.getType() == AudioDeviceInfo.TYPE_WIRED_HEADSET) {
                    result = true;
                    break;
                }

                if (deviceInfo.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP
                        || deviceInfo.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO
                ) {
                    result = true;
                    break;
                }
            }
            return result;
        } else {
            return mAudioManager.isWiredHeadsetOn() || mAudioManager.isBluetoothScoOn() || mAudioManager.isBluetoothA2dpOn();
        }
    }

    /**
     * Applied to the engine directly and not remembered; the next join runs resetSpeakerMode
     * again.
     */
    public void enableSpeaker(boolean enable) {
        agoraKit.setEnableSpeakerphone(enable);
    }

    public boolean isEnableSpeaker() {
        return agoraKit.isSpeakerphoneEnabled();
    }

    /**
     * Toggles the wanted mute and marks it as the user's choice. Before the call connects only the
     * flag changes and onUserJoined applies it later; the mute event is posted either way so the
     * UI can update.
     */
    public void muteLocalAudio() {
        isUserControlLocalVoiceMute = true;
        isLocalVoiceMute = !isLocalVoiceMute;
        if (currentCallState() == CallingState.CallingState_In_Calling) {
            agoraKit.muteLocalAudioStream(isLocalVoiceMute);
        }
        EventBus.getDefault().post(TgEvent.event(EUser_TgEvent.EUser_Call_Local_Voice_Mute_Changed, null));
    }

    public boolean isMuteLocalAudio() {
        return isLocalVoiceMute;
    }

    /**
     * Calls the engine directly; publishLocalVideoIfAllowed may later set the stream state again.
     */
    public void muteLocalVideo(boolean mute) {
        agoraKit.muteLocalVideoStream(mute);
    }

    /**
     * Ignored while the camera is forbidden, because the engine then reads an external source
     * rather than the camera.
     */
    public void toggleCamera() {
        // 视频通话：切换前后相机；禁止访问相机时不切换
        if (forbidCamera) {
            return;
        }
        agoraKit.switchCamera();
    }

    public boolean isForbidCamera() {
        return forbidCamera;
    }

    public boolean isRemoteVideoMuted() {
        return remoteVideoMuted;
    }

    public boolean hasSubstitute() {
        return substituteActive;
    }

    public boolean isSubstituteVideo() {
        return substituteIsVideo;
    }

    public Uri getSubstituteUri() {
        return substituteUri;
    }

    public Bitmap getSubstituteBitmap() {
        return substituteBitmap;
    }

    /**
     * 禁止访问相机时，以替身图/视频作为发送源（由 {@link CallSubstitutePublisher} 推流）
     */
    public void startSubstitute(Context context, Uri uri, boolean isVideo) {
        // Does anything only when the camera is forbidden. Without an engine, a context or a uri,
        // nothing starts.
        if (!forbidCamera || agoraKit == null || uri == null || context == null) {
            return;
        }
        // The publisher is built once and reused; resetCameraSession stops it between calls.
        if (substitutePublisher == null) {
            substitutePublisher = new CallSubstitutePublisher(agoraKit);
        }
        substitutePublisher.start(context.getApplicationContext(), uri, isVideo,
                new CallSubstitutePublisher.Callback() {
                    @Override
                    public void onReady(Bitmap thumbnail, boolean isVideoReady) {
                        // Publisher callbacks are reposted to the main thread before they change
                        // substitute state.
                        mainHandler.post(() -> {
                            substituteActive = true;
                            substituteIsVideo = isVideoReady;
                            substituteUri = uri;
                            substituteBitmap = thumbnail;
                            if (thumbnail != null) {
                                // The thumbnail's size becomes the first announced size; later
                                // onFrameSize reports may replace it.
                                noteLocalSubstituteSize(thumbnail.getWidth(), thumbnail.getHeight());
                            }
                            // With a substitute active, local video is unmuted even though the
                            // camera is forbidden.
                            publishLocalVideoIfAllowed();
                            EventBus.getDefault().post(TgEvent.event(EUser_TgEvent.EUser_Call_Substitute_Changed, null));
                        });
                    }

                    @Override
                    public void onFrameSize(int width, int height) {
                        mainHandler.post(() -> noteLocalSubstituteSize(width, height));
                    }

                    @Override
                    public void onError() {
                        // On failure only a tip is shown. substituteActive keeps its value, so
                        // local video stays muted if no substitute was active.
                        mainHandler.post(() -> showTips(App.getInstanse().getString(R.string.call_substitute_failed)));
                    }
                });
    }

    /**
     * The place that opens or closes local video during a call. Voice calls are skipped, a
     * forbidden camera without a substitute stays muted, and any other video call is unmuted.
     */
    private void publishLocalVideoIfAllowed() {
        if (agoraKit == null || !isVideo()) {
            return;
        }
        if (forbidCamera && !substituteActive) {
            agoraKit.muteLocalVideoStream(true);
            return;
        }
        // 有替身或允许真实相机时开启发送
        agoraKit.muteLocalVideoStream(false);
    }

    /**
     * Debounces loss of remote video. An unmuted report applies at once; a muted one applies only
     * after 600 ms, and only if nothing cancels it. Example: a muted report at 0 ms and an unmuted
     * one at 300 ms remove the pending hide, so the view never hides.
     */
    private void updateRemoteVideoMuted(boolean muted) {
        if (pendingRemoteMuteUi != null) {
            mainHandler.removeCallbacks(pendingRemoteMuteUi);
            pendingRemoteMuteUi = null;
        }
        if (!muted) {
            // Nothing changed, so no event is posted.
            if (!remoteVideoMuted && !remoteSubstitute) {
                return;
            }
            // Video coming back after a hide is treated as substitute content, so
            // noteRemoteContentSize records its size from the next reports.
            if (remoteVideoMuted) {
                remoteSubstitute = true;
            }
            remoteVideoMuted = false;
            EventBus.getDefault().post(TgEvent.event(EUser_TgEvent.EUser_Call_Remote_Video_Mute_Changed, null));
            return;
        }
        // Hiding clears the substitute flag and the size, so a later substitute announcement
        // counts as new and posts an event.
        pendingRemoteMuteUi = () -> {
            pendingRemoteMuteUi = null;
            // The delayed task checks again because remoteVideoMuted may already be true when it
            // runs.
            if (remoteVideoMuted) {
                return;
            }
            remoteVideoMuted = true;
            remoteSubstitute = false;
            remoteContentWidth = 0;
            remoteContentHeight = 0;
            EventBus.getDefault().post(TgEvent.event(EUser_TgEvent.EUser_Call_Remote_Video_Mute_Changed, null));
        };
        mainHandler.postDelayed(pendingRemoteMuteUi, SUBSTITUTE_REMOTE_HIDE_DELAY_MS);
    }

    /**
     * Records the remote substitute's size. Non-positive sizes and non-substitute video are
     * ignored; first-frame reports (fromRenderer false) only fill an unknown size, while renderer
     * reports may replace a known one. Example: with 720x1280 known, a first frame of 640x480 is
     * dropped, while a renderer report of 640x480 is stored and posts an event.
     */
    private void noteRemoteContentSize(int width, int height, boolean fromRenderer) {
        if (width <= 0 || height <= 0) {
            return;
        }
        if (!remoteSubstitute) {
            return;
        }
        if (!fromRenderer && remoteContentWidth > 0 && remoteContentHeight > 0) {
            return;
        }
        if (remoteContentWidth == width && remoteContentHeight == height) {
            return;
        }
        remoteContentWidth = width;
        remoteContentHeight = height;
        EventBus.getDefault().post(TgEvent.event(EUser_TgEvent.EUser_Call_Remote_Video_Mute_Changed, null));
    }

    /**
     * Handles the peer's announcement built by sendSubstituteAnnounce. A message without
     * substitute set to true is ignored. Missing sizes read as 0, which marks the remote as not a
     * substitute while still unhiding it. Parse errors are swallowed.
     */
    private void applyRemoteSubstituteMessage(String message) {
        try {
            JSONObject json = new JSONObject(message);
            if (!json.optBoolean("substitute")) {
                return;
            }
            int width = json.optInt("width");
            int height = json.optInt("height");
            boolean wasHidden = remoteVideoMuted;
            boolean wasSubstitute = remoteSubstitute;
            remoteSubstitute = width > 0 && height > 0;
            if (remoteVideoMuted) {
                remoteVideoMuted = false;
            }
            // An announcement shows the peer is sending, so a pending hide is dropped.
            if (pendingRemoteMuteUi != null) {
                mainHandler.removeCallbacks(pendingRemoteMuteUi);
                pendingRemoteMuteUi = null;
            }
            boolean sizeChanged = remoteContentWidth != width || remoteContentHeight != height;
            // With the same positive size repeated, wasSubstitute is true and the size matches
            // after the first message, so the 1-second repeats post no further events.
            if (wasHidden || !wasSubstitute || sizeChanged) {
                remoteContentWidth = width;
                remoteContentHeight = height;
                EventBus.getDefault().post(TgEvent.event(EUser_TgEvent.EUser_Call_Remote_Video_Mute_Changed, null));
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * The same size just resends once. A new size is stored and restarts the 1-second loop;
     * stopSubstituteAnnounce zeroes the stored size, so the first positive size after a reset
     * restarts the loop.
     */
    private void noteLocalSubstituteSize(int width, int height) {
        if (width <= 0 || height <= 0) {
            return;
        }
        if (substituteContentWidth == width && substituteContentHeight == height) {
            sendSubstituteAnnounce();
            return;
        }
        substituteContentWidth = width;
        substituteContentHeight = height;
        startSubstituteAnnounce();
    }

    /**
     * Re-posts itself every second while substituteActive is true; the first run after it turns
     * false returns without re-posting, which ends the loop.
     */
    private final Runnable substituteAnnounceTask = new Runnable() {
        @Override
        public void run() {
            if (!substituteActive) {
                return;
            }
            sendSubstituteAnnounce();
            mainHandler.postDelayed(this, SUBSTITUTE_ANNOUNCE_INTERVAL_MS);
        }
    };

    /**
     * Removing the task first keeps a single loop in the queue, and the first message goes out at
     * once instead of a second later.
     */
    private void startSubstituteAnnounce() {
        mainHandler.removeCallbacks(substituteAnnounceTask);
        sendSubstituteAnnounce();
        mainHandler.postDelayed(substituteAnnounceTask, SUBSTITUTE_ANNOUNCE_INTERVAL_MS);
    }

    /**
     * Clearing the stream id makes the next announcement create a new data stream, and clearing
     * the size makes the next noteLocalSubstituteSize restart the loop.
     */
    private void stopSubstituteAnnounce() {
        mainHandler.removeCallbacks(substituteAnnounceTask);
        substituteStreamId = -1;
        substituteContentWidth = 0;
        substituteContentHeight = 0;
    }

    /**
     * Sends nothing until a substitute is active and has a known size.
     */
    private void sendSubstituteAnnounce() {
        if (agoraKit == null || !substituteActive || substituteContentWidth <= 0 || substituteContentHeight <= 0) {
            return;
        }
        if (substituteStreamId < 0) {
            // The data stream is created lazily, with reliable and ordered delivery requested. A
            // negative result means failure, and the next tick tries again.
            substituteStreamId = agoraKit.createDataStream(true, true);
        }
        if (substituteStreamId < 0) {
            return;
        }
        // Example: a 1080x1920 substitute yields {"substitute":true,"width":1080,"height":1920},
        // which the peer reads in applyRemoteSubstituteMessage.
        String msg = "{\"substitute\":true,\"width\":" + substituteContentWidth + ",\"height\":" + substituteContentHeight + "}";
        agoraKit.sendStreamMessage(substituteStreamId, msg.getBytes(StandardCharsets.UTF_8));
    }

    public boolean isRemoteSubstitute() {
        return remoteSubstitute;
    }

    public int getRemoteContentWidth() {
        return remoteContentWidth;
    }

    public int getRemoteContentHeight() {
        return remoteContentHeight;
    }

    /**
     * Per-call reset, run when a call starts (newCall, newIncomingCall) and in destroyCall. It
     * drops the pending join and hide, forgets the camera policy, clears remote and substitute
     * state, and stops the publisher.
     */
    private void resetCameraSession() {
        cancelPendingJoin();
        if (pendingRemoteMuteUi != null) {
            mainHandler.removeCallbacks(pendingRemoteMuteUi);
            pendingRemoteMuteUi = null;
        }
        forbidCamera = false;
        cameraPolicyLoaded = false;
        remoteVideoMuted = false;
        remoteSubstitute = false;
        remoteContentWidth = 0;
        remoteContentHeight = 0;
        stopSubstituteAnnounce();
        substituteActive = false;
        substituteIsVideo = false;
        substituteUri = null;
        substituteBitmap = null;
        if (substitutePublisher != null) {
            substitutePublisher.stop();
        }
    }

    /**
     * Fetches whether the local user may use the camera in this video call. Voice calls, or a
     * missing user, mark the policy loaded with the camera allowed. A null result or a timeout
     * also allows it. Results for another call are dropped by comparing the captured channel name.
     */
    private void loadCameraPolicy() {
        cameraPolicyLoaded = false;
        forbidCamera = false;
        if (curCallInfo == null || !isVideo() || UserInfo.getUserInfo() == null) {
            cameraPolicyLoaded = true;
            return;
        }
        final String channel = curCallInfo.channelName;
        TelegramManager.getTelegramManager().getUserForbidCamera(App.getInstanse(), UserInfo.getUserInfo().id, new TgResultBlock<Boolean>() {
            @Override
            public void onResult(Map<String, Object> map, JsonObject json, Boolean forbid) {
                if (!sameCall(channel)) {
                    return;
                }
                forbidCamera = forbid != null && forbid;
                cameraPolicyLoaded = true;
                EventBus.getDefault().post(TgEvent.event(EUser_TgEvent.EUser_Call_Camera_Policy_Changed, null));
                // If enterChannel is already waiting, the policy result triggers the join at once
                // instead of waiting for the 2-second fallback.
                if (waitingToJoin) {
                    joinChannelNow();
                }
            }

            @Override
            public void onTimeout(Map<String, Object> map) {
                if (!sameCall(channel)) {
                    return;
                }
                // A timeout allows the camera and, unlike onResult, posts no policy event.
                forbidCamera = false;
                cameraPolicyLoaded = true;
                if (waitingToJoin) {
                    joinChannelNow();
                }
            }
        });
    }

    /**
     * The channel name identifies a call; a callback captured for an older call stops matching
     * once a new call replaces curCallInfo.
     */
    private boolean sameCall(String channel) {
        return curCallInfo != null && channel != null && channel.equals(curCallInfo.channelName);
    }

    /**
     * Joining is valid only in the two prepare states, so a call that was cancelled or failed in
     * the meantime blocks late joins.
     */
    private boolean canJoinNow() {
        return curCallInfo != null
                && (curCallInfo.callState == CallingState.CallingState_Outgoing_Prepare
                || curCallInfo.callState == CallingState.CallingState_Incoming_Prepare);
    }

    /**
     * Clears both the waiting flag and the queued fallback, so whichever path joins first stops
     * the other.
     */
    private void cancelPendingJoin() {
        waitingToJoin = false;
        if (pendingJoin != null) {
            mainHandler.removeCallbacks(pendingJoin);
            pendingJoin = null;
        }
    }

    /**
     * 视频通话入会前按策略决定是否禁止相机。策略拉取完成即入会；约 2 秒内仍未拉取到则按默认允许访问入会。
     */
    private void enterChannel() {
        if (curCallInfo == null || agoraKit == null) {
            return;
        }
        if (!canJoinNow()) {
            return;
        }
        // Voice calls, and video calls whose policy has already arrived, join at once.
        boolean videoNeedsPolicy = isVideo() && !cameraPolicyLoaded;
        if (videoNeedsPolicy) {
            waitingToJoin = true;
            if (pendingJoin != null) {
                mainHandler.removeCallbacks(pendingJoin);
            }
            final String channel = curCallInfo.channelName;
            // Fallback: after 2 seconds, if the same call is still preparing, the camera is
            // assumed allowed and the join goes ahead. If the policy arrives first, joinChannelNow
            // cancels this task.
            pendingJoin = () -> {
                if (!sameCall(channel) || !canJoinNow()) {
                    return;
                }
                if (!cameraPolicyLoaded) {
                    cameraPolicyLoaded = true;
                    forbidCamera = false;
                }
                joinChannelNow();
            };
            mainHandler.postDelayed(pendingJoin, PENDING_JOIN_MS);
        } else {
            joinChannelNow();
        }
    }

    /**
     * Joins once the state allows it. setExternalVideoSource is applied before resetAgoraConfig
     * and joinChannel so that, with the camera forbidden, the engine expects pushed frames for
     * this channel instead of opening the camera.
     */
    private void joinChannelNow() {
        if (!canJoinNow() || agoraKit == null) {
            cancelPendingJoin();
            return;
        }
        cancelPendingJoin();
        // A new channel needs a new data stream for the substitute announcements.
        substituteStreamId = -1;
        if (isVideo()) {
            agoraKit.setExternalVideoSource(forbidCamera, false, true);
        }
        resetAgoraConfig();
        // The uid is the user id cast to int; showRemoteVideoToView casts the peer id the same
        // way, so both sides agree on the value.
        agoraKit.joinChannel(curCallInfo.rtcToken, curCallInfo.channelName, null, (int) UserInfo.getUserInfo().id);
        resetSpeakerMode();
    }

    /**
     * uid 0 is the Agora convention for the local user; hidden mode crops the video to fill the
     * view.
     */
    public void showLocalVideoToView(View view) {
        VideoCanvas videoCanvas = new VideoCanvas(view);
        videoCanvas.uid = 0;
        videoCanvas.renderMode = VideoCanvas.RENDER_MODE_HIDDEN;
        videoCanvas.view = view;
        agoraKit.setupLocalVideo(videoCanvas);
    }

    public void showRemoteVideoToView(View view) {
        showRemoteVideoToView(view, false);
    }

    /**
     * Fit mode letterboxes the whole frame and hidden mode crops it to fill. The uid is the peer
     * id cast to int as in joinChannelNow, or 0 when there is no single peer.
     */
    public void showRemoteVideoToView(View view, boolean fit) {
        VideoCanvas videoCanvas = new VideoCanvas(view);
        videoCanvas.uid = (int) c2cUserId();
        videoCanvas.renderMode = fit
                ? VideoCanvas.RENDER_MODE_FIT
                : VideoCanvas.RENDER_MODE_HIDDEN;
        videoCanvas.view = view;
        agoraKit.setupRemoteVideo(videoCanvas);
    }

    /**
     * 通话时长显示文本
     */
    public String callDisplayTime() {
        // Falls back to a zero duration when no call exists.
        if (curCallInfo != null) {
            return curCallInfo.displayCallTime();
        } else {
            return "00:00";
        }
    }

    /**
     * 持续刷新视图，以刷新通话时长！
     */
    private void doRefreshTask() {
        // Runs every 500 ms on the main thread while the timer runs. Each timeout branch ends the
        // call and stops the timer, and the later checks then do not match because the state is
        // Canceled_2_Timeout.
        if (curCallInfo.callState == CallingState.CallingState_In_Calling) {
            EventBus.getDefault().post(TgEvent.event(EUser_TgEvent.EUser_Refresh_Call_Time, null));
            resetCallInfoToSmallTopView();
        } else if (curCallInfo.callState == CallingState.CallingState_Outgoing_Calling  // 主动呼出音视频通话，并且状态为：等待对方接听
                && curCallInfo.callTime > 0
                && (new Date().getTime() / 1000 - curCallInfo.callTime > 30)) {     // 等待30秒，对方未接听时，强行修改本方状态

            // Example: with callTime 1000 and the clock at 1031, 31 > 30, so an unanswered
            // outgoing call times out on the first tick after 30 seconds.
            curCallInfo.callState = CallingState.CallingState_Canceled_2_Timeout;
            showTips(App.getInstanse().getString(R.string.phone_stats_unresponse));
            EventBus.getDefault().post(TgEvent.event(EUser_TgEvent.EUser_Call_State_Changed, null));
            resetCallInfoToSmallTopView();
            destroyCall();
        }

        // 收到呼入音视频通话，等待本方应答超过30秒则超时
        if (curCallInfo.callState == CallingState.CallingState_Incoming_Waiting
                && curCallInfo.callTime > 0
                && (new Date().getTime() / 1000 - curCallInfo.callTime > 30)) {     // 等待30秒

            // An incoming invitation left unanswered for more than 30 seconds past its callTime
            // times out the same way.
            curCallInfo.callState = CallingState.CallingState_Canceled_2_Timeout;
            showTips(App.getInstanse().getString(R.string.answer_timeout));
            EventBus.getDefault().post(TgEvent.event(EUser_TgEvent.EUser_Call_State_Changed, null));
            resetCallInfoToSmallTopView();
            destroyCall();
        }

        // 接听后已加入频道，但仍未进入通话时判定超时
        if (curCallInfo.incoming_join_time > 0
                && (curCallInfo.callState == CallingState.CallingState_Incoming_Prepare)
                && (new Date().getTime() / 1000 - curCallInfo.incoming_join_time > 3)) {  // 等待3秒

            // Example: joined at 500 with no peer yet, a check at 504 gives 4 > 3 and the answer
            // times out.
            curCallInfo.callState = CallingState.CallingState_Canceled_2_Timeout;
            showTips(App.getInstanse().getString(R.string.answer_timeout));
            EventBus.getDefault().post(TgEvent.event(EUser_TgEvent.EUser_Call_State_Changed, null));
            resetCallInfoToSmallTopView();
            destroyCall();
        }
    }

    /**
     * The Timer thread only posts to mainHandler, so doRefreshTask runs on the main thread, first
     * after delayMillis and then every delayMillis.
     */
    private void startRefreshTimer(long delayMillis) {
        if (timerRefreshTask == null) {
            timerRefreshTask = new Timer();
            timerRefreshTask.schedule(new TimerTask() {
                @Override
                public void run() {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            doRefreshTask();
                        }
                    });
                }
            }, delayMillis, delayMillis);
        }
    }

    /**
     * Cancelling and nulling the timer lets the next startRefreshTimer create a new one.
     */
    private void stopRefreshTimer() {
        if (timerRefreshTask != null) {
            timerRefreshTask.cancel();
            timerRefreshTask = null;
        }
    }

    private void showTips(String tips) {
        Toast.makeText(App.getInstanse(), tips, Toast.LENGTH_SHORT).show();
    }


    /////////////////////////////////////////////////////////////////////////////////////////////
    /////////////////////////////////////////////////////////////////////////////////////////////
    /////////////////////////////////////////////////////////////////////////////////////////////
    // 收到对方呼叫请求事件：这是外部通知
    public void newIncomingCall(RemoteCallInfo remoteCallInfo) {
        // Entry point for a server invitation. With no engine it is dropped. A timed-out invite
        // only leaves a call record, and so does any invite while busy. Otherwise per-call state
        // is reset, the invite acknowledged, the call screen shown and the 500 ms timer started
        // for the answer timeout.
        if (remoteCallInfo == null || agoraKit == null) {
            return;
        }

        // An expired invitation only adds a call record to the chat; no UI is shown.
        if (remoteCallInfo.isTimeOut) {
            // 呼叫已超时：只记录本地通话消息
            TelegramManager.getTelegramManager().sendLocalCustomMessage(App.getInstanse(), remoteCallInfo.getRealChatId(), remoteCallInfo.from, remoteCallInfo.done_jsonForMessage(), new TgResultBlock<TgResponse>() {
                @Override
                public void onResult(Map<String, Object> map, JsonObject json, TgResponse tgResponse) {

                }

                @Override
                public void onTimeout(Map<String, Object> map) {

                }
            });
            return;
        }

        if (canNewCall() == false) {    // SDK 未初始化
            return;
        }

        // While another call is active, the new invitation is not rung; only a call record is
        // added.
        if (isInCalling()) {    // 有通话在忙，则新来的呼入通话，拒绝！
            TelegramManager.getTelegramManager().sendLocalCustomMessage(App.getInstanse(), remoteCallInfo.getRealChatId(), remoteCallInfo.from, remoteCallInfo.done_jsonForMessage(), new TgResultBlock<TgResponse>() {
                @Override
                public void onResult(Map<String, Object> map, JsonObject json, TgResponse tgResponse) {

                }

                @Override
                public void onTimeout(Map<String, Object> map) {

                }
            });
            return;
        }

        // Mute choices from the previous call do not carry over.
        isLocalVoiceMute = false;
        isUserControlLocalVoiceMute = false;

        resetCameraSession();
        // Acknowledges the invitation with callInviteAsk; the result is not used.
        TelegramManager.getTelegramManager().callInviteAsk(App.getInstanse(), remoteCallInfo.callId, new TgResultBlock<TgResponse>() {
            @Override
            public void onResult(Map<String, Object> map, JsonObject json, TgResponse tgResponse) {

            }

            @Override
            public void onTimeout(Map<String, Object> map) {

            }
        });

        // The call info is built from the remote data. A video call starts fetching the camera
        // policy now, so the fetch runs while the user decides.
        curCallInfo = LocalCallInfo.callWithRemote(remoteCallInfo);
        if (curCallInfo.isVideo) {
            loadCameraPolicy();
        }
        // Meeting calls get no call screen.
        if (!curCallInfo.isMeetingAV) {
            toFullC2CCallView(null, true);
        }
        // Starting the timer here arms the 30-second answer timeout in doRefreshTask.
        stopRefreshTimer();
        startRefreshTimer(500);
    }

    // 对方取消通话
    public void cancelCall(RemoteCallInfo remoteCallInfo) {
        // Ignored without a current call, while idle, or for a different call id, so a late cancel
        // for an old call does nothing.
        if (curCallInfo == null || remoteCallInfo == null) {
            return;
        }
        if (!isInCalling()) {
            return;
        }
        if (curCallInfo.callId != remoteCallInfo.callId) {
            return;
        }
        // The state is set first so the event and the floating window show the cancel before
        // destroyCall tears down.
        curCallInfo.callState = CallingState.CallingState_C2C_Canceled;
        showTips(curCallInfo.isVideo ? App.getInstanse().getString(R.string.other_cancle_video_call) : App.getInstanse().getString(R.string.other_cancle_voice_call));
        EventBus.getDefault().post(TgEvent.event(EUser_TgEvent.EUser_Call_State_Changed, null));
        resetCallInfoToSmallTopView();
        destroyCall();
    }

    // 对方已经结束通话，不管音视频，不管主动、被动通话，通知重置相关信息
    public void leaveCall(RemoteCallInfo remoteCallInfo) {
        if (curCallInfo == null || remoteCallInfo == null) {
            return;
        }

        if (!isInCalling()) {
            return;
        }

        if (curCallInfo.callId != remoteCallInfo.callId) {
            return;
        }

        if (curCallInfo.isMeetingAV) { // 背景通话，无所谓主动呼出、被动接听、取消、挂断通话的概念

        } else {
            // A connected call becomes Call_End. A call still ringing or preparing becomes
            // C2C_Canceled and shows a cancel message instead of an end message.
            if (curCallInfo.callState == CallingState.CallingState_In_Calling) {
                curCallInfo.callState = CallingState.CallingState_Call_End;
                showTips(curCallInfo.isVideo ? App.getInstanse().getString(R.string.other_end_video_call) : App.getInstanse().getString(R.string.other_end_voice_call));
                EventBus.getDefault().post(TgEvent.event(EUser_TgEvent.EUser_Call_State_Changed, null));
                resetCallInfoToSmallTopView();
                destroyCall();
            } else {
                curCallInfo.callState = CallingState.CallingState_C2C_Canceled;
                showTips(curCallInfo.isVideo ? App.getInstanse().getString(R.string.other_cancle_video_call) : App.getInstanse().getString(R.string.other_cancle_voice_call));
                EventBus.getDefault().post(TgEvent.event(EUser_TgEvent.EUser_Call_State_Changed, null));
                resetCallInfoToSmallTopView();
                destroyCall();
            }
        }
    }

    // 用户主动确认接听对方呼叫！来自界面接听按钮！
    public void acceptNewCall() {
        if (curCallInfo == null) {
            return;
        }

        // Repeated taps change nothing: only the first moves the call to Incoming_Prepare and
        // requests a token.
        if (curCallInfo.callState != CallingState.CallingState_Incoming_Prepare) {
            curCallInfo.callState = CallingState.CallingState_Incoming_Prepare;
            EventBus.getDefault().post(TgEvent.event(EUser_TgEvent.EUser_Call_State_Changed, null));
            resetCallInfoToSmallTopView();

            newCall_step1_createRtcToken();
        }
    }

    // 判断当前是否可以拨打新电话
    public boolean canNewCall() {
        // True only when engine creation succeeded in load.
        if (agoraKit == null) {
            return false;
        } else {
            return true;
        }
    }

    // 是否正在通话中
    public boolean isInCalling() {
        // Example: after endCurrentCall sets Call_End this returns false, so the next newCall or
        // incoming invitation is accepted.
        boolean isIncalling = curCallInfo != null && curCallInfo.callState != CallingState.CallingState_None;
        if (isIncalling && (
                curCallInfo.callState == CallingState.CallingState_Outgoing_Prepare_error
                        || curCallInfo.callState == CallingState.CallingState_Canceled
                        || curCallInfo.callState == CallingState.CallingState_Canceled_2_Timeout
                        || curCallInfo.callState == CallingState.CallingState_C2C_Canceled
                        || curCallInfo.callState == CallingState.CallingState_Call_End
        )) {
            isIncalling = false;
        }

        return isIncalling;
    }

    /**
     * Offers only the call types enabled in AppConfigInfo; the chosen label is compared with the
     * video label to pick the call type.
     */
    public static void startC2CNewCall(Activity activity, UserInfo userInfo) {
        List<String> pickList = new ArrayList<>();
        if (AppConfigInfo.videoCallEnabled()) {
            pickList.add(activity.getString(R.string.video_call_text));
        }
        if (AppConfigInfo.voiceCallEnabled()) {
            pickList.add(activity.getString(R.string.voice_call_text));
        }
        if (pickList.isEmpty()) {
            Toast.makeText(activity, R.string.voice_call_disabled, Toast.LENGTH_SHORT).show();
            return;
        }
        new XPopup.Builder(activity)
                .asBottomList(null, pickList.toArray(new String[0]), new OnSelectListener() {
                    @Override
                    public void onSelect(int position, String text) {
                        // Any label other than the video one starts a voice call.
                        startC2CNewCall(activity, userInfo, activity.getString(R.string.video_call_text).equals(text));
                    }
                })
                .show();
    }

    // 发起一个音视频通话：拨打电话
    // 注意：这只是一对一的通话。
    public static void startC2CNewCall(Activity activity, UserInfo userInfo, boolean isVideo) {
        // Checks the type again because this public overload can be called without the picker.
        if (isVideo && !AppConfigInfo.videoCallEnabled()) {
            Toast.makeText(activity, R.string.video_call_disabled, Toast.LENGTH_SHORT).show();
            return;
        }
        if (!isVideo && !AppConfigInfo.voiceCallEnabled()) {
            Toast.makeText(activity, R.string.voice_call_disabled, Toast.LENGTH_SHORT).show();
            return;
        }
        LocalCallInfo localCallInfo = new LocalCallInfo();
        // A random UUID gives each call its own channel name, which sameCall and
        // onJoinChannelSuccess use to spot stale callbacks.
        localCallInfo.channelName = UUID.randomUUID().toString();
        localCallInfo.from = UserInfo.getUserInfo().id;
        localCallInfo.to = new ArrayList<>(Arrays.asList(userInfo.id));
        localCallInfo.chatId = userInfo.id;
        localCallInfo.isVideo = isVideo;
        localCallInfo.isMeetingAV = false;
        localCallInfo.callState = CallingState.CallingState_Init;
        // This callTime is replaced in onJoinChannelSuccess when ringing starts.
        localCallInfo.callTime = new Date().getTime() / 1000;

        getCallManager().newCall(localCallInfo, activity);
    }

    /**
     * Silently ignored when there is no engine or another call is active.
     */
    public void newCall(LocalCallInfo localCallInfo, Activity activity) {
        if (canNewCall() == false) {
            return;
        }
        if (isInCalling()) {
            return;
        }

        isLocalVoiceMute = false;
        isUserControlLocalVoiceMute = false;

        // Per-call state is reset before curCallInfo is replaced, so delayed tasks and the
        // publisher from the old call stop first.
        resetCameraSession();
        curCallInfo = localCallInfo;
        if (curCallInfo.isVideo) {
            loadCameraPolicy();
        }
        // Outgoing_Prepare is the state that canJoinNow and the token step check before going on.
        curCallInfo.callState = CallingState.CallingState_Outgoing_Prepare;
        if (!localCallInfo.isMeetingAV) {
            toFullC2CCallView(activity, false);
        }

        newCall_step1_createRtcToken();
    }

    // 第一步：创建Token
    private void newCall_step1_createRtcToken() {
        // Token request shared by both directions; the result is routed by state. If the user
        // cancelled in the meantime, neither branch matches and the token is dropped. An empty
        // token counts as failure.
        TelegramManager.getTelegramManager().createRtcToken(App.getInstanse(), curCallInfo.channelName, UserInfo.getUserInfo().id, new TgResultBlock<String>() {
            @Override
            public void onResult(Map<String, Object> map, JsonObject json, String rtcToken) {
                // Outgoing: the token is stored, then the call is created on the server.
                if (curCallInfo.callState == CallingState.CallingState_Outgoing_Prepare) {    // 本地主动视频、语音通话准备过程中出现错误
                    if (!StringUtils.isEmpty(rtcToken)) {
                        curCallInfo.rtcToken = rtcToken;
                        newCall_step2_createCallRequest();
                    } else {
                        curCallInfo.callState = CallingState.CallingState_Outgoing_Prepare_error;
                        showTips(curCallInfo.isVideo ? App.getInstanse().getString(R.string.failed_video_call) : App.getInstanse().getString(R.string.failed_voice_call));
                        EventBus.getDefault().post(TgEvent.event(EUser_TgEvent.EUser_Call_State_Changed, null));
                        resetCallInfoToSmallTopView();
                        destroyCall();
                    }
                }
                // Incoming: the call already exists, so the token leads straight to the join.
                if (curCallInfo.callState == CallingState.CallingState_Incoming_Prepare) { // 本地回应对方主动呼出通话的时候出现错误
                    if (!StringUtils.isEmpty(rtcToken)) {
                        curCallInfo.rtcToken = rtcToken;
                        newCall_step2_joinRoom();
                    } else {
                        curCallInfo.callState = CallingState.CallingState_Canceled;
                        showTips(curCallInfo.isVideo ? App.getInstanse().getString(R.string.failed_answer_video) : App.getInstanse().getString(R.string.failed_answer_voice));
                        EventBus.getDefault().post(TgEvent.event(EUser_TgEvent.EUser_Call_State_Changed, null));
                        resetCallInfoToSmallTopView();
                        destroyCall();
                    }
                }
            }

            @Override
            public void onTimeout(Map<String, Object> map) {
                // A timeout fails the step for whichever direction is preparing.
                if (curCallInfo.callState == CallingState.CallingState_Outgoing_Prepare) {    // 拨打
                    curCallInfo.callState = CallingState.CallingState_Outgoing_Prepare_error;
                    showTips(curCallInfo.isVideo ? App.getInstanse().getString(R.string.failed_video_call) : App.getInstanse().getString(R.string.failed_voice_call));
                    EventBus.getDefault().post(TgEvent.event(EUser_TgEvent.EUser_Call_State_Changed, null));
                    resetCallInfoToSmallTopView();
                    destroyCall();
                }
                if (curCallInfo.callState == CallingState.CallingState_Incoming_Prepare) { // 接听
                    curCallInfo.callState = CallingState.CallingState_Canceled;
                    showTips(curCallInfo.isVideo ? App.getInstanse().getString(R.string.failed_answer_video) : App.getInstanse().getString(R.string.failed_answer_voice));
                    EventBus.getDefault().post(TgEvent.event(EUser_TgEvent.EUser_Call_State_Changed, null));
                    resetCallInfoToSmallTopView();
                    destroyCall();
                }
            }
        });
    }

    // 第二步：创建通话请求
    private void newCall_step2_createCallRequest() {
        // Copies the call fields into a new request object, with its own copy of the callee list.
        CallBaseInfo callBaseInfo = new CallBaseInfo();
        callBaseInfo.channelName = curCallInfo.channelName;
        callBaseInfo.from = curCallInfo.from;
        callBaseInfo.to = new ArrayList<>(curCallInfo.to);
        callBaseInfo.chatId = curCallInfo.chatId;
        callBaseInfo.isMeetingAV = curCallInfo.isMeetingAV;
        callBaseInfo.isVideo = curCallInfo.isVideo;

        TelegramManager.getTelegramManager().createCall(App.getInstanse(), callBaseInfo, new TgResultBlock<TgResponse>() {
            @Override
            public void onResult(Map<String, Object> map, JsonObject json, TgResponse tgResponse) {
                if (curCallInfo.callState == CallingState.CallingState_Outgoing_Prepare) {    // 本地主动视频、语音通话准备过程中出现错误
                    // On success the server's call id is stored before joining; later server
                    // notices and stopCall or cancelCall match on it.
                    if (tgResponse.ok) {
                        curCallInfo.callId = (long) tgResponse.data;
                        enterChannel();
                    } else {
                        curCallInfo.callState = CallingState.CallingState_Outgoing_Prepare_error;

                        // Error code 501 selects a separate message string; other failures show
                        // the generic one.
                        if (tgResponse.errCode == 501) {
                            showTips(curCallInfo.isVideo ? App.getInstanse().getString(R.string.black_not_call_video) : App.getInstanse().getString(R.string.black_not_call_voice));
                        } else {
                            showTips(curCallInfo.isVideo ? App.getInstanse().getString(R.string.failed_video_call) : App.getInstanse().getString(R.string.failed_voice_call));
                        }
                        EventBus.getDefault().post(TgEvent.event(EUser_TgEvent.EUser_Call_State_Changed, null));
                        resetCallInfoToSmallTopView();
                        destroyCall();
                    }
                }
            }

            @Override
            public void onTimeout(Map<String, Object> map) {
                if (curCallInfo.callState == CallingState.CallingState_Outgoing_Prepare) {    // 拨打
                    curCallInfo.callState = CallingState.CallingState_Outgoing_Prepare_error;
                    showTips(curCallInfo.isVideo ? App.getInstanse().getString(R.string.failed_video_call) : App.getInstanse().getString(R.string.failed_voice_call));
                    EventBus.getDefault().post(TgEvent.event(EUser_TgEvent.EUser_Call_State_Changed, null));
                    resetCallInfoToSmallTopView();
                    destroyCall();
                }
            }
        });
    }

    // 第二步：如果主动接听视频、语音通话，则需要二次加入房间。
    private void newCall_step2_joinRoom() {
        // Incoming calls take the same guarded join path as outgoing ones.
        enterChannel();
    }

    /////////////////////////////////////////////////////////////////////////////////////////////
    /////////////////////////////////////////////////////////////////////////////////////////////
    //////////////////////////////////////////////////////////////////////////////////////////////
    // 初始化距离传感器：贴近时熄屏
    private void initSensor() {
        // Called when a call connects. Creates a proximity wake lock that turns the screen off
        // while something is near the sensor.
        PowerManager powerManager = (PowerManager) App.getInstanse().getSystemService(Context.POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "Call");

        SensorManager mSensorManager = (SensorManager) App.getInstanse().getSystemService(Context.SENSOR_SERVICE);
        if (null != mSensorManager) {
            sensorEventListener = new SensorEventListener() {
                @Override
                public void onSensorChanged(SensorEvent sensorEvent) {
                    // The sensor counts as near when the reading is below its maximum range.
                    // Example: with a range of 5, a reading of 0 acquires the lock and a reading
                    // of 5 releases it.
                    boolean dist = sensorEvent.values[0] < sensorEvent.sensor.getMaximumRange();
                    if (dist && !wakeLock.isHeld()) {
                        wakeLock.acquire();
                    }
                    if (!dist && wakeLock.isHeld()) {
                        try {
                            // Not reference-counted, so a single release frees the lock however
                            // many times it was acquired.
                            wakeLock.setReferenceCounted(false);
                            wakeLock.release();
                        } catch (Exception e) {

                        }
                    }
                }

                @Override
                public void onAccuracyChanged(Sensor sensor, int accuracy) {

                }
            };

            Sensor proximitySensor = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
            mSensorManager.registerListener(sensorEventListener, proximitySensor, SensorManager.SENSOR_DELAY_FASTEST);
        }
    }

    /**
     * Frees the wake lock if it is held and unregisters the proximity listener; called from
     * destroyCall.
     */
    private void releaseSensor() {
        if (wakeLock != null) {
            if (wakeLock.isHeld()) {
                wakeLock.setReferenceCounted(false);

                wakeLock.release();
                wakeLock = null;
            }
        }

        SensorManager mSensorManager = (SensorManager) App.getInstanse().getSystemService(Context.SENSOR_SERVICE);
        if (null != mSensorManager) {
            if (sensorEventListener != null) {
                mSensorManager.unregisterListener(sensorEventListener);
                sensorEventListener = null;
            }
        }
    }

    private void destroyCall() {
        // Teardown order: per-call camera state first, then the engine's camera source, sensors,
        // timer, sounds, notification, channel and floating window.
        resetCameraSession();
        if (agoraKit != null) {
            try {
                // Undoes the external video source set in joinChannelNow so the next call starts
                // from the camera; errors here are ignored.
                agoraKit.setExternalVideoSource(false, false, true);
            } catch (Exception ignored) {
            }
        }
        releaseSensor();
        stopRefreshTimer();
        agoraKit.getAudioEffectManager().stopAllEffects();
        LocalNotificationHelper.stopIncoming();
        agoraKit.leaveChannel();
        removeSmallTopView();

        // isSendedLocalMsg keeps repeated teardowns of the same call from posting more than one
        // call record; endTime is stamped at the same moment.
        if (curCallInfo != null && !curCallInfo.isSendedLocalMsg) {
            curCallInfo.isSendedLocalMsg = true;
            curCallInfo.endTime = new Date().getTime() / 1000;
            TelegramManager.getTelegramManager().sendLocalCustomMessage(App.getInstanse(), curCallInfo.getRealChatId(), curCallInfo.from, curCallInfo.done_jsonForMessage(), new TgResultBlock<TgResponse>() {
                @Override
                public void onResult(Map<String, Object> map, JsonObject json, TgResponse tgResponse) {

                }

                @Override
                public void onTimeout(Map<String, Object> map) {

                }
            });
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////////////////////////
    // 本方结束通话
    public void endCurrentCall() {
        // Local hang-up. With no current or active call it only cleans up. The server is told
        // after destroyCall, which leaves curCallInfo and its callId in place.
        if (curCallInfo == null) {
            destroyCall();
        } else if (!isInCalling()) {
            destroyCall();
        } else {
            // A connected call ends with Call_End and a stopCall to the server.
            if (curCallInfo.callState == CallingState.CallingState_In_Calling) { // 本地正在通话中，挂断
                curCallInfo.callState = CallingState.CallingState_Call_End;
                showTips(curCallInfo.isVideo ? App.getInstanse().getString(R.string.phone_stats_video_finish) : App.getInstanse().getString(R.string.phone_stats_voice_finish));
                EventBus.getDefault().post(TgEvent.event(EUser_TgEvent.EUser_Call_State_Changed, null));
                resetCallInfoToSmallTopView();
                destroyCall();

                // The stopCall result is not used.
                TelegramManager.getTelegramManager().stopCall(App.getInstanse(), curCallInfo.callId, new TgResultBlock<TgResponse>() {
                    @Override
                    public void onResult(Map<String, Object> map, JsonObject json, TgResponse tgResponse) {

                    }

                    @Override
                    public void onTimeout(Map<String, Object> map) {

                    }
                });

            } else {                                                             // 本地没有正在通话中，比如呼入、呼出状态
                // Not yet connected: the call becomes Canceled. An incoming call is declined with
                // stopCall, and an outgoing one is withdrawn with cancelCall.
                curCallInfo.callState = CallingState.CallingState_Canceled;
                showTips(curCallInfo.isVideo ? App.getInstanse().getString(R.string.phone_stats_video_cancle) : App.getInstanse().getString(R.string.phone_stats_voice_cancle));
                EventBus.getDefault().post(TgEvent.event(EUser_TgEvent.EUser_Call_State_Changed, null));
                resetCallInfoToSmallTopView();
                destroyCall();
                if (isIncoming()) { // 呼入
                    TelegramManager.getTelegramManager().stopCall(App.getInstanse(), curCallInfo.callId, new TgResultBlock<TgResponse>() {
                        @Override
                        public void onResult(Map<String, Object> map, JsonObject json, TgResponse tgResponse) {

                        }

                        @Override
                        public void onTimeout(Map<String, Object> map) {

                        }
                    });
                } else {            // 呼出
                    TelegramManager.getTelegramManager().cancelCall(App.getInstanse(), curCallInfo.callId, new TgResultBlock<TgResponse>() {
                        @Override
                        public void onResult(Map<String, Object> map, JsonObject json, TgResponse tgResponse) {

                        }

                        @Override
                        public void onTimeout(Map<String, Object> map) {

                        }
                    });
                }
            }
        }
    }

    /**
     * Returns None when no call has been set up yet.
     */
    public CallingState currentCallState() {
        if (curCallInfo != null) {
            return curCallInfo.callState;
        } else {
            return CallingState.CallingState_None;
        }
    }


    /**
     * The peer is the caller for an incoming call, or the single callee for an outgoing one. The
     * result is null for meetings or when there are several callees.
     */
    public UserInfo c2cUser() {
        if (curCallInfo != null && !curCallInfo.isMeetingAV) {
            if (isIncoming()) {
                return TelegramManager.getTelegramManager().getTgData().contactInfo(curCallInfo.from);
            } else if (curCallInfo.to != null && curCallInfo.to.size() == 1) {
                long toId = curCallInfo.to.get(0);
                return TelegramManager.getTelegramManager().getTgData().contactInfo(toId);
            }
            return null;
        } else {
            return null;
        }
    }

    /**
     * Same peer rule as c2cUser, returning 0 when there is no peer.
     */
    public long c2cUserId() {
        if (curCallInfo != null && !curCallInfo.isMeetingAV) {
            if (isIncoming()) {
                return curCallInfo.from;
            } else if (curCallInfo.to != null && curCallInfo.to.size() == 1) {
                return curCallInfo.to.get(0);
            }
        }
        return 0;
    }

    public boolean isVideo() {
        return curCallInfo != null && curCallInfo.isVideo;
    }

    /**
     * True when the caller id is not the logged-in user's id; a logged-in user is required.
     */
    public boolean isIncoming() {
        return curCallInfo != null && curCallInfo.from != UserInfo.getUserInfo().id;
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////////////////////////
    private void toFullC2CCallView(Activity curActivity, boolean showNotAnswerImmediately) {
        // Hides the floating window while the full screen is up, then starts the call screen from
        // the given activity, else the top activity, else the application context.
        hideSmallTopView();

        if (curActivity != null) {
            C2CCallActivity.start(curActivity, showNotAnswerImmediately);
        } else {
            Activity topVisualActivity = App.getInstanse().appLifecycle.getTopActivity();
            if (topVisualActivity != null) {
                C2CCallActivity.start(topVisualActivity, showNotAnswerImmediately);
            } else {
                C2CCallActivity.start(App.getInstanse(), showNotAnswerImmediately);
            }
        }
    }

    /**
     * Refreshes the floating window's icon and text, and does nothing when no window exists or its
     * layout lacks the icon and text views. Connected calls show the duration, active calls before
     * connection show the waiting text, and ended calls show the label for their terminal state.
     */
    private void resetCallInfoToSmallTopView() {
        IFloatWindow iFloatWindow = FloatWindow.get();
        if (iFloatWindow != null) {
            ImageView icon;
            TextView text;
            View rootView = iFloatWindow.getView();
            if (rootView.findViewById(R.id.icon) != null && rootView.findViewById(R.id.text) != null) {
                icon = rootView.findViewById(R.id.icon);
                text = rootView.findViewById(R.id.text);
            } else {
                return;
            }

            if (isVideo()) {
                icon.setImageResource(R.drawable.call_video);
            } else {
                icon.setImageResource(R.drawable.call_audio);
            }

            if (currentCallState() == CallingState.CallingState_In_Calling) {
                text.setText(callDisplayTime());
            } else {
                if (isInCalling()) { // 通话建立前：等待接听
                    text.setText(App.getInstanse().getString(R.string.waiting_answer));
                } else {
                    switch (currentCallState()) {
                        case CallingState_Canceled:     // 我主动发起，我主动挂断呼叫通话！我接听前，取消通话请求！
                            text.setText(App.getInstanse().getString(R.string.cancled_text));
                            break;
                        case CallingState_Canceled_2_Timeout:   // 我主动发起，未接听；我未接听，对方已挂断等
                            text.setText(App.getInstanse().getString(R.string.timed_out));
                            break;
                        case CallingState_C2C_Canceled:     // 对方主动发起，我未接听；我未接听，对方已挂断等
                            text.setText(App.getInstanse().getString(R.string.other_cancled_text));
                            break;
                        case CallingState_Call_End:     // 通话结束
                            text.setText(App.getInstanse().getString(R.string.call_ended));
                            break;
                        default:
                            text.setText(App.getInstanse().getString(R.string.over_text));
                            break;
                    }
                }
            }
        }

    }

    /**
     * Shows the floating window, building it on first use; its content is refreshed right after.
     */
    public void showSmallTopView() {
        IFloatWindow iFloatWindow = FloatWindow.get();
        if (iFloatWindow != null) {
            if (!iFloatWindow.isShowing()) {
                iFloatWindow.show();
            }
        } else {
            View customView = LayoutInflater.from(App.getInstanse()).inflate(R.layout.view_av_floating, null);
            View rootView = customView.findViewById(R.id.rootView);
            rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the window reopens the full call screen.
                    toFullC2CCallView(null, false);
                }
            });

            // Square window sized by the x160 dimension, placed at the right edge 20% down the
            // screen. Example: on a 1080x1920 screen with a 160 px window, x is 920 and y is 384.
            int width = (int) App.getInstanse().getResources().getDimension(R.dimen.x160);
            int height = (int) App.getInstanse().getResources().getDimension(R.dimen.x160);

            FloatWindow
                    .with(App.getInstanse())
                    .setView(customView)
                    .setWidth(width)                               //设置控件宽高
                    .setHeight(height)
                    .setX(ScreenUtils.getScreenWidth() - width)                  //设置控件初始位置
                    .setY((int) (0.2f * ScreenUtils.getScreenHeight()))
                    .setDesktopShow(true)                        //桌面显示
                    .setMoveType(3)
                    .setMoveStyle(500, new AccelerateInterpolator())
                    .setViewStateListener(new ViewStateListener() {
                        @Override
                        public void onPositionUpdate(int x, int y) {

                        }

                        @Override
                        public void onShow() {
                            // If the call screen is on top when the window appears, the window is
                            // hidden again.
                            Activity curActivity = App.getInstanse().appLifecycle.getTopActivity();
                            if (curActivity instanceof C2CCallActivity) {
                                hideSmallTopView();
                            }
                        }

                        @Override
                        public void onHide() {

                        }

                        @Override
                        public void onDismiss() {

                        }

                        @Override
                        public void onMoveAnimStart() {

                        }

                        @Override
                        public void onMoveAnimEnd() {

                        }

                        @Override
                        public void onBackToDesktop() {

                        }
                    })
                    .build();

            FloatWindow.get().show();
        }
        resetCallInfoToSmallTopView();
    }

    /**
     * Hides the window but keeps it, so showSmallTopView can show it again.
     */
    public void hideSmallTopView() {
        IFloatWindow iFloatWindow = FloatWindow.get();
        if (iFloatWindow != null) {
            if (iFloatWindow.isShowing()) {
                iFloatWindow.hide();
            }
        }
    }

    /**
     * Destroys the window; the next showSmallTopView builds a new one.
     */
    public void removeSmallTopView() {
        if (FloatWindow.get() != null) {
            FloatWindow.destroy();
        }
    }
}
