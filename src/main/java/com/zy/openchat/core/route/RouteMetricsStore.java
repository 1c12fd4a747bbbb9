/*
 * Persists RouteMetrics as Gson JSON, and the last good route as its enum name, in a named
 * SharedPreferences file. Keys combine the network profile key with the route type. Each mark
 * method loads the stored metrics, applies one change and writes the whole object back, so callers
 * must serialize calls on the same key; RouteStrategyManager does this with synchronized methods.
 * A null or empty profile key shares a single "default" bucket.
 */
package com.zy.openchat.core.route;

import android.content.Context;
import android.text.TextUtils;

import com.blankj.utilcode.util.SPUtils;
import com.google.gson.Gson;

public class RouteMetricsStore
{
    private static final String SP_NAME = "route_metrics_store";
    private static final String KEY_ROUTE_METRICS_PREFIX = "route_metrics_";
    private static final String KEY_LAST_GOOD_ROUTE_PREFIX = "last_good_route_";
    /**
     * Five minutes; used when a failure is marked without a positive cooldown.
     */
    private static final long DEFAULT_FAILURE_COOLDOWN_MS = 5 * 60 * 1000L;

    private final Gson gson = new Gson();

    private final SPUtils spUtils;

    /**
     * 基于本地 SP 存储路由指标。
     *
     * @param context 上下文
     */
    public RouteMetricsStore(Context context)
    {
        this.spUtils = SPUtils.getInstance(SP_NAME);
    }

    /**
     * 获取当前网络配置信息的路由指标。
     *
     * @param profileKey 网络资料键
     * @param routeType 路由类型
     * @return 路由指标对象
     */
    public RouteMetrics getMetrics(String profileKey, RouteType routeType)
    {
        // The returned object is never null. A missing key, unparsable JSON and a null parse
        // result all give fresh zeroed metrics with the id set to the lower-case type name.
        String metricsKey = buildRouteKey(profileKey, routeType);
        String json = spUtils.getString(metricsKey);
        if (TextUtils.isEmpty(json))
        {
            RouteMetrics metrics = new RouteMetrics();
            metrics.routeType = routeType;
            metrics.routeId = routeType.name().toLowerCase();
            return metrics;
        }

        try
        {
            RouteMetrics metrics = gson.fromJson(json, RouteMetrics.class);
            if (metrics == null)
            {
                metrics = new RouteMetrics();
            }
            // The requested type always overrides the stored one, because the storage key already
            // encodes the type.
            metrics.routeType = routeType;
            if (TextUtils.isEmpty(metrics.routeId))
            {
                metrics.routeId = routeType.name().toLowerCase();
            }
            return metrics;
        } catch (Exception ignore)
        {
            RouteMetrics metrics = new RouteMetrics();
            metrics.routeType = routeType;
            metrics.routeId = routeType.name().toLowerCase();
            return metrics;
        }
    }

    /**
     * 保存当前网络配置信息的路由指标。
     *
     * @param profileKey 网络资料键
     * @param metrics 本地存储的路由指标对象
     */
    public void saveMetrics(String profileKey, RouteMetrics metrics)
    {
        if (metrics == null)
        {
            return;
        }
        // The key comes from metrics.routeType, so that field must match the type the metrics were
        // loaded for; a null type makes buildRouteKey throw.
        spUtils.put(buildRouteKey(profileKey, metrics.routeType), gson.toJson(metrics));
    }

    /**
     * 获取上一次可用的路由类型。
     *
     * @param profileKey 网络资料键
     * @return 上一次可用的路由类型
     */
    public RouteType getLastGoodRoute(String profileKey)
    {
        String lastGoodRoute = spUtils.getString(KEY_LAST_GOOD_ROUTE_PREFIX + normalizeProfileKey(profileKey));
        if (TextUtils.isEmpty(lastGoodRoute))
        {
            return null;
        }
        try
        {
            // A stored name that matches no enum constant makes valueOf throw; this is caught and
            // treated as having no last good route.
            return RouteType.valueOf(lastGoodRoute);
        } catch (Exception ignore)
        {
            return null;
        }
    }

