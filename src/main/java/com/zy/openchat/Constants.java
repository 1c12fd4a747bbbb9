package com.zy.openchat;

import android.util.Log;

import java.io.InputStream;
import java.util.Properties;

/**
 * Log helpers and the settings that point the app at its server, read from openchat.properties
 * (a system property "openchat.&lt;key&gt;" overrides a key).
 */
public class Constants {
    private static Properties settings;

    public static void Logd(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void Loge(String tag, String msg) {
        Log.e(tag, msg == null ? "" : msg);
    }

    public static synchronized String setting(String key) {
        if (settings == null) {
            settings = new Properties();
            try (InputStream in = Constants.class.getResourceAsStream("/openchat.properties")) {
                if (in != null) {
                    settings.load(in);
                }
            } catch (Exception e) {
                Loge("Constants", e.getMessage());
            }
        }
        return System.getProperty("openchat." + key, settings.getProperty(key, ""));
    }

    public static String getEndpointHost() {
        return setting("endpoint.host");
    }

    /** One or more ports, comma separated; the default pool has an endpoint for each. */
    public static String[] getEndpointPorts() {
        return setting("endpoint.port").split(",");
    }

    public static String getPoolUrl() {
        return setting("pool.url");
    }

    public static String getConfigUrl() {
        return setting("config.url");
    }

    public static String getOssUrl() {
        return setting("oss.url");
    }

    public static String getAgoraAppId() {
        return setting("agora.app.id");
    }
}
