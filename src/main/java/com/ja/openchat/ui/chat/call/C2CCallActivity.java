/*
 * Shows the full-screen UI of a one-to-one voice or video call, and reads all call state from the
 * CallManager singleton. resetCallUI turns the current CallingState into which content, toolbar
 * and incoming-call layouts are visible and what state text they show, then refreshCameraPolicyUi
 * and layoutCurrentVideo place the renderer surfaces. Remote and local video go into a big and a
 * small container, or, when the camera is forbidden, a user-picked image or video stands in for
 * the local camera. Button taps call CallManager directly, and the other public methods repaint
 * single parts from its state. The smallVideoViewIsTarget flag is read both by layoutInCallVideo
 * and localPreviewContainer, so the substitute preview lands where the local camera would.
 */
package com.ja.openchat.ui.chat.call;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.lifecycle.ViewModelProviders;

import com.blankj.utilcode.util.BarUtils;
import com.google.gson.JsonObject;
import com.gyf.immersionbar.ImmersionBar;
import com.ja.openchat.AppViewModelFactory;
import com.ja.openchat.BR;
import com.ja.openchat.R;
import com.ja.openchat.databinding.ActivityC2cCallBinding;
import com.ja.openchat.viewmodels.C2CActivityViewModel;
import com.zy.openchat.App;
import com.zy.openchat.core.manager.TelegramManager;
import com.zy.openchat.core.manager.TgResultBlock;
import com.zy.openchat.core.model.call.CallManager;
import com.zy.openchat.core.model.user.UserInfo;
import com.zy.openchat.util.LocalNotificationHelper;

import io.agora.rtc.RtcEngine;

import java.util.Map;

import jp.wasabeef.blurry.Blurry;

import me.goldze.mvvmhabit.base.BaseActivity;
import me.goldze.mvvmhabit.utils.ToastUtils;

public class C2CCallActivity extends BaseActivity<ActivityC2cCallBinding, C2CActivityViewModel> implements View.OnClickListener {
    /**
     * Set the first time refreshCameraPolicyUi sees a forbidden camera, so the forbidden-camera
     * toast appears at most once per activity instance.
     */
    private boolean cameraForbidHintShown;
    /**
     * False by default, so remote video starts in the big view and local video in the small one;
     * flipped by tapping the small view.
     */
    private boolean smallVideoViewIsTarget;
    private PowerManager.WakeLock wakeLock = null;
    /**
     * Request code passed to the document picker in pickSubstituteMedia and matched in
     * onActivityResult to recognise its result.
     */
    private static final int REQUEST_PICK_CALL_MEDIA = 4101;

    /**
     * Opens the call screen; isNewIncoming is read in initView to start ringing and vibration.
     */
    public static void start(Context activity, boolean isNewIncoming) {
        Intent intent = new Intent();
        intent.setClass(activity, C2CCallActivity.class);
        // Starting an activity from a non-Activity context such as the application or a service
        // needs FLAG_ACTIVITY_NEW_TASK, so the flag is only added in that case.
        if (!(activity instanceof Activity)) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        intent.putExtra("isNewIncoming", isNewIncoming);
        activity.startActivity(intent);
    }

