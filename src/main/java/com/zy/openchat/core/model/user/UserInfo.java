/*
 * Models a user and keeps the signed-in one. getUserInfo parses the JSON stored under "user" in
 * the private "config" preferences the first time it is needed and caches it in a static field;
 * setUserInfo replaces that cache and writes the JSON back. displayName picks the most readable
 * label available. The Parcel pair moves a user between components, reducing the profile photo to
 * its small path.
 */
package com.zy.openchat.core.model.user;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.zy.openchat.App;

import java.io.File;

/** A user as the server sends it; getUserInfo() is the signed-in user, kept in the "config" preferences. */
public class UserInfo implements Parcelable {
    private static volatile UserInfo currentUser;

    public long id;
    public String first_name;
    public String last_name;
    public String username;
    public String phone_number;
    public ProfilePhoto profile_photo;

    /**
     * When nothing is stored, getString gives null and Gson returns null, so the cache stays null
     * and the next call reads the preferences again.
     */
    public static UserInfo getUserInfo() {
        if (currentUser == null) {
            currentUser = new Gson().fromJson(App.getInstanse().getSharedPreferences("config", Context.MODE_PRIVATE).getString("user", null), UserInfo.class);
        }
        return currentUser;
    }

    public static void setUserInfo(UserInfo user) {
        currentUser = user;
        // apply writes in the background, but the static field is set first, so getUserInfo in
        // this process sees the new user at once.
        App.getInstanse().getSharedPreferences("config", Context.MODE_PRIVATE).edit().putString("user", new Gson().toJson(user)).apply();
    }

    public String displayName() {
        // Example: first_name null and last_name "Wang" give " Wang", trimmed to "Wang"; both null
        // give " ", trimmed to empty, so the name falls through to username, then phone_number,
        // then the id as text.
        String name = ((first_name == null ? "" : first_name) + " " + (last_name == null ? "" : last_name)).trim();
        if (!TextUtils.isEmpty(name)) {
            return name;
        }
        if (!TextUtils.isEmpty(username)) {
            return username;
        }
        return TextUtils.isEmpty(phone_number) ? String.valueOf(id) : phone_number;
    }

    public static class ProfilePhoto {
        public String small_path;

        public boolean isSmallPhotoDownloaded() {
            // True only when the path names an existing regular file, so a path that is recorded
            // but not yet downloaded reports false.
            return !TextUtils.isEmpty(small_path) && new File(small_path).isFile();
        }

        public String localSmallPath() {
            return small_path;
        }
    }

    public UserInfo() {
    }

    protected UserInfo(Parcel in) {
        id = in.readLong();
        first_name = in.readString();
        last_name = in.readString();
        username = in.readString();
        phone_number = in.readString();
        // Only small_path crosses the Parcel, and a null path means there was no photo, so
        // profile_photo stays null instead of becoming an empty object.
        String path = in.readString();
        if (path != null) {
            profile_photo = new ProfilePhoto();
            profile_photo.small_path = path;
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(first_name);
        dest.writeString(last_name);
        dest.writeString(username);
        dest.writeString(phone_number);
        dest.writeString(profile_photo == null ? null : profile_photo.small_path);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<UserInfo> CREATOR = new Creator<UserInfo>() {
        @Override
        public UserInfo createFromParcel(Parcel source) {
            return new UserInfo(source);
        }

        @Override
        public UserInfo[] newArray(int size) {
            return new UserInfo[size];
        }
    };
}
