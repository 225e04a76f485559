/*
 * Drives the logged-in main screen through its session button, the break item in the menu, the
 * leave-parkings button and the back button. The dispatch server object either pushes packets to
 * the app or queues its next answer to a packet code. Each test logs in afresh as driver 101 and
 * waits until config version 1 is stored. It then clears what the server has received, so later
 * waitFor checks see only the packets that test caused. Taps advance the shadow clock first, and
 * dialogs are read only after the main looper has been idled.
 */
package com.cynorio.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.cynorio.App;
import com.cynorio.R;
import com.cynorio.Screens;
import com.cynorio.socket.data.OpenSessionData;
import com.cynorio.socket.data.ParkingQueueData;
import com.cynorio.ui.activity.LaunchActivity;
import com.cynorio.ui.activity.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

import standin.DispatchStandIn;
import standin.StandIns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The driver's session on MainActivity: open and close it, a break, leaving the parkings and the
 * exit, each answered by the dispatch stand-in as the server answers.
 */
@RunWith(RobolectricTestRunner.class)
public class MainSessionTest {

    /**
     * Packet codes passed to answerNext, push and waitFor to say which packet is meant.
     */
    private static final int OPEN_SESSION = 3;
    private static final int CLOSE_SESSION = 4;
    private static final int PARKINGS_QUEUES = 5;

    private App app;
    private MainActivity main;
    private DispatchStandIn server;

    @Before
    public void setUp() throws Exception {
        main = Screens.logIn("101", "1111");
        app = (App) RuntimeEnvironment.getApplication();
        server = StandIns.dispatch();
        // Waiting until the stored config version reaches 1 means the login exchange has got that
        // far, so clearReceived below drops its packets.
        Screens.waitUntil(() -> app.getPreferences().getVersion() == 1);
        server.clearReceived();
    }

    @After
    public void tearDown() {
        Screens.close();
    }

    @Test
    public void theSessionOpensAndClosesAfterConfirmation() throws Exception {
        Button session = main.findViewById(R.id.toolbar_button_session);
        assertEquals(app.getString(R.string.open_session), session.getText().toString());
        // The button text changes only once the server's answer has been handled, hence the wait
        // rather than an immediate assert.
        tap(session);
        Screens.waitUntil(() -> session.getText().toString().equals(app.getString(R.string.close_session)));

        tap(session);
        // A tap on an opened session shows a confirmation instead of sending the close request;
        // waitFor with a zero wait returning null checks that nothing was sent yet.
        Dialog confirm = latestDialog();
        assertEquals(app.getString(R.string.dialog_confirm_close_session), message(confirm));
        assertNull(server.waitFor(CLOSE_SESSION, 0));
        click(confirm, DialogInterface.BUTTON_POSITIVE);
        Screens.waitUntil(() -> session.getText().toString().equals(app.getString(R.string.open_session)));
    }

    @Test
    public void aSessionTheDriverMayNotCloseFreesTheButtonOnceTheServerClosesIt() throws Exception {
        // With this preference off, an opened session disables the button; only the server's own
        // close packet, pushed with value 1, turns it back into an enabled Open button.
        app.getPreferences().setDriverCanCloseSession(false);
        Button session = main.findViewById(R.id.toolbar_button_session);
        tap(session);
        Screens.waitUntil(() -> !session.isEnabled());

        server.push(CLOSE_SESSION, (byte) 1);
        Screens.waitUntil(() -> session.getText().toString().equals(app.getString(R.string.open_session)));
        assertTrue(session.isEnabled());
    }

