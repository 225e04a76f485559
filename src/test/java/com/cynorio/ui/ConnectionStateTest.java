/*
 * Checks how the connection to StandIns.dispatch() appears on the main screen after log-in, and
 * how the client gets it back. The server can be stopped outright or can drop the connection. In
 * both cases the client reconnects and logs in again as call sign 101. progress() reads the
 * overlay text that shows the connecting state.
 */
package com.cynorio.ui;

import android.widget.TextView;

import com.cynorio.App;
import com.cynorio.R;
import com.cynorio.Screens;
import com.cynorio.ui.activity.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.DispatchStandIn;
import standin.StandIns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/**
 * The connection to the dispatch server as the main screen shows it, and the connection made again
 * after the server went away or dropped it.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectionStateTest {

    private App app;
    private MainActivity main;
    private DispatchStandIn server;
    /**
     * Set while the server is stopped, so that tearDown restarts it even when the test fails
     * before starting it again.
     */
    private boolean serverStopped;

    @Before
    public void setUp() throws Exception {
        main = Screens.logIn("101", "1111");
        app = (App) RuntimeEnvironment.getApplication();
        server = StandIns.dispatch();
    }

    @After
    public void tearDown() throws Exception {
        Screens.close();
        if (serverStopped) {
            server.start();
        }
    }

    @Test
    public void whileTheServerIsAwayTheScreenShowsConnectingUntilItIsBack() throws Exception {
        // An empty progress text means the overlay is hidden, which is the state while connected.
        assertEquals("", progress());
        server.stop();
        serverStopped = true;
        Screens.waitUntil(() -> app.getString(R.string.connecting).equals(progress()));

        // Frames from before the stop are cleared so that the AUTH found below comes from the
        // reconnect.
        server.clearReceived();
        server.start();
        serverStopped = false;
        Screens.waitUntil(() -> "".equals(progress()) && "101".equals(server.loggedInCallSign()));
        // A timeout of 0 is enough because the server has already seen the log-in once
        // loggedInCallSign reads 101.
        assertNotNull(server.waitFor(DispatchStandIn.AUTH, 0));
    }

    @Test
    public void aDroppedConnectionIsMadeAgainAndTheDriverLoggedIn() throws Exception {
        // The reconnect is started only once the stored version has reached 1, so the log-in sent
        // again carries that 1.
        Screens.waitUntil(() -> app.getPreferences().getVersion() == 1);
        server.clearReceived();
        server.dropConnection();

        // Sent again with the saved call sign and password, the third element is now 1; on a first
        // log-in in LogInTest it is 0.
        assertEquals("[\"101\",\"1111\",1]", server.waitFor(DispatchStandIn.AUTH, 10000).value().toString());
        Screens.waitUntil(() -> "".equals(progress()) && "101".equals(server.loggedInCallSign()));
    }

    /** The progress text shown over the main screen, or "" when none is shown. */
    private String progress() {
        TextView text = main.findViewById(R.id.progress_textView);
        // Null when the layout has no such view, so a missing or hidden view both read as no
        // progress.
        return text != null && text.isShown() ? text.getText().toString() : "";
    }
}
