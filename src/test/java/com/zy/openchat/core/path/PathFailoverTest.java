/*
 * Checks that the client fails over between endpoints and recovers once a server listens again,
 * and that route metrics record both outcomes. The class starts its own server and points the
 * default pool at a dead port followed by the live one. The test then confirms the start on the
 * live port, stops TCP until every path fails, and opens a new port. It expects the app to become
 * ready on a path pulled from the refreshed pool. The coordinator's timers are sped up with
 * fastAwait.
 */
package com.zy.openchat.core.path;

import android.os.Looper;

import com.ja.openchat.testing.TestServer;
import com.ja.openchat.ui.MainActivity;
import com.zy.openchat.core.manager.TelegramManager;
import com.zy.openchat.core.route.NetworkProfile;
import com.zy.openchat.core.route.RouteMetrics;
import com.zy.openchat.core.route.RouteMetricsStore;
import com.zy.openchat.core.route.RouteType;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import chatserver.ChatServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PathFailoverTest {
    private static ChatServer server;
    private static int deadPort;

    @BeforeClass
    public static void startServer() throws Exception {
        server = TestServer.start(1);
        // A free port with nothing listening, so connections to it fail.
        deadPort = TestServer.freePort();
        // Two endpoints in the default pool, and only the second one listens.
        System.setProperty("openchat.endpoint.port", deadPort + "," + TestServer.tcpPorts[0]);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** Runs the main looper with its clock a second ahead per step, so the coordinator's timers pass quickly. */
    private static void fastAwait(String what, BooleanSupplier condition) throws InterruptedException {
        // Up to 400 steps. Each step moves the main looper 1 s ahead and sleeps 25 ms for the
        // other threads, so the wait lasts at most about 10 s of real time against 400 s of looper
        // time.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(25);
        }
        assertTrue("timed out waiting for " + what, condition.getAsBoolean());
    }

    @Test
    public void failsOverAndComesBackWhenAServerListensAgain() throws Exception {
        TestServer.awaitReady();
        PathCoordinator paths = PathCoordinator.getInstance();
        // The dead first endpoint is skipped, and the app settles on the listening second one. The
        // first connection is recorded as a DIRECT success for the current network profile.
        assertEquals(TestServer.tcpPorts[0], paths.getCurrentPath().targetPort);
        Robolectric.buildActivity(MainActivity.class).setup();
        TelegramManager manager = TelegramManager.getTelegramManager();
        String profile = NetworkProfile.capture(RuntimeEnvironment.getApplication(), false).getProfileKey();
        RouteMetricsStore routes = new RouteMetricsStore(RuntimeEnvironment.getApplication());
        assertTrue(routes.getMetrics(profile, RouteType.DIRECT).recentSuccessCount >= 1);

        server.stopTcp();
        fastAwait("all paths failed", () -> paths.getState() == PathCoordinator.RoutePathState.AllFailed);
        // Once all paths have failed, the coordinator is in config refresh mode, and DIRECT has a
        // failure and is in cooldown.
        assertTrue(paths.isConfigRefreshMode());
        RouteMetrics failed = routes.getMetrics(profile, RouteType.DIRECT);
        assertTrue(failed.recentFailureCount >= 1);
        assertTrue(failed.isInCooldown());

        int newPort = TestServer.freePort();
        // The new port is not in the configured list. Being ready on it therefore shows the path
        // came from the pulled pool, and the pool's currentPathId must match the coordinator's
        // path.
        server.listen(newPort);
        fastAwait("ready on the pulled path", () -> paths.getState() == PathCoordinator.RoutePathState.Normal
                && manager.getTgData().getUserConnectionState() == TelegramManager.GoUserConnectionState.GoUserConnectionState_StateReady);
        assertEquals(newPort, paths.getCurrentPath().targetPort);
        assertEquals(paths.getCurrentPath().pathId, manager.getTdlibProxyPoolConfig().currentPathId);

        // The same pool pulled again for its TTL keeps the path that the app is bound to.
        manager.getTdlibProxyPoolConfig().fetchedAt = 1;
        // Setting fetchedAt to 1 makes the cached pool look long expired, so coming to the
        // foreground pulls it again. The path id must not change.
        paths.onAppForeground();
        fastAwait("the pool refreshed", () -> manager.getTdlibProxyPoolConfig().fetchedAt > 1);
        assertEquals(paths.getCurrentPath().pathId, manager.getTdlibProxyPoolConfig().currentPathId);
    }
}
