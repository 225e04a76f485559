/*
 * Checks how the server's config shapes the main screen: the tab and parking names from login, the
 * tabs left when parkings and tabs are off, and the web apps, break item and session button after
 * a newer config. Each changed config is read from the config.json file, given version 2 and
 * pushed with CONFIG_PACKET_CODE. The tests then wait until the stored version is 2 before they
 * look at the screen. Version 1 is the config the login receives.
 */
package com.cynorio.ui;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.cynorio.App;
import com.cynorio.R;
import com.cynorio.Screens;
import com.cynorio.db.CarType;
import com.cynorio.socket.data.ConfigData;
import com.cynorio.socket.data.WebAppData;
import com.cynorio.socket.handler.SessionOpenedHandler;
import com.cynorio.socket.packet.PacketCode;
import com.cynorio.ui.activity.MainActivity;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import standin.StandIns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The server's configuration (ConfigHandler) where the main screen shows it: the order tabs, the
 * parkings, the web apps and the settings that decide what the driver may do.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerConfigTest {

    private App app;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        main = Screens.logIn("101", "1111");
        app = (App) RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        Screens.close();
    }

    @Test
    public void theMainScreenShowsTheTabsAndParkingsOfTheConfig() throws Exception {
        // All seven texts must be visible together; waitUntil keeps retrying until the config has
        // been applied.
        Screens.waitUntil(() -> Screens.visibleText(main).containsAll(Arrays.asList(
                "Parkings", "City", "Pre-orders", "My orders", "Railway station", "Airport", "Central market")));
    }

    @Test
    public void withoutParkingsAndOrderTabsTheDriversOwnOrdersStayATab() throws Exception {
        // Waiting for version 1 first makes the later wait for version 2 a sign that this push,
        // not the login's, was stored.
        Screens.waitUntil(() -> app.getPreferences().getVersion() == 1);
        ConfigData config = new Gson().fromJson(new FileReader("stubs/standin/data/config.json"), ConfigData.class);
        config.version = 2;
        config.parkingsEnabled = false;
        config.tabs = new ArrayList<>();
        StandIns.dispatch().push(PacketCode.CONFIG_PACKET_CODE, config);
        Screens.waitUntil(() -> app.getPreferences().getVersion() == 2);

        // A new MainActivity is built after version 2 is stored; with no tabs and parkings off it
        // must still show My orders but not City.
        MainActivity reopened = Robolectric.buildActivity(MainActivity.class).setup().get();
        Screens.waitUntil(() -> Screens.visibleText(reopened).contains("My orders"));
        assertFalse(Screens.visibleText(reopened).contains("City"));
    }

    @Test
    public void aNewConfigChangesTheTabsWebAppsAndWhatTheDriverMayDo() throws Exception {
        Screens.waitUntil(() -> app.getPreferences().getVersion() == 1);
        // A session-opened packet with car type 1 comes first, so the session is already open when
        // the new config arrives.
        SessionOpenedHandler.Data opened = new SessionOpenedHandler.Data();
        opened.date = "2026-12-12 08:00:00";
        opened.autoType = 1;
        StandIns.dispatch().push(PacketCode.SESSION_OPENED_PACKET_CODE, opened);
        Screens.waitUntil(() -> app.getPreferences().isSessionOpened());
        ConfigData config = new Gson().fromJson(new FileReader("stubs/standin/data/config.json"), ConfigData.class);
        config.version = 2;
        // Only the first tab of the file is kept, two web apps are set, and both taking a break
        // and closing the session by the driver are switched off.
        config.tabs = new ArrayList<>(config.tabs.subList(0, 1));
        config.webApps = Arrays.asList(webApp(5, "Bonuses", 1), webApp(6, "Fuel cards", 0));
        config.allowTakeBreak = false;
        config.driverCanCloseSession = false;
        StandIns.dispatch().push(PacketCode.CONFIG_PACKET_CODE, config);
        Screens.waitUntil(() -> app.getPreferences().getVersion() == 2);

        // The activity already open takes up the change: City and the type-1 web app Bonuses
        // appear, and Pre-orders is gone.
        Screens.waitUntil(() -> Screens.visibleText(main).containsAll(Arrays.asList("City", "Bonuses"))
                && !Screens.visibleText(main).contains("Pre-orders"));
        // My orders must appear exactly once, so a change of tabs must not add it twice.
        assertEquals(1, Collections.frequency(Screens.visibleText(main), "My orders"));
        // The session's car type, stored before the new config, is still car type 1.
        assertEquals(1, CarType.load(CarType.class, app.getPreferences().getCarType()).carTypeId);

        Button session = main.findViewById(R.id.toolbar_button_session);
        Screens.waitUntil(() -> session.getText().toString().equals(app.getString(R.string.close_session)));
        // With driverCanCloseSession false, the open session leaves the button reading Close but
        // disabled.
        assertFalse(session.isEnabled());

        main.findViewById(R.id.toolbar_button_menu).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog menu = ShadowDialog.getLatestDialog();
        // The break item is hidden because allowTakeBreak is false, while the type-0 web app Fuel
        // cards is listed in the menu.
        assertFalse(menu.findViewById(R.id.sheet_item_take_a_break).isShown());
        assertTrue(menuTexts(menu).contains("Fuel cards"));
    }

    private static WebAppData webApp(int id, String name, int type) {
        WebAppData data = new WebAppData();
        data.id = id;
        data.name = name;
        // The web app's url points at a file served by the HTTP server object.
        data.url = StandIns.http().baseUrl() + "/static/logo.png";
        data.type = type;
        return data;
    }

    private static List<String> menuTexts(Dialog menu) {
        List<String> texts = new ArrayList<>();
        collect(menu.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // A hidden view ends the walk for its whole subtree, so no text inside a hidden group is
        // collected.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }
}
