/*
 * Covers the SOS flows with StandIns.dispatch() acting as the server. The first test pushes a
 * session-opened packet (24) so the alarm button shows, then checks that each tap sends packet 16
 * and that the icon follows the state. The other tests push packet 26 for driver 102 through
 * pushDanger, open the alert with opened, and either follow that driver on the map or cancel the
 * alert. followScreen holds the follow screen's controller so tearDown can pause, stop and destroy
 * it before Screens.close.
 */
package com.cynorio.messages;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.cynorio.App;
import com.cynorio.R;
import com.cynorio.Screens;
import com.cynorio.socket.data.DriverInDangerData;
import com.cynorio.socket.handler.SessionOpenedHandler;
import com.cynorio.ui.activity.DriverFollowActivity;
import com.cynorio.ui.activity.DriverInDangerActivity;
import com.cynorio.ui.activity.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import standin.StandIns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * SOS: the driver's own alarm button, and the alert about another driver in danger (packet 26)
 * with the screen that follows that driver on the map.
 */
@RunWith(RobolectricTestRunner.class)
public class SosTest {

    /** The follow screen, closed after the test so that it stops asking for the location. */
    private ActivityController<DriverFollowActivity> followScreen;

    @After
    public void tearDown() {
        // Only the follow test sets followScreen; JUnit makes a new instance per test, so in the
        // others it stays null.
        if (followScreen != null) {
            followScreen.pause().stop().destroy();
        }
        Screens.close();
    }

    @Test
    public void theSosButtonSendsTheAlarmAndShowsTheServersAnswer() throws Exception {
        MainActivity main = Screens.logIn("101", "1111");
        // The session-opened data with its date and auto type is pushed before the button is
        // looked up, and the test waits for the button to be shown rather than assuming it is.
        SessionOpenedHandler.Data session = new SessionOpenedHandler.Data();
        session.date = "2024-05-01 08:00";
        session.autoType = 1;
        StandIns.dispatch().push(24, session);
        ImageButton sos = main.findViewById(R.id.toolbar_button_danger);
        Screens.waitUntil(sos::isShown);
        // Clears earlier packets so waitFor(16) sees only what the tap sends.
        StandIns.dispatch().clearReceived();

        sos.performClick();
        // The first tap sends "1"; the icon is compared by the resource its drawable was created
        // from and must turn to the on icon.
        assertEquals("1", StandIns.dispatch().waitFor(16, 5000).value().toString());
        Screens.waitUntil(() -> shadowOf(sos.getDrawable()).getCreatedFromResId() == R.drawable.ic_action_danger_on);

        StandIns.dispatch().clearReceived();
        sos.performClick();
        // A second tap sends "0" and puts the off icon back, so the button toggles.
        assertEquals("0", StandIns.dispatch().waitFor(16, 5000).value().toString());
        Screens.waitUntil(() -> shadowOf(sos.getDrawable()).getCreatedFromResId() == R.drawable.ic_action_danger_off);
    }

