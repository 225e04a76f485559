package com.cynorio.taximeter;

import com.cynorio.App;
import com.cynorio.db.Tariff;
import com.cynorio.db.TariffZone;
import com.cynorio.db.TimePrice;
import com.cynorio.db.Zone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;

/**
 * Taximeter prices per calculation strategy and tariff zone: the paid distance and paid time each
 * strategy books while the car moves or stands, and what they cost.
 */
@RunWith(RobolectricTestRunner.class)
public class TaximeterPriceTest {

    /**
     * Prices are built from float tariff fields, so sums like 20 × 2.01 are compared with a
     * tolerance rather than exactly.
     */
    private static final double DELTA = 1e-6;

    private App app;
    private Taximeter taximeter;

    @Before
    public void setUp() {
        app = (App) RuntimeEnvironment.getApplication();
        taximeter = new Taximeter(app, app.getLocationManager());
    }

    /**
     * Time and distance: distance is paid once the kilometre included in the minimum price is
     * covered, and every second is paid.
     */
    @Test
    public void timeAndDistanceChargesDistanceBeyondTheMinimumPriceAndAllTime() {
        Tariff tariff = tariff(1, Tariff.Algorithm.TIME_AND_DISTANCE, 20, 2);
        tariff.minPrice = 100;
        tariff.minPriceIncludesKms = 1;
        // The test reads statement 0, so setTariff must leave at least one statement in the
        // taximeter.
        taximeter.setTariff(tariff, null);
        Statement statement = taximeter.getStatements().get(0);
        TaximeterCalcStrategy strategy = new TimeAndDistanceCalcStrategy();

        // 100 steps of 30 m at 40 km/h make 3000 m. Steps 34 to 100 are paid: 67 × 30 m = 2010 m.
        for (int i = 0; i < 100; i++)
            strategy.addDistance(taximeter, statement, 30, 40);
        // 5 × 60 s = 300 s, all of it paid even at driving speed.
        for (int i = 0; i < 5; i++)
            strategy.addTime(taximeter, statement, 60, 40);

        assertEquals(3000, statement.getDistance(), DELTA);
        // Paid from the 34th step of 30 m on, the first one past 1000 m.
        assertEquals(2010, statement.getPaidDistance(), DELTA);
        assertEquals(300, statement.getPaidTime());
        // 2.01 paid km × 20 = 40.2; 5 paid minutes × 2 = 10.
        assertEquals(20 * 2.01, statement.getDistancePrice(), DELTA);
        assertEquals(2 * 5, statement.getTimePrice(), DELTA);
        // With the AND operation the minimum price is added on top of the distance and time
        // prices. With no zone there is no end charge for the final price to add.
        assertEquals(100 + 40.2 + 10, TaximeterHelper.getTripPrice(app, taximeter, null, true), DELTA);
    }

    /**
     * Time or distance: above the idle speed only distance is paid; below it a share of the
     * distance, and standing time once the idle delay has passed, the delay itself included.
     */
    @Test
    public void timeOrDistanceChargesDistanceWhenMovingAndTimeWhenStanding() {
        Tariff tariff = tariff(2, Tariff.Algorithm.TIME_OR_DISTANCE, 20, 3);
        // Below 10 km/h the car counts as idle; standing time is paid only after 60 s.
        tariff.idleSpeed = 10;
        tariff.idleDelay = 60;
        Statement statement = statement(tariff);
        TaximeterCalcStrategy strategy = new TimeOrDistanceCalcStrategy();

        // At 40 km/h, above the idle speed, all 1000 m are paid and the 10 s are free.
        strategy.addDistance(taximeter, statement, 1000, 40);
        strategy.addTime(taximeter, statement, 10, 40);
        assertEquals(1000, statement.getPaidDistance(), DELTA);
        assertEquals(0, statement.getPaidTime());

        // At 5 km/h, half the idle speed, half the distance is paid.
        strategy.addDistance(taximeter, statement, 100, 5);
        // 1000 + 100 m × 5/10 = 1050 m.
        assertEquals(1050, statement.getPaidDistance(), DELTA);

        strategy.addTime(taximeter, statement, 30, 0);
        strategy.addTime(taximeter, statement, 30, 0);
        // After 60 s of standing the delay has not yet passed, so nothing is paid.
        assertEquals(0, statement.getPaidTime());
        strategy.addTime(taximeter, statement, 30, 0);
        // At 90 s the delay has passed, and the whole 90 s is paid, the first 60 s included.
        assertEquals(90, statement.getPaidTime());
        strategy.addTime(taximeter, statement, 30, 0);
        // Past the delay each further second is paid: 90 + 30 = 120.
        assertEquals(120, statement.getPaidTime());

        // 1.05 km × 20 = 21; 120 s = 2 minutes × 3 = 6.
        assertEquals(20 * 1.05, statement.getDistancePrice(), DELTA);
        assertEquals(3 * 2, statement.getTimePrice(), DELTA);
    }

