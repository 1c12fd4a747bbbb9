/*
 * Checks how AppConfigInfo is filled from server JSON, both through the app's own pull at startup
 * and directly through fromServerJson for the value forms it accepts. NAME_ASCENDING runs
 * configFromTheServer… before mergeAndBoolForms, and only that first test sees the startup pull.
 * The test instance registers on the default EventBus to collect the event kinds posted while the
 * app signs in.
 */
package com.zy.openchat.core.model.config;

import com.google.gson.JsonObject;
import com.ja.openchat.testing.TestServer;
import com.ja.openchat.testing.WithServer;
import com.zy.openchat.core.manager.TelegramManager;
import com.zy.openchat.core.manager.TgEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AppConfigInfoTest extends WithServer {
    /**
     * Collects every TgEvent kind received while this test instance is registered; only the first
     * test registers.
     */
    private final List<TelegramManager.EUser_TgEvent> events = new ArrayList<>();

    @Subscribe
    public void onEvent(TgEvent event) {
        events.add(event.event);
    }

    /** Runs first: the config is pulled when the app starts. */
    @Test
    public void configFromTheServerWithItsFlagsAndMiddleTab() {
        // Registers before awaitReady so that events posted during startup are caught.
        EventBus.getDefault().register(this);
        TestServer.awaitReady();
        // The arrival of Tab_Ex_Menu_Changed is taken as the signal that the signed-in config has
        // been applied.
        TestServer.await("the signed-in config", 10000, () -> events.contains(TelegramManager.EUser_TgEvent.EUser_Tab_Ex_Menu_Changed));
        EventBus.getDefault().unregister(this);
        // Before sign-in over HTTP, after it over the connection: both carry the server's flags.
        assertFalse(AppConfigInfo.getAppWithoutLoginConfigInfo().onlyFriendChat);
        assertTrue(AppConfigInfo.getAppWithoutLoginConfigInfo().friendChatKnown);
        // Expects the 60000 ms hold that the test server sends.
        assertEquals(60000, AppConfigInfo.getAppConfigInfo().route_min_hold_ms);
        assertTrue(AppConfigInfo.walletEnabled());
        assertTrue(AppConfigInfo.videoCallEnabled());
        TabExMenuInfo tab = AppConfigInfo.resolveMiddleTab();
        assertEquals("Discover", tab.title);
        assertEquals("https://discover.example/", TabExMenuInfo.getTabExMenuInfo().url);
    }

    @Test
    public void mergeAndBoolForms() {
        JsonObject server = new JsonObject();
        // The string "1" counts as true. A field the JSON leaves out keeps its default, as
        // password_flood_interval does at 600.
        server.addProperty("friend_chat", "1");
        server.addProperty("can_see_wallet", false);
        // The URL comes back trimmed. With no title sent, the tab gets the built-in title asserted
        // below.
        server.addProperty("middle_tab_url", " https://x.example/ ");
        AppConfigInfo merged = AppConfigInfo.fromServerJson(server);
        assertTrue(merged.onlyFriendChat);
        assertTrue(merged.friendChatKnown);
        assertFalse(merged.can_see_wallet);
        assertEquals(600, merged.password_flood_interval);
        assertEquals("网页", merged.toMiddleTab().title);
        assertEquals("https://x.example/", merged.toMiddleTab().url);

        // A flag may arrive as an object with a value field, which is then read. The camelCase key
        // names are accepted as well.
        JsonObject nested = new JsonObject();
        JsonObject value = new JsonObject();
        value.addProperty("value", false);
        nested.add("onlyFriendChat", value);
        nested.addProperty("friendChatKnown", true);
        AppConfigInfo fromObject = AppConfigInfo.fromServerJson(nested);
        assertFalse(fromObject.onlyFriendChat);
        assertTrue(fromObject.friendChatKnown);

        JsonObject disabled = new JsonObject();
        // The literal string "null" as the URL turns the middle tab off, and toMiddleTab returns
        // null.
        disabled.addProperty("middle_tab_url", "null");
        assertNull(AppConfigInfo.fromServerJson(disabled).toMiddleTab());
    }
}
