/*
 * Describes one proxy from the pool config plus its changing runtime health state. Gson fills the
 * basic fields under several accepted key names. getType, getProxyId, getTargetPort and
 * getValidServerHosts normalise those fields. markFailure puts the proxy into a 30 second cooldown
 * and markSuccess clears it, and isAvailableNow requires enabled, valid and not cooling down.
 */
package com.zy.openchat.core.model.config;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class TdlibProxyConfig {

    public static final String TYPE_MTPROTO = "mtproto";
    public static final long DEFAULT_COOLDOWN_MS = 30_000L;
    public static final int DEFAULT_TARGET_PORT = 15222;

    // 基础字段
    public String type = TYPE_MTPROTO;
    public String server;
    public int port;
    public String secret;
    public String username;
    public String password;
    public boolean enabled;
    public String id;
    public int weight = 1;
    public int priority;
    @SerializedName(value = "reportUrl", alternate = "report_url")
    public String reportUrl;
    @SerializedName(value = "ServerHosts", alternate = {"serverHosts", "server_hosts"})
    public String[] serverHosts;
    @SerializedName(value = "target_port", alternate = "targetPort")
    public int targetPort;

    // 运行时状态字段
    public int failCount;
    public long lastSuccessAt;
    public long lastFailureAt;
    public long cooldownUntil;
    public String lastError;

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Every type needs enabled, a server and a port from 1 to 65535; the mtproto type also needs a
     * secret.
     */
    public boolean isValid() {
        if (!enabled || TextUtils.isEmpty(server) || port <= 0 || port > 65535) {
            return false;
        }
        if (TYPE_MTPROTO.equalsIgnoreCase(getType()) && TextUtils.isEmpty(secret)) {
            return false;
        }
        return true;
    }

    /**
     * A missing type counts as mtproto, and " MTProto " normalises to "mtproto".
     */
    public String getType() {
        if (TextUtils.isEmpty(type)) {
            return TYPE_MTPROTO;
        }
        return type.trim().toLowerCase();
    }

    /**
     * The fallback id joins the trimmed server, the port and the type, for example
     * "s:443:mtproto"; pool lookups and path ids use this value.
     */
    public String getProxyId() {
        if (!TextUtils.isEmpty(id)) {
            return id.trim();
        }
        return (server == null ? "" : server.trim()) + ":" + port + ":" + getType();
    }

    public boolean isAvailableNow() {
        return isEnabled() && isValid() && !isInCooldown();
    }

    public boolean isInCooldown() {
        return cooldownUntil > System.currentTimeMillis();
    }

    public void markSuccess() {
        failCount = 0;
        cooldownUntil = 0L;
        lastError = "";
        lastSuccessAt = System.currentTimeMillis();
    }

    /**
     * Each failure restarts the cooldown from now, so a failure at time T blocks the proxy until T
     * + 30000 ms. failCount keeps rising until markSuccess resets it.
     */
    public void markFailure(String error) {
        failCount += 1;
        lastError = error == null ? "" : error;
        lastFailureAt = System.currentTimeMillis();
        cooldownUntil = lastFailureAt + DEFAULT_COOLDOWN_MS;
    }

    /**
     * An unset or out-of-range target port falls back to 15222.
     */
    public int getTargetPort() {
        return targetPort > 0 && targetPort <= 65535 ? targetPort : DEFAULT_TARGET_PORT;
    }

    /**
     * Returns the trimmed, non-blank hosts, or null rather than an empty array, so callers only
     * need a null check.
     */
    public String[] getValidServerHosts() {
        if (serverHosts == null || serverHosts.length == 0) {
            return null;
        }
        List<String> out = new ArrayList<>();
        for (String host : serverHosts) {
            if (TextUtils.isEmpty(host)) {
                continue;
            }
            String cleaned = host.trim();
            if (!TextUtils.isEmpty(cleaned)) {
                out.add(cleaned);
            }
        }
        if (out.isEmpty()) {
            return null;
        }
        String[] result = new String[out.size()];
        return out.toArray(result);
    }
}
