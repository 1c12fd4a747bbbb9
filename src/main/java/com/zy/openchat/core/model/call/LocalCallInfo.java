/*
 * Adds this device's own call state, RTC token and timestamps to a server call. It overrides the
 * state and duration that the inherited done_jsonForMessage writes into the chat record.
 */
package com.zy.openchat.core.model.call;

import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/** The call this device takes part in, with its state and times (epoch seconds). */
public class LocalCallInfo extends RemoteCallInfo {
    public CallManager.CallingState callState = CallManager.CallingState.CallingState_None;
    public String rtcToken;
    public long callTime;
    public long incoming_join_time;
    public long startTime;
    public long endTime;
    public boolean isSendedLocalMsg;

    /** An incoming call, waiting for this user's answer since the invite's time. */
    public static LocalCallInfo callWithRemote(RemoteCallInfo remote) {
        LocalCallInfo info = new LocalCallInfo();
        info.callId = remote.callId;
        info.channelName = remote.channelName;
        info.from = remote.from;
        // Copied so later changes to this call's callees leave the remote object unchanged.
        info.to = new ArrayList<>(remote.to);
        info.chatId = remote.chatId;
        info.isVideo = remote.isVideo;
        info.isMeetingAV = remote.isMeetingAV;
        info.time = remote.time;
        // Falls back to the current time when the invite carries no positive time.
        info.callTime = remote.time > 0 ? remote.time : new Date().getTime() / 1000;
        info.callState = CallManager.CallingState.CallingState_Incoming_Waiting;
        return info;
    }

    /** mm:ss since the call connected. */
    public String displayCallTime() {
        // Shows 00:00 before the call connects, and clamps a start time that lies ahead of the
        // clock; 125 seconds gives "02:05".
        long seconds = startTime > 0 ? Math.max(0, new Date().getTime() / 1000 - startTime) : 0;
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }

    @Override
    String recordState() {
        // Strips the enum prefix, so CallingState_Incoming_Waiting becomes "Incoming_Waiting"; a
        // null state gives "".
        return callState == null ? "" : callState.name().replace("CallingState_", "");
    }

    @Override
    long duration() {
        // Zero unless both times are set in order; a start of 100 and an end of 160 give 60.
        return startTime > 0 && endTime >= startTime ? endTime - startTime : 0;
    }
}
