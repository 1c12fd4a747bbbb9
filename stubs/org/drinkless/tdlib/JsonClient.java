/*
 * Unlike TDLib's Java JsonClient, whose native calls hand back a client id that the caller must
 * poll with receive, this stub takes a host, port and handler and pushes every reply and update to
 * that handler from its own daemon thread.
 */
package org.drinkless.tdlib;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * STAND-IN for TDLib's JSON client (a native library that is not served). It is plain Java: it
 * connects over TCP to the stand-in chat server (stubs/chatserver) at the host and port it is
 * created on, forwards JSON requests one per line, and hands replies (matched by "@extra") and
 * pushed updates to its handler on its own thread. Like TDLib it reports authorization states
 * (wait parameters, wait encryption key, ready) and connection states (connecting while the
 * server cannot be reached, updating while it catches up, ready), and it keeps local-only
 * messages (addLocalMessage) in its database directory and merges them into the chat history.
 * Sign-in is not rebuilt: its database holds one signed-in session, the user named by the system
 * property "tdlib.session.user" (10001 when unset).
 */
public final class JsonClient {
    public interface ResultHandler {
        void onResult(String json);
    }

    private static final long RETRY_MS = 1000;
    private final Gson gson = new Gson();
    private final String host;
    private final int port;
    private final File databaseDirectory;
    private final ResultHandler handler;
    private final LinkedBlockingQueue<Runnable> tasks = new LinkedBlockingQueue<>();
    private final List<JsonObject> waitingForServer = new ArrayList<>();
    private volatile boolean closed;
    private String authState = "authorizationStateWaitTdlibParameters";
    private String connectionState = "";
    private boolean wantConnection;
    private long nextConnectAt;
    private Socket socket;
    private Writer out;

    private JsonClient(String host, int port, File databaseDirectory, ResultHandler handler) {
        this.host = host;
        this.port = port;
        this.databaseDirectory = databaseDirectory;
        this.handler = handler;
    }

    public static JsonClient create(String host, int port, File databaseDirectory, ResultHandler handler) {
        JsonClient client = new JsonClient(host, port, databaseDirectory, handler);
        Thread thread = new Thread(client::run, "tdlib-" + host + ":" + port);
        thread.setDaemon(true);
        thread.start();
        return client;
    }

    public void send(String request) {
        tasks.add(() -> handleRequest(gson.fromJson(request, JsonObject.class)));
    }

    public void close() {
        tasks.add(() -> {
            closed = true;
            dropSocket();
        });
    }

    private void run() {
        emitAuthState();
        while (!closed) {
            try {
                Runnable task = tasks.poll(100, TimeUnit.MILLISECONDS);
                if (task != null) {
                    task.run();
                }
                if (!closed && wantConnection && socket == null && System.currentTimeMillis() >= nextConnectAt) {
                    connect();
                }
            } catch (InterruptedException e) {
                return;
            } catch (Exception e) {
                dropSocket();
            }
        }
    }

    private void handleRequest(JsonObject request) {
        // A request that has no "@type" gets no error reply here, unlike TDLib: the exception
        // reaches run, which drops the socket and so forces a reconnect.
        String type = request.get("@type").getAsString();
        switch (type) {
            case "setTdlibParameters":
                reply(request, ok());
                authState = "authorizationStateWaitEncryptionKey";
                emitAuthState();
                wantConnection = true;
                return;
            case "checkDatabaseEncryptionKey":
                reply(request, ok());
                authState = "authorizationStateReady";
                emitAuthState();
                return;
            // The network_type argument is ignored. Even networkTypeNone only drops the socket and
            // reconnects at once, so the stub never reports connectionStateWaitingForNetwork as
            // TDLib does for an absent network.
            case "setNetworkType":
                reply(request, ok());
                dropSocket();
                nextConnectAt = 0;
                return;
            // After the ok reply the loop just stops. The stub emits no authorizationStateClosing
            // or authorizationStateClosed updates, which TDLib sends while it closes.
            case "close":
                reply(request, ok());
                closed = true;
                dropSocket();
                return;
            default:
        }
        if (!"authorizationStateReady".equals(authState)) {
            reply(request, error(400, "authorizationStateWaitTdlibParameters".equals(authState)
                    ? "Initialization parameters are needed" : "Database encryption key is needed"));
            return;
        }
        if ("addLocalMessage".equals(type)) {
            reply(request, addLocalMessage(request));
            return;
        }
        if ("connectionStateReady".equals(connectionState)) {
            write(request);
        } else {
            waitingForServer.add(request);
        }
    }

