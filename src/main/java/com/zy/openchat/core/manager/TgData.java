/*
 * Holds the app's latest user and connection state and a cache of fetched users keyed by id. The
 * fields are volatile and the map is a ConcurrentHashMap, so a read from any thread sees the
 * latest write. The setters are package-private, so only code in this package changes the state.
 */
package com.zy.openchat.core.manager;

import com.zy.openchat.core.model.user.UserInfo;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** What TDLib has told the app: its user and connection states, and the users fetched so far. */
public class TgData {
    /**
     * Starts at the TDLib-parameters stage and at connecting, until the first state update
     * arrives.
     */
    private volatile TelegramManager.GoUserState userState = TelegramManager.GoUserState.GoUserState_TdlibParameters;
    private volatile TelegramManager.GoUserConnectionState userConnectionState = TelegramManager.GoUserConnectionState.GoUserConnectionState_Connecting;
    private final Map<Long, UserInfo> contacts = new ConcurrentHashMap<>();

    public TelegramManager.GoUserState getUserState() {
        return userState;
    }

    void setUserState(TelegramManager.GoUserState userState) {
        this.userState = userState;
    }

    public TelegramManager.GoUserConnectionState getUserConnectionState() {
        return userConnectionState;
    }

    void setUserConnectionState(TelegramManager.GoUserConnectionState state) {
        this.userConnectionState = state;
    }

    /**
     * Null for a user that has not been stored yet.
     */
    public UserInfo contactInfo(long userId) {
        return contacts.get(userId);
    }

    /**
     * A later put with the same id replaces the earlier entry.
     */
    void putContact(UserInfo user) {
        contacts.put(user.id, user);
    }
}
