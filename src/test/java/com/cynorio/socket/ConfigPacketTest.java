/*
 * Logs in through Screens.logIn, waits until config version 1 from the log-in is in the
 * preferences, and registers on the app's event bus so onEvent records the code of every packet
 * read after that. The tests check the stored tables and settings, push a version 2 config through
 * StandIns.dispatch() that replaces them, and push another one with null zones. In that last case
 * the old tables, settings and version 1 must all remain.
 */
package com.cynorio.socket;

import com.activeandroid.query.Select;
import com.cynorio.App;
import com.cynorio.Screens;
import com.cynorio.db.Answer;
import com.cynorio.db.CarType;
import com.cynorio.db.DeliveryTime;
import com.cynorio.db.OrderType;
import com.cynorio.db.Parking;
import com.cynorio.db.PaymentType;
import com.cynorio.db.Question;
import com.cynorio.db.RejectReason;
import com.cynorio.db.Tariff;
import com.cynorio.preferences.Preferences;
import com.cynorio.socket.data.ConfigData;
import com.cynorio.socket.data.ParkingData;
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
import java.util.Collections;
import java.util.List;

import standin.StandIns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The config packet (1) as it comes through SocketHandler after the log-in: its tables in the db,
 * its settings in the preferences, and the version that decides whether the next log-in asks for
 * it again.
 */
@RunWith(RobolectricTestRunner.class)
public class ConfigPacketTest {

    private App app;
    /**
     * onEvent writes to this list and the test reads it, so a synchronized list is used.
     */
    private final List<Integer> readCodes = Collections.synchronizedList(new ArrayList<>());

    @Before
    public void setUp() throws Exception {
        Screens.logIn("101", "1111");
        app = (App) RuntimeEnvironment.getApplication();
        // Registration waits for this, so the packets from the log-in itself are never recorded in
        // readCodes.
        Screens.waitUntil(() -> app.getPreferences().getVersion() == 1);
        app.getEventBus().register(this);
    }

    @After
    public void tearDown() {
        // Unregistered before closing so that later packets do not reach this test object.
        app.getEventBus().unregister(this);
        Screens.close();
    }

    /**
     * Must stay public: the bus delivers PacketReadEvent to this method.
     */
    public void onEvent(SocketEvents.PacketReadEvent event) {
        // The code is widened to int so it can be compared with the list built in the test.
        readCodes.add((int) event.packet.getCode());
    }

    @Test
    public void theConfigAfterTheLogInFillsTheTablesAndTheSettings() {
        // Three parkings, as sent in the first config.
        assertEquals(3, Parking.getAll().size());
        assertEquals("Airport", Parking.getByParkingId(2).name);
        assertEquals("Car breakdown", RejectReason.getByReasonId(2).toString());
        assertEquals(2, new Select().from(Answer.class).where("Question = ?", Question.getById(1).getId()).execute().size());
        assertEquals(3, new Select().from(DeliveryTime.class).execute().size());

        // Payment types and tariffs are found through the order types that list them.
        OrderType city = OrderType.getOrderType(1);
        OrderType preOrder = OrderType.getOrderType(2);
        assertEquals(2, PaymentType.getByOrderTypeQuery(city.getId(), true).execute().size());
        assertEquals(1, PaymentType.getByOrderTypeQuery(preOrder.getId(), true).execute().size());
        // CarType.getById takes the server id 1; getId() returns the row id that getTariff
        // expects.
        long economy = CarType.getById(1).getId();
        // Day 3 at minute 12 * 60 = 720, which is noon.
        assertEquals("City", Tariff.getTariff(preOrder.getId(), economy, 3, 12 * 60).name);

        Preferences preferences = app.getPreferences();
        assertEquals(60, preferences.getIdleTimeout());
        assertEquals(15, preferences.getApplyOrderTimeout());
        assertEquals("+7", preferences.getPrefPhoneMaskPrefix());
        assertTrue(preferences.isAllowTakeBreak());
    }

    @Test
    public void aNewConfigReplacesTheTablesAndIsReadLikeEveryPacket() throws Exception {
        ConfigData config = standInConfig();
        config.version = 2;
        // Keeps only the first parking, copied into its own list instead of a subList view of the
        // old one.
        config.parkings = new ArrayList<>(config.parkings.subList(0, 1));
        config.allowTakeBreak = false;
        StandIns.dispatch().push(PacketCode.CONFIG_PACKET_CODE, config);
        // The new version reaching the preferences marks the config as stored.
        Screens.waitUntil(() -> app.getPreferences().getVersion() == 2);

        // The tables are replaced, not merged: one parking remains where there were three.
        assertEquals(1, Parking.getAll().size());
        assertEquals("Railway station", Parking.getAll().get(0).name);
        assertFalse(app.getPreferences().isAllowTakeBreak());
        // Exactly one packet was read since setUp, and it is this config.
        assertEquals(Collections.singletonList((int) PacketCode.CONFIG_PACKET_CODE), readCodes);
    }

    @Test
    public void aConfigThatCannotBeStoredLeavesTheOldOneAndItsVersion() throws Exception {
        ConfigData config = standInConfig();
        config.version = 2;
        // A fourth parking and a changed flag would show up in the checks if any part of this
        // config were stored.
        ParkingData extra = new ParkingData();
        extra.parkingId = 4;
        extra.name = "Harbour";
        config.parkings.add(extra);
        config.allowTakeBreak = false;
        // With zones set to null the config cannot be stored, as the checks below show.
        config.taximeterConfig.zones = null;
        StandIns.dispatch().push(PacketCode.CONFIG_PACKET_CODE, config);
        // Packets are handled in turn: once the break that follows is stored, the config is done.
        StandIns.dispatch().push(PacketCode.BREAK_PACKET_CODE, true);
        Screens.waitUntil(() -> app.getPreferences().isTakeBreak());

        // The version stays at 1, so the next log-in asks for the config again.
        assertEquals(1, app.getPreferences().getVersion());
        // Still the three old parkings, without Harbour.
        assertEquals(3, Parking.getAll().size());
        // The flag this config cleared is still set.
        assertTrue(app.getPreferences().isAllowTakeBreak());
    }

    private static ConfigData standInConfig() throws Exception {
        // The path is relative to the working directory the tests run in.
        return new Gson().fromJson(new FileReader("stubs/standin/data/config.json"), ConfigData.class);
    }
}
