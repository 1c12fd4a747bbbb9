/*
 * Describes one direct server endpoint parsed by Gson under several accepted key names, with a
 * check for a usable host and port and a stable id.
 */
package com.zy.openchat.core.model.config;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

public class TdlibEndpointConfig {

    public String id;

    @SerializedName(value = "host", alternate = {"ip", "server", "address"})
    public String host;

    @SerializedName(value = "port", alternate = {"target_port", "targetPort"})
    public int port = 15222;

    public boolean enabled = true;

    @SerializedName(value = "reportUrl", alternate = "report_url")
    public String reportUrl;

    public boolean isValid() {
        if (!enabled || TextUtils.isEmpty(host) || port <= 0 || port > 65535) {
            return false;
        }
        return true;
    }

    /**
     * Without an explicit id this falls back to "host:port", so host " h " and port 443 give
     * "h:443".
     */
    public String getEndpointId() {
        if (!TextUtils.isEmpty(id)) {
            return id.trim();
        }
        return (host == null ? "" : host.trim()) + ":" + port;
    }
}
