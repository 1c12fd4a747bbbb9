/*
 * Holds the tunables for the route strategy. fromAppConfig builds them by laying app config values
 * over built-in defaults; a non-positive duration or a percent outside 0 to 100 keeps the default
 * instead. isEnabledForCurrentUser combines the master switch, a comma-separated whitelist of user
 * ids, and a percentage rollout that buckets users by id modulo 100.
 */
package com.zy.openchat.core.route;

import android.text.TextUtils;

import com.zy.openchat.core.model.config.AppConfigInfo;
import com.zy.openchat.core.model.user.UserInfo;

public class RoutePolicyConfig
{
    public boolean enableLongTermRouteStrategy = true;

    public boolean enableDirectRoute = true;

    /**
     * Also serves as the assumed latency of a direct route with no history, so an unmeasured route
     * always counts as fast.
     */
    public long directFastThresholdMs = 2500L;
    public long routeFailureCooldownMs = 5 * 60 * 1000L;

    public long directSlowThresholdMs = 3500L;

    /**
     * Share of the active route's score that a candidate must improve on before the manager
     * switches to it.
     */
    public int routeSwitchImproveThresholdPercent = 20;

    /**
     * Within this window after a decision, the active route is kept without comparing scores.
     */
    public long routeMinHoldMs = 5 * 60 * 1000L;

    public int routeGrayPercent = 100;

    public String routeGrayWhitelist = "";

    public static RoutePolicyConfig fromAppConfig()
    {
        AppConfigInfo appConfigInfo = AppConfigInfo.getAppWithoutLoginConfigInfo();
        RoutePolicyConfig routePolicyConfig = new RoutePolicyConfig();
        if (appConfigInfo == null)
        {
            return routePolicyConfig;
        }
        // The boolean switches are copied as they are, with no fallback, unlike the numeric fields
        // normalized below.
        routePolicyConfig.enableLongTermRouteStrategy = appConfigInfo.enable_long_term_route_strategy;
        routePolicyConfig.enableDirectRoute = appConfigInfo.enable_route_direct;
        routePolicyConfig.directFastThresholdMs = normalizePositive(appConfigInfo.route_direct_fast_threshold_ms, routePolicyConfig.directFastThresholdMs);
        routePolicyConfig.directSlowThresholdMs = normalizePositive(appConfigInfo.route_direct_slow_threshold_ms, routePolicyConfig.directSlowThresholdMs);
        routePolicyConfig.routeFailureCooldownMs = normalizePositive(appConfigInfo.route_failure_cooldown_ms, routePolicyConfig.routeFailureCooldownMs);
        routePolicyConfig.routeMinHoldMs = normalizePositive(appConfigInfo.route_min_hold_ms, routePolicyConfig.routeMinHoldMs);
        routePolicyConfig.routeSwitchImproveThresholdPercent = normalizePercent(appConfigInfo.route_switch_improve_threshold_percent, routePolicyConfig.routeSwitchImproveThresholdPercent);
        routePolicyConfig.routeGrayPercent = normalizePercent(appConfigInfo.route_gray_percent, routePolicyConfig.routeGrayPercent);
        routePolicyConfig.routeGrayWhitelist = safeString(appConfigInfo.route_gray_whitelist);
        return routePolicyConfig;
    }

    /**
     * 校验当前路由配置信息是否为该用户开启长期路由策略，支持白名单，通过灰度百分比来开启不同用户的灰度测试。
     *
     * @return true-开启，false-关闭
     */
    public boolean isEnabledForCurrentUser()
    {
        if (!enableLongTermRouteStrategy)
        {
            return false;
        }
        // With no logged-in user the id is 0. That matches no whitelist entry and falls outside
        // the rollout unless the percent is 100.
        long currentUserId = UserInfo.getUserInfo() == null ? 0L : UserInfo.getUserInfo().id;
        if (isWhitelisted(currentUserId))
        {
            return true;
        }
        if (routeGrayPercent >= 100)
        {
            return true;
        }
        // Example: user 12345 falls in bucket 45, so the strategy is on only when routeGrayPercent
        // is at least 46. A percent of 0 turns it off for everyone not on the whitelist.
        return routeGrayPercent > 0 && currentUserId > 0 && Math.abs(currentUserId % 100L) < routeGrayPercent;
    }

    /**
     * 判断用户是否在灰度白名单中。
     *
     * @param currentUserId 当前用户id
     * @return true-白名单，false-非白名单
     */
    private boolean isWhitelisted(long currentUserId)
    {
        if (currentUserId <= 0 || TextUtils.isEmpty(routeGrayWhitelist))
        {
            return false;
        }
        String[] ids = routeGrayWhitelist.split(",");
        for (String id : ids)
        {
            // Entries are trimmed and compared as text, so " 12345 , 678" matches users 12345 and
            // 678. Empty entries from ",," are skipped.
            if (!TextUtils.isEmpty(id) && String.valueOf(currentUserId).equals(id.trim()))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * 转换字符串
     *
     * @param value 原始字符串
     * @return 规范的字符串
     */
    private static String safeString(String value)
    {
        return value == null ? "" : value.trim();
    }

    /**
     * 规范占比数据。
     *
     * @param value 占比数据
     * @param defaultValue 默认占比数据
     * @return 规范后的占比数据
     */
    private static int normalizePercent(int value, int defaultValue)
    {
        // Both 0 and 100 are accepted; 150 or -1 returns the default.
        if (value < 0 || value > 100)
        {
            return defaultValue;
        }
        return value;
    }

    /**
     * 规范正数毫秒数。
     *
     * @param value 原始正数毫秒数
     * @param defaultValue 默认正数毫秒数
     * @return 规范后的正数毫秒数
     */
    private static long normalizePositive(long value, long defaultValue)
    {
        // Zero counts as unset, so the config cannot turn a threshold or cooldown off by sending
        // 0.
        return value <= 0L ? defaultValue : value;
    }
}
