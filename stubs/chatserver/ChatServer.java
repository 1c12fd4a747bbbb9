package chatserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicLong;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * STAND-IN for the chat server (its TCP service, its pool-config URL and its object storage), a
 * server of the maker's that can't be had. It listens on the loopback address: TCP, one JSON
 * object per line, at each TCP port given, and HTTP at the HTTP port. Its state is seeded from a
 * JSON file (stubs/chatserver/seed.json): users, the sys config, the proxy pool's generation and
 * TTL, and the secret that rtc tokens are computed with. Every answer is computed from that state
 * and the request.
 *
 * Usage: java chatserver.ChatServer seed.json httpPort tcpPort [tcpPort...]
 */
public final class ChatServer {
    private final Gson gson = new Gson();
    private final JsonObject seed;
    private final Map<Long, JsonObject> users = new ConcurrentHashMap<>();
    private final Map<Long, Set<Connection>> online = new ConcurrentHashMap<>();
    private final List<JsonObject> messages = new ArrayList<>();
    private final Map<Long, JsonObject> calls = new ConcurrentHashMap<>();
    private final Map<String, byte[]> objects = new ConcurrentHashMap<>();
    private final AtomicLong ids = new AtomicLong(1000);
    private final List<ServerSocket> listeners = new ArrayList<>();
    private final String host = InetAddress.getLoopbackAddress().getHostAddress();
    private HttpServer http;

    private ChatServer(JsonObject seed) {
        this.seed = seed;
        for (JsonElement user : seed.getAsJsonArray("users")) {
            users.put(user.getAsJsonObject().get("id").getAsLong(), user.getAsJsonObject());
        }
    }

    public static void main(String[] args) throws Exception {
        int[] tcp = new int[args.length - 2];
        for (int i = 2; i < args.length; i++) {
            tcp[i - 2] = Integer.parseInt(args[i]);
        }
        start(new File(args[0]), Integer.parseInt(args[1]), tcp);
        System.out.println("chat server listening: http " + args[1] + ", tcp " + String.join(" ", java.util.Arrays.copyOfRange(args, 2, args.length)));
    }