    @Test
    public void helpForADriverInDangerFollowsThatDriverUntilTheAllClear() throws Exception {
        Screens.logIn("101", "1111");
        // Status 1 is pushed for driver 102; the returned object is pushed again later with status
        // 0 as the all-clear.
        DriverInDangerData danger = pushDanger(1);
        DriverInDangerActivity alert = opened(DriverInDangerActivity.class).get();
        assertEquals("102 is in danger", alert.getTitle().toString());
        // The first visible text is skipped; the next three are the name and car on two lines,
        // then Cancel and Help.
        assertEquals(Arrays.asList("Anna Smirnova\nKia Rio, grey", "Cancel", "Help"), Screens.visibleText(alert).subList(1, 4));

        StandIns.dispatch().clearReceived();
        // Help finishes the alert at once and starts the follow screen from the alert itself, so
        // its intent is read from the alert's shadow, not the app's.
        alert.findViewById(R.id.danger_button_help).performClick();
        assertTrue(alert.isFinishing());
        Intent follow = shadowOf(alert).getNextStartedActivity();
        ActivityController<DriverFollowActivity> screen = Robolectric.buildActivity(DriverFollowActivity.class, follow).setup();
        // Stored before any further assertion can fail, so tearDown still closes the screen.
        followScreen = screen;
        assertEquals("102 is in danger", screen.get().getTitle().toString());
        // Opening the follow screen sends packet 27 carrying the followed driver's id.
        assertEquals("102", StandIns.dispatch().waitFor(27, 5000).value().toString());
        // The map is found by type in the window's view tree, without an id.
        MapView map = find(screen.get().getWindow().getDecorView(), MapView.class);
        // The marker arrives after the screen is set up, so the test polls for it; its latitude is
        // compared within 1e-6.
        Screens.waitUntil(() -> pin(map) != null);
        Marker pin = pin(map);
        assertEquals("Anna Smirnova\nKia Rio, grey", pin.getTitle());
        assertEquals(55.7512, pin.getPosition().getLatitude(), 1e-6);

        // Pushing the same driver with status 0 finishes the follow screen and shows an
        // out-of-danger toast.
        danger.status = 0;
        StandIns.dispatch().push(26, danger);
        Screens.waitUntil(() -> screen.get().isFinishing());
        assertEquals("102 is out of danger", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cancelClosesTheAlertAndEndsItsNotification() throws Exception {
        Screens.logIn("101", "1111");
        pushDanger(1);
        DriverInDangerActivity alert = opened(DriverInDangerActivity.class).get();
        NotificationManager notifications = (NotificationManager) alert.getSystemService(Context.NOTIFICATION_SERVICE);
        // The alert's notification text names the driver in danger.
        String label = shadowOf(shadowOf(notifications).getAllNotifications().get(0)).getContentText().toString();
        assertEquals("102 is in danger", label);

        // A second driver in danger has his own notice; the first one still leads to 102.
        DriverInDangerData other = new DriverInDangerData();
        // Driver 103 in danger, with no name or car set.
        other.status = 1;
        other.driverId = 103;
        StandIns.dispatch().push(26, other);
        Screens.waitUntil(() -> shadowOf(notifications).size() == 2);
        // Notifications are looked up by tag and by driver id as the notification id, so 102 and
        // 103 each keep their own; 102's intent still carries 102 in DRIVER_EXTRA.
        Intent first = shadowOf(shadowOf(notifications).getNotification("DriverInDangerActivityRunner", 102)
                .contentIntent).getSavedIntent();
        assertEquals(102, ((DriverInDangerData) first.getParcelableExtra(DriverInDangerActivity.DRIVER_EXTRA)).driverId);

        // Cancel finishes the alert and removes only its own notification, so one of the two
        // remains.
        alert.findViewById(R.id.danger_button_cancel).performClick();

        assertTrue(alert.isFinishing());
        assertEquals(1, shadowOf(notifications).size());
    }

    /**
     * Driver 102 with a name and car, pushed as packet 26 with the given status; the object is
     * returned so a test can push it again.
     */
    private static DriverInDangerData pushDanger(int status) throws Exception {
        DriverInDangerData danger = new DriverInDangerData();
        danger.status = status;
        danger.driverId = 102;
        danger.driverName = "Anna Smirnova";
        danger.driverCar = "Kia Rio, grey";
        StandIns.dispatch().push(26, danger);
        return danger;
    }

    /**
     * Returns the controller rather than the activity, so a caller can drive its later lifecycle.
     */
    private static <T extends Activity> ActivityController<T> opened(Class<T> type) throws Exception {
        App app = (App) RuntimeEnvironment.getApplication();
        Screens.waitUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup();
    }

    /**
     * Returns the first Marker among the map's overlays, skipping other overlay types, or null
     * when none has been added yet.
     */
    private static Marker pin(MapView map) {
        for (Overlay overlay : map.getOverlays()) {
            if (overlay instanceof Marker) {
                return (Marker) overlay;
            }
        }
        return null;
    }

    /**
     * Depth-first search: the view itself, then each child in order; returns the first match or
     * null when the tree holds none.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
