package com.cynorio.map;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.cynorio.App;
import com.cynorio.R;
import com.cynorio.Screens;
import com.cynorio.preferences.Preferences;
import com.cynorio.socket.handler.SessionOpenedHandler;
import com.cynorio.ui.activity.DriversMapActivity;
import com.cynorio.ui.activity.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.Polygon;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.StandIns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The drivers map (DriversMapActivity), opened from the main screen's menu during a session, on
 * the OpenStreetMap back end and on the Yandex one.
 */
@RunWith(RobolectricTestRunner.class)
public class DriversMapTest {

    /** Where driver 101 stands: inside the "Railway station" parking zone of the stand-in. */
    private static final double LAT = 55.7562;
    private static final double LNG = 37.6180;

    private App app;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        app = (App) RuntimeEnvironment.getApplication();
        main = Screens.logIn("101", "1111");
        SessionOpenedHandler.Data opened = new SessionOpenedHandler.Data();
        opened.date = "2026-12-12T10:00:00";
        opened.autoType = 1;
        // Packet 24 opens the session; the map is reached from the menu only during one.
        StandIns.dispatch().push(24, opened);
        Screens.waitUntil(() -> app.getPreferences().isSessionOpened());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // The driver is placed before any map opens. The map then centres on him, and the centre
        // lies in the station zone.
        moveTo(LAT, LNG);
    }

    @After
    public void tearDown() {
        Screens.close();
    }

    @Test
    public void theMapShowsTheOtherDriversAndTheParkingZonesOnTheTilesOfTheTileServer() throws Exception {
        DriversMapActivity screen = openFromMenu(R.id.sheet_item_map, DriversMapActivity.class);
        MapView map = osmMap(screen);

        // Drivers and zones arrive from the server after the screen opens, so both counts are
        // awaited before any title is read.
        Screens.waitUntil(() -> titles(map, Marker.class).size() == 2 && titles(map, Polygon.class).size() == 3);
        // Drivers of the same company but himself; 102 is busy, 103 free.
        assertEquals(Arrays.asList("102", "103"), titles(map, Marker.class));
        assertEquals(R.drawable.ic_map_pin_red, pin(map, "102"));
        assertEquals(R.drawable.ic_map_pin_green, pin(map, "103"));
        assertEquals(Arrays.asList("Railway station", "Airport", "Central market"), titles(map, Polygon.class));

        // Drawing makes the map fetch tiles. The tile path starts with the zoom, 17, the map's
        // opening level.
        map.draw(new Canvas(Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888)));
        assertNotNull(StandIns.http().waitForRequest("/tiles/17/", 5000));

        // A tap on the zone the driver stands in opens its balloon with the parking's name.
        tap(map, map.getWidth() / 2, map.getHeight() / 2);
        Screens.waitUntil(() -> Screens.visibleText(screen).contains("Railway station"));
    }

    @Test
    public void eachZoneIsDrawnOnceWithItsOwnShape() throws Exception {
        ActivityController<DriversMapActivity> screen = Robolectric.buildActivity(DriversMapActivity.class).setup().visible();
        MapView map = osmMap(screen.get());
        Screens.waitUntil(() -> titles(map, Polygon.class).size() == 3);

        // The screen starts again, then the map opens once more with the zones of the request cache.
        screen.pause().stop().restart().resume();
        MapView again = osmMap(Robolectric.buildActivity(DriversMapActivity.class).setup().visible().get());
        Screens.waitUntil(() -> titles(again, Polygon.class).size() == 3);
        // The first map still has three zones: its restart added no second copy of each.
        assertEquals(3, titles(map, Polygon.class).size());
        // The station's four corners and the first one again, which closes the ring.
        for (Overlay overlay : again.getOverlays()) {
            if (overlay instanceof Polygon && "Railway station".equals(((Polygon) overlay).getTitle())) {
                assertEquals(5, ((Polygon) overlay).getPoints().size());
            }
        }
    }

    @Test
    public void theMapsButtonsZoomFollowTheDriverAndShowAllDrivers() throws Exception {
        MapView map = osmMap(openFromMenu(R.id.sheet_item_map, DriversMapActivity.class));
        View screen = map.getRootView();
        Screens.waitUntil(() -> titles(map, Marker.class).size() == 2);
        // The map opens at zoom 17 on the driver; each zoom button moves one level.
        assertEquals(17, map.getZoomLevel());
        assertNear(LAT, LNG, map.getMapCenter());

        click(screen, R.id.map_zoom_in);
        click(screen, R.id.map_zoom_in);
        assertEquals(19, map.getZoomLevel());
        click(screen, R.id.map_zoom_out);
        assertEquals(18, map.getZoomLevel());

        // The map follows the driver's new place; "find me" also brings back the usual zoom.
        moveTo(55.7600, 37.6250);
        show(screen);
        assertNear(55.7600, 37.6250, map.getMapCenter());
        click(screen, R.id.map_find_me);
        // "find me" brings the zoom from 18 back to 17.
        assertEquals(17, map.getZoomLevel());
        assertNear(55.7600, 37.6250, map.getMapCenter());

        click(screen, R.id.map_zoom_to_span_all);
        show(screen);
        // Showing all drivers zooms out below 17, far enough that every marker lies within the
        // shown box.
        assertTrue(map.getZoomLevel() < 17);
        BoundingBox shown = map.getBoundingBox();
        for (Overlay overlay : map.getOverlays()) {
            if (overlay instanceof Marker) {
                GeoPoint driver = ((Marker) overlay).getPosition();
                assertTrue(((Marker) overlay).getTitle(), shown.contains(driver));
            }
        }
    }

    @Test
    public void withTheYandexMapChosenTheDriversShowOnTheMapKitMap() throws Exception {
        // The map setting, as the settings screen stores the driver's choice.
        app.getPreferences().getSharedPreferences().edit()
                .putString(Preferences.PREF_MAP, app.getString(R.string.map_yandex)).commit();
        Activity screen = openFromMenu(R.id.sheet_item_map, DriversMapActivity.class);
        ru.yandex.yandexmapkit.MapView map = find(screen.getWindow().getDecorView(),
                ru.yandex.yandexmapkit.MapView.class);

        assertEquals(LAT, map.getMapController().getMapCenter().getLat(), 0.0001);
        // The MapKit map opens one level lower than the osmdroid one, 16 against 17.
        assertEquals(16, (int) map.getMapController().getZoomCurrent());

        screen.findViewById(R.id.map_zoom_in).performClick();
        assertEquals(17, (int) map.getMapController().getZoomCurrent());

        // "Show all" frames the drivers' items, 102 and 103 of the stand-in, once their places
        // have come; before that it has nothing to frame.
        Screens.waitUntil(() -> {
            screen.findViewById(R.id.map_zoom_to_span_all).performClick();
            return Math.abs(map.getMapController().getMapCenter().getLat() - (55.7512 + 55.7690) / 2) < 0.0001;
        });
        assertEquals((37.6055 + 37.6402) / 2, map.getMapController().getMapCenter().getLon(), 0.0001);
        assertTrue(map.getMapController().getZoomCurrent() < 17);
    }

    // ---- helpers ----

    /** A GPS fix at this place, as the phone's location service reports it. */
    private void moveTo(double lat, double lng) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** Opens a screen from the main screen's menu, with the intent the menu starts. */
    private <T extends Activity> T openFromMenu(int item, Class<T> screen) throws Exception {
        // The menu is a dialog, so its item is clicked only once the dialog shows.
        main.findViewById(R.id.toolbar_button_menu).performClick();
        Screens.waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().findViewById(item).performClick();
        // Robolectric records the intent but starts nothing. The screen is built from the recorded
        // intent, after checking it targets the expected class.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().visible().get();
    }

    private static MapView osmMap(Activity screen) {
        return find(screen.getWindow().getDecorView(), MapView.class);
    }

    /**
     * Searches depth first and returns the first view of the type, or null when none is found.
     */
    private static <V> V find(View view, Class<V> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                V found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static List<String> titles(MapView map, Class<? extends Overlay> type) {
        List<String> titles = new ArrayList<>();
        for (Overlay overlay : map.getOverlays()) {
            // The list keeps the map's overlay order, so the title lists compare in the order the
            // overlays were added. Overlays of other kinds are skipped.
            if (overlay instanceof Marker && type == Marker.class) {
                titles.add(((Marker) overlay).getTitle());
            } else if (overlay instanceof Polygon && type == Polygon.class) {
                titles.add(((Polygon) overlay).getTitle());
            }
        }
        return titles;
    }

    /** The drawable resource of a driver's pin. */
    private static int pin(MapView map, String callSign) {
        for (Overlay overlay : map.getOverlays()) {
            if (overlay instanceof Marker && callSign.equals(((Marker) overlay).getTitle())) {
                // Marker holds its icon in the private field mIcon. The shadow of the drawable
                // tells which resource it was made from.
                android.graphics.drawable.Drawable icon = ReflectionHelpers.getField(overlay, "mIcon");
                return shadowOf(icon).getCreatedFromResId();
            }
        }
        // 0 means no marker has this title; it is never a valid resource id.
        return 0;
    }

    private static void tap(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // The finger lifts 50 ms after touching down, so the gesture is a tap and not a long
        // press.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        // A single tap is told once the double-tap time has passed.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** Taps a button of the map screen and lets the map's animation run to its end. */
    private static void click(View screen, int button) {
        screen.findViewById(button).performClick();
        show(screen);
    }

    /**
     * Lets a second pass and draws the screen, as the phone draws its frames: the map's moves
     * run while it is drawn.
     */
    private static void show(View screen) {
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // createBitmap throws on a zero width or height, so the screen must already be laid out.
        screen.draw(new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888)));
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private static void assertNear(double lat, double lng, org.osmdroid.api.IGeoPoint point) {
        // 0.0001 degrees is about 11 m of latitude.
        assertEquals(lat, point.getLatitude(), 0.0001);
        assertEquals(lng, point.getLongitude(), 0.0001);
    }
}
