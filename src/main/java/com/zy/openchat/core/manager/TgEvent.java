package com.zy.openchat.core.manager;

/** What the app posts on EventBus: a TelegramManager.EUser_TgEvent and its data. */
public class TgEvent {
    public TelegramManager.EUser_TgEvent event;
    public Object data;

    public static TgEvent event(TelegramManager.EUser_TgEvent type, Object data) {
        TgEvent tgEvent = new TgEvent();
        tgEvent.event = type;
        tgEvent.data = data;
        return tgEvent;
    }
}
