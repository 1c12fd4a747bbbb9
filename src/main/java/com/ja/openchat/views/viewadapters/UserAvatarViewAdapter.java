package com.ja.openchat.views.viewadapters;

import androidx.databinding.BindingAdapter;

import com.ja.openchat.views.UserAvatarView;
import com.zy.openchat.core.model.user.UserInfo;

public class UserAvatarViewAdapter {
    /** Avatars in lists and headers are drawn at 240 px. */
    private static final int AVATAR_SIZE = 240;

    @BindingAdapter("userAvatar")
    public static void setUserAvatar(UserAvatarView view, UserInfo user) {
        view.showUser(user, AVATAR_SIZE);
    }
}
