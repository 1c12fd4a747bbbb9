/*
 * Holds a fetched pool of direct endpoints and proxies together with versioning and selection
 * state. The validity checks scan the lists for at least one usable entry, and isExpired ages the
 * pool from fetchedAt against ttlSeconds. isNewerThan decides replacement by generation first and
 * then by fingerprint. The fingerprint covers the endpoints, plus the proxies and their server
 * hosts only when no endpoint is usable. containsPath matches path ids of the form proxyId:host
 * built from enabled, valid proxies.
 */
package com.zy.openchat.core.model.config;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class TdlibProxyPoolConfig {

    public boolean enabled = true;
    public long generation;

    @SerializedName(value = "updated_at", alternate = "updatedAt")
    public long updatedAt;

    public long ttlSeconds = 1800L;
    public String fingerprint = "";
    public String reportUrl = "";
    public List<TdlibEndpointConfig> endpoints = new ArrayList<>();
    public List<TdlibProxyConfig> proxies = new ArrayList<>();
    public String currentProxyId;
    public String currentPathId;
    public String lastSuccessProxyId;
    public boolean fromDefaultFallback;
    public long fetchedAt;

    /**
     * A disabled pool reports no usable endpoints even when the list holds valid ones.
     */
    public boolean hasValidEndpoints() {
        if (!enabled || endpoints == null || endpoints.isEmpty()) {
            return false;
        }
        for (TdlibEndpointConfig endpoint : endpoints) {
            if (endpoint != null && endpoint.isValid()) {
                return true;
            }
        }
        return false;
    }

    public boolean hasValidProxies() {
        if (!enabled || proxies == null || proxies.isEmpty()) {
            return false;
        }
        for (TdlibProxyConfig proxy : proxies) {
            if (proxy != null && proxy.isEnabled() && proxy.isValid()) {
                return true;
            }
        }
        return false;
    }

    /**
     * The pool never expires while ttlSeconds or fetchedAt is 0. With the default 1800 s, it
     * expires once more than 1,800,000 ms have passed since fetchedAt.
     */
    public boolean isExpired() {
        return ttlSeconds > 0L && fetchedAt > 0L && System.currentTimeMillis() - fetchedAt > ttlSeconds * 1000L;
    }

    /**
     * Matches against getProxyId, so a proxy without an explicit id is found by its
     * server:port:type form.
     */
    public TdlibProxyConfig findProxyById(String proxyId) {
        if (TextUtils.isEmpty(proxyId) || proxies == null) {
            return null;
        }
        for (TdlibProxyConfig proxy : proxies) {
            if (proxy != null && TextUtils.equals(proxy.getProxyId(), proxyId)) {
                return proxy;
            }
        }
        return null;
    }

    /**
     * A strictly higher generation wins when both generations are positive. Otherwise any
     * fingerprint difference counts as newer, so generation 3 against generation 5 still returns
     * true when the fingerprints differ.
     */
    public boolean isNewerThan(TdlibProxyPoolConfig other) {
        if (other == null) {
            return true;
        }
        if (generation > 0L && other.generation > 0L && generation > other.generation) {
            return true;
        }
        // A stored fingerprint takes precedence; an empty one is replaced by the computed value.
        String left = TextUtils.isEmpty(fingerprint) ? computeFingerprint() : fingerprint;
        String right = TextUtils.isEmpty(other.fingerprint) ? other.computeFingerprint() : other.fingerprint;
        return !TextUtils.equals(left, right);
    }

    public String computeFingerprint() {
        // The format is the generation and a pipe, then "id,host,port;" per endpoint and, when
        // proxies are included, "id,server,port,targetPort[,host...];" per proxy.
        StringBuilder builder = new StringBuilder();
        builder.append(generation).append('|');
        if (endpoints != null) {
            for (TdlibEndpointConfig endpoint : endpoints) {
                if (endpoint == null) {
                    continue;
                }
                builder.append(endpoint.getEndpointId()).append(',')
                        .append(endpoint.host == null ? "" : endpoint.host.trim()).append(',')
                        .append(endpoint.port).append(';');
            }
        }
        // Proxies enter the fingerprint only when no endpoint is usable, and that includes a
        // disabled pool, since hasValidEndpoints checks enabled.
        if (!hasValidEndpoints() && proxies != null) {
            for (TdlibProxyConfig proxy : proxies) {
                if (proxy == null) {
                    continue;
                }
                builder.append(proxy.getProxyId()).append(',')
                        .append(proxy.server == null ? "" : proxy.server.trim()).append(',')
                        .append(proxy.port).append(',')
                        .append(proxy.getTargetPort());
                String[] serverHosts = proxy.getValidServerHosts();
                if (serverHosts != null) {
                    for (String host : serverHosts) {
                        builder.append(',').append(host);
                    }
                }
                builder.append(';');
            }
        }
        return builder.toString();
    }

    /**
     * A path id is a proxy id, a colon and one of its server hosts, so "p1:h2" matches proxy p1
     * when it lists host h2. Disabled, invalid or hostless proxies never match.
     */
    public boolean containsPath(String pathId) {
        if (TextUtils.isEmpty(pathId) || proxies == null) {
            return false;
        }
        for (TdlibProxyConfig proxy : proxies) {
            if (proxy == null || !proxy.isEnabled() || !proxy.isValid()) {
                continue;
            }
            String[] serverHosts = proxy.getValidServerHosts();
            if (serverHosts == null) {
                continue;
            }
            for (String host : serverHosts) {
                String candidate = proxy.getProxyId() + ":" + host;
                if (TextUtils.equals(pathId, candidate)) {
                    return true;
                }
            }
        }
        return false;
    }
}
