/*
 * Robolectric tests of the main activity against the per-class chat server. The profile tab must
 * show the signed-in user and follow a name change made on the server. The wallet row follows the
 * no-login config, the lottery count follows its view model, and the middle tab takes its title
 * and link from the app config. Most tests wait for sign-in before building the activity.
 */
package com.ja.openchat.ui;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.ja.openchat.R;
import com.ja.openchat.testing.TestServer;
import com.ja.openchat.testing.WithServer;
import com.zy.openchat.core.model.config.AppConfigInfo;
import com.zy.openchat.core.model.config.TabExMenuInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest extends WithServer {

    /**
     * Waits for sign-in first, then builds the activity and idles 300 ms so the first loads and
     * bindings land before any assertion.
     */
    private static MainActivity launch() {
        TestServer.awaitReady();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestServer.runFor(300);
        return activity;
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void theMeTab() {
        MainActivity activity = launch();
        assertEquals("Alice Wang", text(activity, R.id.tv_nick));
        assertEquals("13800000001", text(activity, R.id.tv_phone));
        assertEquals("手机号：13800000001", text(activity, R.id.tv_name));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.walletBtn).getVisibility());

        // The server pushes the change for user 10001; await keeps pumping the looper until the
        // update reaches the nick view.
        server.updateUser(10001, "first_name", "Alicia");
        TestServer.await("the new nick", 5000, () -> "Alicia Wang".equals(text(activity, R.id.tv_nick)));

        // A long click on the nick copies the nick to the clipboard and shows a toast built from
        // the same text.
        activity.findViewById(R.id.tv_nick).performLongClick();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Alicia Wang", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(activity.getString(R.string.copied_text, "Alicia Wang"), ShadowToast.getTextOfLatestToast());
        // The wallet row is visible, but its page isn't available, so a click only shows a toast
        // naming the wallet page.
        activity.findViewById(R.id.walletBtn).performClick();
        assertEquals(activity.getString(R.string.page_not_available, activity.getString(R.string.page_wallet)), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theWalletRowHidesWhenTheConfigDisablesIt() {
        TestServer.awaitReady();
        JsonObject config = new JsonObject();
        config.addProperty("can_see_wallet", false);
        // Saved before the activity is built, so the flag is already false at creation; both the
        // row and its divider line must be gone.
        AppConfigInfo.saveAppWithoutLoginConfigInfo(AppConfigInfo.fromServerJson(config));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(View.GONE, activity.findViewById(R.id.walletBtn).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.walletBtn_line).getVisibility());
    }

    @Test
    public void theLotteryTab() {
        MainActivity activity = launch();
        activity.findViewById(R.id.tab_lottery).performClick();
        // The tab loads its draw count from the server, and the test waits until the view shows 3.
        TestServer.await("the draw count", 5000, () -> "3".equals(text(activity, R.id.tvTimesValue)));
        com.ja.openchat.ui.lottery.LotteryFragment lottery = (com.ja.openchat.ui.lottery.LotteryFragment)
                activity.getSupportFragmentManager().findFragmentById(R.id.tab_content);
        ((com.ja.openchat.databinding.FragmentLotteryBinding) androidx.databinding.DataBindingUtil.getBinding(lottery.getView()))
                .getViewModel().drawTimes.set(5);
        // drawTimes was set straight on the binding's view model; after the looper runs, the bound
        // view must show the new value.
        TestServer.runFor(100);
        assertEquals("5", text(activity, R.id.tvTimesValue));
    }

    @Test
    public void theMiddleTabFromTheConfig() {
        MainActivity activity = launch();
        JsonObject config = new JsonObject();
        config.addProperty("middle_tab_title", "Discover");
        config.addProperty("middle_tab_url", "https://discover.example/");
        AppConfigInfo.saveAppConfigInfo(AppConfigInfo.fromServerJson(config));
        // The resolved middle tab is saved as the tab menu while the activity is already open, so
        // the test polls until the tab turns visible.
        TabExMenuInfo.saveTabExMenuInfo(AppConfigInfo.resolveMiddleTab());
        TestServer.await("the middle tab", 5000, () -> activity.findViewById(R.id.tab_middle).getVisibility() == View.VISIBLE);
        assertEquals("Discover", text(activity, R.id.tab_middle));
        activity.findViewById(R.id.tab_middle).performClick();
        // Clicking the tab starts an activity whose data is the configured link.
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("https://discover.example/", opened.getDataString());

        // A menu with no title replaces the stored one.
        TabExMenuInfo untitled = new TabExMenuInfo();
        untitled.url = "https://other.example/";
        TabExMenuInfo.saveTabExMenuInfo(untitled);
        // Reading back gives the new url, so the earlier titled entry is gone.
        assertEquals("https://other.example/", TabExMenuInfo.getTabExMenuInfo().url);
    }
}
