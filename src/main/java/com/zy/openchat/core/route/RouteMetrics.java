/*
 * Per-route counters, a running latency average and a cooldown deadline. Recording a success or
 * failure updates them, and the cooldown check compares the deadline with wall-clock time.
 */
package com.zy.openchat.core.route;

public class RouteMetrics
{

    public String routeId = "";

    public RouteType routeType = RouteType.DIRECT;

    public long avgConnectLatencyMs;

    public long avgReadyLatencyMs;

    public int recentSuccessCount;

    public int recentFailureCount;

    public int disconnectCount;

    public int recoveryCount;

    public long lastSuccessAtMs;

    public long lastFailureAtMs;

    public long cooldownUntilMs;

    /**
     * 成功后更新最近成功和失败次数及平均延迟。
     *
     * @param latencyMs 延迟毫秒数
     */
    public void recordSuccess(long latencyMs)
    {
        // A success also takes one off the failure count, never going below zero, so old failures
        // fade as successes build up.
        this.recentSuccessCount++;
        if (recentFailureCount > 0)
        {
            recentFailureCount--;
        }
        this.avgReadyLatencyMs = updateAverage(this.avgReadyLatencyMs, latencyMs, this.recentSuccessCount);
        this.lastSuccessAtMs = System.currentTimeMillis();
        // A success ends any cooldown at once.
        this.cooldownUntilMs = 0L;
    }

    /**
     * 失败后更新最近失败次数和恢复次数，并进入冷却期。
     *
     * @param cooldownMs 冷却时长毫秒数
     */
    public void recordFailure(long cooldownMs)
    {
        this.recentFailureCount++;
        this.recoveryCount++;
        this.lastFailureAtMs = System.currentTimeMillis();
        // A negative cooldown is clamped to zero, which makes the deadline equal to now;
        // isInCooldown already treats that as expired.
        this.cooldownUntilMs = this.lastFailureAtMs + Math.max(0L, cooldownMs);
    }

    /**
     * 是否处于冷却期内。
     *
     * @return true-处于冷却期内，false-不处于冷却期内
     */
    public boolean isInCooldown()
    {
        return cooldownUntilMs > System.currentTimeMillis();
    }

    /**
     * 更新平均延迟时间。
     *
     * @param oldAverage 旧平均延迟时间毫秒数
     * @param latestValue 最新延迟时间毫秒数
     * @param successCount 最新成功次数
     * @return 最新平均延迟时间毫秒数
     */
    private long updateAverage(long oldAverage, long latestValue, int successCount)
    {
        if (successCount <= 1 || oldAverage <= 0L)
        {
            return Math.max(0L, latestValue);
        }
        // This is a cumulative mean weighted by the success count. Example: old average 400, third
        // success at 200 gives (400*2+200)/3 = 333. A non-positive old average restarts the mean
        // at the latest value.
        return (oldAverage * (successCount - 1) + Math.max(0L, latestValue)) / successCount;
    }
}
