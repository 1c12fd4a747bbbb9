/*
 * Tests against the per-class chat server that history of an empty chat is retried after a delay,
 * that older history can be cut to the messages older than a given id, and that media is sent
 * through the server's object storage. Answer records one callback per request, and
 * TestServer.await pumps the looper until it is done. RawPeer acts as another user who sends
 * messages over the raw line protocol.
 */
package com.zy.openchat.core.manager;

import android.os.SystemClock;

import com.google.gson.JsonObject;
import com.ja.openchat.testing.RawPeer;
import com.ja.openchat.testing.TestServer;
import com.ja.openchat.testing.WithServer;
import com.zy.openchat.core.model.message.MessageInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class TelegramManagerTest extends WithServer {

    /** Collects one answer of a request. */
    static class Answer<T> implements TgResultBlock<T> {
        T obj;
        JsonObject response;
        boolean done;
        boolean timedOut;

        @Override
        public void onResult(Map<String, Object> request, JsonObject response, T obj) {
            this.obj = obj;
            this.response = response;
            done = true;
        }

        @Override
        public void onTimeout(Map<String, Object> request) {
            timedOut = true;
            done = true;
        }
    }

    /**
     * Builds a sendMessage request with messageText content, in the form the raw protocol accepts.
     */
    private static JsonObject text(long chatId, String text) {
        JsonObject content = new JsonObject();
        content.addProperty("@type", "messageText");
        content.addProperty("text", text);
        JsonObject request = new JsonObject();
        request.addProperty("@type", "sendMessage");
        request.addProperty("chat_id", chatId);
        request.add("input_message_content", content);
        return request;
    }

    @Test
    public void historyOfAnEmptyChatIsFetchedOnceMore() throws Exception {
        TestServer.awaitReady();
        TelegramManager manager = TelegramManager.getTelegramManager();
        Answer<List<MessageInfo>> answer = new Answer<>();
        long started = SystemClock.uptimeMillis();
        manager.fetchChatHistoryWithRetry(RuntimeEnvironment.getApplication(), 10003, 0, 0, 20, 0, answer);
        TestServer.await("history", 10000, () -> answer.done);
        // An empty first answer triggers a retry, so the callback comes no sooner than the first
        // retry delay after the call.
        assertTrue(SystemClock.uptimeMillis() - started >= TelegramManager.CHAT_HISTORY_RETRY_DELAY_MS[0]);
        assertTrue(answer.obj.isEmpty());

        // Older history that comes back empty is taken from the newest page, older ones only.
        try (RawPeer carol = new RawPeer(TestServer.tcpPorts[0], 10003)) {
            carol.request(text(10001, "one"));
            carol.request(text(10001, "two"));
        }
        Answer<List<MessageInfo>> page = new Answer<>();
        manager.fetchChatHistoryWithRetry(RuntimeEnvironment.getApplication(), 10003, 0, 0, 20, 0, page);
        TestServer.await("history", 10000, () -> page.done);
        assertEquals(2, page.obj.size());
        long newest = page.obj.get(0).id;
        // The page lists the newest message first, so filtering for messages older than the first
        // id leaves the second message at the head.
        assertEquals(manager.filterOlderChatHistory(page.obj, newest).get(0).id, page.obj.get(1).id);
    }

    @Test
    public void mediaIsSentThroughObjectStorage() throws Exception {
        TestServer.awaitReady();
        String url = null;
        // The second name contains spaces and non-ASCII characters, checking that the object key
        // and url still round-trip the file content.
        for (String name : new String[]{"photo", "IMG 0001 照片"}) {
            File file = File.createTempFile(name, ".png");
            Files.write(file.toPath(), ("not really a png: " + name).getBytes(StandardCharsets.UTF_8));
            Answer<MessageInfo> sent = new Answer<>();
            TelegramManager.getTelegramManager().sendOssChatMedia(RuntimeEnvironment.getApplication(), 10002, "photo", "hello",
                    "image/png", file, 10, 20, 0, null, sent);
            TestServer.await("the media message", 10000, () -> sent.done);
            assertTrue(String.valueOf(sent.response), sent.obj != null);
            url = sent.obj.content.get("url").getAsString();
            // The message content holds the object url, which must end with /oss/ plus its object
            // key, and a plain GET must return the bytes written.
            assertTrue(url, url.endsWith("/oss/" + sent.obj.content.get("object_key").getAsString()));
            assertEquals("not really a png: " + name, TelegramManager.httpGet(url));
            assertEquals("hello", sent.obj.content.get("caption").getAsString());
        }

        Answer<List<MessageInfo>> history = new Answer<>();
        TelegramManager.getTelegramManager().fetchChatHistoryWithRetry(RuntimeEnvironment.getApplication(), 10002, 0, 0, 20, 0, history);
        TestServer.await("history", 10000, () -> history.done);
        // The first history entry is the last media message sent, with the same url.
        assertEquals(url, history.obj.get(0).content.get("url").getAsString());
    }
}
