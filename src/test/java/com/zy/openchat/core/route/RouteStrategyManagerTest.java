/*
 * Checks RouteStrategyManager's route choice against recorded metrics, and RoutePolicyConfig's
 * gray rollout. Reasons take the form trigger|kind, and the scores tell the cases apart: 2500 for
 * a fresh fast direct choice, 500 when the last good route is reused, and Float.MAX_VALUE when
 * direct is in cooldown or unavailable. Success and failure reports go to RouteMetricsStore, which
 * a fresh store instance reads back. Both route tests use the same singleton, initialized again
 * with the application.
 */
package com.zy.openchat.core.route;

import com.google.gson.JsonObject;
import com.zy.openchat.core.model.config.AppConfigInfo;
import com.zy.openchat.core.model.user.UserInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class RouteStrategyManagerTest {

    /**
     * Builds a profile with only its network type set.
     */
    private static NetworkProfile profile(String networkType) {
        NetworkProfile profile = new NetworkProfile();
        profile.networkType = networkType;
        return profile;
    }

    @Test
    public void routeChoiceAndItsMetrics() {
        RouteStrategyManager manager = RouteStrategyManager.getInstance();
        manager.initialize(RuntimeEnvironment.getApplication());
        NetworkProfile wifi = profile("wifi");
        // The first choice on wifi with the long link ready and no history is direct_fast with
        // score 2500.
        RouteDecision first = manager.selectBestRoute(wifi, true, "connect");
        assertEquals("connect|direct_fast", first.reason);
        assertEquals(2500f, first.score, 0f);

        // A success at 800 ms gives one success, an average of 800 and DIRECT as the last good
        // route. The next choice reuses that route at score 500.
        manager.reportRouteSuccess(first, 800);
        RouteMetricsStore store = new RouteMetricsStore(RuntimeEnvironment.getApplication());
        RouteMetrics metrics = store.getMetrics(wifi.getProfileKey(), RouteType.DIRECT);
        assertEquals(1, metrics.recentSuccessCount);
        assertEquals(800, metrics.avgReadyLatencyMs);
        assertEquals(RouteType.DIRECT, store.getLastGoodRoute(wifi.getProfileKey()));
        RouteDecision again = manager.selectBestRoute(wifi, true, "reconnect");
        assertTrue(again.reusedLastGoodRoute);
        assertEquals(500f, again.score, 0f);

        // A failure puts DIRECT into cooldown, so the next choice falls back to direct_default at
        // Float.MAX_VALUE.
        manager.reportRouteFailure(again);
        assertTrue(store.getMetrics(wifi.getProfileKey(), RouteType.DIRECT).isInCooldown());
        RouteDecision inCooldown = manager.selectBestRoute(wifi, true, "retry");
        assertEquals("retry|direct_default", inCooldown.reason);
        assertEquals(Float.MAX_VALUE, inCooldown.score, 0f);
    }

    @Test
    public void holdWindowAndFallbacks() {
        RouteStrategyManager manager = RouteStrategyManager.getInstance();
        manager.initialize(RuntimeEnvironment.getApplication());
        NetworkProfile cellular = profile("cellular");
        // The first cellular choice becomes the active decision for the hold window.
        manager.selectBestRoute(cellular, true, "a");
        // A second fast direct choice inside the hold window keeps the active decision.
        assertEquals("b|hold_current|direct", manager.selectBestRoute(cellular, true, "b").reason);
        // Without a ready long link direct is unavailable; without a profile the fallback is returned.
        assertEquals(Float.MAX_VALUE, manager.selectBestRoute(profile("ethernet"), false, "c").score, 0f);
        // A null profile still yields a decision, with routeId "direct".
        assertEquals("direct", manager.selectBestRoute(null, true, "d").routeId);
    }

    @Test
    public void grayPercentAndWhitelist() {
        JsonObject server = new JsonObject();
        // Gray rollout at 46 percent, a whitelist padded with spaces, and a switch threshold of
        // 150.
        server.addProperty("route_gray_percent", 46);
        server.addProperty("route_gray_whitelist", " 777, 888 ");
        server.addProperty("route_switch_improve_threshold_percent", 150);
        AppConfigInfo.saveAppWithoutLoginConfigInfo(AppConfigInfo.fromServerJson(server));
        RoutePolicyConfig policy = RoutePolicyConfig.fromAppConfig();
        // The threshold of 150 comes back from fromAppConfig as 20.
        assertEquals(20, policy.routeSwitchImproveThresholdPercent);

        UserInfo user = new UserInfo();
        UserInfo.setUserInfo(user);
        // At 46 percent, id 12345 falls inside the rollout and 12346 outside. The whitelisted 888
        // is enabled either way. At 0 percent, 12301 is out.
        user.id = 12345;
        assertTrue(policy.isEnabledForCurrentUser());
        user.id = 12346;
        assertFalse(policy.isEnabledForCurrentUser());
        user.id = 888;
        assertTrue(policy.isEnabledForCurrentUser());
        policy.routeGrayPercent = 0;
        user.id = 12301;
        assertFalse(policy.isEnabledForCurrentUser());
        // A new process holds no user yet: the one kept at sign-in is read back for the first choice.
        user.id = 888;
        // setUserInfo keeps 888. After the static currentUser is cleared, the kept user is read
        // back, and the whitelist enables it.
        UserInfo.setUserInfo(user);
        ReflectionHelpers.setStaticField(UserInfo.class, "currentUser", null);
        assertTrue(policy.isEnabledForCurrentUser());
        // With no user at all, 100 percent still enables the policy. Turning
        // enableLongTermRouteStrategy off disables it whatever the percent.
        UserInfo.setUserInfo(null);
        policy.routeGrayPercent = 100;
        assertTrue(policy.isEnabledForCurrentUser());
        policy.enableLongTermRouteStrategy = false;
        assertFalse(policy.isEnabledForCurrentUser());
    }
}
