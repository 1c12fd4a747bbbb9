/*
 * Sets up the process-wide singletons when the application starts and tracks its activities for
 * the rest of the code. onCreate starts the route manager, the connection supervisor, the red
 * packet manager and TelegramManager, in that order. AppLifecycle keeps the activity list and a
 * count of started activities, which ConnectionSupervisor reads to tell foreground from
 * background.
 */
package com.zy.openchat;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.blankj.utilcode.util.Utils;
import com.zy.openchat.core.connection.ConnectionSupervisor;
import com.zy.openchat.core.manager.RedPacketManager;
import com.zy.openchat.core.manager.TelegramManager;
import com.zy.openchat.core.route.RouteStrategyManager;

import java.util.ArrayList;
import java.util.List;

public class App extends Application {
    private static App instance;
    public final AppLifecycle appLifecycle = new AppLifecycle();

    public static App getInstanse() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before anything else starts, because ConnectionSupervisor and TelegramManager read
        // App.getInstanse().
        instance = this;
        Utils.init(this);
        // Registered before any activity can be created, so neither the list nor the count misses
        // one.
        registerActivityLifecycleCallbacks(appLifecycle);
        RouteStrategyManager.getInstance().initialize(this);
        ConnectionSupervisor.getInstance().start(this);
        RedPacketManager.getRedPacketManager().refresh();
        TelegramManager.getTelegramManager().start();
    }

    /** Tracks the app's activities: which is on top, and whether any is started (foreground). */
    public static class AppLifecycle implements ActivityLifecycleCallbacks {
        /**
         * Ordered by last resume, with the most recently resumed activity at the end.
         */
        private final List<Activity> activities = new ArrayList<>();
        private int started;

        /**
         * Example: if A and then B were resumed and B is finishing, A is returned. The result is
         * null when no activity exists or every activity is finishing.
         */
        public Activity getTopActivity() {
            for (int i = activities.size() - 1; i >= 0; i--) {
                if (!activities.get(i).isFinishing()) {
                    return activities.get(i);
                }
            }
            return null;
        }

        public boolean isForeground() {
            return started > 0;
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            activities.add(activity);
        }

        @Override
        public void onActivityStarted(Activity activity) {
            // Only the move from zero to one started activity counts as coming to the foreground.
            if (started++ == 0) {
                ConnectionSupervisor.getInstance().onAppForeground();
            }
        }

        @Override
        public void onActivityResumed(Activity activity) {
            activities.remove(activity);
            activities.add(activity);
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
            // Likewise, only the drop back to zero counts as going to the background.
            if (--started == 0) {
                ConnectionSupervisor.getInstance().onAppBackground();
            }
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            activities.remove(activity);
        }
    }
}