    /**
     * A 50 s stop is shorter than the 60 s idle delay, so it costs nothing.
     */
    @Test
    public void timeOrDistanceLeavesAStopShorterThanTheIdleDelayFree() {
        Tariff tariff = tariff(3, Tariff.Algorithm.TIME_OR_DISTANCE, 20, 3);
        tariff.idleSpeed = 10;
        tariff.idleDelay = 60;
        Statement statement = statement(tariff);
        TaximeterCalcStrategy strategy = new TimeOrDistanceCalcStrategy();

        strategy.addTime(taximeter, statement, 50, 0);

        assertEquals(0, statement.getTimePrice(), DELTA);
    }

    /**
     * Distance or manual time: while the driver has marked the car idle only time is paid,
     * otherwise only distance.
     */
    @Test
    public void distanceOrManualTimeFollowsTheIdleSwitch() {
        Tariff tariff = tariff(4, Tariff.Algorithm.DISTANCE_OR_MANUAL_TIME, 20, 3);
        Statement statement = statement(tariff);
        TaximeterCalcStrategy strategy = new DistanceOrManualTimeCalcStrategy();

        taximeter.setIdle(true);
        // While idle, the 500 m count towards the distance but are not paid, and the 60 s are
        // paid.
        strategy.addDistance(taximeter, statement, 500, 0);
        strategy.addTime(taximeter, statement, 60, 0);
        taximeter.setIdle(false);
        // Once idle is off, the 1000 m are paid and the 60 s are free.
        strategy.addDistance(taximeter, statement, 1000, 40);
        strategy.addTime(taximeter, statement, 60, 40);

        assertEquals(1500, statement.getDistance(), DELTA);
        assertEquals(1000, statement.getPaidDistance(), DELTA);
        assertEquals(60, statement.getPaidTime());
        // One paid km × 20 plus one paid minute × 3 = 23.
        assertEquals(20 + 3, statement.getSum(), DELTA);
    }

    /**
     * A zone's prices replace the tariff's; the first zone's start charge, each zone's charge and
     * the last zone's end charge (in the final price only) are added to the trip.
     */
    @Test
    public void tariffZonesSetThePricesAndAddTheirCharges() {
        Tariff tariff = tariff(5, Tariff.Algorithm.TIME_AND_DISTANCE, 20, 2);
        tariff.minPrice = 100;
        // Saved again so the stored tariff carries the minimum price set after tariff() saved it.
        tariff.save();
        TariffZone centre = tariffZone(tariff, zone(1), 30);
        centre.startCharge = 50;
        centre.charge = 10;
        centre.save();
        TariffZone suburb = tariffZone(tariff, zone(2), 25);
        suburb.endCharge = 7;
        suburb.save();

        Statement first = statement(tariff);
        first.setTariffZone(centre);
        first.setPaidDistance(2000);
        Statement second = statement(tariff);
        second.setTariffZone(suburb);
        second.setPaidDistance(1000);
        // The suburb statement follows the 2000 m already paid in the centre.
        second.setPreviousPaidDistance(2000);
        taximeter.setStatements(new ArrayList<>(Arrays.asList(first, second)));
        // The suburb is the current zone, so the end charge is taken from it.
        taximeter.setTariffAndZone(tariff, suburb);

        // The centre prices 2 km at 30 = 60 and the suburb 1 km at 25 = 25, together 85.
        assertEquals(30 * 2, first.getDistancePrice(), DELTA);
        assertEquals(25 * 1, second.getDistancePrice(), DELTA);
        assertEquals(50, taximeter.getStartCharge(), DELTA);
        // Only the centre sets a zone charge, so the sum of the zone charges is 10.
        assertEquals(10, taximeter.getZonesCharge(), DELTA);
        assertEquals(7, taximeter.getEndCharge(), DELTA);
        // 100 + 85 + 50 + 10 = 245 without the end charge; the final price (true) adds the
        // suburb's 7 for 252.
        assertEquals(100 + 85 + 50 + 10, TaximeterHelper.getTripPrice(app, taximeter, null, false), DELTA);
        assertEquals(100 + 85 + 50 + 10 + 7, TaximeterHelper.getTripPrice(app, taximeter, null, true), DELTA);
    }

