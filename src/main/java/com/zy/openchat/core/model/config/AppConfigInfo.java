/*
 * Holds the app's feature switches, route and background-connection tunables, the middle-tab entry
 * and the edition label, and builds them from server config JSON. It lays the server's keys over
 * the JSON form of createDefaultConfig before Gson binds the result, so keys the server leaves out
 * keep client defaults. After binding, the friend-chat, middle-tab and edition-label values are
 * read again from the raw JSON with lenient parsing. Two copies are cached as Gson JSON in the
 * "config" SharedPreferences file: one under "app" for the logged-in session and one under
 * "appConif" for before login. Reading either copy runs the same merge again; the static feature
 * checks read these caches, and the bean also travels between components as a Parcelable.
 */
package com.zy.openchat.core.model.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.zy.openchat.App;

import java.util.Map;

public class AppConfigInfo implements Parcelable {

    /**
     * Shared by all static helpers. No field carries a serialized-name annotation, so each JSON
     * key equals the Java field name, such as "can_see_wallet" or "onlyFriendChat".
     */
    private static final Gson GSON = new Gson();

    /**
     * Set only when a friend-chat value was actually supplied, either through applyFriendChat or
     * by Gson from a cached copy. onlyFriendChatEnabled uses it to tell a real setting from the
     * default. It is not among the fields written to or read from a Parcel.
     */
    public boolean friendChatKnown;
    /**
     * A bare constructor leaves this false, but createDefaultConfig sets it true. Reads should go
     * through onlyFriendChatEnabled, which checks friendChatKnown first.
     */
    public boolean onlyFriendChat;
    public boolean onlyWhiteAddFriend;
    public boolean permitModifyUserName = true;
    public boolean phone_code_login;
    public boolean register_need_phone_code;
    public boolean register_need_inviter;
    /**
     * createDefaultConfig sets 600 here, while the no-arg constructor leaves 0.
     */
    public int password_flood_interval;
    public boolean using_oss;
    public boolean can_send_file;
    public boolean can_send_location;
    public boolean can_send_redpacket;
    public boolean can_remit;
    public boolean can_see_address_book;
    public boolean can_see_blog;
    public boolean can_invite_friend;
    public boolean can_see_nearby;
    public boolean can_see_public_group;
    public boolean can_see_qr_code;
    public boolean can_see_wallet;
    public boolean can_see_wallet_records;
    public boolean can_see_emoji_shop;
    public boolean shown_everyone_member_changes;
    public boolean enabled_screenshot_notification;
    public boolean shown_online_members;
    public boolean enabled_destroy_after_reading;
    public boolean can_see_about_us;
    public boolean can_see_online_customer;
    public boolean can_see_explore_bar;
    public boolean can_see_discovery_bar;
    public boolean can_see_private_chat;
    public boolean can_see_system_announcement;
    public boolean can_see_share;
    public boolean can_see_complaint;
    public boolean can_see_group_setting;
    public boolean can_see_personal_qrcode;
    /**
     * Route strategy switches; fields missing from the server config keep their client defaults.
     */
    public boolean enable_long_term_route_strategy = true;
    /**
     * These initializers equal the values createDefaultConfig assigns. A bean built by Gson or by
     * the no-arg constructor therefore agrees with the default config on every route field.
     */
    public boolean enable_route_direct = true;
    public boolean enable_route_fallback_tunnel = false;
    public int route_direct_fast_threshold_ms = 2500;
    public int route_direct_slow_threshold_ms = 3500;
    public int route_failure_cooldown_ms = 300000;
    public int route_min_hold_ms = 300000;
    public int route_switch_improve_threshold_percent = 20;
    public int route_gray_percent = 100;
    public String route_gray_whitelist = "";
    public String fallback_tunnel_endpoint = "";
    public String fallback_tunnel_token = "";
    /**
     * Background long-connection sleep switches.
     */
    public boolean enable_background_connection_sleep = true;
    /**
     * Deep sleep defaults to off with a 300000 ms delay, matching createDefaultConfig.
     */
    public boolean enable_background_connection_deep_sleep = false;
    public int background_connection_deep_sleep_delay_ms = 300000;
    /**
     * createDefaultConfig sets both to true. voiceCallEnabled and videoCallEnabled read them only
     * from the pre-login cache.
     */
    public boolean can_voice_call;
    public boolean can_video_call;
    /** sys_config: {@link #middleTabKeyPrefix()}_title */
    public String middle_tab_title = "";
    /** sys_config: {@link #middleTabKeyPrefix()}_icon */
    public String middle_tab_icon = "";
    /** sys_config: {@link #middleTabKeyPrefix()}_url */
    public String middle_tab_url = "";
    /**
     * 配置项 key 前缀。
     */
    public String middle_tab_key_prefix = "";
    /**
     * sys_config: {@link #editionLabelKey()} ({@code app_edition_label}).
     */
    public String app_edition_label = "";

