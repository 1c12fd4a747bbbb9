package com.ja.openchat.testing;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/** Another user on the stand-in server, speaking its line protocol directly (the far side of a call). */
public final class RawPeer implements AutoCloseable {
    private final Socket socket;
    private final Writer out;
    private final BufferedReader in;

    public RawPeer(int port, long userId) throws Exception {
        socket = new Socket(InetAddress.getLoopbackAddress(), port);
        out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
        in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
        JsonObject hello = new JsonObject();
        hello.addProperty("@type", "hello");
        hello.addProperty("user_id", userId);
        request(hello);
    }

    /** Sends a request and returns its reply, skipping pushed updates. */
    public JsonObject request(JsonObject request) throws Exception {
        request.addProperty("@extra", "peer");
        out.write(request + "\n");
        out.flush();
        while (true) {
            JsonObject message = new Gson().fromJson(in.readLine(), JsonObject.class);
            if (message.has("@extra")) {
                return message;
            }
        }
    }

    /** A custom call {code, msg, data} of the app's own protocol. */
    public JsonObject custom(String method, JsonObject parameters) throws Exception {
        JsonObject request = new JsonObject();
        request.addProperty("@type", "sendCustomRequest");
        request.addProperty("method", method);
        request.addProperty("parameters", parameters.toString());
        return new Gson().fromJson(request(request).get("result").getAsString(), JsonObject.class);
    }

    @Override
    public void close() throws Exception {
        socket.close();
    }
}