    @Override
    public void initView() {
        super.initView();
        // setShowWhenLocked exists from API 27 (O_MR1); older devices get the same effect through
        // the window flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        }
        // Pushes the back button down by the status-bar height, since the status bar is made
        // transparent in setStatusBar and would otherwise overlap it.
        ViewGroup.MarginLayoutParams margin = (ViewGroup.MarginLayoutParams) binding.ivBarBack.getLayoutParams();
        margin.topMargin = ImmersionBar.getStatusBarHeight(this);
        viewModel.setContext(this);
        binding.toolbarAudioSpeaker.setOnClickListener(this);
        binding.toolbarAudioMute.setOnClickListener(this);
        binding.toolbarAudioHangup.setOnClickListener(this);
        binding.toolbarVideoToggleCamera.setOnClickListener(this);
        binding.toolbarVideoPickMedia.setOnClickListener(this);
        binding.toolbarVideoHangup.setOnClickListener(this);
        binding.toolbarIncomingAccept.setOnClickListener(this);
        binding.toolbarIncomingHangup.setOnClickListener(this);
        binding.videoCallSmallVideoView.setOnClickListener(this);
        binding.ivBarBack.setOnClickListener(this);
        // Paints the state-dependent layouts first; if no call is in progress resetCallUI calls
        // finish(), but the user header below is still filled in.
        resetCallUI();
        resetC2CUserUI();
        // Ringing, vibration and the screen wake only happen when the screen was opened with
        // isNewIncoming set to true; a missing extra counts as false.
        if (getIntent() != null && getIntent().getBooleanExtra("isNewIncoming", false)) {
            LocalNotificationHelper.playIncoming(App.getInstanse());
            LocalNotificationHelper.PhoneVibrator(App.getInstanse());
            KeyguardManager km = (KeyguardManager) App.getInstanse().getSystemService(Context.KEYGUARD_SERVICE);
            // The wake lock is only used when the keyguard is restricting input, so an unlocked
            // screen is left alone.
            boolean islock = km.inKeyguardRestrictedInputMode();
            if (islock) {
                // Briefly wake the screen so the incoming call is visible on the lock screen
                PowerManager pm = (PowerManager) App.getInstanse().getSystemService(Context.POWER_SERVICE);
                PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "incoming");
                wakeLock.acquire();
                wakeLock.release();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // If the screen closes while a call is still active, CallManager is asked to show its
        // small top view so the call stays reachable.
        if (CallManager.getCallManager().isInCalling()) {
            CallManager.getCallManager().showSmallTopView();
        }
    }

    @Override
    public void setStatusBar() {
        // Status-bar light mode is turned off and the bar made transparent, so the call background
        // extends beneath it.
        BarUtils.setStatusBarLightMode(this, false);
        BarUtils.setStatusBarColor(this, Color.TRANSPARENT);
    }

    @Override
    public int initContentView(Bundle savedInstanceState) {
        return R.layout.activity_c2c_call;
    }

    @Override
    public int initVariableId() {
        // Binds the view model to the layout's viewModel data-binding variable.
        return BR.viewModel;
    }

    @Override
    public C2CActivityViewModel initViewModel() {
        // Obtained through the app's view-model factory, scoped to this activity.
        return ViewModelProviders.of(this, AppViewModelFactory.getInstance(getApplication())).get(C2CActivityViewModel.class);
    }

    /**
     * Three independent switches: content and toolbar each show their video or audio variant
     * depending on CallManager.isVideo(), and the incoming accept/hang-up bar is either shown or
     * gone. For example, (true, false, true) on an incoming video call shows the video content and
     * only the accept/hang-up bar.
     */
    private void makeContentLayoutVisible(boolean contentVisible, boolean toolbarVisible, boolean incomingVisible) {
        if (contentVisible) {
            if (CallManager.getCallManager().isVideo()) {
                binding.videoCallLayout.setVisibility(View.VISIBLE);
                binding.voiceCallLayout.setVisibility(View.GONE);
            } else {
                binding.videoCallLayout.setVisibility(View.GONE);
                binding.voiceCallLayout.setVisibility(View.VISIBLE);
            }
        } else {
            binding.videoCallLayout.setVisibility(View.GONE);
            binding.voiceCallLayout.setVisibility(View.GONE);
        }
        if (toolbarVisible) {
            if (CallManager.getCallManager().isVideo()) {
                binding.toolbarVideoLayout.setVisibility(View.VISIBLE);
                binding.toolbarAudioLayout.setVisibility(View.GONE);
            } else {
                binding.toolbarVideoLayout.setVisibility(View.GONE);
                binding.toolbarAudioLayout.setVisibility(View.VISIBLE);
            }
        } else {
            binding.toolbarVideoLayout.setVisibility(View.GONE);
            binding.toolbarAudioLayout.setVisibility(View.GONE);
        }
        if (incomingVisible) {
            binding.toolbarIncomingLayout.setVisibility(View.VISIBLE);
        } else {
            binding.toolbarIncomingLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Each case ends with a break inside both its if and else branches, so no case falls through
     * into the next. Outside a call the screen simply finishes; inside one, the state picks
     * visibility and text, and refreshCameraPolicyUi then re-lays the video surfaces.
     */
    public void resetCallUI() {
        if (CallManager.getCallManager().isInCalling()) {
            binding.videoCallHeaderImageView.setVisibility(View.VISIBLE);
            binding.videoCallDisplaynameText.setVisibility(View.VISIBLE);
            switch (CallManager.getCallManager().currentCallState()) {
                case CallingState_Init:
                    binding.videoCallTimeText.setVisibility(View.GONE);
                    binding.voiceCallTimeText.setVisibility(View.GONE);
                    // In the Init state the direction decides the bar: an incoming call gets
                    // accept/hang-up, while an outgoing one gets the normal toolbar and a
                    // preparing message.
                    if (CallManager.getCallManager().isIncoming()) {
                        makeContentLayoutVisible(true, false, true);
                        if (CallManager.getCallManager().isVideo()) {
                            binding.videoCallStateText.setText(getString(R.string.phone_stats_video_yaoqing));
                            break;
                        } else {
                            binding.voiceCallStateText.setText(getString(R.string.phone_stats_voice_yaoqing));
                            break;
                        }
                    } else {
                        makeContentLayoutVisible(true, true, false);
                        if (CallManager.getCallManager().isVideo()) {
                            binding.videoCallStateText.setText(getString(R.string.phone_stats_video_preparing));
                            break;
                        } else {
                            binding.voiceCallStateText.setText(getString(R.string.phone_stats_voice_preparing));
                            break;
                        }
                    }
                case CallingState_Outgoing_Prepare:
                case CallingState_Outgoing_Prepare_error:
                    binding.videoCallTimeText.setVisibility(View.GONE);
                    binding.voiceCallTimeText.setVisibility(View.GONE);
                    makeContentLayoutVisible(true, true, false);
                    if (CallManager.getCallManager().isVideo()) {
                        binding.videoCallStateText.setText(getString(R.string.phone_stats_video_preparing));
                        break;
                    } else {
                        binding.voiceCallStateText.setText(getString(R.string.phone_stats_voice_preparing));
                        break;
                    }
                case CallingState_Outgoing_Calling:
                    binding.videoCallTimeText.setVisibility(View.GONE);
                    binding.voiceCallTimeText.setVisibility(View.GONE);
                    makeContentLayoutVisible(true, true, false);
                    // While ringing out on video, the local camera preview fills the big view;
                    // with the camera forbidden the big view is only cleared, leaving room for the
                    // substitute preview placed later.
                    if (CallManager.getCallManager().isVideo() && !CallManager.getCallManager().isForbidCamera()) {
                        binding.videoCallBigVideoView.removeAllViews();
                        SurfaceView videoView = RtcEngine.CreateRendererView(this);
                        binding.videoCallBigVideoView.addView(videoView);
                        CallManager.getCallManager().showLocalVideoToView(videoView);
                    } else if (CallManager.getCallManager().isVideo()) {
                        binding.videoCallBigVideoView.removeAllViews();
                    }
                    if (CallManager.getCallManager().isVideo()) {
                        binding.videoCallStateText.setText(getString(R.string.phone_stats_accept_yaoqing));
                        break;
                    } else {
                        binding.voiceCallStateText.setText(getString(R.string.phone_stats_accept_yaoqing));
                        break;
                    }
                case CallingState_Incoming_Waiting:
                    binding.videoCallTimeText.setVisibility(View.GONE);
                    binding.voiceCallTimeText.setVisibility(View.GONE);
                    makeContentLayoutVisible(true, false, true);
                    if (CallManager.getCallManager().isVideo()) {
                        // The accept button's icon matches the call type, so a video call shows
                        // the video-accept icon.
                        binding.toolbarIncomingAccept.setImageResource(R.mipmap.call_jieting_video);
                        binding.videoCallStateText.setText(getString(R.string.phone_stats_video_yaoqing));
                        break;
                    } else {
                        binding.toolbarIncomingAccept.setImageResource(R.mipmap.call_jieting);
                        binding.voiceCallStateText.setText(getString(R.string.phone_stats_voice_yaoqing));
                        break;
                    }
                case CallingState_Incoming_Prepare:
                    binding.videoCallTimeText.setVisibility(View.GONE);
                    binding.voiceCallTimeText.setVisibility(View.GONE);
                    makeContentLayoutVisible(true, false, true);
                    if (CallManager.getCallManager().isVideo()) {
                        binding.toolbarIncomingAccept.setImageResource(R.mipmap.call_jieting_video);
                        binding.videoCallStateText.setText(getString(R.string.phone_stats_video_preparing));
                        break;
                    } else {
                        binding.toolbarIncomingAccept.setImageResource(R.mipmap.call_jieting);
                        binding.voiceCallStateText.setText(getString(R.string.phone_stats_voice_preparing));
                        break;
                    }
                case CallingState_Canceled:
                    binding.videoCallTimeText.setVisibility(View.GONE);
                    binding.voiceCallTimeText.setVisibility(View.GONE);
                    makeContentLayoutVisible(true, false, false);
                    if (CallManager.getCallManager().isVideo()) {
                        binding.videoCallStateText.setText(getString(R.string.phone_stats_video_cancle));
                        break;
                    } else {
                        binding.voiceCallStateText.setText(getString(R.string.phone_stats_voice_cancle));
                        break;
                    }
                case CallingState_Canceled_2_Timeout:
                    binding.videoCallTimeText.setVisibility(View.GONE);
                    binding.voiceCallTimeText.setVisibility(View.GONE);
                    makeContentLayoutVisible(true, false, false);
                    if (CallManager.getCallManager().isVideo()) {
                        binding.videoCallStateText.setText(getString(R.string.phone_stats_unresponse));
                        break;
                    } else {
                        binding.voiceCallStateText.setText(getString(R.string.phone_stats_unresponse));
                        break;
                    }
                case CallingState_C2C_Canceled:
                    binding.voiceCallTimeText.setVisibility(View.GONE);
                    binding.videoCallTimeText.setVisibility(View.GONE);
                    makeContentLayoutVisible(true, false, false);
                    if (CallManager.getCallManager().isVideo()) {
                        binding.videoCallStateText.setText(getString(R.string.phone_stats_video_cancle));
                        break;
                    } else {
                        binding.voiceCallStateText.setText(getString(R.string.phone_stats_voice_cancle));
                        break;
                    }
                case CallingState_In_Calling:
                    // Once connected, the avatar and name over the video are hidden so they do not
                    // cover the video surfaces, and the timer text restarts at 00:00.
                    binding.videoCallHeaderImageView.setVisibility(View.GONE);
                    binding.videoCallDisplaynameText.setVisibility(View.GONE);
                    makeContentLayoutVisible(true, true, false);
                    if (CallManager.getCallManager().isVideo()) {
                        binding.videoCallStateText.setText("");
                        binding.videoCallTimeText.setText("00:00");
                        break;
                    } else {
                        binding.voiceCallStateText.setText("");
                        binding.voiceCallTimeText.setText("00:00");
                        break;
                    }
                // Call_End leaves the time text visible, unlike the cancel states, and resets it
                // to 00:00.
                case CallingState_Call_End:
                    makeContentLayoutVisible(true, false, false);
                    if (CallManager.getCallManager().isVideo()) {
                        binding.videoCallStateText.setText(getString(R.string.phone_stats_video_finish));
                        binding.videoCallTimeText.setText("00:00");
                        break;
                    } else {
                        binding.voiceCallStateText.setText(getString(R.string.phone_stats_voice_finish));
                        binding.voiceCallTimeText.setText("00:00");
                        break;
                    }
            }
            // Runs after every state change so camera-policy buttons and video surfaces follow the
            // new state.
            refreshCameraPolicyUi();
            return;
        }
        finish();
    }

    /**
     * Rebuilds every surface from scratch: all three containers are emptied before new renderer
     * views are added, so stale surfaces from an earlier layout never remain.
     */
    private void layoutInCallVideo() {
        if (CallManager.getCallManager().currentCallState() != CallManager.CallingState.CallingState_In_Calling) {
            return;
        }
        boolean localCameraAllowed = !CallManager.getCallManager().isForbidCamera();
        boolean remoteSubstitute = CallManager.getCallManager().isRemoteSubstitute();
        // Works out to true only when remote video is not muted and the remote side is not sending
        // a substitute.
        boolean remoteCameraShown = (!CallManager.getCallManager().isRemoteVideoMuted() || remoteSubstitute) && !remoteSubstitute;
        binding.videoCallBigVideoView.setVisibility(View.VISIBLE);
        binding.videoCallBigVideoView.removeAllViews();
        binding.videoCallSmallVideoView.removeAllViews();
        binding.videoCallFitContent.removeAllViews();
        binding.videoCallFitContent.setVisibility(View.GONE);
        boolean localSubstituteShown = CallManager.getCallManager().isForbidCamera() && CallManager.getCallManager().hasSubstitute();
        // Remote muted with no remote substitute: nothing remote to show, so the small view is
        // hidden and the local camera, if allowed, takes the big view.
        if (!remoteCameraShown && !remoteSubstitute) {
            binding.videoCallSmallVideoView.setVisibility(View.GONE);
            if (localCameraAllowed) {
                addLocalCamera(binding.videoCallBigVideoView);
            }
            return;
        }
        // When smallVideoViewIsTarget is true, remote goes to the small view and local goes to the
        // big view. Otherwise it is the reverse. Tapping the small view flips it. With nothing
        // local to show, the small view is hidden below, so remote takes the big view.
        ViewGroup remoteContainer = this.smallVideoViewIsTarget && (localCameraAllowed || localSubstituteShown) ? binding.videoCallSmallVideoView : binding.videoCallBigVideoView;
        ViewGroup localContainer = this.smallVideoViewIsTarget ? binding.videoCallBigVideoView : binding.videoCallSmallVideoView;
        // The remote side always gets a surface on this path; the substitute flag is passed
        // through so CallManager can render the remote substitute instead of camera video.
        addRemoteSurface(remoteContainer, remoteSubstitute);
        if (localCameraAllowed || localSubstituteShown) {
            binding.videoCallSmallVideoView.setVisibility(View.VISIBLE);
            // With a local substitute but no camera, the small view is made visible yet left empty
            // here; placeSubstitutePreview fills it afterwards.
            if (localCameraAllowed) {
                addLocalCamera(localContainer);
            }
            return;
        }
        binding.videoCallSmallVideoView.setVisibility(View.GONE);
    }

    /**
     * A SurfaceView in the small container is marked as a media overlay so it draws above the big
     * container's SurfaceView instead of being hidden behind it.
     */
    private void addLocalCamera(ViewGroup target) {
        SurfaceView videoView = RtcEngine.CreateRendererView(this);
        if (target == binding.videoCallSmallVideoView) {
            videoView.setZOrderMediaOverlay(true);
        }
        target.addView(videoView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        CallManager.getCallManager().showLocalVideoToView(videoView);
    }

    /**
     * Same overlay rule as addLocalCamera, applied to the remote renderer.
     */
    private void addRemoteSurface(ViewGroup target, boolean substitute) {
        SurfaceView surface = RtcEngine.CreateRendererView(this);
        if (target == binding.videoCallSmallVideoView) {
            surface.setZOrderMediaOverlay(true);
        }
        target.addView(surface, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        CallManager.getCallManager().showRemoteVideoToView(surface, substitute);
    }

    /**
     * Writes CallManager's formatted call duration into the state text of whichever layout is in
     * use.
     */
    public void resetCallingTime() {
        if (CallManager.getCallManager().isVideo()) {
            binding.videoCallStateText.setText(CallManager.getCallManager().callDisplayTime());
        } else {
            binding.voiceCallStateText.setText(CallManager.getCallManager().callDisplayTime());
        }
    }

    /**
     * With a headset connected the speaker button is disabled and shown as off, whatever the
     * stored speaker setting is.
     */
    public void resetSpeakerBtn() {
        if (CallManager.getCallManager().hasHeadset()) {
            binding.toolbarAudioSpeaker.setEnabled(false);
            binding.toolbarAudioSpeaker.setImageResource(R.mipmap.call_speaker_close);
            return;
        }
        binding.toolbarAudioSpeaker.setEnabled(true);
        if (CallManager.getCallManager().isEnableSpeaker()) {
            binding.toolbarAudioSpeaker.setImageResource(R.mipmap.call_speaker_open);
        } else {
            binding.toolbarAudioSpeaker.setImageResource(R.mipmap.call_speaker_close);
        }
    }

    /**
     * Video and voice layouts have separate name and avatar views, so the same logic is written
     * once per layout.
     */
    public void resetC2CUserUI() {
        if (CallManager.getCallManager().isVideo()) {
            UserInfo c2cUser = CallManager.getCallManager().c2cUser();
            if (c2cUser != null) {
                binding.videoCallDisplaynameText.setText(c2cUser.displayName());
                binding.videoCallHeaderImageView.showUser(c2cUser, 240);
                // The blurred background is only drawn when the small profile photo is already on
                // disk; otherwise the background is left unchanged.
                if (c2cUser.profile_photo != null && c2cUser.profile_photo.isSmallPhotoDownloaded()) {
                    Blurry.with(this).from(BitmapFactory.decodeFile(c2cUser.profile_photo.localSmallPath())).into(binding.bkImageView);
                }
                return;
            }
            // Without cached user info the numeric user id stands in as the name and avatar text
            // until requestUserInfo returns.
            long uid = CallManager.getCallManager().c2cUserId();
            binding.videoCallDisplaynameText.setText(uid + "");
            binding.videoCallHeaderImageView.showName(uid + "");
            requestUserInfo(uid);
            return;
        }
        UserInfo c2cUser = CallManager.getCallManager().c2cUser();
        if (c2cUser != null) {
            binding.voiceCallDisplaynameText.setText(c2cUser.displayName());
            binding.voiceCallHeaderImageView.showUser(c2cUser, 240);
            if (c2cUser.profile_photo != null && c2cUser.profile_photo.isSmallPhotoDownloaded()) {
                Blurry.with(this).from(BitmapFactory.decodeFile(c2cUser.profile_photo.localSmallPath())).into(binding.bkImageView);
            }
            return;
        }
        long uid = CallManager.getCallManager().c2cUserId();
        binding.voiceCallDisplaynameText.setText(uid + "");
        binding.voiceCallHeaderImageView.showName(uid + "");
        requestUserInfo(uid);
    }

    private void requestUserInfo(long uid) {
        // On a non-null result the whole header is repainted by calling resetC2CUserUI again,
        // which re-reads the user from CallManager; on timeout the id placeholder simply stays.
        TelegramManager.getTelegramManager().requestContactInfo(this, uid, new TgResultBlock<UserInfo>() {
            @Override
            public void onTimeout(Map<String, Object> param) {
            }

            @Override
            public void onResult(Map<String, Object> param, JsonObject result, UserInfo userInfo) {
                if (userInfo != null) {
                    C2CCallActivity.this.resetC2CUserUI();
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Shows the small top view before going back, so leaving through the back button keeps
            // the call reachable.
            case R.id.iv_bar_back:
                CallManager.getCallManager().showSmallTopView();
                onBackPressed();
                return;
            // All three hang-up buttons (audio, incoming, video) end the current call the same
            // way.
            case R.id.toolbarAudioHangup:
                CallManager.getCallManager().endCurrentCall();
                return;
            case R.id.toolbarAudioMute:
                CallManager.getCallManager().muteLocalAudio();
                return;
            case R.id.toolbarAudioSpeaker:
                // With a headset the speaker cannot be toggled, so a toast explains why; the
                // button is refreshed in both cases.
                if (CallManager.getCallManager().hasHeadset()) {
                    ToastUtils.showShort(getString(R.string.phone_stats_headset));
                } else {
                    CallManager.getCallManager().enableSpeaker(!CallManager.getCallManager().isEnableSpeaker());
                }
                resetSpeakerBtn();
                return;
            case R.id.toolbarIncomingAccept:
                CallManager.getCallManager().acceptNewCall();
                return;
            case R.id.toolbarIncomingHangup:
                CallManager.getCallManager().endCurrentCall();
                return;
            case R.id.toolbarVideoHangup:
                CallManager.getCallManager().endCurrentCall();
                return;
            case R.id.toolbarVideoPickMedia:
                pickSubstituteMedia();
                return;
            case R.id.toolbarVideoToggleCamera:
                // Camera switching is ignored while the camera is forbidden.
                if (!CallManager.getCallManager().isForbidCamera()) {
                    CallManager.getCallManager().toggleCamera();
                }
                return;
            case R.id.videoCall_SmallVideoView:
                if (CallManager.getCallManager().currentCallState() == CallManager.CallingState.CallingState_In_Calling) {
                    // Swapping is only allowed when both sides have something to show, since
                    // otherwise layoutInCallVideo puts the only visible stream in the big view
                    // whatever the flag says.
                    boolean localShown = !CallManager.getCallManager().isForbidCamera() || CallManager.getCallManager().hasSubstitute();
                    boolean remoteShown = !CallManager.getCallManager().isRemoteVideoMuted() || CallManager.getCallManager().isRemoteSubstitute();
                    if (localShown && remoteShown) {
                        this.smallVideoViewIsTarget = !this.smallVideoViewIsTarget;
                        // Relayout must come before placeSubstitutePreview, because
                        // layoutInCallVideo empties the containers that the substitute is then
                        // added to.
                        layoutInCallVideo();
                        placeSubstitutePreview();
                    }
                }
                return;
        }
    }

    /**
     * Sets the mute icon from CallManager's current local-mute state.
     */
    public void changeAudioMute() {
        if (CallManager.getCallManager().isMuteLocalAudio()) {
            binding.toolbarAudioMute.setImageResource(R.mipmap.call_mute_open);
        } else {
            binding.toolbarAudioMute.setImageResource(R.mipmap.call_mute_close);
        }
    }

    /**
     * Can be called from call callbacks after the screen closes, hence the guard. A forbidden
     * camera swaps the toggle button for the media-pick button.
     */
    public void refreshCameraPolicyUi() {
        if (isFinishing() || this.binding == null) {
            return;
        }
        // Only a video call counts as forbidden; on a voice call the toggle stays visible and the
        // pick button gone, inside a toolbar that is hidden anyway.
        boolean forbidden = CallManager.getCallManager().isVideo() && CallManager.getCallManager().isForbidCamera();
        binding.toolbarVideoToggleCamera.setVisibility(forbidden ? View.GONE : View.VISIBLE);
        binding.toolbarVideoPickMedia.setVisibility(forbidden ? View.VISIBLE : View.GONE);
        if (forbidden && !this.cameraForbidHintShown) {
            this.cameraForbidHintShown = true;
            ToastUtils.showShort(getString(R.string.call_camera_forbidden_hint));
        }
        layoutCurrentVideo();
    }

    /**
     * Public entry that re-lays all video surfaces from the current remote-video state.
     */
    public void applyRemoteVideoVisibility() {
        layoutCurrentVideo();
    }

    /**
     * Renderer surfaces are only rebuilt in the In_Calling state; in earlier states the big view
     * keeps the preview set by resetCallUI, while the substitute preview is re-placed in every
     * state.
     */
    private void layoutCurrentVideo() {
        if (isFinishing() || this.binding == null || !CallManager.getCallManager().isVideo()) {
            return;
        }
        if (CallManager.getCallManager().currentCallState() == CallManager.CallingState.CallingState_In_Calling) {
            layoutInCallVideo();
        }
        placeSubstitutePreview();
    }

    /**
     * Both substitute views are first detached, hidden and playback stopped, because a view can
     * belong to only one parent and addView throws if it is still attached elsewhere. Any error
     * from stopPlayback is swallowed so cleanup always continues.
     */
    private void placeSubstitutePreview() {
        detach(binding.videoCallSubstituteImage);
        binding.videoCallSubstituteImage.setVisibility(View.GONE);
        detach(binding.videoCallSubstituteVideo);
        try {
            binding.videoCallSubstituteVideo.stopPlayback();
        } catch (Exception e) {
        }
        binding.videoCallSubstituteVideo.setVisibility(View.GONE);
        // A substitute is only shown while the camera is forbidden and CallManager holds a
        // substitute; otherwise the views stay hidden and detached.
        if (!CallManager.getCallManager().isForbidCamera() || !CallManager.getCallManager().hasSubstitute()) {
            return;
        }
        ViewGroup localContainer = localPreviewContainer();
        // Null for the cancel and end states, so no substitute is shown there.
        if (localContainer == null) {
            return;
        }
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        if (CallManager.getCallManager().isSubstituteVideo()) {
            Uri uri = CallManager.getCallManager().getSubstituteUri();
            if (uri == null) {
                return;
            }
            binding.videoCallSubstituteVideo.setClickable(false);
            binding.videoCallSubstituteVideo.setFocusable(false);
            // As with the renderer surfaces, the video drawn in the small container must be a
            // media overlay to appear above the big one.
            binding.videoCallSubstituteVideo.setZOrderMediaOverlay(localContainer == binding.videoCallSmallVideoView);
            localContainer.addView(binding.videoCallSubstituteVideo, layoutParams);
            binding.videoCallSubstituteVideo.setVisibility(View.VISIBLE);
            // The listener is set before setVideoURI so it is in place when the video finishes
            // preparing: playback loops silently and is resized to the container's aspect ratio.
            binding.videoCallSubstituteVideo.setOnPreparedListener(mp -> {
                mp.setLooping(true);
                mp.setVolume(0.0f, 0.0f);
                fitMediaInWindow(binding.videoCallSubstituteVideo, localContainer, mp.getVideoWidth(), mp.getVideoHeight());
                mp.start();
            });
            binding.videoCallSubstituteVideo.setVideoURI(uri);
            return;
        }
        // For an image substitute a missing bitmap means nothing is shown.
        Bitmap b = CallManager.getCallManager().getSubstituteBitmap();
        if (b == null) {
            return;
        }
        binding.videoCallSubstituteImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
        binding.videoCallSubstituteImage.setAdjustViewBounds(true);
        binding.videoCallSubstituteImage.setClickable(false);
        localContainer.addView(binding.videoCallSubstituteImage, layoutParams);
        binding.videoCallSubstituteImage.setVisibility(View.VISIBLE);
        binding.videoCallSubstituteImage.setImageBitmap(b);
        fitMediaInWindow(binding.videoCallSubstituteImage, localContainer, b.getWidth(), b.getHeight());
    }

    // Scales the media view to fit inside the parent while keeping its aspect ratio, centered.
    private void fitMediaInWindow(View mediaView, ViewGroup parent, int mediaWidth, int mediaHeight) {
        // Zero or negative media sizes skip resizing, so the view keeps its MATCH_PARENT size.
        if (mediaWidth > 0 && mediaHeight > 0) {
            Runnable fit = () -> {
                int pw = parent.getWidth();
                int ph = parent.getHeight();
                // A parent still unmeasured after the posted run is left as is rather than given a
                // zero size.
                if (pw <= 0 || ph <= 0) {
                    return;
                }
                // The smaller ratio keeps both sides inside the parent. Example: a 1080x1920
                // parent and 1920x1080 media give min(0.5625, 1.78) = 0.5625, so the view becomes
                // 1080x608.
                float scale = Math.min(((float) pw) / mediaWidth, ((float) ph) / mediaHeight);
                // Each side is at least 2 pixels; the CENTER_IN_PARENT rule centres the view
                // within a RelativeLayout parent.
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(Math.max(2, Math.round(mediaWidth * scale)), Math.max(2, Math.round(mediaHeight * scale)));
                lp.addRule(RelativeLayout.CENTER_IN_PARENT);
                mediaView.setLayoutParams(lp);
            };
            // Before the first layout pass the parent reports zero size, so fitting is posted to
            // run after layout.
            if (parent.getWidth() > 0 && parent.getHeight() > 0) {
                fit.run();
            } else {
                parent.post(fit);
            }
        }
    }

    /**
     * Mirrors the local-container choice of layoutInCallVideo, so the substitute appears exactly
     * where the local camera would be.
     */
    private ViewGroup localPreviewContainer() {
        switch (CallManager.getCallManager().currentCallState()) {
            case CallingState_Init:
            case CallingState_Outgoing_Prepare:
            case CallingState_Outgoing_Calling:
            case CallingState_Incoming_Waiting:
            case CallingState_Incoming_Prepare:
                return binding.videoCallBigVideoView;
            case CallingState_In_Calling:
                // With no remote stream the local side owns the big view, whatever
                // smallVideoViewIsTarget says.
                if (!remoteShowsInCall()) {
                    return binding.videoCallBigVideoView;
                }
                return this.smallVideoViewIsTarget ? binding.videoCallBigVideoView : binding.videoCallSmallVideoView;
            default:
                return null;
        }
    }

    /**
     * Same remote-visibility test used when the small view is tapped.
     */
    private boolean remoteShowsInCall() {
        return !CallManager.getCallManager().isRemoteVideoMuted() || CallManager.getCallManager().isRemoteSubstitute();
    }

    /**
     * No-op when the view has no parent.
     */
    private void detach(View v) {
        if (v.getParent() instanceof ViewGroup) {
            ((ViewGroup) v.getParent()).removeView(v);
        }
    }

    private void pickSubstituteMedia() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*", "video/*"});
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        startActivityForResult(intent, REQUEST_PICK_CALL_MEDIA);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Canceled picks and results without a URI are ignored.
        if (requestCode != REQUEST_PICK_CALL_MEDIA || resultCode != RESULT_OK || data == null || data.getData() == null) {
            return;
        }
        Uri uri = data.getData();
        try {
            // A persistable read grant keeps the URI readable after this result; if the provider
            // refuses, the error is ignored and the URI is used with the temporary grant.
            getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } catch (Exception e) {
        }
        String type = getContentResolver().getType(uri);
        // A MIME type starting with "video" marks a video; any other known type, such as
        // image/png, counts as an image.
        boolean video = type != null && type.startsWith("video");
        // With no MIME type the file extension decides: for example a last segment "clip.MOV"
        // lowercases to ".mov" and counts as video, while anything unrecognised is treated as an
        // image.
        if (type == null) {
            String path = uri.getLastPathSegment();
            if (path != null) {
                String lower = path.toLowerCase();
                video = lower.endsWith(".mp4") || lower.endsWith(".3gp") || lower.endsWith(".mkv") || lower.endsWith(".webm") || lower.endsWith(".mov");
            }
        }
        CallManager.getCallManager().startSubstitute(this, uri, video);
    }
}