    /**
     * Leaves Java zero-values for fields without initializers; use createDefaultConfig for client
     * defaults. Gson also uses this no-arg constructor, so the initializers apply to keys absent
     * from the JSON being bound.
     */
    public AppConfigInfo() {
    }

    /**
     * @return True when {@code middle_tab_url} is configured (title optional).
     */
    public boolean hasMiddleTab() {
        return TabExMenuInfo.hasConfiguredUrl(middle_tab_url);
    }

    /**
     * @return Middle tab entry for navigation, or null when not configured.
     */
    public TabExMenuInfo toMiddleTab() {
        if (!hasMiddleTab()) {
            return null;
        }
        TabExMenuInfo m = new TabExMenuInfo();
        // A title of "  News " becomes "News", while a null or all-blank title becomes the fixed
        // fallback label. A null icon becomes "".
        String t = middle_tab_title != null ? middle_tab_title.trim() : "";
        if (t.length() <= 0) {
            t = "网页";
        }
        m.title = t;
        m.url = middle_tab_url.trim();
        m.icon = middle_tab_icon != null ? middle_tab_icon.trim() : "";
        m.status = "1";
        return m;
    }

    /**
     * Resolves the middle tab from cached {@link App} config: logged-in cache first, then pre-auth cache.
     */
    public static TabExMenuInfo resolveMiddleTab() {
        // The session cache wins even when the pre-login cache also has a tab. The pre-login copy
        // is used only when the session copy has no configured URL.
        AppConfigInfo ai = getAppConfigInfo();
        if (ai != null && ai.hasMiddleTab()) {
            return ai.toMiddleTab();
        }
        AppConfigInfo pre = getAppWithoutLoginConfigInfo();
        if (pre != null && pre.hasMiddleTab()) {
            return pre.toMiddleTab();
        }
        return null;
    }

    /**
     * When current bean has no middle tab, copies from {@code other} when present
     * and its {@link #middle_tab_key_prefix} matches the active prefix.
     */
    public void fillMiddleTabIfEmpty(AppConfigInfo other) {
        // Copies nothing when this bean already has a tab, when other has none, or when other was
        // stamped with any prefix other than the active "middle_tab". All four fields are copied
        // together, so the prefix stays consistent with the values it vouches for.
        if (other == null || hasMiddleTab()) {
            return;
        }
        if (!other.hasMiddleTab()) {
            return;
        }
        if (!middleTabKeyPrefix().equals(other.middle_tab_key_prefix)) {
            return;
        }
        middle_tab_title = other.middle_tab_title;
        middle_tab_icon = other.middle_tab_icon;
        middle_tab_url = other.middle_tab_url;
        middle_tab_key_prefix = other.middle_tab_key_prefix;
    }

    /**
     * Key used for the edition label; {@code app_edition_label} when no profile is set.
     */
    public static String editionLabelKey() {
        // A non-empty profile such as "pro" would give "app_edition_pro_label". An empty profile
        // gives the plain key, which is also the field name, so Gson already binds it.
        String profile = "".trim();
        if (profile.length() == 0) {
            return "app_edition_label";
        }
        return "app_edition_" + profile + "_label";
    }

    /** Applies the edition label when its key is present. */
    public void applyEditionLabel(JsonObject object) {
        // Only overwrites the field when the key exists, so a payload without it keeps whatever
        // Gson bound. An array or object value becomes "" through jsonString.
        if (object == null) {
            return;
        }
        String profileKey = editionLabelKey();
        if (object.has(profileKey)) {
            app_edition_label = jsonString(object, profileKey);
        }
    }

    /** Assigns middle tab fields atomically from one named system-config profile. */
    public void assignMiddleTab(String title, String icon, String url) {
        // Turns nulls into "" and stamps the active prefix. That stamp is what lets
        // fillMiddleTabIfEmpty accept these values later.
        middle_tab_title = title == null ? "" : title;
        middle_tab_icon = icon == null ? "" : icon;
        middle_tab_url = url == null ? "" : url;
        middle_tab_key_prefix = middleTabKeyPrefix();
    }

