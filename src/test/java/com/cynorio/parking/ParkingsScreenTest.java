/*
 * Drives the parkings tab of the main screen under Robolectric as driver 101, against the dispatch
 * server reached through StandIns. setUp records which sound files the app plays and logs in, then
 * waits until the parkings have loaded and clears what the server has received. Each test pushes
 * server packets, works the screen through its rows, dialogs and toolbar buttons, and then checks
 * two things: the packets the app sent, read through sent(), and the visible texts, read through
 * see(). The helpers at the end build packets, find views and read dialogs and grey spans.
 */
package com.cynorio.parking;

import android.app.Dialog;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.test.platform.app.InstrumentationRegistry;

import com.cynorio.App;
import com.cynorio.R;
import com.cynorio.Screens;
import com.cynorio.db.Parking;
import com.cynorio.socket.data.ParkingQueueData;
import com.cynorio.socket.data.ParkingUpdateData;
import com.cynorio.socket.handler.SessionOpenedHandler;
import com.cynorio.ui.activity.MainActivity;
import com.cynorio.ui.fragment.ParkingsFragment;
import com.cynorio.ui.view.DriverParkingsView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.DispatchStandIn;
import standin.StandIns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The parkings tab of the main screen, driven as driver 101 drives it: queues, taking and
 * leaving parkings, and the server's changes to the queues.
 */
@RunWith(RobolectricTestRunner.class)
public class ParkingsScreenTest {

    /**
     * Parking ids as pushed in queues and in TAKE_PARKING bodies; the screen shows them as
     * "Railway station" and "Airport", the texts the tests look for.
     */
    private static final int RAILWAY_STATION = 1;
    private static final int AIRPORT = 2;

    /**
     * Start offsets of the sound files handed to media players. It is copy-on-write, so a
     * contains() inside a wait condition works on a snapshot while the transform adds entries;
     * asset() gives the offsets to compare against.
     */
    private final List<Long> played = new CopyOnWriteArrayList<>();
    private App app;
    private MainActivity main;

    /**
     * The sound hooks are set before the log-in so that every player the app creates from now on
     * is recorded. Waiting for "Airport" means the parkings list is filled before any row is
     * tapped. Clearing the received packets leaves sent() to see only packets the test itself
     * causes.
     */
    @Before
    public void setUp() throws Exception {
        // A sound file handed to a media player is known by its place in the app's package.
        DataSource.setFileDescriptorTransform((fd, offset) -> {
            // Each sound is recognised by its offset inside the package, not by its name.
            played.add(offset);
            return "asset at " + offset;
        });
        // Every data source gets a 500 ms duration and no preparation delay, so the shadow player
        // accepts any sound file the app opens.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        app = (App) RuntimeEnvironment.getApplication();
        main = Screens.logIn("101", "1111");
        Screens.waitUntil(() -> Screens.visibleText(main).contains("Airport"));
        StandIns.dispatch().clearReceived();
    }

    @After
    public void tearDown() {
        Screens.close();
    }

    @Test
    public void theQueuesFromTheServerShowWithTheDriversOwnPlace() throws Exception {
        // Driver 101 stands second at the railway station and is not at the airport.
        pushQueues(queue(RAILWAY_STATION, 102, 101), queue(AIRPORT, 103));

        see("Railway station", "2", "2: ", "102, 101", "Airport", "1: ", "103");
        // The 3 is the sum of both queues (2 + 1); the driver's own list holds only the railway
        // station, where he is second.
        see("Drivers on parkings", "3", "My parkings", "Railway station", "2");
        see("Parkings", "1");
        // The leave-parking button shows while the driver is in any queue.
        assertTrue(main.findViewById(R.id.toolbar_button_leave_parking).isShown());
    }

    @Test
    public void takingAParkingSendsItAndTheServersUpdatePutsTheDriverInItsQueue() throws Exception {
        // The session must be open first; without it a tap on a row gives a toast instead of a
        // dialog, as the session test below checks.
        openSession();
        pushQueues(queue(AIRPORT, 103));
        see("Airport", "1: ", "103");

        clickParkingRow("Airport");
        AlertDialog dialog = latestDialog();
        assertEquals(app.getString(R.string.take_parking), messageOf(dialog));
        yes(dialog);

        // Taking a parking sends its id as a positive number; leaving one sends it negated (see
        // the next test).
        assertEquals(AIRPORT, sent(DispatchStandIn.TAKE_PARKING).read(Integer.class).intValue());
        // The driver joins the airport queue at its end, behind 103, at place 2.
        see("My parkings", "Airport", "2", "2: ", "103, 101");
    }