    /**
     * 保存上一次可用的路由类型。
     *
     * @param profileKey 网络资料键
     * @param routeType 路由类型
     */
    public void saveLastGoodRoute(String profileKey, RouteType routeType)
    {
        if (routeType == null)
        {
            return;
        }
        spUtils.put(KEY_LAST_GOOD_ROUTE_PREFIX + normalizeProfileKey(profileKey), routeType.name());
    }

    /**
     * 标记路由成功，并记为上一次可用的路由。
     *
     * @param profileKey 网络资料键
     * @param decision 路由决策对象
     * @param readyLatencyMs 准备延迟毫秒数
     */
    public void markRouteSuccess(String profileKey, RouteDecision decision, long readyLatencyMs)
    {
        if (decision == null || decision.routeType == null)
        {
            return;
        }
        RouteMetrics metrics = getMetrics(profileKey, decision.routeType);
        // The decision's routeId replaces the stored id, so the saved id follows the most recently
        // reported decision.
        metrics.routeId = decision.routeId;
        metrics.recordSuccess(readyLatencyMs);
        saveMetrics(profileKey, metrics);
        // Written after the metrics, so the last good route is only recorded once the success has
        // been counted.
        saveLastGoodRoute(profileKey, decision.routeType);
    }

    /**
     * 标记路由失败。
     *
     * @param profileKey 网络资料键
     * @param decision 路由决策对象
     */
    public void markRouteFailure(String profileKey, RouteDecision decision)
    {
        markRouteFailure(profileKey, decision, DEFAULT_FAILURE_COOLDOWN_MS);
    }

    /**
     * 标记路由失败。
     *
     * @param profileKey 网络资料键
     * @param decision 路由决策对象
     * @param cooldownMs 冷却时长毫秒数
     */
    public void markRouteFailure(String profileKey, RouteDecision decision, long cooldownMs)
    {
        if (decision == null || decision.routeType == null)
        {
            return;
        }
        RouteMetrics metrics = getMetrics(profileKey, decision.routeType);
        metrics.routeId = decision.routeId;
        // A zero or negative cooldown falls back to five minutes here. markRouteCooldown does not
        // fall back, and gives an already expired deadline instead.
        metrics.recordFailure(cooldownMs > 0L ? cooldownMs : DEFAULT_FAILURE_COOLDOWN_MS);
        saveMetrics(profileKey, metrics);
    }

    /**
     * 为指定路由类型标记冷却期。
     *
     * @param profileKey 网络资料键
     * @param decision 路由决策对象
     * @param cooldownMs 冷却时长毫秒数
     */
    public void markRouteCooldown(String profileKey, RouteDecision decision, long cooldownMs)
    {
        if (decision == null || decision.routeType == null)
        {
            return;
        }
        RouteMetrics metrics = getMetrics(profileKey, decision.routeType);
        metrics.routeId = decision.routeId;
        // Only the deadline changes; counters stay as they are, so a cooldown set here does not
        // raise the probe score once it ends.
        metrics.cooldownUntilMs = System.currentTimeMillis() + Math.max(0L, cooldownMs);
        saveMetrics(profileKey, metrics);
    }

    /**
     * 构建路由信息键
     *
     * @param profileKey 网络资料键
     * @param routeType 路由类型
     * @return 路由信息键
     */
    private String buildRouteKey(String profileKey, RouteType routeType)
    {
        // Example: profile "wifi|Acme|normal|fg" with DIRECT gives
        // "route_metrics_wifi|Acme|normal|fg_DIRECT".
        return KEY_ROUTE_METRICS_PREFIX + normalizeProfileKey(profileKey) + "_" + routeType.name();
    }

    /**
     * 规范路由信息键。
     *
     * @param profileKey 原始路由信息键
     * @return 规范后的路由信息键
     */
    private String normalizeProfileKey(String profileKey)
    {
        return TextUtils.isEmpty(profileKey) ? "default" : profileKey;
    }
}
