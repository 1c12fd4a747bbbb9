/*
 * Starts the chat server used by the tests on free loopback ports and publishes its host, ports
 * and HTTP URLs as openchat.* system properties. It also provides loops that drive the Robolectric
 * main looper while real time passes. awaitReady, await and runFor all work the same way: idle the
 * looper for 50 ms, check, then sleep 20 ms. start must run before the code under test reads those
 * properties.
 */
package com.ja.openchat.testing;

import android.os.Looper;

import java.io.File;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import chatserver.ChatServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Starts the stand-in chat server on free loopback ports and points the app's settings at it. */
public final class TestServer {
    /**
     * Set by start and read by tests; for example, peers connect to tcpPorts[0].
     */
    public static int httpPort;
    public static int[] tcpPorts;

    /**
     * Uses the seed file under stubs/chatserver, resolved against the working directory.
     */
    public static ChatServer start(int tcpPortCount) throws Exception {
        return start(new File("stubs/chatserver/seed.json"), tcpPortCount);
    }

    public static ChatServer start(File seed, int tcpPortCount) throws Exception {
        httpPort = freePort();
        tcpPorts = new int[tcpPortCount];
        StringBuilder ports = new StringBuilder();
        for (int i = 0; i < tcpPortCount; i++) {
            tcpPorts[i] = freePort();
            // Builds the comma-separated list for the port property; ports 4001 and 4002 give
            // "4001,4002".
            ports.append(i == 0 ? "" : ",").append(tcpPorts[i]);
        }
        ChatServer server = ChatServer.start(seed, httpPort, tcpPorts);
        String http = "http://" + java.net.InetAddress.getLoopbackAddress().getHostAddress() + ":" + httpPort;
        System.setProperty("openchat.endpoint.host", java.net.InetAddress.getLoopbackAddress().getHostAddress());
        System.setProperty("openchat.endpoint.port", ports.toString());
        System.setProperty("openchat.pool.url", http + "/pool");
        System.setProperty("openchat.config.url", http + "/config");
        System.setProperty("openchat.oss.url", http + "/oss");
        return server;
    }

    /** Runs the main looper for a while, its clock moving with real time. */
    public static void runFor(long ms) {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            // Each pass moves the looper's clock 50 ms, and the sleep lets real time and the
            // server threads advance, so both posted delays and network replies make progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Waits until TDLib is signed in and connected, and the signed-in user is known. */
    public static void awaitReady() {
        com.zy.openchat.core.manager.TelegramManager manager = com.zy.openchat.core.manager.TelegramManager.getTelegramManager();
        // All three must hold: the connection is ready, the user state is ready, and the stored
        // signed-in user is present.
        await("the app signed in and ready", 20000, () -> manager.getTgData().getUserConnectionState()
                == com.zy.openchat.core.manager.TelegramManager.GoUserConnectionState.GoUserConnectionState_StateReady
                && manager.getTgData().getUserState() == com.zy.openchat.core.manager.TelegramManager.GoUserState.GoUserState_Ready
                && com.zy.openchat.core.model.user.UserInfo.getUserInfo() != null);
    }

    /** Launches, as the device would, the activity that the app started last (or null). */
    public static android.app.Activity launchStartedActivity() throws Exception {
        android.content.Intent started = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (started == null || started.getComponent() == null) {
            return null;
        }
        Class<? extends android.app.Activity> type = Class.forName(started.getComponent().getClassName()).asSubclass(android.app.Activity.class);
        // setup takes the activity through create, start and resume, with the captured intent as
        // its own intent.
        return org.robolectric.Robolectric.buildActivity(type, started).setup().get();
    }

    /**
     * Binding to port 0 lets the system choose an unused port, which is read and then released for
     * the server to claim.
     */
    public static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /** Runs the main looper (its clock moving with real time) until the condition holds. */
    public static void await(String what, long timeoutMs, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        // Checks once more after the deadline, so a condition that became true during the last
        // sleep still passes; otherwise the assertion fails with the description.
        assertTrue("timed out waiting for " + what, condition.getAsBoolean());
    }
}
