/*
 * Checks that a contact request made before the manager is ready is refused at once with a reason,
 * and how each reason maps to the messages shown to users. The two message builders differ: the
 * submit variant gives an empty message for some reasons that the general one explains.
 */
package com.zy.openchat.core.manager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class TdlibNotReadyHelperTest {

    @Test
    public void aRequestBeforeReadyIsRefusedWithItsMessage() {
        TelegramManagerTest.Answer<com.zy.openchat.core.model.user.UserInfo> answer = new TelegramManagerTest.Answer<>();
        // A one-slot array lets the anonymous callback hand the request map back to the test.
        final java.util.Map<String, Object>[] refused = new java.util.Map[1];
        TelegramManager.getTelegramManager().requestContactInfo(RuntimeEnvironment.getApplication(), 10002,
                new TgResultBlock<com.zy.openchat.core.model.user.UserInfo>() {
                    @Override
                    public void onResult(java.util.Map<String, Object> request, com.google.gson.JsonObject response, com.zy.openchat.core.model.user.UserInfo obj) {
                        refused[0] = request;
                        answer.onResult(request, response, obj);
                    }

                    @Override
                    public void onTimeout(java.util.Map<String, Object> request) {
                    }
                });
        // done is set during the call itself, so the refusal is synchronous and carries no user.
        assertTrue("refused at once", answer.done);
        assertNull(answer.obj);
        String reason = TdlibNotReadyHelper.extractReason(refused[0], answer.response);
        // Before readiness, the reason is the wait-for-parameters one, which has its own user
        // message.
        assertEquals(TdlibNotReadyHelper.REASON_WAIT_PARAMETERS, reason);
        assertEquals("正在初始化连接，请稍后重试", TdlibNotReadyHelper.buildUserMessage(reason));
    }

    @Test
    public void reasonsAndMessages() {
        assertEquals(TdlibNotReadyHelper.REASON_NOT_READY, TdlibNotReadyHelper.buildReason(null));
        assertEquals("正在校验本地数据，请稍后重试", TdlibNotReadyHelper.buildUserMessage("400: Database encryption key is needed"));
        // For the encryption-key reason the submit message is empty, while the not-ready reason
        // gets a text.
        assertEquals("", TdlibNotReadyHelper.buildSubmitUserMessage("400: Database encryption key is needed"));
        assertEquals("账号未初始化完成，请稍后再试", TdlibNotReadyHelper.buildSubmitUserMessage(TdlibNotReadyHelper.REASON_NOT_READY));
        com.google.gson.JsonObject response = new com.google.gson.JsonObject();
        response.addProperty("reason", "from_response");
        java.util.Map<String, Object> blank = new java.util.HashMap<>();
        blank.put("error_reason", "  ");
        // A blank error_reason in the request is skipped in favour of the response's reason field;
        // with no response either, the result is empty rather than null.
        assertEquals("from_response", TdlibNotReadyHelper.extractReason(blank, response));
        assertEquals("", TdlibNotReadyHelper.extractReason(blank, null));
    }
}
