/*
 * Tests log-in on AuthActivity against StandIns.dispatch(). logIn() fills in the form and taps the
 * button. The screen does not run the service it starts, so logIn() builds MainService from that
 * intent and starts it itself. Tests then check the AUTH frame the server receives, the toast and
 * the screen that comes next. They also cover the saved-password option across new log-in screens
 * and the checks made on the form before any service starts.
 */
package com.cynorio.ui;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.cynorio.App;
import com.cynorio.R;
import com.cynorio.Screens;
import com.cynorio.service.MainService;
import com.cynorio.ui.activity.AuthActivity;
import com.cynorio.ui.activity.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import standin.DispatchStandIn;
import standin.StandIns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Log-in on AuthActivity against the dispatch stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class LogInTest {

    private App app;

    @Before
    public void setUp() {
        // No log-in is done in setUp; each test opens the log-in screen itself.
        app = (App) RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        Screens.close();
    }

    @Test
    public void theCallSignAndPasswordReachTheServerAndOpenTheMainScreen() throws Exception {
        AuthActivity auth = Screens.openAuth();
        // Frames are cleared so that the AUTH frame waited for below comes from this log-in.
        StandIns.dispatch().clearReceived();
        logIn(auth, "101", "1111", false);

        DispatchStandIn.Frame sent = StandIns.dispatch().waitFor(DispatchStandIn.AUTH, 10000);
        // The frame carries the call sign, the password and 0 as the third value.
        assertEquals("[\"101\",\"1111\",0]", sent.value().toString());
        Screens.waitUntil(() -> shadowOf(auth).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(auth).getNextStartedActivity().getComponent().getClassName());
        assertTrue(auth.isFinishing());
        assertEquals("101", StandIns.dispatch().loggedInCallSign());

        // The accepted log-in stays marked: the log-in screen opened again goes on to the main screen.
        AuthActivity again = Robolectric.buildActivity(AuthActivity.class).setup().get();
        assertEquals(MainActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aWrongPasswordIsRefusedWithItsMessageAndTheFormIsFreeAgain() throws Exception {
        AuthActivity auth = Screens.openAuth();
        MainService service = logIn(auth, "101", "9999", false);

        Screens.waitUntil(() -> app.getString(R.string.wrong_login_or_password).equals(ShadowToast.getTextOfLatestToast()));
        Screens.waitUntil(() -> !auth.findViewById(R.id.progress_textView).isShown());
        // After the refusal the service stops itself, and the log-in screen neither finishes nor
        // opens anything.
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertNull(shadowOf(auth).getNextStartedActivity());
        assertFalse(auth.isFinishing());
    }

    @Test
    public void theSavedPasswordIsFilledInNextTimeOnlyWhenChosen() throws Exception {
        AuthActivity auth = Screens.openAuth();
        logIn(auth, "101", "1111", true);
        Screens.waitUntil(() -> shadowOf(auth).peekNextStartedActivity() != null);
        Screens.close();
        // Sticky events from the finished log-in are removed so that the new log-in screen starts
        // from its stored data, not from the earlier events.
        app.getEventBus().removeAllStickyEvents();

        AuthActivity next = Robolectric.buildActivity(AuthActivity.class).setup().get();
        assertEquals("101", text(next, R.id.auth_editText_login));
        assertEquals("1111", text(next, R.id.auth_editText_password));
        assertTrue(((CheckBox) next.findViewById(R.id.auth_checkBox_save_password)).isChecked());

        ((CheckBox) next.findViewById(R.id.auth_checkBox_save_password)).setChecked(false);
        logIn(next, "101", "1111", false);
        Screens.waitUntil(() -> shadowOf(next).peekNextStartedActivity() != null);
        Screens.close();
        app.getEventBus().removeAllStickyEvents();

        AuthActivity last = Robolectric.buildActivity(AuthActivity.class).setup().get();
        assertEquals("101", text(last, R.id.auth_editText_login));
        // With the option cleared, the call sign is still filled in but the password is not.
        assertEquals("", text(last, R.id.auth_editText_password));
    }

    @Test
    public void anEmptyOrNonNumericCallSignOrAnEmptyPasswordIsPointedOut() throws Exception {
        AuthActivity auth = Screens.openAuth();
        EditText login = auth.findViewById(R.id.auth_editText_login);
        EditText password = auth.findViewById(R.id.auth_editText_password);
        View button = auth.findViewById(R.id.auth_button_login);

        // A form error is set on one field at a time: an empty call sign first, then a call sign
        // that is not all digits, then an empty password.
        password.setText("1111");
        tap(button);
        assertEquals(app.getString(R.string.error_empty_field), login.getError().toString());

        login.setText("10a");
        tap(button);
        assertEquals(app.getString(R.string.auth_call_sign_digits_only), login.getError().toString());

        login.setText("101");
        password.setText("");
        tap(button);
        assertEquals(app.getString(R.string.error_empty_field), password.getError().toString());
        // None of the three cases gets as far as starting the service.
        assertNull(shadowOf(auth).getNextStartedService());
    }

    /**
     * Types the call sign and password, sets the save-password option, taps log in and runs the
     * service the screen starts.
     */
    private static MainService logIn(AuthActivity auth, String callSign, String password, boolean save) {
        ((EditText) auth.findViewById(R.id.auth_editText_login)).setText(callSign);
        ((EditText) auth.findViewById(R.id.auth_editText_password)).setText(password);
        ((CheckBox) auth.findViewById(R.id.auth_checkBox_save_password)).setChecked(save);
        tap(auth.findViewById(R.id.auth_button_login));
        // The progress overlay is shown as soon as the button is tapped, before any answer from
        // the server.
        assertTrue(auth.findViewById(R.id.progress_textView).isShown());
        Intent start = shadowOf(auth).getNextStartedService();
        // The service is built from the started intent and given one start command with flags 0
        // and start id 1.
        return Robolectric.buildService(MainService.class, start).create().startCommand(0, 1).get();
    }

    /** A tap a second after the last one, past the buttons' guard against double taps. */
    private static void tap(View view) {
        // One second is enough, because each tap moves the clock by that much before clicking.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        view.performClick();
    }

    private static String text(AuthActivity activity, int id) {
        return ((EditText) activity.findViewById(id)).getText().toString();
    }
}
