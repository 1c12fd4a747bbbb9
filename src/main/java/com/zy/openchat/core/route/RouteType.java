/*
 * The kinds of route the strategy knows; direct is the only one.
 */
package com.zy.openchat.core.route;

public enum RouteType
{
    DIRECT
}