    /** Applies only the active profile and explicitly clears the entire tab otherwise. */
    public void applyMiddleTab(JsonObject object) {
        // With the prefix "middle_tab", the keys are "middle_tab_title", "middle_tab_icon" and
        // "middle_tab_url". These are also the field names Gson has already bound from the same
        // object.
        String prefix = middleTabKeyPrefix();
        String titleKey = prefix + "_title";
        String iconKey = prefix + "_icon";
        String urlKey = prefix + "_url";
        boolean hasActiveKey = object != null && (object.has(titleKey)
                || object.has(iconKey) || object.has(urlKey));
        // If any one of the three keys is present, all three are assigned together and any missing
        // one becomes "". For example, {"middle_tab_url":"u"} yields title "", icon "" and url
        // "u", and toMiddleTab then falls back to its fixed title.
        if (hasActiveKey) {
            assignMiddleTab(
                    jsonString(object, titleKey),
                    jsonString(object, iconKey),
                    jsonString(object, urlKey));
            return;
        }
        // Reached when no tab key is present but the JSON carries a middle_tab_key_prefix equal to
        // the active prefix. The bound tab fields are kept and only the prefix is set.
        if (object != null && prefix.equals(jsonString(object, "middle_tab_key_prefix"))) {
            middle_tab_key_prefix = prefix;
            return;
        }
        // When the active prefix is the built-in constant, the bound tab fields are kept and only
        // the prefix is stamped.
        if (MIDDLE_TAB_PREFIX.equals(prefix)) {
            middle_tab_key_prefix = prefix;
            return;
        }
        assignMiddleTab("", "", "");
    }

    /** Reads a primitive scalar without coercing arrays/objects or missing values. */
    private static String jsonString(JsonObject obj, String key) {
        // A missing key, JSON null, arrays and objects all map to "". Primitives use their string
        // form, so 5 gives "5" and true gives "true", and callers never receive null.
        if (obj == null || key == null || !obj.has(key) || obj.get(key).isJsonNull()) {
            return "";
        }
        JsonElement element = obj.get(key);
        if (!element.isJsonPrimitive()) {
            return "";
        }
        return element.getAsString();
    }

    /** 登录会话缓存的配置。 */
    public static AppConfigInfo getAppConfigInfo() {
        // Returns defaults when nothing is saved under "app", and also when the saved text is the
        // JSON literal null, which parses to null. A saved copy goes through fromServerJson again,
        // so any field absent from the stored JSON gets its default instead of a zero-value.
        SharedPreferences sp = App.getInstanse().getSharedPreferences("config", Context.MODE_PRIVATE);
        String json = sp.getString("app", null);
        if (json != null) {
            JsonObject obj = GSON.fromJson(json, JsonObject.class);
            if (obj != null) {
                return fromServerJson(obj);
            }
        }
        return createDefaultConfig();
    }