    /**
     * Back in the zone it left before the next statement covered 200 m, the driver has one
     * statement of that tariff and zone, and its charge counts once.
     */
    @Test
    public void aShortCrossingMergesBackIntoTheZonesStatement() {
        Tariff tariff = tariff(7, Tariff.Algorithm.TIME_AND_DISTANCE, 20, 2);
        TariffZone centre = tariffZone(tariff, zone(3), 30);
        centre.charge = 10;
        taximeter.setTariff(tariff, null);
        taximeter.setTariffZone(centre, null);
        // The centre statement has covered 1000 m; the zone 4 statement opened next covers none.
        taximeter.getStatements().get(0).setDistance(1000);
        taximeter.setTariffZone(tariffZone(tariff, zone(4), 25), null);
        taximeter.setTariffZone(centre, null);

        // The zone 4 statement had covered under 200 m, so returning to the centre folds it back
        // into the one centre statement.
        assertEquals(1, taximeter.getStatements().size());
        // 10, not 20: the centre's charge is counted once after the merge.
        assertEquals(10, taximeter.getZonesCharge(), DELTA);
    }

    /**
     * Time bands are priced in half-minute steps: per minute, a fixed price once at the band's
     * start, and the tariff's minute price past the last band.
     */
    @Test
    public void timeBandsPriceEachHalfMinute() {
        Tariff tariff = tariff(6, Tariff.Algorithm.TIME_AND_DISTANCE, 20, 3);
        // Minutes 0 to 2 cost 1 per minute; from minute 2 to 10 a fixed 5 is charged once.
        timePrice(tariff, 0, 2, 1, 0);
        timePrice(tariff, 2, 10, 0, 5);
        Statement statement = statement(tariff);
        statement.setPaidTime(12 * 60);

        // 12 minutes: 2 × 1 for the first band, 5 for the second, and 2 × 3 at the tariff's minute
        // price past minute 10, total 13.
        assertEquals(2 + 5 + 3 * 2, statement.getTimePrice(), DELTA);
    }

    /**
     * Saves the tariff, so zones and time bands can refer to it.
     */
    private Tariff tariff(int tariffId, Tariff.Algorithm algorithm, float pricePerKm, float pricePerMinute) {
        Tariff tariff = new Tariff();
        tariff.tariffId = tariffId;
        tariff.name = "Tariff " + tariffId;
        tariff.algorithm = algorithm;
        tariff.pricePerKm = pricePerKm;
        tariff.pricePerMinute = pricePerMinute;
        // AND adds the minimum price on top of the distance and time prices, as the totals above
        // expect.
        tariff.minPriceOperation = Tariff.MIN_PRICE_OPERATION_AND;
        tariff.save();
        return tariff;
    }

    /**
     * The statement is neither saved nor added to the taximeter; its prices come from the tariff
     * alone.
     */
    private static Statement statement(Tariff tariff) {
        Statement statement = new Statement();
        statement.setTariff(tariff);
        return statement;
    }

    private static Zone zone(int zoneId) {
        Zone zone = new Zone();
        zone.zoneId = zoneId;
        zone.name = "Zone " + zoneId;
        zone.save();
        return zone;
    }

    private static TariffZone tariffZone(Tariff tariff, Zone zone, float pricePerKm) {
        TariffZone tariffZone = new TariffZone();
        tariffZone.tariff = tariff;
        tariffZone.zone = zone;
        tariffZone.pricePerKm = pricePerKm;
        tariffZone.save();
        return tariffZone;
    }

    private static void timePrice(Tariff tariff, float fromMinute, float toMinute, float pricePerMinute, float fixedPrice) {
        TimePrice price = new TimePrice();
        price.tariff = tariff;
        price.fromMinute = fromMinute;
        price.toMinute = toMinute;
        price.pricePerMinute = pricePerMinute;
        price.fixedPrice = fixedPrice;
        price.save();
    }
}