    public static ChatServer start(File seedFile, int httpPort, int... tcpPorts) throws Exception {
        JsonObject seed = new Gson().fromJson(new String(Files.readAllBytes(seedFile.toPath()), StandardCharsets.UTF_8), JsonObject.class);
        ChatServer server = new ChatServer(seed);
        server.http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), httpPort), 16);
        server.http.createContext("/", server::serveHttp);
        server.http.start();
        for (int port : tcpPorts) {
            server.listen(port);
        }
        return server;
    }

    public void stop() {
        http.stop(0);
        stopTcp();
    }

    /** Closes the TCP ports and drops every client, as a server going away does. */
    public void stopTcp() {
        for (ServerSocket listener : listeners) {
            try {
                listener.close();
            } catch (Exception ignored) {
            }
        }
        listeners.clear();
        for (Set<Connection> set : online.values()) {
            for (Connection c : set) {
                c.close();
            }
        }
    }

    /** Changes a field of a user and pushes updateUser to that user's connections. */
    public void updateUser(long userId, String field, String value) {
        JsonObject user = users.get(userId);
        user.addProperty(field, value);
        JsonObject update = new JsonObject();
        update.addProperty("@type", "updateUser");
        update.add("user", publicUser(user));
        push(userId, update);
    }

    /** Listens on one more TCP port (the pool then offers it). */
    public void listen(int port) throws Exception {
        ServerSocket listener = new ServerSocket(port, 16, InetAddress.getLoopbackAddress());
        listeners.add(listener);
        Thread accept = new Thread(() -> {
            while (!listener.isClosed()) {
                try {
                    Connection c = new Connection(listener.accept());
                    Thread t = new Thread(c::serve, "chat-conn");
                    t.setDaemon(true);
                    t.start();
                } catch (Exception ignored) {
                }
            }
        }, "chat-accept-" + port);
        accept.setDaemon(true);
        accept.start();
    }

    private final class Connection {
        final Socket socket;
        final Writer out;
        long userId;

        Connection(Socket socket) throws Exception {
            this.socket = socket;
            this.out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
        }

        void serve() {
            try {
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                String line;
                while ((line = in.readLine()) != null) {
                    JsonObject request = gson.fromJson(line, JsonObject.class);
                    JsonObject reply = handle(this, request);
                    for (Map.Entry<String, JsonElement> e : request.entrySet()) {
                        if (e.getKey().startsWith("@") && !"@type".equals(e.getKey())) {
                            reply.add(e.getKey(), e.getValue());
                        }
                    }
                    send(reply);
                    if ("hello".equals(request.get("@type").getAsString())) {
                        JsonObject update = new JsonObject();
                        update.addProperty("@type", "updateUser");
                        update.add("user", publicUser(users.get(userId)));
                        send(update);
                    }
                }
            } catch (Exception ignored) {
            }
            close();
        }

        synchronized void send(JsonObject message) {
            try {
                out.write(message + "\n");
                out.flush();
            } catch (Exception e) {
                close();
            }
        }

        void close() {
            Set<Connection> set = online.get(userId);
            if (set != null) {
                set.remove(this);
            }
            try {
                socket.close();
            } catch (Exception ignored) {
            }
        }
    }

    private JsonObject handle(Connection c, JsonObject request) {
        long me = c.userId;
        switch (request.get("@type").getAsString()) {
            case "hello":
                c.userId = request.get("user_id").getAsLong();
                if (!users.containsKey(c.userId)) {
                    return error(401, "Unauthorized");
                }
                online.computeIfAbsent(c.userId, k -> new CopyOnWriteArraySet<>()).add(c);
                return type("ok");
            case "getMe":
                return publicUser(users.get(me));
            case "getUser": {
                JsonObject user = users.get(request.get("user_id").getAsLong());
                return user == null ? error(404, "User not found") : publicUser(user);
            }
            case "getChatHistory":
                return history(me, request);
            case "sendMessage":
                return sendMessage(me, request);
            case "sendCustomRequest": {
                JsonObject params = gson.fromJson(request.get("parameters").getAsString(), JsonObject.class);
                JsonObject result = type("customRequestResult");
                result.addProperty("result", custom(me, request.get("method").getAsString(), params).toString());
                return result;
            }
            default:
                return error(400, "Unknown request");
        }
    }

    private JsonObject history(long me, JsonObject request) {
        long chatId = request.get("chat_id").getAsLong();
        long from = request.get("from_message_id").getAsLong();
        int offset = request.get("offset").getAsInt();
        int limit = request.get("limit").getAsInt();
        List<JsonObject> found = new ArrayList<>();
        synchronized (messages) {
            for (int i = messages.size() - 1; i >= 0; i--) {
                JsonObject m = messages.get(i);
                long sender = m.get("sender_user_id").getAsLong();
                long receiver = m.get("receiver_user_id").getAsLong();
                boolean inChat = (sender == me && receiver == chatId) || (sender == chatId && receiver == me);
                if (inChat && (from == 0 || m.get("id").getAsLong() < from)) {
                    found.add(viewOf(m, me));
                }
            }
        }
        JsonArray page = new JsonArray();
        for (int i = Math.max(0, offset); i < found.size() && page.size() < limit; i++) {
            page.add(found.get(i));
        }
        JsonObject reply = type("messages");
        reply.addProperty("total_count", page.size());
        reply.add("messages", page);
        return reply;
    }

    private JsonObject sendMessage(long me, JsonObject request) {
        long to = request.get("chat_id").getAsLong();
        if (!users.containsKey(to)) {
            return error(404, "Chat not found");
        }
        JsonObject m = new JsonObject();
        m.addProperty("id", ids.incrementAndGet());
        m.addProperty("sender_user_id", me);
        m.addProperty("receiver_user_id", to);
        m.addProperty("date", System.currentTimeMillis() / 1000);
        m.add("content", request.get("input_message_content"));
        synchronized (messages) {
            messages.add(m);
        }
        JsonObject update = type("updateNewMessage");
        update.add("message", viewOf(m, to));
        push(to, update);
        return viewOf(m, me);
    }

    private JsonObject viewOf(JsonObject stored, long viewer) {
        JsonObject m = stored.deepCopy();
        long sender = m.get("sender_user_id").getAsLong();
        m.remove("receiver_user_id");
        m.addProperty("@type", "message");
        m.addProperty("chat_id", sender == viewer ? stored.get("receiver_user_id").getAsLong() : sender);
        return m;
    }

    private JsonObject custom(long me, String method, JsonObject p) {
        switch (method) {
            case "call.rtcToken":
                return result(rtcToken(p.get("channel_name").getAsString(), p.get("user_id").getAsLong()));
            case "call.create": {
                long callee = p.getAsJsonArray("to").get(0).getAsLong();
                JsonObject calleeUser = users.get(callee);
                if (calleeUser == null) {
                    return code(404, "User not found");
                }
                for (JsonElement blocked : calleeUser.getAsJsonArray("blocked_users")) {
                    if (blocked.getAsLong() == me) {
                        return code(501, "You are blocked by the user");
                    }
                }
                long callId = ids.incrementAndGet();
                JsonObject call = p.deepCopy();
                call.addProperty("call_id", callId);
                call.addProperty("from", me);
                call.addProperty("state", "created");
                call.addProperty("time", System.currentTimeMillis() / 1000);
                calls.put(callId, call);
                pushCallEvent(callee, "call.invite", call);
                return result(callId);
            }
            case "call.inviteAsk":
                return setCallState(me, p, "ringing", null);
            case "call.start":
                return setCallState(me, p, "started", null);
            case "call.stop":
                return setCallState(me, p, "stopped", "call.leave");
            case "call.cancel":
                return setCallState(me, p, "cancelled", "call.cancel");
            case "user.cameraPolicy": {
                JsonObject user = users.get(p.get("user_id").getAsLong());
                return user == null ? code(404, "User not found") : result(user.get("forbid_camera").getAsBoolean());
            }
            case "lottery.drawTimes": {
                JsonObject user = users.get(p.get("user_id").getAsLong());
                return user == null ? code(404, "User not found") : result(user.get("lottery_draw_times").getAsInt());
            }
            case "sys.config": {
                JsonObject r = code(0, "ok");
                r.add("data", seed.get("sys_config"));
                return r;
            }
            default:
                return code(404, "Unknown method " + method);
        }
    }

    /** A party of the call changes its state; stop and cancel tell the other party. */
    private JsonObject setCallState(long me, JsonObject p, String state, String event) {
        JsonObject call = calls.get(p.get("call_id").getAsLong());
        if (call == null) {
            return code(404, "Call not found");
        }
        long caller = call.get("from").getAsLong();
        long callee = call.getAsJsonArray("to").get(0).getAsLong();
        if (me != caller && me != callee) {
            return code(403, "Not a party of the call");
        }
        call.addProperty("state", state);
        if (event != null) {
            pushCallEvent(me == caller ? callee : caller, event, call);
        }
        return code(0, "ok");
    }

    private void pushCallEvent(long userId, String action, JsonObject call) {
        JsonObject event = new JsonObject();
        event.addProperty("action", action);
        event.add("call", call);
        JsonObject update = type("updateNewCustomEvent");
        update.addProperty("event", event.toString());
        push(userId, update);
    }

    private void push(long userId, JsonObject update) {
        for (Connection c : online.getOrDefault(userId, new CopyOnWriteArraySet<>())) {
            c.send(update);
        }
    }

    private String rtcToken(String channel, long userId) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(seed.get("rtc_secret").getAsString().getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal((channel + ":" + userId).getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private JsonObject publicUser(JsonObject user) {
        JsonObject out = type("user");
        for (String key : new String[]{"id", "first_name", "last_name", "username", "phone_number"}) {
            if (user.has(key)) {
                out.add(key, user.get(key));
            }
        }
        return out;
    }

    private void serveHttp(HttpExchange exchange) throws java.io.IOException {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        int status = 200;
        byte[] body;
        if ("GET".equals(method) && "/pool".equals(path)) {
            body = pool().toString().getBytes(StandardCharsets.UTF_8);
        } else if ("GET".equals(method) && "/config".equals(path)) {
            body = seed.get("sys_config").toString().getBytes(StandardCharsets.UTF_8);
        } else if ("PUT".equals(method) && path.startsWith("/oss/")) {
            objects.put(path, exchange.getRequestBody().readAllBytes());
            JsonObject reply = new JsonObject();
            reply.addProperty("url", "http://" + host + ":" + http.getAddress().getPort() + path);
            body = reply.toString().getBytes(StandardCharsets.UTF_8);
        } else if ("GET".equals(method) && objects.containsKey(path)) {
            body = objects.get(path);
        } else {
            status = 404;
            body = "not found".getBytes(StandardCharsets.UTF_8);
        }
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(body);
        }
    }

    /** The proxy pool: the seed's generation and TTL, one endpoint per TCP port that listens. */
    private JsonObject pool() {
        JsonObject pool = seed.getAsJsonObject("pool").deepCopy();
        JsonArray endpoints = new JsonArray();
        for (ServerSocket listener : listeners) {
            if (!listener.isClosed()) {
                JsonObject endpoint = new JsonObject();
                endpoint.addProperty("id", "e" + listener.getLocalPort());
                endpoint.addProperty("host", host);
                endpoint.addProperty("port", listener.getLocalPort());
                endpoints.add(endpoint);
            }
        }
        pool.add("endpoints", endpoints);
        return pool;
    }

    private static JsonObject result(Object data) {
        JsonObject r = code(0, "ok");
        r.add("data", new Gson().toJsonTree(data));
        return r;
    }

    private static JsonObject code(int code, String msg) {
        JsonObject r = new JsonObject();
        r.addProperty("code", code);
        r.addProperty("msg", msg);
        return r;
    }

    private static JsonObject error(int code, String message) {
        JsonObject e = type("error");
        e.addProperty("code", code);
        e.addProperty("message", message);
        return e;
    }

    private static JsonObject type(String type) {
        JsonObject o = new JsonObject();
        o.addProperty("@type", type);
        return o;
    }
}
