/*
 * Checks that a Taximeter's statements and status survive TaximeterState. serialize writes them as
 * msgpack, MessagePack reads the bytes back into a TaximeterState, and initTaximeter fills a fresh
 * Taximeter. setUp saves a tariff, a zone and a TariffZone linking them, so the restored
 * statements can be compared with those saved objects. The second test builds a StatementState by
 * hand, using a tariff id that has no saved row.
 */
package com.cynorio.taximeter;

import com.cynorio.App;
import com.cynorio.db.Tariff;
import com.cynorio.db.TariffZone;
import com.cynorio.db.Zone;
import com.cynorio.taximeter.state.StatementState;
import com.cynorio.taximeter.state.TaximeterState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.msgpack.MessagePack;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * The taximeter's statements survive being saved with TaximeterState and read back.
 */
@RunWith(RobolectricTestRunner.class)
public class StatementStateTest {

    private App app;
    private Tariff tariff;
    private TariffZone tariffZone;

    @Before
    public void setUp() {
        // The Taximeter constructor takes the App's location manager.
        app = (App) RuntimeEnvironment.getApplication();
        tariff = new Tariff();
        tariff.tariffId = 21;
        tariff.name = "City";
        tariff.algorithm = Tariff.Algorithm.TIME_AND_DISTANCE;
        tariff.pricePerKm = 20;
        // Saved so that the tariff and the TariffZone exist in the database when statements are
        // restored.
        tariff.save();
        Zone zone = new Zone();
        zone.zoneId = 3;
        zone.name = "Centre";
        zone.save();
        tariffZone = new TariffZone();
        tariffZone.tariff = tariff;
        tariffZone.zone = zone;
        tariffZone.pricePerKm = 30;
        tariffZone.save();
    }

    @Test
    public void statementsRoundTripThroughMessagePack() throws Exception {
        // The first statement has a tariff but no zone, with its own distance, times and start
        // time.
        Statement first = new Statement();
        first.setTariff(tariff);
        first.setDistance(1200.5);
        first.setPaidDistance(700.5);
        first.setTime(300);
        first.setPaidTime(240);
        first.setStartTime(1600000000000L);
        // The second statement carries the first one's totals as its previous values: 1200.5 m,
        // 700.5 m paid, 300 s, 240 s paid.
        Statement second = new Statement();
        second.setTariff(tariff);
        second.setTariffZone(tariffZone);
        second.setDistance(800);
        second.setPaidDistance(800);
        second.setPreviousDistance(1200.5);
        second.setPreviousPaidDistance(700.5);
        second.setPreviousTime(300);
        second.setPreviousPaidTime(240);
        Taximeter saved = new Taximeter(app, app.getLocationManager());
        saved.setStatements(new ArrayList<>(Arrays.asList(first, second)));
        // PAUSED must come back unchanged after the round trip.
        saved.setStatus(Taximeter.Status.PAUSED);

        // Round trip through bytes: serialize, then MessagePack reads them into a TaximeterState,
        // which fills a fresh Taximeter.
        byte[] bytes = new TaximeterState(saved).serialize();
        TaximeterState read = new MessagePack().read(bytes, TaximeterState.class);
        Taximeter restored = read.initTaximeter(new Taximeter(app, app.getLocationManager()));

        assertEquals(Taximeter.Status.PAUSED, restored.getStatus());
        List<Statement> statements = restored.getStatements();
        assertEquals(2, statements.size());
        assertEquals(tariff, statements.get(0).getTariff());
        // No zone was set on the first statement, and none may appear after restoring.
        assertNull(statements.get(0).getTariffZone());
        assertEquals(1200.5, statements.get(0).getDistance(), 0);
        assertEquals(700.5, statements.get(0).getPaidDistance(), 0);
        assertEquals(300, statements.get(0).getTime());
        assertEquals(240, statements.get(0).getPaidTime());
        assertEquals(1600000000000L, statements.get(0).getStartTime());
        assertEquals(tariffZone, statements.get(1).getTariffZone());
        assertEquals(1200.5, statements.get(1).getPreviousDistance(), 0);
        assertEquals(700.5, statements.get(1).getPreviousPaidDistance(), 0);
        assertEquals(300, statements.get(1).getPreviousTime(), 0);
        assertEquals(240, statements.get(1).getPreviousPaidTime(), 0);
        // 2000.5 = the first statement's 1200.5 m plus the second statement's 800 m.
        assertEquals(2000.5, restored.getDistance(), 0);
    }

    @Test
    public void aStatementWhoseTariffIsGoneComesBackWithoutIt() {
        StatementState state = new StatementState();
        // No Tariff row has id 999, while zone 3 exists from setUp; the statement comes back with
        // neither a tariff nor a tariff zone but keeps its distance.
        state.tariff = 999;
        state.zone = 3;
        state.distance = 100;

        Statement statement = state.createStatement(null);

        assertNull(statement.getTariff());
        assertNull(statement.getTariffZone());
        assertEquals(100, statement.getDistance(), 0);
    }
}
