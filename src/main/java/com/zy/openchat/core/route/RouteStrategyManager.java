/*
 * A process-wide singleton that picks a route for a network profile, remembers the active choice
 * and its score, and records outcomes that callers report. initialize must run with a context
 * first; until then selection returns a plain direct fallback and reports are ignored. Each
 * selection reloads the policy config and probes the direct route from stored metrics. It then
 * tries, in order, reusing the last good route, a fast direct route that may be held back by the
 * active route, and a default direct decision.
 */
package com.zy.openchat.core.route;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

public class RouteStrategyManager
{
    private static final String TAG = "RouteStrategyManager";

    /**
     * Volatile so that the double-checked locking in getInstance hands out a fully built instance.
     */
    private static volatile RouteStrategyManager instance;

    private final RouteProbe routeProbe = new RouteProbe();

    /**
     * Null until initialize gets a non-null context; every public path checks it before use.
     */
    private RouteMetricsStore routeMetricsStore;

    private RoutePolicyConfig routePolicyConfig = new RoutePolicyConfig();

    /**
     * Shared state guarded by the synchronized methods. It is replaced on new selections and on
     * success reports, and shouldKeepActiveRoute compares candidates against it.
     */
    private RouteDecision activeRouteDecision;

    /**
     * Float.MAX_VALUE means there is no usable score for the active route, which turns off
     * score-based holding.
     */
    private float activeRouteScore = Float.MAX_VALUE;

    /**
     * 得到 RouteStrategyManager 单例。
     *
     * @return 单例
     */
    public static RouteStrategyManager getInstance()
    {
        if (instance == null)
        {
            synchronized (RouteStrategyManager.class)
            {
                if (instance == null)
                {
                    instance = new RouteStrategyManager();
                }
            }
        }
        return instance;
    }

    /**
     * 初始化 RouteStrategyManager 流程.
     *
     * @param context 上下文
     */
    public void initialize(Context context)
    {
        if (routeMetricsStore == null && context != null)
        {
            // Only the first non-null context creates the store; later calls just reload the
            // config.
            routeMetricsStore = new RouteMetricsStore(context.getApplicationContext());
        }
        refreshPolicyConfig();
    }

    /**
     * 根据当前网络配置信息选择最佳路由。
     *
     * @param profile 网络资料
     * @param hasLongLinkReady 是否具备直连长链就绪条件
     * @param baseReason 基础原因
     * @return 路由决策
     */
    public synchronized RouteDecision selectBestRoute(NetworkProfile profile, boolean hasLongLinkReady, String baseReason)
    {
        return selectBestRoute(profile, hasLongLinkReady, baseReason, "");
    }

    /**
     * 根据当前网络配置信息选择最佳路由。
     *
     * @param profile 网络资料
     * @param hasLongLinkReady 是否具备直连长链就绪条件
     * @param baseReason 基础原因
     * @param traceId 追踪id
     * @return 路由决策
     */
    public synchronized RouteDecision selectBestRoute(NetworkProfile profile, boolean hasLongLinkReady, String baseReason, String traceId)
    {
        refreshPolicyConfig();

        // Built up front so that early exits still carry the profile key, reason and trace id.
        RouteDecision fallbackDecision = buildDecision(RouteType.DIRECT, "direct", profile, baseReason, false, Float.MAX_VALUE, traceId);
        if (profile == null || routeMetricsStore == null)
        {
            return fallbackDecision;
        }
        if (!routePolicyConfig.isEnabledForCurrentUser())
        {
            fallbackDecision.reason = appendReason(baseReason, "policy_disabled");
            // When the strategy is off, the fallback goes out with score 0 and the active decision
            // is left untouched.
            fallbackDecision.score = 0f;
            return fallbackDecision;
        }

        boolean directAvailable = hasLongLinkReady && routePolicyConfig.enableDirectRoute;
        String profileKey = profile.getProfileKey();
        RouteProbe.ProbeResult directProbe = routeProbe.probe(RouteType.DIRECT, "direct", routeMetricsStore.getMetrics(profileKey, RouteType.DIRECT),
                directAvailable, routePolicyConfig.directFastThresholdMs);
        // RouteType has only DIRECT, so this is either the direct probe or null when no valid last
        // good route is stored.
        RouteProbe.ProbeResult lastGoodProbe = routeMetricsStore.getLastGoodRoute(profileKey) == RouteType.DIRECT ? directProbe : null;

        if (lastGoodProbe != null && lastGoodProbe.success && shouldReuseLastGoodRoute(lastGoodProbe))
        {
            RouteDecision reuseDecision = buildDecision(lastGoodProbe.routeType, lastGoodProbe.routeId, profile,
                    appendReason(baseReason, "reuse_last_good"), true, lastGoodProbe.score - 300f, traceId);
            activeRouteDecision = reuseDecision;
            activeRouteScore = reuseDecision.score;
            logRouteDecision(reuseDecision, "last_good");
            return reuseDecision;
        }

        // With no history the estimate equals the fast threshold, so a successful probe always
        // passes. With an average of 3000 against a 2500 threshold it falls through to the default
        // branch.
        if (directProbe.success && directProbe.estimatedReadyLatencyMs <= routePolicyConfig.directFastThresholdMs)
        {
            RouteDecision directDecision = buildDecision(RouteType.DIRECT, directProbe.routeId, profile,
                    appendReason(baseReason, "direct_fast"), false, directProbe.score, traceId);
            if (shouldKeepActiveRoute(profileKey, directDecision, directProbe.score))
            {
                // The held copy is not stored as active, so the hold window keeps counting from
                // the original decision time.
                return cloneActiveDecisionWithReason(profile, baseReason, traceId, "hold_current");
            }
            activeRouteDecision = directDecision;
            activeRouteScore = directDecision.score;
            logRouteDecision(directDecision, "direct_fast");
            return directDecision;
        }

        // Reached when the direct probe failed or was slow. The result is still DIRECT, possibly
        // with score Float.MAX_VALUE, and it becomes active without any hold check.
        RouteDecision defaultDecision = buildDecision(RouteType.DIRECT, "direct", profile,
                appendReason(baseReason, "direct_default"), false, directProbe.score, traceId);
        activeRouteDecision = defaultDecision;
        activeRouteScore = defaultDecision.score;
        logRouteDecision(defaultDecision, "direct_default");
        return defaultDecision;
    }

