/*
 * Forwards call events from the EventBus to the call activity it is given, calling the activity's
 * redraw method that matches each event kind. setContext has to come first: it stores the activity
 * and registers for events. onCleared unregisters and drops the activity.
 */
package com.ja.openchat.viewmodels;

import android.app.Application;

import androidx.annotation.NonNull;

import com.ja.openchat.ui.chat.call.C2CCallActivity;
import com.zy.openchat.core.manager.TgEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import me.goldze.mvvmhabit.base.BaseViewModel;

/** Listens to CallManager's events while the call page lives and redraws the page. */
public class C2CActivityViewModel extends BaseViewModel {
    private C2CCallActivity activity;

    public C2CActivityViewModel(@NonNull Application application) {
        super(application);
    }

    public void setContext(C2CCallActivity activity) {
        this.activity = activity;
        // EventBus refuses a second registration of the same subscriber, so a repeated setContext
        // only swaps the activity.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    /**
     * Delivered on the main thread, because every branch touches the activity's views.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTgEvent(TgEvent tgEvent) {
        // Events that come before setContext, or after the activity starts finishing, are dropped.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        switch (tgEvent.event) {
            case EUser_Call_State_Changed:
                activity.resetCallUI();
                break;
            case EUser_Refresh_Call_Time:
                activity.resetCallingTime();
                break;
            case EUser_Call_Local_Voice_Mute_Changed:
                activity.changeAudioMute();
                break;
            case EUser_Headset_State_Changed:
                activity.resetSpeakerBtn();
                break;
            case EUser_Call_Remote_Video_Mute_Changed:
                activity.applyRemoteVideoVisibility();
                break;
            // Camera policy changes and substitute changes share one redraw.
            case EUser_Call_Camera_Policy_Changed:
            case EUser_Call_Substitute_Changed:
                activity.refreshCameraPolicyUi();
                break;
            default:
        }
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        EventBus.getDefault().unregister(this);
        // Released so that the cleared ViewModel no longer holds the activity.
        activity = null;
    }
}
