/*
 * Checks whether a PathCandidate is reachable by opening a plain TCP socket to its host and port,
 * with a three-second limit, then closing it. probe turns away calls made on the main thread and
 * paths with no host, without timing them. Otherwise it runs tcpConnect and passes the outcome to
 * finish, which logs one line and builds a ProbeResult with the elapsed milliseconds. The connect
 * blocks, so probe has to be called from a background thread.
 */
package com.zy.openchat.core.path;

import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;

import com.zy.openchat.Constants;

import java.net.InetSocketAddress;
import java.net.Socket;

public class PathProbe {
    private static final String TAG = "PathCoordinator";
    private static final int CONNECT_TIMEOUT_MS = 3000;

    public static class ProbeResult {
        public final boolean success;
        public final String error;
        public final long elapsedMs;

        ProbeResult(boolean success, String error, long elapsedMs) {
            this.success = success;
            // A null error is stored as an empty string, so readers never see null here.
            this.error = error == null ? "" : error;
            this.elapsedMs = elapsedMs;
        }
    }

    public ProbeResult probe(PathCandidate path) {
        long started = SystemClock.elapsedRealtime();
        if (Looper.myLooper() == Looper.getMainLooper()) {
            // Early rejections report 0 elapsed and are not logged, because they skip finish.
            return new ProbeResult(false, "probe_on_main_thread", 0L);
        }
        if (path == null || TextUtils.isEmpty(path.host)) {
            return new ProbeResult(false, "invalid_path", 0L);
        }
        try {
            boolean ok = tcpConnect(path.host, path.targetPort, CONNECT_TIMEOUT_MS);
            // On success the error field still holds "port=N" rather than an empty string.
            return finish(ok, ok ? "port=" + path.targetPort : "direct_tcp_failed port=" + path.targetPort, started);
        } catch (Exception e) {
            return finish(false, e.getMessage(), started);
        }
    }

    private ProbeResult finish(boolean success, String error, long startedMs) {
        long elapsed = elapsed(startedMs);
        String line = "PROBE_PATH success=" + success
                + " elapsedMs=" + elapsed
                + " err=" + (error == null ? "" : error);
        if (success) {
            Constants.Logd(TAG, line);
        } else {
            Constants.Loge(TAG, line);
        }
        return new ProbeResult(success, error, elapsed);
    }

    private long elapsed(long startedMs) {
        // Clamped at zero so the reported time is never negative.
        return Math.max(0L, SystemClock.elapsedRealtime() - startedMs);
    }

    private boolean tcpConnect(String host, int port, int timeoutMs) {
        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(host, port), timeoutMs);
            // An unresolvable host, a refused connection and a timeout all end in the catch and
            // return false. The finally block closes the socket in every case, so even a
            // successful probe leaves no connection open.
            return socket.isConnected();
        } catch (Exception e) {
            return false;
        } finally {
            try {
                socket.close();
            } catch (Exception ignored) {
            }
        }
    }
}
