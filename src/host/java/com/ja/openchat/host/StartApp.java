/*
 * Boots the app inside Robolectric's sandbox for a fixed span of real time, optionally against a
 * chat server child process on loopback ports, and records what it shows. main parses the
 * arguments, chooses two free ports, publishes the endpoint and the pool, config and oss URLs as
 * system properties, starts the server and then runs the run test through JUnitCore. run launches
 * MainActivity, pumps the main looper with runFor so that events and started activities are
 * handled, prints the app's state and saves screens with save, and may place and end a call. The
 * server is destroyed after the test, and the exit code is 0 only when the test passed.
 */
package com.ja.openchat.host;

import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;

import com.ja.openchat.ui.MainActivity;
import com.zy.openchat.core.model.call.CallManager;
import com.zy.openchat.core.model.user.UserInfo;
import com.zy.openchat.core.manager.TelegramManager;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host that starts the app, Robolectric standing in for an Android device: it starts the
 * stand-in chat server as its own process, boots App inside Robolectric, launches the launcher,
 * keeps the main looper running so that the server's events arrive, prints the app's log and
 * saves a PNG of each screen it shows under target/screens. With --no-server no server is
 * started, and the log shows the path failover at work.
 *
 * Arguments: [--seconds N] [--no-server] [--call USER_ID]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    public static void main(String[] args) throws Exception {
        // The run itself lives in Robolectric's sandbox, which has its own copy of this class:
        // the arguments reach it as system properties.
        boolean withServer = true;
        // Flags that take a value read the next argument and skip over it; unknown arguments are
        // ignored.
        for (int i = 0; i < args.length; i++) {
            if ("--seconds".equals(args[i])) {
                System.setProperty("start.seconds", args[++i]);
            } else if ("--no-server".equals(args[i])) {
                withServer = false;
            } else if ("--call".equals(args[i])) {
                System.setProperty("start.call", args[++i]);
            }
        }
        // Both ports are chosen before the server starts so the same numbers reach the server's
        // command line and the app's properties: the HTTP port serves /pool, /config and /oss, and
        // the TCP port is the chat endpoint. With --no-server the properties are still set, so the
        // app aims at ports nobody listens on.
        String host = InetAddress.getLoopbackAddress().getHostAddress();
        int http = freePort();
        int tcp = freePort();
        System.setProperty("openchat.endpoint.host", host);
        System.setProperty("openchat.endpoint.port", String.valueOf(tcp));
        System.setProperty("openchat.pool.url", "http://" + host + ":" + http + "/pool");
        System.setProperty("openchat.config.url", "http://" + host + ":" + http + "/config");
        System.setProperty("openchat.oss.url", "http://" + host + ":" + http + "/oss");
        Process server = null;
        if (withServer) {
            server = new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"), "chatserver.ChatServer",
                    "stubs/chatserver/seed.json", String.valueOf(http), String.valueOf(tcp)).inheritIO().start();
            // Gives the child process time to bind its ports before the app starts to connect.
            Thread.sleep(1500);
        }
        // Runs the run test under RobolectricTestRunner; failures are printed with their stack
        // trace rather than thrown.
        Result result = JUnitCore.runClasses(StartApp.class);
        result.getFailures().forEach(f -> System.out.println("START FAILED: " + f.getTrace()));
        if (server != null) {
            server.destroy();
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        // Defaults are 20 seconds of startup time and a call user id of 0, which skips the call
        // steps.
        int seconds = Integer.getInteger("start.seconds", 20);
        long callUser = Long.getLong("start.call", 0L);
        // setup() drives the activity through create, start and resume and makes it visible, so
        // MainActivity shows the Me tab before the looper runs.
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        runFor(seconds * 1000L);
        TelegramManager manager = TelegramManager.getTelegramManager();
        System.out.println("APP STATE user=" + manager.getTgData().getUserState()
                + " connection=" + manager.getTgData().getUserConnectionState()
                + " signedIn=" + (UserInfo.getUserInfo() == null ? "none" : UserInfo.getUserInfo().displayName()));
        save(launcher.getWindow().getDecorView(), "launcher-me");
        // The click goes through MainActivity's listener, which swaps in LotteryFragment with
        // commitNow; the two seconds let its resume work land before the capture.
        launcher.findViewById(com.ja.openchat.R.id.tab_lottery).performClick();
        runFor(2000);
        save(launcher.getWindow().getDecorView(), "launcher-lottery");
        if (callUser != 0) {
            CallManager.startC2CNewCall(launcher, userWithId(callUser), true);
            runFor(3000);
            // The screen on top after the call starts is read from the app's lifecycle tracker,
            // since any activity the call opens was launched inside runFor, not here.
            android.app.Activity top = com.zy.openchat.App.getInstanse().appLifecycle.getTopActivity();
            System.out.println("CALL STATE " + CallManager.getCallManager().currentCallState() + " screen=" + top);
            save(top.getWindow().getDecorView(), "call-outgoing");
            System.out.println("FAR SIDE joins the call");
            // The callee's long id is cast to int for the far side's join; the 2.5 seconds pumped
            // next let the printed state and elapsed time reflect the join.
            io.agora.rtc.RtcEngine.farSide().join((int) callUser);
            runFor(2500);
            System.out.println("CALL STATE " + CallManager.getCallManager().currentCallState() + " time=" + CallManager.getCallManager().callDisplayTime());
            save(top.getWindow().getDecorView(), "call-in-progress");
            CallManager.getCallManager().endCurrentCall();
            runFor(1000);
        }
    }

    private static UserInfo userWithId(long id) {
        UserInfo user = new UserInfo();
        user.id = id;
        return user;
    }

    /** Runs the main looper in real time; an activity that the app starts is launched, as a device would. */
    private static void runFor(long ms) throws Exception {
        // Each pass advances the looper's clock by 50 ms and then sleeps 40 ms of wall time, so
        // runFor(2000) makes at most about 50 passes, fewer when a pass does heavy work.
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            // Only one started intent is taken per pass; an intent with no component, such as the
            // middle tab's ACTION_VIEW, is dropped.
            android.content.Intent started = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (started != null && started.getComponent() != null) {
                // The component's class must be an Activity on the classpath, or Class.forName or
                // asSubclass throws and ends the run.
                Class<? extends android.app.Activity> activity = Class.forName(started.getComponent().getClassName()).asSubclass(android.app.Activity.class);
                Robolectric.buildActivity(activity, started).setup();
            }
            Thread.sleep(40);
        }
    }

    private static void save(View root, String name) throws Exception {
        // Measures and lays out at exactly 1080 by 1920 pixels, whatever the window's own size, so
        // every saved screen has the same dimensions.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        File file = new File(dir, name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 has no effect; a file of the same name
            // is overwritten.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("SCREEN saved " + file.getPath());
    }

    private static int freePort() throws Exception {
        // Port 0 lets the system pick a free port; the socket is closed on return so the server
        // can bind that number afterwards.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }
}
