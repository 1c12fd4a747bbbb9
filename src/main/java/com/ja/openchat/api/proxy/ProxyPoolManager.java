/*
 * Manages the endpoint pool that TelegramManager stores. prepareProxyPool seeds a pool from the
 * configured host and ports when no valid one is saved, fetchRemotePool reads a pool from the pool
 * URL and only returns it, leaving any saving to the caller, and getCurrentServerHosts lists the
 * distinct hosts of the saved pool.
 */
package com.ja.openchat.api.proxy;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.zy.openchat.Constants;
import com.zy.openchat.core.manager.TelegramManager;
import com.zy.openchat.core.model.config.TdlibEndpointConfig;
import com.zy.openchat.core.model.config.TdlibProxyPoolConfig;

import java.util.ArrayList;
import java.util.List;

/** The pool of server endpoints: the default one from the settings, and the one the server gives. */
public class ProxyPoolManager {
    private static final String TAG = "ProxyPoolManager";
    private static final ProxyPoolManager instance = new ProxyPoolManager();

    public static ProxyPoolManager getInstance() {
        return instance;
    }

    /** Saves the default pool of the settings when no valid pool is saved. */
    public void prepareProxyPool() {
        TdlibProxyPoolConfig saved = TelegramManager.getTelegramManager().getTdlibProxyPoolConfig();
        // A saved pool with valid endpoints is left as it is, whether remote or default.
        if (saved != null && saved.hasValidEndpoints()) {
            return;
        }
        TdlibProxyPoolConfig pool = new TdlibProxyPoolConfig();
        pool.fromDefaultFallback = true;
        // One endpoint per configured port, all on the same host: a port entry of " 8443" gives id
        // default-8443 and port 8443. A non-numeric entry throws NumberFormatException out of this
        // method before anything is saved.
        for (String port : Constants.getEndpointPorts()) {
            TdlibEndpointConfig endpoint = new TdlibEndpointConfig();
            endpoint.id = "default-" + port.trim();
            endpoint.host = Constants.getEndpointHost();
            endpoint.port = Integer.parseInt(port.trim());
            pool.endpoints.add(endpoint);
        }
        TelegramManager.getTelegramManager().saveTdlibProxyPoolConfig(pool, true);
    }

    /** The pool from the settings' pool URL, or null when it can't be had. Blocks: call it on a worker. */
    public TdlibProxyPoolConfig fetchRemotePool() {
        try {
            // An empty or null body gives null from Gson, which is returned without a timestamp.
            TdlibProxyPoolConfig pool = new Gson().fromJson(TelegramManager.httpGet(Constants.getPoolUrl()), TdlibProxyPoolConfig.class);
            if (pool != null) {
                pool.fetchedAt = System.currentTimeMillis();
            }
            return pool;
        } catch (Exception e) {
            Constants.Loge(TAG, "fetchRemotePool: " + e);
            return null;
        }
    }

    public String[] getCurrentServerHosts() {
        TdlibProxyPoolConfig pool = TelegramManager.getTelegramManager().getTdlibProxyPoolConfig();
        List<String> hosts = new ArrayList<>();
        if (pool != null && pool.endpoints != null) {
            for (TdlibEndpointConfig endpoint : pool.endpoints) {
                // Hosts keep their first-seen order; invalid endpoints and repeats of a host are
                // skipped.
                if (endpoint != null && endpoint.isValid() && !hosts.contains(endpoint.host)) {
                    hosts.add(endpoint.host);
                }
            }
        }
        // With no valid host in the pool the configured host is used; if that is empty too, the
        // array is empty.
        if (hosts.isEmpty() && !TextUtils.isEmpty(Constants.getEndpointHost())) {
            hosts.add(Constants.getEndpointHost());
        }
        return hosts.toArray(new String[0]);
    }
}
