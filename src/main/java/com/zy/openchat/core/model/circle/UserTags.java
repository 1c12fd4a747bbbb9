/*
 * A parcelable user tag that holds a title, an id and its members, kept both as UserInfo objects
 * and as a list of user ids. The public constructor builds the id list from the UserInfo list. The
 * parcel constructor and readFromParcel restore both lists in the order writeToParcel writes them.
 * isEqualUsers compares tags by membership and isEqualName by title, and the two copy methods move
 * fields between instances.
 */
package com.zy.openchat.core.model.circle;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.zy.openchat.core.model.user.UserInfo;
import com.zy.openchat.util.Common;

import java.util.ArrayList;

public class UserTags implements Parcelable {

    @SerializedName("title")
    public String name;

    public ArrayList<Long> users;
    public long id;
    public boolean isChecked=false;
    public ArrayList<UserInfo> userInfoLis;

    /**
     * Reads fields in the order writeToParcel writes them: id, name, the UserInfo list, then the
     * id list. isChecked is not parcelled, so it keeps its false default.
     */
    protected UserTags(Parcel in) {
        id = in.readLong();
        name = in.readString();
        userInfoLis = in.createTypedArrayList(UserInfo.CREATOR);
        users = new ArrayList<>();
        in.readList(users, Long.class.getClassLoader());
    }

    /**
     * id stays 0 here. users gets one entry per UserInfo, so two users with ids 5 and 9 give [5,
     * 9].
     */
    public UserTags(String name,ArrayList<UserInfo> userInfoLis)
    {
        this.name=name;
        this.userInfoLis=userInfoLis;
        users=new ArrayList<>();

        if (!Common.isEmpty(userInfoLis)){
            for (UserInfo userInfo : userInfoLis){
                users.add(userInfo.id);
            }
        }
    }

    /**
     * Two tags with no users count as equal. Otherwise the sizes must match and each id here must
     * appear in other.users, which a nested linear scan checks.
     */
    public boolean isEqualUsers(UserTags other)
    {
        if (null == other)
            return false;
        else if (Common.isEmpty(users) && Common.isEmpty(other.users))
            return true;
        else if (Common.isEmpty(users) || Common.isEmpty(other.users))
            return false;
        else if (users.size() != other.users.size())
            return false;

        for (long userId : users)
        {
            boolean isExsit = false;
            for (long otherId : other.users)
            {
                if (otherId == userId) {
                    isExsit = true;
                    break;
                }
            }

            if (!isExsit) {
                return false;
            }
        }

        return true;
    }

    /**
     * Empty and null titles are treated alike, so a null name equals an empty one.
     */
    public boolean isEqualName(UserTags other)
    {
        if (null == other)
            return false;
        else if (TextUtils.isEmpty(name) && TextUtils.isEmpty(other.name))
            return true;
        else if (TextUtils.isEmpty(name) || TextUtils.isEmpty(other.name))
           return false;

        return name.equals(other.name);
    }

    /**
     * Copies name and both lists by reference; this tag's id and isChecked are left as they were.
     */
    public void copy(UserTags tags){
        if (null == tags)
            return;

        this.name = tags.name;
        this.userInfoLis = tags.userInfoLis;
        this.users = tags.users;
    }

    /**
     * The constructor's freshly built id list is replaced by this tag's own users list, and the
     * copy always starts unchecked.
     */
    public UserTags copy() {
        UserTags tags = new UserTags(name, userInfoLis);
        tags.users = users;
        tags.id = id;
        tags.isChecked = false;
        return tags;
    }

    public static final Parcelable.Creator<UserTags> CREATOR = new Creator<UserTags>() {
        @Override
        public UserTags createFromParcel(Parcel source) {
            return new UserTags(source);
        }

        @Override
        public UserTags[] newArray(int size) {
            return new UserTags[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(name);
        dest.writeTypedList(userInfoLis);
        dest.writeList(users);
    }

    /**
     * Uses the same read order as the parcel constructor, so it must stay in step with
     * writeToParcel.
     */
    public void readFromParcel(Parcel dest) {
        id = dest.readLong();
        name = dest.readString();
        userInfoLis = dest.createTypedArrayList(UserInfo.CREATOR);
        users = new ArrayList<>();
        dest.readList(users, Long.class.getClassLoader());
    }
}
