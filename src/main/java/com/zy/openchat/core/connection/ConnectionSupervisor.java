/*
 * Holds one process-wide instance that App starts once with a context. It watches the default
 * network through a callback, records when the app last went to the background, and turns both
 * into calls to PathCoordinator. Network callbacks are posted to the main thread, so hadNetwork
 * only changes there. isRecoveryPausedForBackgroundSleep combines App's foreground count with the
 * sleep flags from the config saved before sign-in.
 */
package com.zy.openchat.core.connection;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.zy.openchat.App;
import com.zy.openchat.core.model.config.AppConfigInfo;
import com.zy.openchat.core.path.PathCoordinator;

/**
 * Tells PathCoordinator of the app's return to the foreground and of a network that comes back,
 * and answers whether recovery pauses while the app sleeps in the background.
 */
public class ConnectionSupervisor {
    private static final ConnectionSupervisor instance = new ConnectionSupervisor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private ConnectivityManager connectivityManager;
    /**
     * Whether a network was present at the last report. A return is counted only when this changes
     * from false to true.
     */
    private boolean hadNetwork;
    /**
     * Starts at the time of start(), then is reset on each move to the background.
     */
    private long backgroundSinceElapsed;

    public static ConnectionSupervisor getInstance() {
        return instance;
    }

    public void start(Context context) {
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Seeded from the active network, so an onAvailable for a network that was already up at
        // start is not taken as a return.
        hadNetwork = connectivityManager.getActiveNetwork() != null;
        backgroundSinceElapsed = SystemClock.elapsedRealtime();
        connectivityManager.registerDefaultNetworkCallback(new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                mainHandler.post(() -> onNetworkAvailable(true));
            }

            @Override
            public void onLost(Network network) {
                mainHandler.post(() -> onNetworkAvailable(false));
            }
        });
    }

    private void onNetworkAvailable(boolean available) {
        // Example: onLost followed by onAvailable gives one return, while two onAvailable calls in
        // a row give at most one.
        boolean cameBack = available && !hadNetwork;
        hadNetwork = available;
        if (cameBack) {
            PathCoordinator.getInstance().onNetworkConnected();
        }
    }

    public void onAppForeground() {
        PathCoordinator.getInstance().onAppForeground();
    }

    public void onAppBackground() {
        backgroundSinceElapsed = SystemClock.elapsedRealtime();
    }

    public boolean isAppInForeground() {
        return App.getInstanse().appLifecycle.isForeground();
    }

    /**
     * False before start, when there is no active network, or when the network lacks the validated
     * capability.
     */
    public boolean isNetworkValidated() {
        NetworkCapabilities caps = connectivityManager == null ? null
                : connectivityManager.getNetworkCapabilities(connectivityManager.getActiveNetwork());
        return caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
    }

    /**
     * In the background, recovery pauses at once with background sleep on; with only deep sleep
     * on, it pauses once the app has been in the background for the deep-sleep delay.
     */
    public boolean isRecoveryPausedForBackgroundSleep() {
        if (isAppInForeground()) {
            return false;
        }
        // Read from the config saved before sign-in.
        AppConfigInfo config = AppConfigInfo.getAppWithoutLoginConfigInfo();
        if (config.enable_background_connection_sleep) {
            return true;
        }
        // Example: with a delay of 60000 ms and the app backgrounded at elapsed 100000, recovery
        // still runs at 130000 and is paused from 160000 on.
        return config.enable_background_connection_deep_sleep
                && SystemClock.elapsedRealtime() - backgroundSinceElapsed >= config.background_connection_deep_sleep_delay_ms;
    }
}
