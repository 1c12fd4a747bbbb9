/*
 * Builds a visibility rule object whose kind is serialised by Gson under the @type key. Modes 0, 1
 * and 2 map to fixed type strings. Modes 3 and 4 also collect the ids of the chosen users, tags
 * and group chats.
 */
package com.zy.openchat.core.model.circle;

import com.google.gson.annotations.SerializedName;
import com.zy.openchat.core.model.message.ChatInfo;
import com.zy.openchat.core.model.user.UserInfo;
import com.zy.openchat.util.Common;

import java.util.ArrayList;
import java.util.List;

public class VisibleTypeInfo {

    @SerializedName("@type")
    public String type;
    public List<Long> users;
    public List<Long> tags;
    public List<Long> groups;

    /**
     * Any mode outside 0 to 4 leaves type null. For modes 3 and 4, each id list is created only
     * when its input has entries, so an empty selection leaves that field null, and Gson omits
     * null fields by default.
     */
    public VisibleTypeInfo(int mode, ArrayList<UserInfo> allows, ArrayList<ChatInfo> chats,ArrayList<UserTags> tagsList){
        switch (mode){
            case 0:
                type = "visibleTypePublic";
                break;
            case 1:
                type = "visibleTypeFriend";
                break;
            case 2:
                type = "visibleTypePrivate";
                break;
            case 3:
            case 4:
                // Mode 3 selects an allow list and mode 4 an exclude list; both share the id
                // collection below.
                type = mode == 3 ? "visibleTypeAllow" : "visibleTypeNotAllow";
                if (!Common.isEmpty(allows)) {
                    users = new ArrayList<>();
                    for (UserInfo user : allows) {
                        users.add(user.id);
                    }
                }

                if (!Common.isEmpty(tagsList)) {
                    tags = new ArrayList<>();
                    for (UserTags userTags : tagsList) {
                        tags.add(userTags.id);
                    }
                }

                if (!Common.isEmpty(chats)) {
                    groups = new ArrayList<>();
                    for (ChatInfo chat : chats) {
                        groups.add(chat.id);
                    }
                }
                break;
        }
    }

}
