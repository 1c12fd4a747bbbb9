/*
 * Runs CallManager through whole calls against the test server and provides the static helpers
 * that CallScreenTest also uses. Bob's side of the signaling goes through RawPeer connections on
 * the server's first TCP port. RtcEngine.farSide() is the media double, through which Bob joins,
 * sends stream messages or mutes video. Timeouts are reached by lowering callTime or
 * incoming_join_time on the live call record that current() reads by reflection, so the real
 * seconds never pass. endCall ends any call left over after each test, because the manager is
 * shared.
 */
package com.zy.openchat.core.model.call;

import android.app.AlertDialog;
import android.net.Uri;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.ja.openchat.R;
import com.ja.openchat.testing.RawPeer;
import com.ja.openchat.testing.TestServer;
import com.ja.openchat.testing.WithServer;
import com.ja.openchat.ui.MainActivity;
import com.zy.openchat.core.manager.TelegramManager;
import com.zy.openchat.core.manager.TgResultBlock;
import com.zy.openchat.core.model.message.MessageInfo;
import com.zy.openchat.core.model.user.UserInfo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import io.agora.rtc.RtcEngine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CallTest extends WithServer {
    /**
     * Fixed user ids known to the test server. The app is signed in as ALICE, since Bob's calls go
     * to ALICE and her forbid_camera flag reaches the manager. A call to CAROL is expected to end
     * with the blocked toast.
     */
    static final long ALICE = 10001;
    static final long BOB = 10002;
    static final long CAROL = 10003;

    /**
     * Same cleanup as in CallScreenTest, with 500 ms to let the hang-up settle.
     */
    @After
    public void endCall() {
        if (CallManager.getCallManager().isInCalling()) {
            CallManager.getCallManager().endCurrentCall();
        }
        TestServer.runFor(500);
    }

    static CallManager manager() {
        return CallManager.getCallManager();
    }

    /**
     * Reads the private curCallInfo by reflection so tests can inspect and alter the live call
     * record. Reflection errors become an unchecked IllegalStateException, which lets the helper
     * be used inside await lambdas.
     */
    static LocalCallInfo current() {
        try {
            Field field = CallManager.class.getDeclaredField("curCallInfo");
            field.setAccessible(true);
            return (LocalCallInfo) field.get(manager());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Builds a UserInfo that carries only the id, which is all the calls here are given.
     */
    static UserInfo user(long id) {
        UserInfo user = new UserInfo();
        user.id = id;
        return user;
    }

    /**
     * Polls up to 10 s for the state and labels the wait with the state's name.
     */
    static void awaitState(CallManager.CallingState state) {
        TestServer.await(state.name(), 10000, () -> manager().currentCallState() == state);
    }

    /**
     * Waits for the server to be ready before building and setting up MainActivity.
     */
    static MainActivity launcher() {
        TestServer.awaitReady();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Bob places a call to Alice through the server; returns the call id. */
    static long bobCallsAlice(boolean video) throws Exception {
        // try-with-resources closes Bob's connection once the reply arrives. The call id is read
        // from the reply's data field.
        try (RawPeer bob = new RawPeer(TestServer.tcpPorts[0], BOB)) {
            JsonObject p = new JsonObject();
            // nanoTime gives each of Bob's calls its own channel name within a run.
            p.addProperty("channel_name", "bob-" + System.nanoTime());
            JsonArray to = new JsonArray();
            to.add(ALICE);
            p.add("to", to);
            p.addProperty("chat_id", ALICE);
            p.addProperty("is_video", video);
            p.addProperty("is_meeting_av", false);
            return bob.custom("call.create", p).get("data").getAsLong();
        }
    }

    /**
     * Sends a call-control method such as call.stop or call.cancel as Bob for the given call, and
     * requires reply code 0.
     */
    static void bobSays(String method, long callId) throws Exception {
        try (RawPeer bob = new RawPeer(TestServer.tcpPorts[0], BOB)) {
            JsonObject p = new JsonObject();
            p.addProperty("call_id", callId);
            assertEquals(0, bob.custom(method, p).get("code").getAsInt());
        }
    }

    /**
     * Turns the callback-based history fetch into a blocking call. The callback stores the list in
     * a one-slot array, which the anonymous class can write to, and the test polls for up to 10 s
     * until the slot is filled. The timeout callback leaves the slot empty, so the wait then
     * fails.
     */
    static List<MessageInfo> history(long chatId) {
        final Object[] result = new Object[1];
        TelegramManager.getTelegramManager().fetchChatHistoryWithRetry(RuntimeEnvironment.getApplication(), chatId, 0, 0, 50, 1,
                new TgResultBlock<List<MessageInfo>>() {
                    @Override
                    public void onResult(Map<String, Object> request, JsonObject response, List<MessageInfo> obj) {
                        result[0] = obj;
                    }

                    @Override
                    public void onTimeout(Map<String, Object> request) {
                    }
                });
        TestServer.await("history", 10000, () -> result[0] != null);
        // The slot is typed Object, so reading it back needs an unchecked cast.
        @SuppressWarnings("unchecked")
        List<MessageInfo> list = (List<MessageInfo>) result[0];
        return list;
    }

    @Test
    public void placingACall() throws Exception {
        MainActivity activity = launcher();
        // Called without a video flag, startC2CNewCall shows a two-item choice. Item 0 is the
        // video call, and clicking it starts a video call.
        CallManager.startC2CNewCall(activity, user(BOB));
        AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(2, choice.getListView().getCount());
        assertEquals(activity.getString(R.string.video_call_text), choice.getListView().getItemAtPosition(0));
        shadowOf(choice.getListView()).performItemClick(0);

        awaitState(CallManager.CallingState.CallingState_Outgoing_Calling);
        LocalCallInfo call = current();
        assertTrue(call.isVideo);
        assertTrue(call.callId > 0);
        // The call record is expected to carry a 64-character RTC token.
        assertEquals(64, call.rtcToken.length());
        // The far side is on the same channel and rings until Bob joins. Joining stops the ringing
        // and sets startTime.
        assertEquals(call.channelName, RtcEngine.farSide().channel());
        assertTrue(RtcEngine.farSide().ringing());

        RtcEngine.farSide().join((int) BOB);
        awaitState(CallManager.CallingState.CallingState_In_Calling);
        assertFalse(RtcEngine.farSide().ringing());
        assertTrue(call.startTime > 0);
    }

    @Test
    public void aCalleeWhoBlockedTheCallerGets501() {
        MainActivity activity = launcher();
        CallManager.startC2CNewCall(activity, user(CAROL), true);
        // The call never reaches Outgoing_Calling. It ends in Outgoing_Prepare_error, and the
        // toast says the video call is blocked.
        awaitState(CallManager.CallingState.CallingState_Outgoing_Prepare_error);
        assertEquals(activity.getString(R.string.black_not_call_video), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void receivingACall() throws Exception {
        launcher();
        long callId = bobCallsAlice(false);
        awaitState(CallManager.CallingState.CallingState_Incoming_Waiting);
        assertEquals(callId, current().callId);
        assertTrue(manager().isIncoming());
        // For an incoming call the app starts the call screen by itself. peek leaves the intent in
        // the queue.
        TestServer.await("the call screen", 5000, () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);

        manager().acceptNewCall();
        TestServer.await("joined", 10000, () -> current().incoming_join_time > 0);
        RtcEngine.farSide().join((int) BOB);
        awaitState(CallManager.CallingState.CallingState_In_Calling);
        // Answering leaves local audio unmuted on the far side.
        assertFalse(RtcEngine.farSide().localAudioMuted());

        // Bob stopping the call ends it on Alice's side with the other-side-ended toast for voice
        // calls.
        bobSays("call.stop", callId);
        awaitState(CallManager.CallingState.CallingState_Call_End);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.other_end_voice_call), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aRemoteCancelEndsAnIncomingCall() throws Exception {
        launcher();
        long callId = bobCallsAlice(true);
        awaitState(CallManager.CallingState.CallingState_Incoming_Waiting);
        bobSays("call.cancel", callId);
        // A cancel before the answer gives C2C_Canceled, and the toast is the video variant
        // because the call was made with video on.
        awaitState(CallManager.CallingState.CallingState_C2C_Canceled);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.other_cancle_video_call), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void endingACallPutsOneRecordIntoTheChat() throws Exception {
        MainActivity activity = launcher();
        CallManager.startC2CNewCall(activity, user(BOB), false);
        awaitState(CallManager.CallingState.CallingState_Outgoing_Calling);
        RtcEngine.farSide().join((int) BOB);
        awaitState(CallManager.CallingState.CallingState_In_Calling);
        long callId = current().callId;
        manager().endCurrentCall();
        assertEquals(CallManager.CallingState.CallingState_Call_End, manager().currentCallState());
        // A second endCurrentCall on an ended call must not add another record; the count below
        // checks this.
        manager().endCurrentCall();

        int records = 0;
        for (MessageInfo message : history(BOB)) {
            // A record is a local message whose data text carries this call id. Every such record
            // must be in the Call_End state, and exactly one is allowed.
            if (message.is_local && message.content.get("data").getAsString().contains("\"call_id\":" + callId)) {
                records++;
                assertTrue(message.content.get("data").getAsString().contains("\"state\":\"Call_End\""));
            }
        }
        assertEquals(1, records);
    }

    @Test
    public void callsTimeOutAfter30Seconds() throws Exception {
        MainActivity activity = launcher();
        CallManager.startC2CNewCall(activity, user(BOB), false);
        awaitState(CallManager.CallingState.CallingState_Outgoing_Calling);
        // Lowering callTime by 25 makes the invite 25 s older. After 1.5 s more it is about 26.5 s
        // old, under the 30 s limit, so it still rings. Another 6 puts it past 31 s, and it times
        // out with the no-response toast.
        current().callTime -= 25;
        TestServer.runFor(1500);
        assertEquals(CallManager.CallingState.CallingState_Outgoing_Calling, manager().currentCallState());
        current().callTime -= 6;
        awaitState(CallManager.CallingState.CallingState_Canceled_2_Timeout);
        assertEquals(activity.getString(R.string.phone_stats_unresponse), ShadowToast.getTextOfLatestToast());

        // An invite waits 30 s for the answer; once accepted and joined, the peer has 3 s from the join.
        bobCallsAlice(false);
        awaitState(CallManager.CallingState.CallingState_Incoming_Waiting);
        // The invite is made 20 s old before Alice accepts, which leaves it within the 30 s wait.
        current().callTime -= 20;
        manager().acceptNewCall();
        TestServer.await("joined", 10000, () -> current().incoming_join_time > 0);
        TestServer.runFor(1000);
        // One second after the join the state is still Incoming_Prepare, inside the 3 s window.
        // Lowering incoming_join_time by 4 puts the join about 5 s back, so the call times out
        // with the answer-timeout toast.
        assertEquals(CallManager.CallingState.CallingState_Incoming_Prepare, manager().currentCallState());
        current().incoming_join_time -= 4;
        awaitState(CallManager.CallingState.CallingState_Canceled_2_Timeout);
        assertEquals(activity.getString(R.string.answer_timeout), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void inCallControlsAndTheSubstitute() throws Exception {
        MainActivity activity = launcher();
        CallManager.startC2CNewCall(activity, user(BOB), true);
        awaitState(CallManager.CallingState.CallingState_Outgoing_Calling);
        // A mute chosen while it rings holds once the peer answers.
        manager().muteLocalAudio();
        RtcEngine.farSide().join((int) BOB);
        awaitState(CallManager.CallingState.CallingState_In_Calling);
        assertTrue(RtcEngine.farSide().localAudioMuted());
        // A second muteLocalAudio call turns the mute off, so the method toggles.
        manager().muteLocalAudio();
        assertFalse(RtcEngine.farSide().localAudioMuted());
        // Setting the negation of the current value flips the speaker. The assertion shows that
        // the speaker was on during this video call.
        manager().enableSpeaker(!manager().isEnableSpeaker());
        assertFalse(manager().isEnableSpeaker());
        manager().toggleCamera();
        // The far side counts camera switches; one toggle reads as 1 and leaves local video
        // unmuted.
        assertEquals(1, RtcEngine.farSide().cameraSwitches());
        assertFalse(RtcEngine.farSide().localVideoMuted());
        manager().endCurrentCall();

        // With the camera forbidden by the server, a picked image stands in for it.
        server.updateUser(ALICE, "forbid_camera", "true");
        // The second call starts after the flag is set, so isForbidCamera is true and local video
        // stays muted after Bob joins.
        CallManager.startC2CNewCall(activity, user(BOB), true);
        awaitState(CallManager.CallingState.CallingState_Outgoing_Calling);
        assertTrue(manager().isForbidCamera());
        RtcEngine.farSide().join((int) BOB);
        awaitState(CallManager.CallingState.CallingState_In_Calling);
        assertTrue(RtcEngine.farSide().localVideoMuted());
        // Even with the camera forbidden, the toggle reaches the far side, whose count again reads
        // 1 on this call.
        manager().toggleCamera();
        assertEquals(1, RtcEngine.farSide().cameraSwitches());

        File picked = File.createTempFile("substitute", ".png");
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", picked);
        // Starts the substitute from a 64 by 48 PNG and waits up to 5 s for hasSubstitute.
        manager().startSubstitute(activity, Uri.fromFile(picked), false);
        TestServer.await("the substitute", 5000, () -> manager().hasSubstitute());
        // With the substitute in place, local video is unmuted and frames reach the far side. A
        // stream message announces the substitute together with the image's 64 by 48 size.
        assertFalse(RtcEngine.farSide().localVideoMuted());
        TestServer.await("frames", 5000, () -> RtcEngine.farSide().framesReceived() > 2);
        assertTrue(RtcEngine.farSide().streamMessages().contains("{\"substitute\":true,\"width\":64,\"height\":48}"));
        // Clears the flag so later tests call with the camera allowed.
        server.updateUser(ALICE, "forbid_camera", "false");
    }

    @Test
    public void remoteSubstituteMessages() throws Exception {
        MainActivity activity = launcher();
        CallManager.startC2CNewCall(activity, user(BOB), true);
        awaitState(CallManager.CallingState.CallingState_Outgoing_Calling);
        RtcEngine.farSide().join((int) BOB);
        awaitState(CallManager.CallingState.CallingState_In_Calling);
        // Bob's substitute message with a 640 by 360 size sets the remote substitute flag and that
        // content size.
        RtcEngine.farSide().sendStreamMessage((int) BOB, "{\"substitute\":true,\"width\":640,\"height\":360}");
        TestServer.await("the remote substitute", 3000, () -> manager().isRemoteSubstitute());
        assertEquals(640, manager().getRemoteContentWidth());
        // Neither the text that is not JSON nor the message with substitute set to false changes
        // the stored size: a second later the height still reads 360.
        RtcEngine.farSide().sendStreamMessage((int) BOB, "not json");
        RtcEngine.farSide().sendStreamMessage((int) BOB, "{\"substitute\":false,\"width\":1,\"height\":1}");
        TestServer.runFor(1000);
        assertEquals(360, manager().getRemoteContentHeight());
        // substitute true with a zero width and height clears the remote substitute flag.
        RtcEngine.farSide().sendStreamMessage((int) BOB, "{\"substitute\":true,\"width\":0,\"height\":0}");
        TestServer.await("the substitute cleared", 3000, () -> !manager().isRemoteSubstitute());

        // A short mute is not shown; one that lasts is.
        RtcEngine.farSide().muteVideo((int) BOB, true);
        // A mute undone at once is not reported, even after 1 s. A mute left on is reported within
        // 3 s.
        RtcEngine.farSide().muteVideo((int) BOB, false);
        TestServer.runFor(1000);
        assertFalse(manager().isRemoteVideoMuted());
        RtcEngine.farSide().muteVideo((int) BOB, true);
        TestServer.await("the remote video hidden", 3000, () -> manager().isRemoteVideoMuted());
    }
}
