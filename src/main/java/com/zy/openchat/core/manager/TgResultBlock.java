/*
 * Callback for a request: either its reply arrives, or it times out.
 */
package com.zy.openchat.core.manager;

import com.google.gson.JsonObject;

import java.util.Map;

public interface TgResultBlock<T> {
    void onResult(Map<String, Object> request, JsonObject response, T obj);

    void onTimeout(Map<String, Object> request);
}
