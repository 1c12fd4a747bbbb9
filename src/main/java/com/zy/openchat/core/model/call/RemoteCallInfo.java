package com.zy.openchat.core.model.call;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.zy.openchat.core.model.user.UserInfo;

/** A call as the server's call event carries it. */
public class RemoteCallInfo extends CallBaseInfo {
    /** An invite older than this many seconds is only recorded, not rung. */
    static final long INVITE_TIMEOUT_S = 30;

    public long callId;
    /** Epoch seconds at which the call was placed. */
    public long time;
    public boolean isTimeOut;

    public static RemoteCallInfo fromJson(JsonObject call) {
        RemoteCallInfo info = new RemoteCallInfo();
        info.callId = call.get("call_id").getAsLong();
        info.from = call.get("from").getAsLong();
        for (JsonElement to : call.getAsJsonArray("to")) {
            info.to.add(to.getAsLong());
        }
        info.chatId = call.get("chat_id").getAsLong();
        info.channelName = call.get("channel_name").getAsString();
        info.isVideo = call.get("is_video").getAsBoolean();
        info.isMeetingAV = call.get("is_meeting_av").getAsBoolean();
        info.time = call.get("time").getAsLong();
        info.isTimeOut = System.currentTimeMillis() / 1000 - info.time > INVITE_TIMEOUT_S;
        return info;
    }

    /** The chat that the call belongs to on this side: the caller's, unless this user placed it. */
    public long getRealChatId() {
        UserInfo me = UserInfo.getUserInfo();
        return me != null && from != me.id ? from : chatId;
    }

    /** The call record put into the chat. */
    public String done_jsonForMessage() {
        JsonObject record = new JsonObject();
        record.addProperty("type", "call");
        record.addProperty("call_id", callId);
        record.addProperty("from", from);
        record.addProperty("is_video", isVideo);
        record.addProperty("state", recordState());
        record.addProperty("duration", duration());
        return record.toString();
    }

    String recordState() {
        return "missed";
    }

    long duration() {
        return 0;
    }
}
