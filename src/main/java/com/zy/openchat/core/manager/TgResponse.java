/*
 * Turns a server reply into flags, an error code, a message and typed data. Plain values in data
 * are unwrapped to Java types, while objects and arrays stay as Gson elements.
 */
package com.zy.openchat.core.manager;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

/** A server reply {code, msg, data}; code 0 is ok. An integral number in data arrives as a Long. */
public class TgResponse {
    public boolean ok;
    public int errCode;
    public String errMsg;
    public Object data;

    public static TgResponse from(JsonObject reply) {
        TgResponse response = new TgResponse();
        // A null reply gives errCode -1 with ok false, and errMsg and data stay null.
        if (reply == null) {
            response.errCode = -1;
            return response;
        }
        // A missing code counts as failure (-1); a JSON-null or absent msg becomes "".
        response.errCode = reply.has("code") ? reply.get("code").getAsInt() : -1;
        response.ok = response.errCode == 0;
        response.errMsg = reply.has("msg") && !reply.get("msg").isJsonNull() ? reply.get("msg").getAsString() : "";
        JsonElement data = reply.get("data");
        if (data != null && data.isJsonPrimitive()) {
            JsonPrimitive p = data.getAsJsonPrimitive();
            if (p.isBoolean()) {
                response.data = p.getAsBoolean();
            } else if (p.isNumber() && p.getAsDouble() == Math.rint(p.getAsDouble())) {
                response.data = p.getAsLong();
            } else if (p.isNumber()) {
                response.data = p.getAsDouble();
            } else {
                response.data = p.getAsString();
            }
        } else if (data != null && !data.isJsonNull()) {
            response.data = data;
        }
        return response;
    }
}
