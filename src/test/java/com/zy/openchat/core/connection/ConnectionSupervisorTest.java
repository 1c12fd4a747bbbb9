/*
 * Robolectric tests of ConnectionSupervisor and PathCoordinator with no server running. The first
 * test checks when connection recovery pauses as the app moves to the background under each sleep
 * setting. The second checks that a network coming back after a loss makes the coordinator log a
 * pull. Settings are fed in through the saved no-login config.
 */
package com.zy.openchat.core.connection;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.ja.openchat.testing.TestServer;
import com.ja.openchat.ui.MainActivity;
import com.zy.openchat.core.model.config.AppConfigInfo;
import com.zy.openchat.core.path.PathCoordinator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ConnectionSupervisorTest {

    /**
     * Writes the two sleep switches and a 60000 ms deep-sleep delay into the no-login config; the
     * assertions that follow see the new values without the looper running.
     */
    private static void config(boolean sleep, boolean deepSleep) {
        JsonObject server = new JsonObject();
        server.addProperty("enable_background_connection_sleep", sleep);
        server.addProperty("enable_background_connection_deep_sleep", deepSleep);
        server.addProperty("background_connection_deep_sleep_delay_ms", 60000);
        AppConfigInfo.saveAppWithoutLoginConfigInfo(AppConfigInfo.fromServerJson(server));
    }

    @Test
    public void recoveryPausesOnlyWhileTheAppSleepsInTheBackground() {
        ConnectionSupervisor supervisor = ConnectionSupervisor.getInstance();
        ActivityController<MainActivity> launcher = Robolectric.buildActivity(MainActivity.class).setup();
        config(true, false);
        assertTrue(supervisor.isAppInForeground());
        assertFalse(supervisor.isRecoveryPausedForBackgroundSleep());

        // Pausing and stopping the only activity sends the app to the background; with plain sleep
        // on, recovery pauses at once.
        launcher.pause().stop();
        assertFalse(supervisor.isAppInForeground());
        assertTrue(supervisor.isRecoveryPausedForBackgroundSleep());

        config(false, true);
        assertFalse(supervisor.isRecoveryPausedForBackgroundSleep());
        // With only deep sleep on, the pause waits for the 60000 ms delay; idling 61 seconds of
        // looper time passes it without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertTrue(supervisor.isRecoveryPausedForBackgroundSleep());

        // With both switches off, recovery resumes even though the app stays in the background.
        config(false, false);
        assertFalse(supervisor.isRecoveryPausedForBackgroundSleep());
    }

    @Test
    public void aNetworkThatComesBackIsToldToThePathCoordinator() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        PathCoordinator paths = PathCoordinator.getInstance();
        // No server is running, so every path fails; that failed state is the starting point for
        // the network event.
        TestServer.await("no server: all paths failed", 10000, () -> paths.getState() == PathCoordinator.RoutePathState.AllFailed);
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        Network network = cm.getActiveNetwork();
        // Each registered callback sees a loss followed by availability of the same network, as a
        // reconnect would produce.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
            callback.onLost(network);
            callback.onAvailable(network);
        }
        File log = new File(RuntimeEnvironment.getApplication().getFilesDir(), "path_actions.log");
        TestServer.await("a pull for the network", 5000, () -> read(log).contains("reason=network_connected"));
    }

    /**
     * Returns empty while the log is missing or unreadable, so the await keeps polling instead of
     * throwing.
     */
    private static String read(File file) {
        try {
            return file.isFile() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
        } catch (Exception e) {
            return "";
        }
    }
}
