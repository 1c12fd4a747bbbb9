package com.zy.openchat.core.connection;

import android.os.Looper;

import com.google.gson.JsonObject;
import com.ja.openchat.ui.MainActivity;
import com.zy.openchat.core.model.config.AppConfigInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ConnectionSupervisorTest {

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

        launcher.pause().stop();
        assertFalse(supervisor.isAppInForeground());
        assertTrue(supervisor.isRecoveryPausedForBackgroundSleep());

        config(false, true);
        assertFalse(supervisor.isRecoveryPausedForBackgroundSleep());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertTrue(supervisor.isRecoveryPausedForBackgroundSleep());

        config(false, false);
        assertFalse(supervisor.isRecoveryPausedForBackgroundSleep());
    }
}
