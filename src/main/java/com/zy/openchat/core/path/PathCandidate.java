/*
 * Describes one connection target: a host, an optional list of shared hosts and a port. All three
 * are normalized in the constructor and cannot change afterwards. pathId is a key built from host
 * and port. hostList returns the shared hosts when there are any, and otherwise only the host.
 * hostIndex finds the host's position in that list.
 */
package com.zy.openchat.core.path;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class PathCandidate {
    public final String pathId;
    public final String host;
    public final List<String> sharedHosts;
    public final int targetPort;

    public PathCandidate(String host, List<String> sharedHosts, int targetPort) {
        // A null host becomes "", and any other host is trimmed of surrounding whitespace.
        this.host = host == null ? "" : host.trim();
        // Ports outside 1 to 65535, including 0 and negatives, fall back to 15222; for example,
        // 70000 becomes 15222.
        this.targetPort = targetPort > 0 && targetPort <= 65535 ? targetPort : 15222;
        this.sharedHosts = copyHosts(sharedHosts);
        // Built from the normalized values, so host " h1 " with port 0 gives "direct|h1|15222".
        this.pathId = "direct|" + this.host + "|" + this.targetPort;
    }

    public static PathCandidate direct(String host) {
        return new PathCandidate(host, null, 15222);
    }

    public List<String> hostList() {
        // Returns a new list on each call, so callers can change it without touching the
        // candidate. With no shared hosts, the list holds only host, or is empty when host is
        // empty.
        if (sharedHosts != null && !sharedHosts.isEmpty()) {
            return new ArrayList<>(sharedHosts);
        }
        List<String> hosts = new ArrayList<>();
        if (!TextUtils.isEmpty(host)) {
            hosts.add(host);
        }
        return hosts;
    }

    public int hostIndex() {
        List<String> hosts = hostList();
        for (int i = 0; i < hosts.size(); i++) {
            if (TextUtils.equals(hosts.get(i), host)) {
                return i;
            }
        }
        // Returns 0 both when host is first and when it is absent, such as host h1 with shared
        // hosts [h2, h3].
        return 0;
    }

    private static List<String> copyHosts(List<String> source) {
        List<String> result = new ArrayList<>();
        if (source == null) {
            return result;
        }
        for (String host : source) {
            // Null and empty entries are dropped; all others are trimmed.
            if (!TextUtils.isEmpty(host)) {
                result.add(host.trim());
            }
        }
        return result;
    }
}
