/*
 * Fetches the signed-in user's draw count through TelegramManager and exposes it to the layout as
 * an observable int. Nothing fills the value until loadDrawTimes is called.
 */
package com.ja.openchat.viewmodels;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.databinding.ObservableInt;

import com.google.gson.JsonObject;
import com.zy.openchat.core.manager.TelegramManager;
import com.zy.openchat.core.manager.TgResultBlock;
import com.zy.openchat.core.model.user.UserInfo;

import java.util.Map;

import me.goldze.mvvmhabit.base.BaseViewModel;

/** The Lottery tab: the signed-in user's draw count from the server. */
public class LotteryViewModel extends BaseViewModel {
    /**
     * Stays 0 until a load gives a value. A failed or timed-out load keeps the last value.
     */
    public ObservableInt drawTimes = new ObservableInt();

    public LotteryViewModel(@NonNull Application application) {
        super(application);
    }

    public void loadDrawTimes() {
        UserInfo me = UserInfo.getUserInfo();
        // With no stored user, nothing is requested.
        if (me == null) {
            return;
        }
        TelegramManager.getTelegramManager().getLotteryDrawTimes(getApplication(), me.id, new TgResultBlock<Integer>() {
            @Override
            public void onResult(Map<String, Object> request, JsonObject response, Integer times) {
                // customData passes null for a reply that is not ok, so only real counts are set.
                // The answer arrives on the main thread.
                if (times != null) {
                    drawTimes.set(times);
                }
            }

            @Override
            public void onTimeout(Map<String, Object> request) {
            }
        });
    }
}