    @Test
    public void leavingOneOfTheDriversParkingsTakesHimOffItsQueue() throws Exception {
        openSession();
        pushQueues(queue(AIRPORT, 101, 103));
        see("My parkings", "Airport", "1");

        // The only row of the driver's own parkings is the airport.
        driverParkings().getChildAt(0).performClick();
        AlertDialog dialog = latestDialog();
        assertEquals(app.getString(R.string.leave_parking), messageOf(dialog));
        yes(dialog);

        // Leaving sends the negated id, here -2.
        assertEquals(-AIRPORT, sent(DispatchStandIn.TAKE_PARKING).read(Integer.class).intValue());
        see("Airport", "1: ", "103");
        assertEquals(0, driverParkings().getChildCount());
    }

    @Test
    public void leavingAllParkingsTakesTheDriverOffEveryQueue() throws Exception {
        openSession();
        pushQueues(queue(RAILWAY_STATION, 101), queue(AIRPORT, 103, 101));
        see("Airport", "2", "2: ", "103, 101");

        main.findViewById(R.id.toolbar_button_leave_parking).performClick();
        AlertDialog dialog = latestDialog();
        assertEquals(app.getString(R.string.dialog_confirm_leave_parkings), messageOf(dialog));
        yes(dialog);

        // The leave-all packet carries no body.
        assertTrue(sent(DispatchStandIn.LEAVE_ALL_PARKINGS).body.length == 0);
        see("Airport", "1: ", "103");
        // Driver 101 was the only one at the railway station, so its count drops to 0.
        see("Railway station", "0");
        assertFalse(main.findViewById(R.id.toolbar_button_leave_parking).isShown());
    }

    @Test
    public void aDriverTheServerRemovesFromAllParkingsLeavesEveryQueue() throws Exception {
        pushQueues(queue(RAILWAY_STATION, 102, 101), queue(AIRPORT, 102, 103));
        see("Airport", "2: ", "102, 103");

        // Code 23 carrying 102 removes that driver from every queue: the railway station keeps 101
        // and the airport keeps 103.
        StandIns.dispatch().push(23, 102);

        see("Railway station", "1", "1: ", "101", "Airport", "1: ", "103");
    }

    @Test
    public void movingUpToTheHeadOfAQueueIsToldAndSounded() throws Exception {
        pushQueues(queue(RAILWAY_STATION, 102, 101));
        see("Railway station", "2", "2: ", "102, 101");

        // A negative driver id in an update takes driver 102 out of the queue, so 101 moves to its
        // head, which brings the toast and the horn.
        StandIns.dispatch().push(DispatchStandIn.PARKING_UPDATE, update(RAILWAY_STATION, -102));

        Screens.waitUntil(() -> app.getString(R.string.first_on_parking, "Railway station")
                .equals(ShadowToast.getTextOfLatestToast()));
        // The horn's offset in the package, the same number the transform records when a player
        // opens that file.
        long horn = asset("audio/car_horn.mp3");
        Screens.waitUntil(() -> played.contains(horn));
        see("Railway station", "1", "1: ", "101");
    }

    @Test
    public void theDriversStatesFromTheServerGreyOutTheDriversNotReady() throws Exception {
        pushQueues(queue(RAILWAY_STATION, 102, 103));
        see("Railway station", "2: ", "102, 103");

        // A positive id is a driver ready for orders, a negative one a driver who is not.
        StandIns.dispatch().push(40, Arrays.asList(102, -103));

        // Only 103 is sent as a negative id, so only "103" should be drawn in grey.
        Screens.waitUntil(() -> greyed("102, 103").equals(Arrays.asList("103")));
    }

