/*
 * Drives the call screen under Robolectric against the test server and the RtcEngine far-side
 * double, checking that its layouts, texts, icons and toasts follow the CallManager state. Each
 * test starts a call, either outgoing through CallManager.startC2CNewCall or incoming through
 * CallTest.bobCallsAlice. It then takes the activity that the app queued on the application and
 * builds it with openCallScreen. The tests wait for states with the shared CallTest helpers. The
 * CallManager singleton outlives each test, so endCall ends any call still running before the next
 * test starts.
 */
package com.zy.openchat.core.model.call;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.ja.openchat.R;
import com.ja.openchat.testing.TestServer;
import com.ja.openchat.testing.WithServer;
import com.ja.openchat.ui.MainActivity;
import com.ja.openchat.ui.chat.call.C2CCallActivity;
import com.yhao.floatwindow.FloatWindow;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import io.agora.rtc.RtcEngine;

import static com.zy.openchat.core.model.call.CallTest.BOB;
import static com.zy.openchat.core.model.call.CallTest.awaitState;
import static com.zy.openchat.core.model.call.CallTest.launcher;
import static com.zy.openchat.core.model.call.CallTest.manager;
import static com.zy.openchat.core.model.call.CallTest.user;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CallScreenTest extends WithServer {

    /**
     * Runs after every test so that a call left open by a failed or unfinished test does not carry
     * into the next test through the shared manager. The 300 ms run gives the hang-up time to go
     * through before the next setup.
     */
    @After
    public void endCall() {
        if (manager().isInCalling()) {
            manager().endCurrentCall();
        }
        TestServer.runFor(300);
    }

    /**
     * Takes the next activity the application started, asserts that it is C2CCallActivity, and
     * builds that activity from the same intent so the screen gets the extras the call manager put
     * in it. setup takes it through create, start and resume. If no activity was started yet,
     * getComponent fails on the null intent.
     */
    private static ActivityController<C2CCallActivity> openCallScreen() {
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(C2CCallActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(C2CCallActivity.class, started).setup();
    }

    /**
     * Casts to TextView, so the id must name a text view.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Only VISIBLE counts as shown; INVISIBLE and GONE both read as hidden.
     */
    private static boolean shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void theCallScreenFollowsTheCallStates() throws Exception {
        MainActivity activity = launcher();
        CallManager.startC2CNewCall(activity, user(BOB), true);
        C2CCallActivity screen = openCallScreen().get();
        awaitState(CallManager.CallingState.CallingState_Outgoing_Calling);
        // Gives the screen 300 ms after the state change before its views are read.
        TestServer.runFor(300);
        assertTrue(shown(screen, R.id.videoCallLayout));
        assertTrue(shown(screen, R.id.toolbarVideoLayout));
        assertEquals(screen.getString(R.string.phone_stats_accept_yaoqing), text(screen, R.id.videoCall_StateText));
        // The peer's display name is polled for up to 5 s instead of being read once.
        TestServer.await("the peer's name", 5000, () -> "Bob Li".equals(text(screen, R.id.videoCall_DisplaynameText)));

        // The far side joining under Bob's id is what moves the call to In_Calling.
        RtcEngine.farSide().join((int) BOB);
        awaitState(CallManager.CallingState.CallingState_In_Calling);
        // When the call connects, the state text becomes a timer. The pattern only accepts 00:00
        // to 00:09, so this check must land within the first ten seconds of the call.
        TestServer.await("the call time", 3000, () -> text(screen, R.id.videoCall_StateText).matches("00:0\\d"));
        screen.findViewById(R.id.toolbarVideoHangup).performClick();
        // The hang-up sets Call_End before any wait, but the screen only finishes after the 200 ms
        // that follow.
        assertEquals(CallManager.CallingState.CallingState_Call_End, manager().currentCallState());
        TestServer.runFor(200);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void anIncomingVoiceCallIsAnsweredFromItsScreen() throws Exception {
        launcher();
        CallTest.bobCallsAlice(false);
        awaitState(CallManager.CallingState.CallingState_Incoming_Waiting);
        // The screen is built only after Incoming_Waiting is reached, so it opens on the incoming
        // layout with its accept toolbar.
        C2CCallActivity screen = openCallScreen().get();
        assertTrue(shown(screen, R.id.voiceCallLayout));
        assertTrue(shown(screen, R.id.toolbarIncomingLayout));
        assertEquals(screen.getString(R.string.phone_stats_voice_yaoqing), text(screen, R.id.voiceCall_StateText));
        screen.findViewById(R.id.toolbarIncomingAccept).performClick();
        // Accepting switches to Incoming_Prepare and the preparing text in the same click, with no
        // wait.
        assertEquals(CallManager.CallingState.CallingState_Incoming_Prepare, manager().currentCallState());
        assertEquals(screen.getString(R.string.phone_stats_voice_preparing), text(screen, R.id.voiceCall_StateText));
        // Bob joins only after incoming_join_time becomes positive, which happens once the local
        // side has joined the channel.
        TestServer.await("joined", 10000, () -> CallTest.current().incoming_join_time > 0);
        RtcEngine.farSide().join((int) BOB);
        awaitState(CallManager.CallingState.CallingState_In_Calling);
        TestServer.runFor(200);
        assertTrue(shown(screen, R.id.toolbarAudioLayout));

        screen.findViewById(R.id.toolbarAudioMute).performClick();
        assertTrue(manager().isMuteLocalAudio());
        // The icon is identified by the resource id it was created from: call_mute_open once mute
        // is on.
        assertEquals(R.mipmap.call_mute_open, shadowOf(((android.widget.ImageView) screen.findViewById(R.id.toolbarAudioMute)).getDrawable()).getCreatedFromResId());
        screen.findViewById(R.id.toolbarAudioSpeaker).performClick();
        // Waits 300 ms after the speaker tap before checking that the icon shows
        // call_speaker_open.
        TestServer.runFor(300);
        assertEquals(R.mipmap.call_speaker_open, shadowOf(((android.widget.ImageView) screen.findViewById(R.id.toolbarAudioSpeaker)).getDrawable()).getCreatedFromResId());

        // With a headset in, the speaker can't be switched.
        shadowOf((AudioManager) screen.getSystemService(Context.AUDIO_SERVICE))
                .addOutputDevice(AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_WIRED_HEADSET).build(), false);
        // With the wired headset registered, tapping the speaker shows the headset toast and
        // disables the button instead of switching output.
        screen.findViewById(R.id.toolbarAudioSpeaker).performClick();
        assertEquals(screen.getString(R.string.phone_stats_headset), ShadowToast.getTextOfLatestToast());
        assertFalse(screen.findViewById(R.id.toolbarAudioSpeaker).isEnabled());
    }

    @Test
    public void aSubstitutePickedOnTheScreenStandsInForTheForbiddenCamera() throws Exception {
        // Sets the flag on the server before the app starts, so the first call already sees the
        // camera as forbidden.
        server.updateUser(CallTest.ALICE, "forbid_camera", "true");
        MainActivity activity = launcher();
        CallManager.startC2CNewCall(activity, user(BOB), true);
        C2CCallActivity screen = openCallScreen().get();
        awaitState(CallManager.CallingState.CallingState_Outgoing_Calling);
        TestServer.runFor(300);
        // With the camera forbidden, the pick-media button replaces the camera toggle, and the
        // hint toast is shown.
        assertTrue(shown(screen, R.id.toolbarVideoPickMedia));
        assertFalse(shown(screen, R.id.toolbarVideoToggleCamera));
        assertEquals(screen.getString(R.string.call_camera_forbidden_hint), ShadowToast.getTextOfLatestToast());

        // The preview view is detached and moved between containers: it is taken from the binding.
        View image = androidx.databinding.DataBindingUtil.<com.ja.openchat.databinding.ActivityC2cCallBinding>findBinding(
                screen.findViewById(R.id.bkImageView)).videoCallSubstituteImage;
        // The pick button starts an ACTION_OPEN_DOCUMENT request for a result. The test answers it
        // with a 64 by 48 PNG written to a temp file.
        screen.findViewById(R.id.toolbarVideoPickMedia).performClick();
        Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        File picked = File.createTempFile("picked", ".png");
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", picked);
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        // The preview counts only when it is visible and has been moved under the big video view.
        TestServer.await("the substitute preview", 5000, () -> image.getVisibility() == View.VISIBLE
                && image.getParent() == screen.findViewById(R.id.videoCall_BigVideoView));
        // Turns the flag back off so later tests place calls with the camera allowed.
        server.updateUser(CallTest.ALICE, "forbid_camera", "false");
    }

    @Test
    public void leavingTheScreenDuringACallShowsTheFloatingWindow() throws Exception {
        MainActivity activity = launcher();
        CallManager.startC2CNewCall(activity, user(BOB), false);
        ActivityController<C2CCallActivity> screen = openCallScreen();
        awaitState(CallManager.CallingState.CallingState_Outgoing_Calling);
        // Back is pressed, and then the controller drives the lifecycle down to destroy.
        screen.get().findViewById(R.id.iv_bar_back).performClick();
        screen.pause().stop().destroy();
        // After the screen is gone during an outgoing call, the floating window must be showing,
        // with the waiting-for-answer text.
        assertTrue(FloatWindow.get().isShowing());
        TextView state = FloatWindow.get().getView().findViewById(R.id.text);
        assertEquals(activity.getString(R.string.waiting_answer), state.getText().toString());

        // A tap on the window's root view starts the call screen again.
        FloatWindow.get().getView().findViewById(R.id.rootView).performClick();
        assertEquals(C2CCallActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
        manager().endCurrentCall();
        // Ending the call removes the window, so FloatWindow.get() returns null.
        assertEquals(null, FloatWindow.get());
    }
}
