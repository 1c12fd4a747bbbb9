/*
 * One route choice made by the strategy manager; callers pass it back when they report success,
 * failure or cooldown.
 */
package com.zy.openchat.core.route;

public class RouteDecision
{
    public RouteType routeType = RouteType.DIRECT;

    public String routeId = "";

    public String networkProfileKey = "";

    public float score = Float.MAX_VALUE;

    public String reason = "";

    public String traceId = "";

    public long decidedAtMs;

    public boolean reusedLastGoodRoute;
}
