package com.ja.openchat.testing;

import org.junit.AfterClass;
import org.junit.BeforeClass;

import chatserver.ChatServer;

/** Test classes that need the stand-in chat server: one per class, on free loopback ports. */
public abstract class WithServer {
    protected static ChatServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = TestServer.start(1);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }
}