    @Test
    public void refusalsToOpenOrCloseLeaveTheSessionAsItWasWithTheirMessage() throws Exception {
        Button session = main.findViewById(R.id.toolbar_button_session);
        // answerNext queues the reply to the next open request: result 0 with an error text makes
        // the app toast that text and leave the button reading Open.
        server.answerNext(OPEN_SESSION, openSessionAnswer(0, "Your car has not passed the photo control"));
        tap(session);
        Screens.waitUntil(() -> "Your car has not passed the photo control".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(app.getString(R.string.open_session), session.getText().toString());

        // Result 0 with no error text falls back to the generic unexpected_error toast.
        server.answerNext(OPEN_SESSION, openSessionAnswer(0, null));
        tap(session);
        Screens.waitUntil(() -> app.getString(R.string.unexpected_error).equals(ShadowToast.getTextOfLatestToast()));

        // With nothing queued the server's default answer opens the session, which is needed
        // before a refused close can be tried.
        tap(session);
        Screens.waitUntil(() -> session.getText().toString().equals(app.getString(R.string.close_session)));
        // A close answer of 2 is toasted as action_not_allowed, and the button still reads Close.
        server.answerNext(CLOSE_SESSION, (byte) 2);
        tap(session);
        click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        Screens.waitUntil(() -> app.getString(R.string.action_not_allowed).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(app.getString(R.string.close_session), session.getText().toString());
    }

    @Test
    public void aBreakIsTakenFromTheMenuAndEndedWithItsButton() throws Exception {
        Button session = main.findViewById(R.id.toolbar_button_session);
        tap(session);
        Screens.waitUntil(() -> session.getText().toString().equals(app.getString(R.string.close_session)));

        // The session is opened first; the take-a-break item is then expected to be shown in the
        // menu sheet.
        tap(main.findViewById(R.id.toolbar_button_menu));
        View takeBreak = latestDialog().findViewById(R.id.sheet_item_take_a_break);
        assertTrue(takeBreak.isShown());
        takeBreak.performClick();
        View breakButton = main.findViewById(R.id.toolbar_button_break);
        // During the break the break button takes the session button's place in the toolbar, and
        // tapping it swaps them back.
        Screens.waitUntil(breakButton::isShown);
        assertFalse(session.isShown());

        tap(breakButton);
        Screens.waitUntil(() -> !breakButton.isShown());
        assertTrue(session.isShown());
    }

    @Test
    public void allParkingsAreLeftAfterConfirmation() throws Exception {
        // A queue for parking 1 that lists driver 101 makes the leave button appear.
        ParkingQueueData queue = new ParkingQueueData();
        queue.parkingId = 1;
        queue.queue = Arrays.asList(102, 101);
        server.push(PARKINGS_QUEUES, Collections.singletonList(queue));
        View leave = main.findViewById(R.id.toolbar_button_leave_parking);
        Screens.waitUntil(leave::isShown);
        assertTrue(Screens.visibleText(main).contains("Railway station"));

        tap(leave);
        Dialog confirm = latestDialog();
        assertEquals(app.getString(R.string.dialog_confirm_leave_parkings), message(confirm));
        click(confirm, DialogInterface.BUTTON_POSITIVE);
        // After confirming, the leave button hides and the session button is visible again.
        Screens.waitUntil(() -> !leave.isShown());
        assertTrue(main.findViewById(R.id.toolbar_button_session).isShown());
    }

    @Test
    public void theAppExitsOnlyAfterConfirmation() throws Exception {
        // Back shows an exit confirmation; declining must keep both the connection and the
        // activity.
        main.onBackPressed();
        Dialog confirm = latestDialog();
        assertEquals(app.getString(R.string.dialog_confirm_exit), message(confirm));
        click(confirm, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(server.isConnected());
        assertFalse(main.isFinishing());

        main.onBackPressed();
        click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        // Confirming starts LaunchActivity with ACTION_EXIT, and a LaunchActivity built from that
        // intent finishes itself at once.
        Intent exit = shadowOf(main).getNextStartedActivity();
        assertEquals(LaunchActivity.ACTION_EXIT, exit.getAction());
        assertTrue(Robolectric.buildActivity(LaunchActivity.class, exit).setup().get().isFinishing());
        Screens.waitUntil(() -> !server.isConnected());
        // Sleeping 3.5 real seconds checks that the connection stays closed over that time rather
        // than coming back.
        Thread.sleep(3500);
        assertFalse(server.isConnected());
    }

    /**
     * Builds the reply to an open request; autoType is always 1 here and only the result and error
     * text vary.
     */
    private static OpenSessionData openSessionAnswer(int result, String error) {
        OpenSessionData data = new OpenSessionData();
        data.result = result;
        data.autoType = 1;
        data.error = error;
        return data;
    }

    /** A tap two seconds after the last one, past the session button's guard against double taps. */
    private static void tap(View view) {
        // Only the shadow clock moves, so no real time passes between taps.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        view.performClick();
    }

    private static Dialog latestDialog() {
        // Idling first lets a dialog posted by the last click be shown before it is looked up;
        // otherwise getLatestDialog could still return an older one.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    private static String message(Dialog dialog) {
        // Reads the AlertDialog's message through the platform's android.R.id.message view.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static void click(Dialog dialog, int button) {
        ((AlertDialog) dialog).getButton(button).performClick();
        // Idling after the click runs whatever the button's listener posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
