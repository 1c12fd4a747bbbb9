package com.zy.openchat.core.model.message;

import com.google.gson.JsonObject;

/** A chat message as the server (or the local store) gives it. */
public class MessageInfo {
    public long id;
    public long chat_id;
    public long sender_user_id;
    public long date;
    public boolean is_local;
    public JsonObject content;
}