    /**
     * 向路由决策器报告一次路由成功。
     *
     * @param decision 路由决策
     * @param readyLatencyMs 准备延迟毫秒数
     */
    public synchronized void reportRouteSuccess(RouteDecision decision, long readyLatencyMs)
    {
        if (decision == null || routeMetricsStore == null)
        {
            return;
        }
        // markRouteSuccess saves before returning, so the read below sees the updated counts.
        routeMetricsStore.markRouteSuccess(decision.networkProfileKey, decision, readyLatencyMs);
        activeRouteDecision = decision;
        RouteMetrics metrics = routeMetricsStore.getMetrics(decision.networkProfileKey, decision.routeType);
        // The active score is rebuilt from the latency just measured, not from the stored average.
        activeRouteScore = routeProbe.buildScore(metrics, readyLatencyMs);
        Log.d(TAG, "ROUTE_SUCCESS traceId=" + decision.traceId + " route=" + decision.routeType + " routeId=" + decision.routeId + " readyLatencyMs=" + readyLatencyMs);
    }

    /**
     * 向路由决策器报告一次路由失败。
     *
     * @param decision 路由决策
     */
    public synchronized void reportRouteFailure(RouteDecision decision)
    {
        if (decision == null || routeMetricsStore == null)
        {
            return;
        }
        // Reloaded so that the cooldown uses the current config value.
        refreshPolicyConfig();
        routeMetricsStore.markRouteFailure(decision.networkProfileKey, decision, routePolicyConfig.routeFailureCooldownMs);
        // The score is cleared only when the failure matches the active route's type and profile.
        // The failure's cooldown also makes shouldKeepActiveRoute stop holding that route.
        if (activeRouteDecision != null && activeRouteDecision.routeType == decision.routeType && TextUtils.equals(activeRouteDecision.networkProfileKey, decision.networkProfileKey))
        {
            activeRouteScore = Float.MAX_VALUE;
        }
        Log.w(TAG, "ROUTE_FAILURE traceId=" + decision.traceId + " route=" + decision.routeType + " routeId=" + decision.routeId + " reason=" + decision.reason);
    }

    /**
     * 将指定路由标记为冷却期，冷却期内探测结果为不可用
     *
     * @param decision 路由决策
     * @param cooldownMs 冷却期毫秒数
     */
    public synchronized void markRouteCooldown(RouteDecision decision, long cooldownMs)
    {
        if (decision == null || routeMetricsStore == null)
        {
            return;
        }
        // Passes the cooldown straight through; a value of zero or less gives an already expired
        // deadline.
        routeMetricsStore.markRouteCooldown(decision.networkProfileKey, decision, cooldownMs);
    }

    public synchronized RoutePolicyConfig getRoutePolicyConfig()
    {
        refreshPolicyConfig();
        // Returns the live field; the next reload replaces it with a new object rather than
        // changing this one.
        return routePolicyConfig;
    }

