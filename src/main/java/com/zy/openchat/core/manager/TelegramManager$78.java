package com.zy.openchat.core.manager;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.zy.openchat.core.model.message.MessageInfo;
import com.zy.openchat.util.Common;

import java.util.List;
import java.util.Map;

/**
 * Wraps a history callback and allows one delayed retry when the result looks empty. Nothing is
 * forwarded once the activity is destroyed.
 */
class TelegramManager$78 implements TgResultBlock<List<MessageInfo>> {
    final TelegramManager manager;

    final Context context;

    final long fromMessageId;

    final int attempt;

    final long chatId;

    final int offset;

    final int limit;

    final TgResultBlock resultBlock;

    TelegramManager$78(final TelegramManager manager,
                       final Context context,
                       final long fromMessageId,
                       final int attempt,
                       final long chatId,
                       final int offset,
                       final int limit,
                       final TgResultBlock resultBlock) {
        this.manager = manager;
        this.context = context;
        this.fromMessageId = fromMessageId;
        this.attempt = attempt;
        this.chatId = chatId;
        this.offset = offset;
        this.limit = limit;
        this.resultBlock = resultBlock;
    }

    @Override
    public void onResult(Map<String, Object> request, JsonObject response, List<MessageInfo> infos) {
        if (manager.isActivityDestroy(context)) {
            return;
        }
        // For a first page (fromMessageId 0), zero or one message counts as empty.
        final boolean emptyInitialHistory = fromMessageId == 0L && (Common.isEmpty(infos) || infos.size() <= 1);
        final boolean missingOlderHistory = fromMessageId != 0L && Common.isEmpty(infos);
        final boolean updating = manager.tgData.getUserConnectionState() == TelegramManager.GoUserConnectionState.GoUserConnectionState_Updating;
        // Retries only on attempt 0, and never while the connection state is Updating. Because
        // attempt must be 0 here, the index below is always 0.
        if (!updating && (emptyInitialHistory || missingOlderHistory) && attempt < 1) {
            int delay = TelegramManager.CHAT_HISTORY_RETRY_DELAY_MS[Math.min(attempt, TelegramManager.CHAT_HISTORY_RETRY_DELAY_MS.length - 1)];
            // The retry is posted to the main looper. The activity is checked again because it may
            // be destroyed during the delay.
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                if (manager.isActivityDestroy(context)) {
                    return;
                }
                if (missingOlderHistory) {
                    // Older history came back empty, so the newest page is fetched again and only
                    // messages older than fromMessageId are kept. The original request and
                    // response are still passed on.
                    manager.getChatMessageList(context, chatId, 0L, offset, limit, new TgResultBlock<List<MessageInfo>>() {
                        @Override
                        public void onResult(Map<String, Object> refreshedRequest, JsonObject refreshedResponse, List<MessageInfo> refreshedInfos) {
                            if (manager.isActivityDestroy(context)) {
                                return;
                            }
                            resultBlock.onResult(request, response, manager.filterOlderChatHistory(refreshedInfos, fromMessageId));
                        }

                        @Override
                        public void onTimeout(Map<String, Object> timeoutRequest) {
                            // If the refetch times out, the original empty result is delivered
                            // rather than a timeout.
                            resultBlock.onResult(request, response, infos);
                        }
                    });
                } else {
                    // Retries the first page, passing attempt + 1.
                    manager.fetchChatHistoryWithRetry(context, chatId, 0L, offset, limit, attempt + 1, resultBlock);
                }
            }, delay);
            return;
        }
        resultBlock.onResult(request, response, infos);
    }

    @Override
    public void onTimeout(Map<String, Object> request) {
        // If the activity is destroyed, resultBlock receives neither a result nor a timeout.
        if (manager.isActivityDestroy(context)) {
            return;
        }
        resultBlock.onTimeout(request);
    }
}