    @Test
    public void theDriversStatesAskedFromTheWebServerGreyOutTheDriversNotReady() throws Exception {
        pushQueues(queue(RAILWAY_STATION, 102, 103));
        see("Railway station", "2: ", "102, 103");

        // The app asks ten seconds after the log-in; the stand-in has driver 102 not ready.
        assertNotNull(StandIns.http().waitForRequest("/api/v1/drivers/state/", 15000));

        // The answer from the web server has 102 not ready, so only "102" turns grey.
        Screens.waitUntil(() -> greyed("102, 103").equals(Arrays.asList("102")));
    }

    /**
     * The screen's own guards: without an open session no parking dialog opens, and a driver on as
     * many parkings as allowed (one, in the stand-in's config) is told so instead of taking another.
     */
    @Test
    public void aParkingIsNotTakenWithoutASessionOrBeyondTheAllowedNumber() throws Exception {
        pushQueues(queue(RAILWAY_STATION, 101));
        see("Railway station", "1", "1: ", "101");

        // Before any session is opened, the tap must show no dialog and only the toast.
        clickParkingRow("Airport");
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(app.getString(R.string.open_session_to_perform_action), ShadowToast.getTextOfLatestToast());

        // A session opened while the screen is stopped is read when it starts again.
        InstrumentationRegistry.getInstrumentation().callActivityOnStop(main);
        // Here only start, not stop, may pick up the opened session, because it arrives while the
        // screen is stopped.
        openSession();
        InstrumentationRegistry.getInstrumentation().callActivityOnStart(main);
        clickParkingRow("Airport");
        // The dialog is confirmed, but the limit of one parking is hit, so the driver gets the
        // limit toast and nothing goes to the server.
        yes(latestDialog());
        Screens.waitUntil(() -> app.getString(R.string.exceeded_max_parking_limit)
                .equals(ShadowToast.getTextOfLatestToast()));
        // This checks the received packets directly: sent() would wait its full 5 s and then fail,
        // because nothing is expected.
        assertTrue(StandIns.dispatch().received().stream().noneMatch(f -> f.code == DispatchStandIn.TAKE_PARKING));
    }

    /**
     * A refused parking request (result 2 or 3) and a failed leave-all (result 2) are told to the
     * driver; the queues stay as they were.
     */
    @Test
    public void theServersRefusalsAreTold() throws Exception {
        pushQueues(queue(AIRPORT, 101));
        see("Airport", "1", "1: ", "101");

        // The server pushes the refusals on its own, with no request from the app before them.
        StandIns.dispatch().push(DispatchStandIn.TAKE_PARKING, (byte) 3);
        Screens.waitUntil(() -> app.getString(R.string.action_not_allowed).equals(ShadowToast.getTextOfLatestToast()));
        StandIns.dispatch().push(DispatchStandIn.LEAVE_ALL_PARKINGS, (byte) 2);
        Screens.waitUntil(() -> app.getString(R.string.unexpected_error).equals(ShadowToast.getTextOfLatestToast()));

        // The refusals leave the driver's own parking as it was.
        see("My parkings", "Airport", "1");
    }

    // ---- helpers ----

    private void openSession() throws Exception {
        SessionOpenedHandler.Data opened = new SessionOpenedHandler.Data();
        opened.date = "2026-12-12T10:00:00";
        opened.autoType = 1;
        // A session-opened packet with code 24 and auto type 1.
        StandIns.dispatch().push(24, opened);
        // The session button follows the session, even while the leave-parking button hides it.
        TextView session = main.findViewById(R.id.toolbar_button_session);
        Screens.waitUntil(() -> session.getText().toString().equals(app.getString(R.string.close_session)));
    }

    /**
     * The ids are kept in order with the head first; for example queue(AIRPORT, 103, 101) puts 101
     * second.
     */
    private static ParkingQueueData queue(int parkingId, Integer... driverIds) {
        ParkingQueueData queue = new ParkingQueueData();
        queue.parkingId = parkingId;
        queue.queue = Arrays.asList(driverIds);
        return queue;
    }

    private static ParkingUpdateData update(int parkingId, int driverId) {
        ParkingUpdateData update = new ParkingUpdateData();
        update.parkingId = parkingId;
        update.driverId = driverId;
        // Every update built here carries position -1; only the sign of the driver id changes what
        // it does.
        update.position = -1;
        return update;
    }