    /**
     * 生成路由决策信息。
     *
     * @param routeType 路由类型
     * @param routeId 路由信息
     * @param profile 网络资料
     * @param reason 原因
     * @param reusedLastGoodRoute 是否重用上一次可用的路由信息
     * @param score 当前路由指标算法分数
     * @param traceId 追踪id
     * @return 路由决策对象
     */
    private RouteDecision buildDecision(RouteType routeType, String routeId, NetworkProfile profile, String reason,
            boolean reusedLastGoodRoute, float score, String traceId)
    {
        RouteDecision decision = new RouteDecision();
        decision.routeType = routeType == null ? RouteType.DIRECT : routeType;
        decision.routeId = TextUtils.isEmpty(routeId) ? decision.routeType.name().toLowerCase() : routeId;
        decision.decidedAtMs = System.currentTimeMillis();
        decision.reason = reason == null ? "" : reason;
        decision.reusedLastGoodRoute = reusedLastGoodRoute;
        decision.networkProfileKey = profile == null ? "" : profile.getProfileKey();
        decision.score = score;
        decision.traceId = traceId == null ? "" : traceId;
        return decision;
    }

    /**
     * 从应用配置刷新路由策略。
     */
    private void refreshPolicyConfig()
    {
        routePolicyConfig = RoutePolicyConfig.fromAppConfig();
    }

    /**
     * 判断是否应该复用上一次可用的路由。
     *
     * @param probeResult 探测结果
     * @return true-复用，false-不复用
     */
    private boolean shouldReuseLastGoodRoute(RouteProbe.ProbeResult probeResult)
    {
        return probeResult != null && probeResult.success && probeResult.score < Float.MAX_VALUE;
    }

    /**
     * 判断是否应该保持当前活跃路由，而不切换到候选路由。
     *
     * @param profileKey 网络资料键
     * @param candidateDecision 候选的路由决策信息
     * @param candidateScore 候选的路由选择分数
     * @return true-保持，false-切换
     */
    private boolean shouldKeepActiveRoute(String profileKey, RouteDecision candidateDecision, float candidateScore)
    {
        // When the active route belongs to another profile, or the key is empty, there is nothing
        // to hold and the candidate wins.
        if (activeRouteDecision == null || TextUtils.isEmpty(profileKey) || !TextUtils.equals(activeRouteDecision.networkProfileKey, profileKey))
        {
            return false;
        }
        RouteMetrics activeMetrics = routeMetricsStore == null ? null : routeMetricsStore.getMetrics(profileKey, activeRouteDecision.routeType);
        if (activeMetrics != null && activeMetrics.isInCooldown())
        {
            return false;
        }
        // Checked before the type comparison, so even a candidate of the same type is held back
        // inside the window.
        if ((System.currentTimeMillis() - activeRouteDecision.decidedAtMs) < routePolicyConfig.routeMinHoldMs)
        {
            return true;
        }
        if (candidateDecision == null || candidateDecision.routeType == activeRouteDecision.routeType)
        {
            return false;
        }
        if (activeRouteScore == Float.MAX_VALUE)
        {
            return false;
        }
        float improvement = activeRouteScore - candidateScore;
        float threshold = activeRouteScore * (routePolicyConfig.routeSwitchImproveThresholdPercent / 100f);
        // Example: active 1000 with a 20% threshold needs an improvement of 200. A candidate at
        // 850 improves by 150, so the active route is kept; a candidate at 780 improves by 220 and
        // wins.
        return improvement < threshold;
    }

    /**
     * 克隆当前活跃路由决策并更新原因。
     *
     * @param profile 当前网络资料
     * @param baseReason 基础原因
     * @param traceId 追踪id
     * @param reasonSuffix 原因结尾部分
     * @return 路由决策对象
     */
    private RouteDecision cloneActiveDecisionWithReason(NetworkProfile profile, String baseReason, String traceId, String reasonSuffix)
    {
        if (activeRouteDecision == null)
        {
            return buildDecision(RouteType.DIRECT, "direct", profile, appendReason(baseReason, reasonSuffix), false, activeRouteScore, traceId);
        }
        return buildDecision(activeRouteDecision.routeType, activeRouteDecision.routeId, profile,
                appendReason(baseReason, reasonSuffix + "|" + activeRouteDecision.routeType.name().toLowerCase()), activeRouteDecision.reusedLastGoodRoute, activeRouteScore, traceId);
    }

    /**
     * 记录路由决策日志。
     *
     * @param decision 路由决策对象
     * @param stage 当前阶段
     */
    private void logRouteDecision(RouteDecision decision, String stage)
    {
        if (decision == null)
        {
            return;
        }
        Log.d(TAG, "ROUTE_SELECT traceId=" + decision.traceId + " stage=" + stage + " profile=" + decision.networkProfileKey
                + " result=" + decision.routeType + " routeId=" + decision.routeId + " score=" + decision.score + " reason=" + decision.reason);
    }

    /**
     * 追加原因后缀。
     *
     * @param baseReason 基础原因
     * @param nextReason 补充原因后缀
     * @return 拼接原因
     */
    private String appendReason(String baseReason, String nextReason)
    {
        // A null or empty base reason yields just the suffix, so no leading separator appears.
        if (baseReason == null || baseReason.length() == 0)
        {
            return nextReason;
        }
        return baseReason + "|" + nextReason;
    }
}
