/*
 * Turns a route's stored metrics into a ProbeResult without touching the network. An unavailable
 * or cooling-down route fails with the maximum score. Otherwise latency comes from history or from
 * the caller's estimate, and penalties are added on top. A lower score is better, and
 * Float.MAX_VALUE marks a route that must not be chosen.
 */
package com.zy.openchat.core.route;

import android.text.TextUtils;

public class RouteProbe
{
    public static class ProbeResult
    {
        public RouteType routeType = RouteType.DIRECT;

        public String routeId = "";

        public float score = Float.MAX_VALUE;

        public boolean success;

        public long estimatedReadyLatencyMs;

        public String reason = "";

        public boolean available;
    }

    /**
     * 路由探测算法
     *
     * @param routeType 路由类型
     * @param routeId 路由信息
     * @param metrics 路由指标
     * @param available 是否可用
     * @param estimatedReadyLatencyMs 无历史数据时的预估耗时
     * @return 探测结果
     */
    public ProbeResult probe(RouteType routeType, String routeId, RouteMetrics metrics, boolean available, long estimatedReadyLatencyMs)
    {
        ProbeResult result = new ProbeResult();
        result.routeType = routeType == null ? RouteType.DIRECT : routeType;
        result.routeId = TextUtils.isEmpty(routeId) ? result.routeType.name().toLowerCase() : routeId;
        result.available = available;

        // Availability is checked before cooldown, so an unavailable route reports "unavailable"
        // even while it is cooling down.
        if (!available)
        {
            result.success = false;
            result.reason = "unavailable";
            result.score = Float.MAX_VALUE;
            return result;
        }
        if (metrics != null && metrics.isInCooldown())
        {
            result.success = false;
            result.reason = "cooldown";
            result.estimatedReadyLatencyMs = metrics.avgReadyLatencyMs;
            result.score = Float.MAX_VALUE;
            return result;
        }

        result.success = true;
        // A positive stored average wins; otherwise the caller's estimate is used, clamped to
        // zero.
        result.estimatedReadyLatencyMs = metrics == null || metrics.avgReadyLatencyMs <= 0L ? Math.max(0L, estimatedReadyLatencyMs) : metrics.avgReadyLatencyMs;
        result.reason = "ok";
        result.score = buildScore(metrics, result.estimatedReadyLatencyMs);
        return result;
    }

    /**
     * 路由打分算法
     *
     * @param metrics 路由指标
     * @param estimatedReadyLatencyMs 探测耗时
     * @return 分数，分数越低，路由越稳定
     */
    public float buildScore(RouteMetrics metrics, long estimatedReadyLatencyMs)
    {
        long metricsLatency = Math.max(estimatedReadyLatencyMs, 0L);
        float failureRatePenalty = 0f;
        float recentFailurePenalty = 0f;
        float recoveryPenalty = 0f;
        float disconnectPenalty = 0f;

        if (metrics != null)
        {
            int totalAttempts = metrics.recentSuccessCount + metrics.recentFailureCount;
            if (totalAttempts > 0)
            {
                float successRate = (float) metrics.recentSuccessCount / totalAttempts;
                // Example: latency 800 with 3 successes, 1 failure, 2 recoveries and no
                // disconnects. That gives 0.25*3000 = 750, plus 1200, plus 600, for a score of
                // 3350.
                failureRatePenalty = (1f - successRate) * 3000f;
            }
            recentFailurePenalty = metrics.recentFailureCount * 1200f;
            // Successes do not lower recoveryCount as they lower recentFailureCount, so each past
            // failure keeps adding 300.
            recoveryPenalty = metrics.recoveryCount * 300f;
            disconnectPenalty = metrics.disconnectCount * 500f;
        }
        return metricsLatency + failureRatePenalty + recentFailurePenalty + recoveryPenalty + disconnectPenalty;
    }
}
