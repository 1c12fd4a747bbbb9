/*
 * Captures a snapshot of the device's current network: transport type, carrier name, whether a VPN
 * is active, and whether the capture happens during a background wake. getProfileKey joins these
 * four values into one pipe-separated key. The routing classes use that key to keep metrics and
 * last-good routes apart for each network situation, so changing the key format separates new data
 * from anything already stored.
 */
package com.zy.openchat.core.route;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

public class NetworkProfile
{
    /**
     * Stays "unknown" when there is no context, no active network, or a transport other than wifi,
     * cellular or ethernet.
     */
    public String networkType = "unknown";

    public String carrier = "unknown";

    public boolean isVpn;

    public boolean isBackgroundWake;

    /**
     * 捕获当前网络类型与运营商信息
     *
     * @param context 上下文
     * @param isBackgroundWake 是否为后台唤醒
     * @return 网络资料
     */
    public static NetworkProfile capture(Context context, boolean isBackgroundWake)
    {
        NetworkProfile profile = new NetworkProfile();
        // Set before the null-context check so that even the bare profile returned for a null
        // context carries the wake flag.
        profile.isBackgroundWake = isBackgroundWake;
        if (context == null)
        {
            return profile;
        }

        try
        {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager != null)
            {
                // From API 23 the transport is read from NetworkCapabilities. Older devices use
                // the NetworkInfo type name, which is upper-case text such as "WIFI", so the same
                // network yields different keys on different API levels.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                {
                    Network activeNetwork = connectivityManager.getActiveNetwork();
                    NetworkCapabilities capabilities = activeNetwork == null ? null : connectivityManager.getNetworkCapabilities(activeNetwork);
                    if (capabilities != null)
                    {
                        // Wifi is tested first, so a network that reports both wifi and cellular
                        // counts as wifi; the VPN flag is read separately and does not depend on
                        // this chain.
                        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI))
                        {
                            profile.networkType = "wifi";
                        } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR))
                        {
                            profile.networkType = "cellular";
                        } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET))
                        {
                            profile.networkType = "ethernet";
                        }
                        profile.isVpn = capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN);
                    }
                } else if (connectivityManager.getActiveNetworkInfo() != null)
                {
                    profile.networkType = connectivityManager.getActiveNetworkInfo().getTypeName();
                }
            }
        } catch (Exception ignore)
        {
        }

        // The carrier lookup has its own try block, so an exception in the connectivity lookup
        // above only leaves the type at its default and this step still runs.
        try
        {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (telephonyManager != null)
            {
                String networkOperatorName = telephonyManager.getNetworkOperatorName();
                if (!TextUtils.isEmpty(networkOperatorName))
                {
                    // A name made only of spaces passes the isEmpty check and is trimmed to "", so
                    // carrier can end up empty rather than "unknown".
                    profile.carrier = networkOperatorName.trim();
                }
            }
        } catch (Exception ignore)
        {
        }

        return profile;
    }

    /**
     * 路由指标的聚合维度 key。
     *
     * @return 网络资料键
     */
    public String getProfileKey()
    {
        // Example: wifi, carrier "Acme", no VPN, foreground gives "wifi|Acme|normal|fg".
        return networkType + "|" + carrier + "|" + (isVpn ? "vpn" : "normal") + "|" + (isBackgroundWake ? "bg" : "fg");
    }
}
