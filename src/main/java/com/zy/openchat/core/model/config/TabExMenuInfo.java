/*
 * Holds an extra tab menu entry (title, url, icon, status) and persists it as Gson JSON under the
 * tabExMenu key of the config SharedPreferences. saveTabExMenuInfo stores only valid entries and
 * clears the key otherwise. Both saving and clearing post an EUser_Tab_Ex_Menu_Changed event on
 * the default EventBus when the stored entry's validity or content changes. An entry is valid when
 * it has a usable url and a status other than "0".
 */
package com.zy.openchat.core.model.config;

import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.zy.openchat.App;
import com.zy.openchat.core.manager.TelegramManager;
import com.zy.openchat.core.manager.TgEvent;

import org.greenrobot.eventbus.EventBus;

public class TabExMenuInfo implements Parcelable {

    public String title;
    public String url;
    public String icon;
    public String status;



    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.title);
        dest.writeString(this.url);
        dest.writeString(this.icon);
        dest.writeString(this.status);
    }

    public TabExMenuInfo() {
    }

    protected TabExMenuInfo(Parcel in) {
        this.title = in.readString();
        this.url = in.readString();
        this.icon = in.readString();
        this.status = in.readString();
    }

    public static final Parcelable.Creator<TabExMenuInfo> CREATOR = new Parcelable.Creator<TabExMenuInfo>() {
        @Override
        public TabExMenuInfo createFromParcel(Parcel source) {
            return new TabExMenuInfo(source);
        }

        @Override
        public TabExMenuInfo[] newArray(int size) {
            return new TabExMenuInfo[size];
        }
    };


    public static boolean hasConfiguredUrl(String value) {
        if (value == null) {
            return false;
        }
        String normalized = value.trim();
        if (normalized.length() == 0) {
            return false;
        }
        if ("null".equalsIgnoreCase(normalized)
                || "undefined".equalsIgnoreCase(normalized)
                || "http://".equalsIgnoreCase(normalized)
                || "https://".equalsIgnoreCase(normalized)) {
            return false;
        }
        return true;
    }

    /**
     * A status of "0" disables the entry even when the url is usable; a null status does not.
     */
    public boolean isValid() {
        return hasConfiguredUrl(url) && !"0".equals(status);
    }

    /**
     * Returns null when nothing is stored; otherwise it parses the JSON that saveTabExMenuInfo
     * wrote.
     */
    public static TabExMenuInfo getTabExMenuInfo() {
        SharedPreferences config = App.getInstanse().getSharedPreferences("config", 0);
        String status = config.getString("tabExMenu", null);
        if(status!=null)
            return new Gson().fromJson(status, TabExMenuInfo.class);
        else return null;
    }

    public static void clearTabExMenuInfo() {
        // The old entry is read before removal so the event below fires only if a valid entry was
        // actually stored.
        TabExMenuInfo oldInfo = getTabExMenuInfo();
        SharedPreferences config = App.getInstanse().getSharedPreferences("config", 0);
        SharedPreferences.Editor edit = config.edit();
        edit.remove("tabExMenu");
        // apply writes to disk asynchronously, but later reads of the in-memory preferences
        // already see the removal.
        edit.apply();

        if (oldInfo != null && oldInfo.isValid()) {
            EventBus.getDefault().post(TgEvent.event(TelegramManager.EUser_TgEvent.EUser_Tab_Ex_Menu_Changed, null));
        }
    }

    public static void saveTabExMenuInfo(TabExMenuInfo info) {
        // An invalid entry is never stored; it is cleared instead, and clearing also decides
        // whether to post the event.
        if (info == null || !info.isValid()) {
            clearTabExMenuInfo();
            return;
        }

        // The previous entry is loaded before it is overwritten so the new one can be compared
        // with it.
        TabExMenuInfo oldInfo=getTabExMenuInfo();
        String status=new Gson().toJson(info);
        SharedPreferences config = App.getInstanse().getSharedPreferences("config", 0);
        SharedPreferences.Editor edit = config.edit();
        edit.putString("tabExMenu", status);
        edit.apply();
        
        // Past the early return, info is always valid, so a first save always posts the event.
        if (oldInfo==null) {
            if (info.isValid()){
                EventBus.getDefault().post(TgEvent.event(TelegramManager.EUser_TgEvent.EUser_Tab_Ex_Menu_Changed, null));
            }
        }else {
            // 有效性变化时触发
            if (info.isValid() != oldInfo.isValid()) {
                // When the old entry was invalid, this is the only event posted, because the
                // comparison below needs both entries valid.
                EventBus.getDefault().post(TgEvent.event(TelegramManager.EUser_TgEvent.EUser_Tab_Ex_Menu_Changed, null));
            }

            // 数据变化检测：标题、URL、图标或状态变化时也触发
            if (info.isValid() && oldInfo.isValid()) {
                // url needs no null guard here because isValid already rejected a null url. Null
                // status and icon become empty strings, so null and "" count as unchanged, and
                // title uses TextUtils.equals, which treats two nulls as equal.
                String newStatus = info.status != null ? info.status : "";
                String oldStatus = oldInfo.status != null ? oldInfo.status : "";
                String newIcon = info.icon != null ? info.icon : "";
                String oldIcon = oldInfo.icon != null ? oldInfo.icon : "";
                boolean dataChanged = !TextUtils.equals(info.title, oldInfo.title)
                        || !info.url.equals(oldInfo.url)
                        || !newIcon.equals(oldIcon)
                        || !newStatus.equals(oldStatus);
                if (dataChanged) {
                    EventBus.getDefault().post(TgEvent.event(TelegramManager.EUser_TgEvent.EUser_Tab_Ex_Menu_Changed, null));
                }
            }
        }
    }
}
