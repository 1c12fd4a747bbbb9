/*
 * Turns the client's startup state into a short reason code and recovers such a reason from a
 * request's extra map or JSON response. It also maps reasons to Chinese retry hints for the user.
 * The two message builders recognise the codes that buildReason produces, and any other reason
 * yields an empty message.
 */
package com.zy.openchat.core.manager;

import com.google.gson.JsonObject;

import java.util.Map;

public class TdlibNotReadyHelper {
    public static final String REASON_NOT_READY = "tdlib_not_ready";
    public static final String REASON_WAIT_ENCRYPTION_KEY = "tdlib_wait_encryption_key";
    public static final String REASON_WAIT_PARAMETERS = "tdlib_wait_parameters";

    private TdlibNotReadyHelper() {
    }

    /**
     * The parameter and encryption-key states get their own codes; every other state, null
     * included, falls back to the generic not-ready code.
     */
    public static String buildReason(TelegramManager.GoUserState state) {
        if (state == TelegramManager.GoUserState.GoUserState_TdlibParameters) {
            return REASON_WAIT_PARAMETERS;
        }
        if (state == TelegramManager.GoUserState.GoUserState_WaitEncryptionKey) {
            return REASON_WAIT_ENCRYPTION_KEY;
        }
        return REASON_NOT_READY;
    }

    /**
     * A non-blank "error_reason" string in extra takes priority over the response's "reason", and
     * a whitespace-only value is skipped. With neither present the result is an empty string.
     */
    public static String extractReason(Map<String, Object> extra, JsonObject response) {
        if (extra != null) {
            Object value = extra.get("error_reason");
            if (value instanceof String && !((String) value).trim().isEmpty()) {
                return (String) value;
            }
        }
        if (response != null && response.has("reason") && response.get("reason").isJsonPrimitive()) {
            return response.get("reason").getAsString();
        }
        return "";
    }

    /**
     * Besides the exact codes, this also matches raw error text containing the phrases checked
     * below, so a reason taken straight from a response still gets a hint.
     */
    public static String buildUserMessage(String reason) {
        if (isWaitParameters(reason)) {
            return "正在初始化连接，请稍后重试";
        }
        if (isWaitEncryptionKey(reason)) {
            return "正在校验本地数据，请稍后重试";
        }
        if (REASON_NOT_READY.equals(reason)) {
            return "当前连接未就绪，请稍后重试";
        }
        return "";
    }

    private static boolean isWaitParameters(String reason) {
        return REASON_WAIT_PARAMETERS.equals(reason)
                || (reason != null && reason.contains("Initialization parameters are needed"));
    }

    private static boolean isWaitEncryptionKey(String reason) {
        return REASON_WAIT_ENCRYPTION_KEY.equals(reason)
                || (reason != null && reason.contains("Database encryption key is needed"));
    }

    /**
     * Unlike buildUserMessage, only the three exact codes match here. The not-ready case reads as
     * an account-not-yet-initialised hint rather than a connection one.
     */
    public static String buildSubmitUserMessage(String reason) {
        if (REASON_WAIT_PARAMETERS.equals(reason)) {
            return "正在初始化连接，请稍后再试";
        }
        if (REASON_WAIT_ENCRYPTION_KEY.equals(reason)) {
            return "正在校验本地数据，请稍后再试";
        }
        if (REASON_NOT_READY.equals(reason)) {
            return "账号未初始化完成，请稍后再试";
        }
        return "";
    }
}