    private static void pushQueues(ParkingQueueData... queues) throws Exception {
        // All the given queues go in one packet with code 5, as a single list.
        StandIns.dispatch().push(5, Arrays.asList(queues));
    }

    /** Waits until the screen shows these texts one after the other. */
    private void see(String... texts) throws Exception {
        try {
            // A wait that times out is reported again with the wanted texts and what the screen
            // did show, so a failure can be read.
            Screens.waitUntil(() -> shows(texts));
        } catch (AssertionError e) {
            throw new AssertionError("not shown: " + Arrays.asList(texts) + " in " + Screens.visibleText(main));
        }
    }

    /** Whether the screen shows these texts one after the other. */
    private boolean shows(String... texts) {
        // The texts must appear as one unbroken run, in order, within the visible texts; for
        // example ["Airport", "1: ", "103"] does not match if any other text stands between them.
        return java.util.Collections.indexOfSubList(Screens.visibleText(main), Arrays.asList(texts)) >= 0;
    }

    private ParkingsFragment parkingsFragment() {
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof ParkingsFragment) {
                return (ParkingsFragment) fragment;
            }
        }
        throw new AssertionError("no parkings tab");
    }

    private DriverParkingsView driverParkings() {
        // The view that lists the driver's own parkings, inside the parkings tab's layout.
        return parkingsFragment().getView().findViewById(R.id.parkings_DriverParkingsView);
    }

    /** Taps the row of the parkings list with this name, as the list reports a tap. */
    private void clickParkingRow(String name) throws Exception {
        ListView list = parkingsFragment().getListView();
        for (int position = 0; position < list.getAdapter().getCount(); position++) {
            Object item = list.getAdapter().getItem(position);
            if (item instanceof Parking && name.equals(((Parking) item).name)) {
                // The list's children are only the rows on screen, so the adapter position is
                // shifted by the first visible position.
                View row = list.getChildAt(position - list.getFirstVisiblePosition());
                list.performItemClick(row, position, list.getAdapter().getItemId(position));
                Screens.waitUntil(() -> true);
                return;
            }
        }
        throw new AssertionError("no row " + name);
    }

    private static AlertDialog latestDialog() throws Exception {
        // A dialog that exists but is not showing does not count, so the caller always gets one
        // the driver could tap.
        Screens.waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        return (AlertDialog) dialog;
    }

    /** Taps Yes; the dialog hands the tap on through the main looper. */
    private static void yes(AlertDialog dialog) throws Exception {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The dialog closes only once the main looper has run the tap, so the wait lets it do so.
        Screens.waitUntil(() -> !dialog.isShowing());
    }

    private static String messageOf(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static DispatchStandIn.Frame sent(int code) throws Exception {
        DispatchStandIn.Frame frame = StandIns.dispatch().waitFor(code, 5000);
        if (frame == null) {
            throw new AssertionError("nothing sent with code " + code);
        }
        return frame;
    }

    /** The call signs drawn in grey in the shown queue text. */
    private List<String> greyed(String queue) {
        List<String> greyed = new ArrayList<>();
        // Scans every shown text view under the window and uses the first one whose text equals
        // the queue text and carries spans.
        for (TextView view : textViews(main.getWindow().getDecorView(), new ArrayList<>())) {
            if (view.getText().toString().equals(queue) && view.getText() instanceof Spanned) {
                Spanned text = (Spanned) view.getText();
                // Each foreground colour span marks one grey call sign; for example, in "102, 103"
                // a span from 5 to 8 gives "103".
                for (ForegroundColorSpan span : text.getSpans(0, text.length(), ForegroundColorSpan.class)) {
                    greyed.add(text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString());
                }
                return greyed;
            }
        }
        // An empty list when no matching view is found, so the calling wait keeps trying.
        return greyed;
    }

    private static List<TextView> textViews(View view, List<TextView> found) {
        // isShown() also needs every parent to be visible, so views on hidden parts of the screen
        // are skipped.
        if (view instanceof TextView && view.isShown()) {
            found.add((TextView) view);
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                textViews(group.getChildAt(i), found);
            }
        }
        return found;
    }

    private long asset(String name) throws Exception {
        // The asset's start offset within the package, the same number the file-descriptor
        // transform receives.
        return app.getAssets().openFd(name).getStartOffset();
    }
}