    public static void saveAppConfigInfo(AppConfigInfo appConfigInfo) {
        if (appConfigInfo == null) return;
        // Serializes every instance field under its Java name, including friendChatKnown, which
        // applyFriendChat reads back on load. A null argument is ignored and leaves the previous
        // cache in place. apply() writes to disk asynchronously, but later reads through
        // SharedPreferences already see the new value.
        String json = GSON.toJson(appConfigInfo);
        SharedPreferences sp = App.getInstanse().getSharedPreferences("config", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("app", json);
        editor.apply();
    }

    /** 未登录时缓存的配置。 */
    public static AppConfigInfo getAppWithoutLoginConfigInfo() {
        SharedPreferences sp = App.getInstanse().getSharedPreferences("config", Context.MODE_PRIVATE);
        // Same as getAppConfigInfo but for the "appConif" key. The static feature checks below
        // read this copy first.
        String json = sp.getString("appConif", null);
        if (json != null) {
            JsonObject obj = GSON.fromJson(json, JsonObject.class);
            if (obj != null) {
                return fromServerJson(obj);
            }
        }
        return createDefaultConfig();
    }

    public static void saveAppWithoutLoginConfigInfo(AppConfigInfo appConfigInfo) {
        if (appConfigInfo == null) return;
        // Same format as saveAppConfigInfo, stored under "appConif", the key
        // getAppWithoutLoginConfigInfo reads.
        String json = GSON.toJson(appConfigInfo);
        SharedPreferences sp = App.getInstanse().getSharedPreferences("config", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("appConif", json);
        editor.apply();
    }

    /**
     * @return Fresh default config.
     */
    public static AppConfigInfo createDefaultConfig() {
        // Several defaults here differ from the field initializers: onlyFriendChat and
        // register_need_inviter are true and password_flood_interval is 600, where a bare
        // constructor leaves false, false and 0. friendChatKnown stays false, so these defaults
        // never count as a known friend-chat setting. The tab and edition-label strings keep their
        // empty initializers.
        AppConfigInfo defCfg = new AppConfigInfo();
        defCfg.onlyFriendChat = true;
        defCfg.onlyWhiteAddFriend = false;
        defCfg.permitModifyUserName = true;
        defCfg.phone_code_login = false;
        defCfg.register_need_phone_code = false;
        defCfg.register_need_inviter = true;
        defCfg.password_flood_interval = 600;
        defCfg.using_oss = true;
        defCfg.can_send_file = true;
        defCfg.can_send_location = true;
        defCfg.can_send_redpacket = true;
        defCfg.can_voice_call = true;
        defCfg.can_video_call = true;
        defCfg.can_remit = true;
        defCfg.can_see_address_book = true;
        defCfg.can_see_blog = true;
        defCfg.can_invite_friend = true;
        defCfg.can_see_nearby = true;
        defCfg.can_see_public_group = true;
        defCfg.can_see_qr_code = true;
        defCfg.can_see_wallet = true;
        defCfg.can_see_wallet_records = true;
        defCfg.can_see_emoji_shop = true;
        defCfg.shown_everyone_member_changes = false;
        defCfg.enabled_screenshot_notification = false;
        defCfg.shown_online_members = false;
        defCfg.enabled_destroy_after_reading = false;
        defCfg.can_see_about_us = true;
        defCfg.can_see_online_customer = true;
        defCfg.can_see_explore_bar = true;
        defCfg.can_see_discovery_bar = true;
        defCfg.can_see_private_chat = true;
        defCfg.can_see_system_announcement = true;
        defCfg.can_see_share = false;
        defCfg.can_see_complaint = false;
        defCfg.can_see_group_setting = false;
        defCfg.can_see_personal_qrcode = false;
        defCfg.enable_long_term_route_strategy = true;
        defCfg.enable_route_direct = true;
        defCfg.enable_route_fallback_tunnel = false;
        defCfg.route_direct_fast_threshold_ms = 2500;
        defCfg.route_direct_slow_threshold_ms = 3500;
        defCfg.route_failure_cooldown_ms = 300000;
        defCfg.route_min_hold_ms = 300000;
        defCfg.route_switch_improve_threshold_percent = 20;
        defCfg.route_gray_percent = 100;
        defCfg.route_gray_whitelist = "";
        defCfg.fallback_tunnel_endpoint = "";
        defCfg.fallback_tunnel_token = "";
        defCfg.enable_background_connection_sleep = true;
        defCfg.enable_background_connection_deep_sleep = false;
        defCfg.background_connection_deep_sleep_delay_ms = 300000;
        return defCfg;
    }

    /**
     * Server fields are merged over {@link #createDefaultConfig()} via Gson so missing
     * fields keep their defaults instead of Java zero-values.
     */
    public static AppConfigInfo fromServerJson(JsonObject obj) {
        // A null object returns the defaults unchanged.
        AppConfigInfo defaults = createDefaultConfig();
        if (obj == null) {
            return defaults;
        }
        // The defaults become a JSON tree, and each server entry replaces the same key. For
        // example, defaults {"can_see_wallet":true,"onlyFriendChat":true} merged with server
        // {"onlyFriendChat":0} give can_see_wallet true and onlyFriendChat 0 before normalization.
        JsonObject defJson = GSON.toJsonTree(defaults).getAsJsonObject();
        for (Map.Entry<String, JsonElement> entry : obj.entrySet()) {
            defJson.add(entry.getKey(), entry.getValue());
        }
        // These keys are rewritten as JSON booleans before binding. Values such as 1, "1" or
        // {"value":true} therefore reach the boolean field as true, and 0 as false.
        normalizeConfigBool(defJson, "onlyFriendChat");
        normalizeConfigBool(defJson, "friend_chat");
        AppConfigInfo merged = GSON.fromJson(defJson, AppConfigInfo.class);
        // These passes read the original obj rather than defJson, so they see exactly which keys
        // were supplied and can overwrite what Gson bound.
        merged.applyFriendChat(obj);
        merged.applyMiddleTab(obj);
        merged.applyEditionLabel(obj);
        return merged;
    }

    /**
     * @return True when red-packet entry is enabled in app config.
     */
    public static boolean redPacketEnabled() {
        // Consults only the pre-login cache. With nothing cached, the default config makes this
        // true.
        AppConfigInfo before = getAppWithoutLoginConfigInfo();
        if (before != null && before.can_send_redpacket) {
            return true;
        }
        return false;
    }

    /**
     * @return True when configured voice-call entry is enabled.
     */
    public static boolean voiceCallEnabled() {
        // Reads only the pre-login cache, where the default is true.
        AppConfigInfo before = getAppWithoutLoginConfigInfo();
        return before != null && before.can_voice_call;
    }

    /**
     * @return True when configured video-call entry is enabled.
     */
    public static boolean videoCallEnabled() {
        // Reads only the pre-login cache, where the default is true.
        AppConfigInfo before = getAppWithoutLoginConfigInfo();
        return before != null && before.can_video_call;
    }

    /** True when the wallet entry is enabled in the pre-login config. */
    public static boolean walletEnabled() {
        // Reads only the pre-login cache, where the default is true.
        AppConfigInfo before = getAppWithoutLoginConfigInfo();
        return before != null && before.can_see_wallet;
    }

    /**
     * @return True when only mutual-contact chat is enabled.
     */
    public static boolean onlyFriendChatEnabled() {
        // Prefers the pre-login value only when it was actually supplied, then the session value
        // under the same rule, and otherwise answers true. For example, an unknown pre-login value
        // and a session friend_chat of 0 give false.
        AppConfigInfo before = getAppWithoutLoginConfigInfo();
        if (before != null && before.friendChatKnown) {
            return before.onlyFriendChat;
        }
        AppConfigInfo session = getAppConfigInfo();
        if (session != null && session.friendChatKnown) {
            return session.onlyFriendChat;
        }
        return true;
    }

    /**
     * The server key friend_chat wins: any non-null value sets onlyFriendChat through
     * readConfigBool and marks it known. Without it, a truthy friendChatKnown key, as written by
     * the save methods, marks it known and restores onlyFriendChat when that key is non-null.
     * Otherwise the values Gson bound are left as they are.
     */
    private void applyFriendChat(JsonObject obj) {
        if (obj == null) return;
        if (obj.has("friend_chat") && !obj.get("friend_chat").isJsonNull()) {
            onlyFriendChat = readConfigBool(obj.get("friend_chat"));
            friendChatKnown = true;
        } else if (obj.has("friendChatKnown") && readConfigBool(obj.get("friendChatKnown"))) {
            friendChatKnown = true;
            if (obj.has("onlyFriendChat") && !obj.get("onlyFriendChat").isJsonNull()) {
                onlyFriendChat = readConfigBool(obj.get("onlyFriendChat"));
            }
        }
    }

    /**
     * Leaves absent or JSON-null keys untouched, so Gson keeps the default for them. Any other
     * value is replaced by its readConfigBool result.
     */
    private static void normalizeConfigBool(JsonObject obj, String key) {
        if (obj == null || !obj.has(key) || obj.get(key).isJsonNull()) {
            return;
        }
        obj.addProperty(key, readConfigBool(obj.get(key)));
    }

    /**
     * Booleans are taken as they are, and numbers are true when non-zero (2 gives true, 0.0 gives
     * false). Strings are true only for a case-insensitive "true" or exactly "1" ("TRUE" gives
     * true, "yes" gives false). Objects are unwrapped through their "value" key, and null, arrays
     * and anything that throws give false.
     */
    private static boolean readConfigBool(JsonElement element) {
        if (element == null || element.isJsonNull()) {
            return false;
        }
        if (element.isJsonObject()) {
            JsonObject object = element.getAsJsonObject();
            if (object.has("value") && !object.get("value").isJsonNull()) {
                return readConfigBool(object.get("value"));
            }
            return false;
        }
        if (!element.isJsonPrimitive()) {
            return false;
        }
        try {
            if (element.getAsJsonPrimitive().isBoolean()) {
                return element.getAsBoolean();
            }
            if (element.getAsJsonPrimitive().isNumber()) {
                return element.getAsDouble() != 0D;
            }
            String text = element.getAsString();
            return "true".equalsIgnoreCase(text) || "1".equals(text);
        } catch (Throwable ignored) {
            return false;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes each boolean as one byte and each string with writeString. This order is the wire
     * format and must be mirrored exactly in readFromParcel and the Parcel constructor, so a new
     * field has to be added at the same position in all three. friendChatKnown is not among the
     * written fields.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte(this.onlyFriendChat ? (byte) 1 : (byte) 0);
        dest.writeByte(this.onlyWhiteAddFriend ? (byte) 1 : (byte) 0);
        dest.writeByte(this.permitModifyUserName ? (byte) 1 : (byte) 0);
        dest.writeByte(this.phone_code_login ? (byte) 1 : (byte) 0);
        dest.writeByte(this.register_need_phone_code ? (byte) 1 : (byte) 0);
        dest.writeByte(this.register_need_inviter ? (byte) 1 : (byte) 0);
        dest.writeInt(this.password_flood_interval);
        dest.writeByte(this.using_oss ? (byte) 1 : (byte) 0);
        dest.writeByte(this.can_send_file ? (byte) 1 : (byte) 0);
        dest.writeByte(this.can_send_location ? (byte) 1 : (byte) 0);
        dest.writeByte(this.can_send_redpacket ? (byte) 1 : (byte) 0);
        dest.writeByte(this.can_remit ? (byte) 1 : (byte) 0);
        dest.writeByte(this.can_see_address_book ? (byte) 1 : (byte) 0);
        dest.writeByte(this.can_see_blog ? (byte) 1 : (byte) 0);
        dest.writeByte(this.can_invite_friend ? (byte) 1 : (byte) 0);
        dest.writeByte(this.can_see_nearby ? (byte) 1 : (byte) 0);
        dest.writeByte(this.can_see_public_group ? (byte) 1 : (byte) 0);
        dest.writeByte(this.can_see_qr_code ? (byte) 1 : (byte) 0);
        dest.writeByte(this.can_see_wallet ? (byte) 1 : (byte) 0);
        dest.writeByte(this.can_see_wallet_records ? (byte) 1 : (byte) 0);
        dest.writeByte(this.can_see_emoji_shop ? (byte) 1 : (byte) 0);
        dest.writeByte(this.shown_everyone_member_changes ? (byte) 1 : (byte) 0);
        dest.writeByte(this.enabled_screenshot_notification ? (byte) 1 : (byte) 0);
        dest.writeByte(this.shown_online_members ? (byte) 1 : (byte) 0);
        dest.writeByte(this.enabled_destroy_after_reading ? (byte) 1 : (byte) 0);
        dest.writeByte(this.can_see_about_us ? (byte) 1 : (byte) 0);
        dest.writeByte(this.can_see_online_customer ? (byte) 1 : (byte) 0);
        dest.writeByte(this.can_see_explore_bar ? (byte) 1 : (byte) 0);
        dest.writeByte(this.can_see_discovery_bar ? (byte) 1 : (byte) 0);
        dest.writeByte(this.can_see_private_chat ? (byte) 1 : (byte) 0);
        dest.writeByte(this.can_see_system_announcement ? (byte) 1 : (byte) 0);
        dest.writeByte(this.can_see_share ? (byte) 1 : (byte) 0);
        dest.writeByte(this.can_see_complaint ? (byte) 1 : (byte) 0);
        dest.writeByte(this.can_see_group_setting ? (byte) 1 : (byte) 0);
        dest.writeByte(this.can_see_personal_qrcode ? (byte) 1 : (byte) 0);
        dest.writeByte(this.enable_long_term_route_strategy ? (byte) 1 : (byte) 0);
        dest.writeByte(this.enable_route_direct ? (byte) 1 : (byte) 0);
        dest.writeByte(this.enable_route_fallback_tunnel ? (byte) 1 : (byte) 0);
        dest.writeInt(this.route_direct_fast_threshold_ms);
        dest.writeInt(this.route_direct_slow_threshold_ms);
        dest.writeInt(this.route_failure_cooldown_ms);
        dest.writeInt(this.route_min_hold_ms);
        dest.writeInt(this.route_switch_improve_threshold_percent);
        dest.writeInt(this.route_gray_percent);
        dest.writeString(this.route_gray_whitelist);
        dest.writeString(this.fallback_tunnel_endpoint);
        dest.writeString(this.fallback_tunnel_token);
        dest.writeByte(this.enable_background_connection_sleep ? (byte) 1 : (byte) 0);
        dest.writeByte(this.enable_background_connection_deep_sleep ? (byte) 1 : (byte) 0);
        dest.writeInt(this.background_connection_deep_sleep_delay_ms);
        dest.writeString(this.middle_tab_title);
        dest.writeString(this.middle_tab_icon);
        dest.writeString(this.middle_tab_url);
        dest.writeString(this.middle_tab_key_prefix);
        dest.writeString(this.app_edition_label);
        dest.writeByte(this.can_voice_call ? (byte) 1 : (byte) 0);
        dest.writeByte(this.can_video_call ? (byte) 1 : (byte) 0);
    }

    /**
     * Refills an existing instance in the order writeToParcel used. Any mismatch shifts every
     * later read onto the wrong field.
     */
    public void readFromParcel(Parcel source) {
        this.onlyFriendChat = source.readByte() != 0;
        this.onlyWhiteAddFriend = source.readByte() != 0;
        this.permitModifyUserName = source.readByte() != 0;
        this.phone_code_login = source.readByte() != 0;
        this.register_need_phone_code = source.readByte() != 0;
        this.register_need_inviter = source.readByte() != 0;
        this.password_flood_interval = source.readInt();
        this.using_oss = source.readByte() != 0;
        this.can_send_file = source.readByte() != 0;
        this.can_send_location = source.readByte() != 0;
        this.can_send_redpacket = source.readByte() != 0;
        this.can_remit = source.readByte() != 0;
        this.can_see_address_book = source.readByte() != 0;
        this.can_see_blog = source.readByte() != 0;
        this.can_invite_friend = source.readByte() != 0;
        this.can_see_nearby = source.readByte() != 0;
        this.can_see_public_group = source.readByte() != 0;
        this.can_see_qr_code = source.readByte() != 0;
        this.can_see_wallet = source.readByte() != 0;
        this.can_see_wallet_records = source.readByte() != 0;
        this.can_see_emoji_shop = source.readByte() != 0;
        this.shown_everyone_member_changes = source.readByte() != 0;
        this.enabled_screenshot_notification = source.readByte() != 0;
        this.shown_online_members = source.readByte() != 0;
        this.enabled_destroy_after_reading = source.readByte() != 0;
        this.can_see_about_us = source.readByte() != 0;
        this.can_see_online_customer = source.readByte() != 0;
        this.can_see_explore_bar = source.readByte() != 0;
        this.can_see_discovery_bar = source.readByte() != 0;
        this.can_see_private_chat = source.readByte() != 0;
        this.can_see_system_announcement = source.readByte() != 0;
        this.can_see_share = source.readByte() != 0;
        this.can_see_complaint = source.readByte() != 0;
        this.can_see_group_setting = source.readByte() != 0;
        this.can_see_personal_qrcode = source.readByte() != 0;
        this.enable_long_term_route_strategy = source.readByte() != 0;
        this.enable_route_direct = source.readByte() != 0;
        this.enable_route_fallback_tunnel = source.readByte() != 0;
        this.route_direct_fast_threshold_ms = source.readInt();
        this.route_direct_slow_threshold_ms = source.readInt();
        this.route_failure_cooldown_ms = source.readInt();
        this.route_min_hold_ms = source.readInt();
        this.route_switch_improve_threshold_percent = source.readInt();
        this.route_gray_percent = source.readInt();
        this.route_gray_whitelist = source.readString();
        this.fallback_tunnel_endpoint = source.readString();
        this.fallback_tunnel_token = source.readString();
        this.enable_background_connection_sleep = source.readByte() != 0;
        this.enable_background_connection_deep_sleep = source.readByte() != 0;
        this.background_connection_deep_sleep_delay_ms = source.readInt();
        this.middle_tab_title = source.readString();
        this.middle_tab_icon = source.readString();
        this.middle_tab_url = source.readString();
        this.middle_tab_key_prefix = source.readString();
        this.app_edition_label = source.readString();
        this.can_voice_call = source.readByte() != 0;
        this.can_video_call = source.readByte() != 0;
    }

    /**
     * Used by CREATOR. Field initializers run before this body, so fields not read here, such as
     * friendChatKnown, keep their initializer values.
     */
    protected AppConfigInfo(Parcel in) {
        this.onlyFriendChat = in.readByte() != 0;
        this.onlyWhiteAddFriend = in.readByte() != 0;
        this.permitModifyUserName = in.readByte() != 0;
        this.phone_code_login = in.readByte() != 0;
        this.register_need_phone_code = in.readByte() != 0;
        this.register_need_inviter = in.readByte() != 0;
        this.password_flood_interval = in.readInt();
        this.using_oss = in.readByte() != 0;
        this.can_send_file = in.readByte() != 0;
        this.can_send_location = in.readByte() != 0;
        this.can_send_redpacket = in.readByte() != 0;
        this.can_remit = in.readByte() != 0;
        this.can_see_address_book = in.readByte() != 0;
        this.can_see_blog = in.readByte() != 0;
        this.can_invite_friend = in.readByte() != 0;
        this.can_see_nearby = in.readByte() != 0;
        this.can_see_public_group = in.readByte() != 0;
        this.can_see_qr_code = in.readByte() != 0;
        this.can_see_wallet = in.readByte() != 0;
        this.can_see_wallet_records = in.readByte() != 0;
        this.can_see_emoji_shop = in.readByte() != 0;
        this.shown_everyone_member_changes = in.readByte() != 0;
        this.enabled_screenshot_notification = in.readByte() != 0;
        this.shown_online_members = in.readByte() != 0;
        this.enabled_destroy_after_reading = in.readByte() != 0;
        this.can_see_about_us = in.readByte() != 0;
        this.can_see_online_customer = in.readByte() != 0;
        this.can_see_explore_bar = in.readByte() != 0;
        this.can_see_discovery_bar = in.readByte() != 0;
        this.can_see_private_chat = in.readByte() != 0;
        this.can_see_system_announcement = in.readByte() != 0;
        this.can_see_share = in.readByte() != 0;
        this.can_see_complaint = in.readByte() != 0;
        this.can_see_group_setting = in.readByte() != 0;
        this.can_see_personal_qrcode = in.readByte() != 0;
        this.enable_long_term_route_strategy = in.readByte() != 0;
        this.enable_route_direct = in.readByte() != 0;
        this.enable_route_fallback_tunnel = in.readByte() != 0;
        this.route_direct_fast_threshold_ms = in.readInt();
        this.route_direct_slow_threshold_ms = in.readInt();
        this.route_failure_cooldown_ms = in.readInt();
        this.route_min_hold_ms = in.readInt();
        this.route_switch_improve_threshold_percent = in.readInt();
        this.route_gray_percent = in.readInt();
        this.route_gray_whitelist = in.readString();
        this.fallback_tunnel_endpoint = in.readString();
        this.fallback_tunnel_token = in.readString();
        this.enable_background_connection_sleep = in.readByte() != 0;
        this.enable_background_connection_deep_sleep = in.readByte() != 0;
        this.background_connection_deep_sleep_delay_ms = in.readInt();
        this.middle_tab_title = in.readString();
        this.middle_tab_icon = in.readString();
        this.middle_tab_url = in.readString();
        this.middle_tab_key_prefix = in.readString();
        this.app_edition_label = in.readString();
        this.can_voice_call = in.readByte() != 0;
        this.can_video_call = in.readByte() != 0;
    }

    /**
     * Android's Parcelable contract requires this field; the platform uses it to rebuild single
     * instances and typed arrays from a Parcel.
     */
    public static final Creator<AppConfigInfo> CREATOR = new Creator<AppConfigInfo>() {
        @Override
        public AppConfigInfo createFromParcel(Parcel source) {
            return new AppConfigInfo(source);
        }

        @Override
        public AppConfigInfo[] newArray(int size) {
            return new AppConfigInfo[size];
        }
    };

    /**
     * @return sys_config middle tab field prefix.
     */
    public static String middleTabKeyPrefix() {
        // Returns the fixed constant, so every prefix comparison in this class compares against
        // "middle_tab".
        return MIDDLE_TAB_PREFIX;
    }

    /**
     * Declared after the methods that read it, which Java allows for static fields used inside
     * method bodies. Its value is also the stem of the three middle-tab field names.
     */
    private static final String MIDDLE_TAB_PREFIX = "middle_tab";

}