    private void connect() {
        setConnectionState("connectionStateConnecting");
        Socket s = new Socket();
        try {
            s.connect(new InetSocketAddress(host, port), 3000);
            socket = s;
            out = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8);
            Thread reader = new Thread(() -> read(s), "tdlib-reader");
            reader.setDaemon(true);
            reader.start();
            setConnectionState("connectionStateUpdating");
            JsonObject hello = new JsonObject();
            hello.addProperty("@type", "hello");
            hello.addProperty("user_id", sessionUserId());
            hello.addProperty("@extra", "hello");
            write(hello);
        } catch (Exception e) {
            try {
                s.close();
            } catch (Exception ignored) {
            }
            nextConnectAt = System.currentTimeMillis() + RETRY_MS;
        }
    }

    private void read(Socket s) {
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            String line;
            while ((line = in.readLine()) != null) {
                JsonObject message = gson.fromJson(line, JsonObject.class);
                tasks.add(() -> onServerMessage(message));
            }
        } catch (Exception ignored) {
        }
        tasks.add(() -> {
            if (socket == s) {
                dropSocket();
                nextConnectAt = System.currentTimeMillis() + RETRY_MS;
            }
        });
    }

    private void onServerMessage(JsonObject message) {
        JsonElement extra = message.get("@extra");
        if (extra != null && "hello".equals(extra.getAsString())) {
            setConnectionState("connectionStateReady");
            for (JsonObject request : waitingForServer) {
                write(request);
            }
            waitingForServer.clear();
            return;
        }
        if ("messages".equals(type(message)) && message.has("@chat_id")) {
            mergeLocalMessages(message);
        }
        handler.onResult(message.toString());
    }

    private void write(JsonObject request) {
        if (socket == null) {
            waitingForServer.add(request);
            return;
        }
        try {
            if ("getChatHistory".equals(type(request))) {
                request.addProperty("@chat_id", request.get("chat_id").getAsLong());
                request.addProperty("@from_message_id", request.get("from_message_id").getAsLong());
            }
            out.write(request + "\n");
            out.flush();
        } catch (Exception e) {
            waitingForServer.add(request);
            dropSocket();
            nextConnectAt = System.currentTimeMillis() + RETRY_MS;
        }
    }

    private void dropSocket() {
        if (socket != null) {
            try {
                socket.close();
            } catch (Exception ignored) {
            }
            socket = null;
        }
        if (!closed && wantConnection) {
            setConnectionState("connectionStateConnecting");
        }
    }

    private JsonObject addLocalMessage(JsonObject request) {
        JsonArray messages = localMessages();
        JsonObject message = new JsonObject();
        message.addProperty("@type", "message");
        message.addProperty("id", -(messages.size() + 1L));
        message.addProperty("chat_id", request.get("chat_id").getAsLong());
        message.addProperty("sender_user_id", request.get("sender_user_id").getAsLong());
        message.addProperty("date", System.currentTimeMillis() / 1000);
        message.addProperty("is_local", true);
        message.add("content", request.get("input_message_content"));
        messages.add(message);
        try {
            Files.write(localFile().toPath(), messages.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            return error(500, e.getMessage());
        }
        return message;
    }

    /** The first page of a chat's history also carries its local messages, newest first. */
    private void mergeLocalMessages(JsonObject reply) {
        long chatId = reply.remove("@chat_id").getAsLong();
        long fromMessageId = reply.remove("@from_message_id").getAsLong();
        if (fromMessageId != 0) {
            return;
        }
        List<JsonObject> all = new ArrayList<>();
        for (JsonElement e : reply.getAsJsonArray("messages")) {
            all.add(e.getAsJsonObject());
        }
        for (JsonElement e : localMessages()) {
            if (e.getAsJsonObject().get("chat_id").getAsLong() == chatId) {
                all.add(e.getAsJsonObject());
            }
        }
        // Newest first; within one second by id, as TDLib does (local ids grow more negative).
        all.sort(Comparator.<JsonObject>comparingLong(m -> m.get("date").getAsLong())
                .thenComparingLong(m -> Math.abs(m.get("id").getAsLong())).reversed());
        JsonArray merged = new JsonArray();
        all.forEach(merged::add);
        reply.add("messages", merged);
        reply.addProperty("total_count", merged.size());
    }

    private JsonArray localMessages() {
        try {
            File file = localFile();
            if (file.isFile()) {
                return gson.fromJson(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8), JsonArray.class);
            }
        } catch (Exception ignored) {
        }
        return new JsonArray();
    }

    private File localFile() {
        databaseDirectory.mkdirs();
        return new File(databaseDirectory, "local_messages.json");
    }

    private static long sessionUserId() {
        return Long.getLong("tdlib.session.user", 10001L);
    }

    private void setConnectionState(String state) {
        if (state.equals(connectionState)) {
            return;
        }
        connectionState = state;
        emitUpdate("updateConnectionState", "state", state);
    }

    private void emitAuthState() {
        emitUpdate("updateAuthorizationState", "authorization_state", authState);
    }

    /** An update whose one field is an object of the given type, e.g. {"state":{"@type":...}}. */
    private void emitUpdate(String updateType, String field, String valueType) {
        JsonObject update = new JsonObject();
        update.addProperty("@type", updateType);
        JsonObject value = new JsonObject();
        value.addProperty("@type", valueType);
        update.add(field, value);
        handler.onResult(update.toString());
    }

    private static JsonObject error(int code, String message) {
        JsonObject error = new JsonObject();
        error.addProperty("@type", "error");
        error.addProperty("code", code);
        error.addProperty("message", message);
        return error;
    }

    private void reply(JsonObject request, JsonObject result) {
        if (request.has("@extra")) {
            result.add("@extra", request.get("@extra"));
        }
        handler.onResult(result.toString());
    }

    private static JsonObject ok() {
        JsonObject ok = new JsonObject();
        ok.addProperty("@type", "ok");
        return ok;
    }

    private static String type(JsonObject object) {
        return object.has("@type") ? object.get("@type").getAsString() : "";
    }
}
