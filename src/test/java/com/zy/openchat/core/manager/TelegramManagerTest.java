package com.zy.openchat.core.manager;

import com.ja.openchat.testing.TestServer;
import com.zy.openchat.core.model.user.UserInfo;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import chatserver.ChatServer;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class TelegramManagerTest {
    private static ChatServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = TestServer.start(1);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void appStartsSignedInAndReady() {
        TelegramManager manager = TelegramManager.getTelegramManager();
        TestServer.await("ready", 20000, () -> manager.getTgData().getUserConnectionState() == TelegramManager.GoUserConnectionState.GoUserConnectionState_StateReady
                && UserInfo.getUserInfo() != null);
        assertEquals(TelegramManager.GoUserState.GoUserState_Ready, manager.getTgData().getUserState());
        assertEquals("Alice Wang", UserInfo.getUserInfo().displayName());
    }
}
