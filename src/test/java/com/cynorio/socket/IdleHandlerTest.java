/*
 * Logs in and waits for config version 1. Each test then pushes a config with a new idleTimeout
 * through DispatchStandIn and checks the frame codes the server received. With 4 seconds and a
 * location packet every half second for 9 seconds, there must be at least three ACKs and no new
 * AUTH. With 2 seconds and a silent server, an ACK arrives and is followed by a reconnecting AUTH
 * and a log-in. With 0, nothing at all is sent within 3 seconds.
 */
package com.cynorio.socket;

import android.location.Location;

import com.cynorio.App;
import com.cynorio.Screens;
import com.cynorio.socket.data.ConfigData;
import com.cynorio.socket.packet.DriverLocationPacket;
import com.cynorio.socket.packet.PacketCode;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;

import standin.DispatchStandIn;
import standin.StandIns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The keep-alive of the dispatch connection (IdleHandler) with the idle timeout of the server's
 * config (Preferences.getIdleTimeout(), in seconds), against the dispatch stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class IdleHandlerTest {

    private App app;
    /**
     * The one dispatch server the app is connected to, shared by setUp, the tests and tearDown.
     */
    private DispatchStandIn server;

    @Before
    public void setUp() throws Exception {
        Screens.logIn("101", "1111");
        app = (App) RuntimeEnvironment.getApplication();
        server = StandIns.dispatch();
        Screens.waitUntil(() -> app.getPreferences().getVersion() == 1);
    }

    @After
    public void tearDown() {
        // Silence is switched off even if a test failed while it was on, so closing does not run
        // against a quiet server.
        server.setSilent(false);
        Screens.close();
    }

    @Test
    public void aQuietConnectionIsKeptAliveByAnsweredAcknowledgementsWhileTheAppWrites() throws Exception {
        // Drops the frames sent during the log-in, so codes() sees only this test's traffic.
        server.clearReceived();
        sendIdleTimeout(4);
        // About 18 location packets over 9 s keep the app writing, yet ACKs must still be sent and
        // answered.
        long end = System.currentTimeMillis() + 9000;
        while (System.currentTimeMillis() < end) {
            app.getClient().send(new DriverLocationPacket(app, new Location("gps")));
            Thread.sleep(500);
        }

        List<Integer> codes = codes();
        // An AUTH would mean the app reconnected.
        assertFalse(codes.toString(), codes.contains(DispatchStandIn.AUTH));
        assertTrue(codes.toString(), codes.stream().filter(code -> code == DispatchStandIn.ACK).count() >= 3);
        assertEquals("101", server.loggedInCallSign());
    }

    @Test
    public void aServerSilentForTheWholeTimeoutIsConnectedToAgain() throws Exception {
        server.clearReceived();
        sendIdleTimeout(2);
        // From here the server stops answering, so the app's ACK goes unanswered.
        server.setSilent(true);
        // Waits up to 10000 ms for the first ACK.
        server.waitFor(DispatchStandIn.ACK, 10000);
        server.setSilent(false);

        server.waitFor(DispatchStandIn.AUTH, 10000);
        List<Integer> codes = codes();
        // The first frame is the ACK and the last is a new AUTH, meaning the app reconnected after
        // getting no answer.
        assertEquals(codes.toString(), DispatchStandIn.ACK, (int) codes.get(0));
        assertEquals(codes.toString(), DispatchStandIn.AUTH, (int) codes.get(codes.size() - 1));
        // The log-in after reconnecting can take longer, so the test polls for up to 20 s.
        long end = System.currentTimeMillis() + 20000;
        while (!"101".equals(server.loggedInCallSign()) && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        assertEquals("101", server.loggedInCallSign());
    }

    @Test
    public void noTimeoutMeansNeitherAcknowledgementsNorReconnection() throws Exception {
        server.clearReceived();
        sendIdleTimeout(0);
        server.setSilent(true);
        // Three seconds is longer than the 2-second timeout that produced an ACK in the test
        // above.
        Thread.sleep(3000);

        // The frame list must be empty: no ACK and no AUTH.
        assertEquals("[]", codes().toString());
    }

    /**
     * The server sends its config again with another idle timeout; the quiet time starts with it.
     */
    private void sendIdleTimeout(int seconds) throws Exception {
        ConfigData config = new Gson().fromJson(new FileReader("stubs/standin/data/config.json"), ConfigData.class);
        config.idleTimeout = seconds;
        server.push(PacketCode.CONFIG_PACKET_CODE, config);
        // Waits until the new timeout is stored, so the quiet time is counted from a known point.
        Screens.waitUntil(() -> app.getPreferences().getIdleTimeout() == seconds);
    }

    private List<Integer> codes() {
        List<Integer> codes = new ArrayList<>();
        // Frames are listed in the order the server received them, which the first-and-last checks
        // above rely on.
        for (DispatchStandIn.Frame frame : server.received()) {
            codes.add(frame.code);
        }
        return codes;
    }
}
