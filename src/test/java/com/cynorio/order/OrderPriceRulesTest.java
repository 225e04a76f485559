/*
 * Calls the price logic directly, without screens. setUp stores order type 1, which meters an
 * order even when it has a price, and own order 7001 on route, priced 450 with its card payment in
 * state NEW. Each test changes fields of that type or order in memory, builds tariffs through
 * tariff and tariffData, and checks what TaximeterHelper, TaximeterCalcMethod, OrderHelper and
 * PullTaximeterStateHandler compute from them. The shared tariff data charges 20 a km, 5 a minute
 * and 4 a waiting minute above a minimum price, and the worked numbers in the tests follow from
 * these rates.
 */
package com.cynorio.order;

import com.cynorio.App;
import com.cynorio.db.CarExtra;
import com.cynorio.db.Order;
import com.cynorio.db.OrderType;
import com.cynorio.db.Tariff;
import com.cynorio.db.Transfer;
import com.cynorio.socket.data.CommonTariffData;
import com.cynorio.socket.data.ExtrasData;
import com.cynorio.socket.data.TariffExtraData;
import com.cynorio.socket.data.TariffZoneData;
import com.cynorio.socket.data.TaximeterData;
import com.cynorio.socket.data.TaximeterStatementData;
import com.cynorio.socket.handler.PullTaximeterStateHandler;
import com.cynorio.socket.packet.PushTaximeterStatePacket;
import com.cynorio.taximeter.TaximeterCalcMethod;
import com.cynorio.taximeter.TaximeterHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The rules the order's price rests on: when the taximeter prices an order, how a fixed price
 * becomes the taximeter's minimum, the waiting time, the steps from trip price to the price asked,
 * and a taximeter state taken over from the server.
 */
@RunWith(RobolectricTestRunner.class)
public class OrderPriceRulesTest {

    private App app;
    private OrderType type;
    private Order order;

    @Before
    public void setUp() {
        // The application Robolectric created holds the preferences and the taximeter these tests
        // read.
        app = (App) RuntimeEnvironment.getApplication();
        type = new OrderType();
        type.typeId = 1;
        type.name = "City";
        type.taximeter = true;
        // ALWAYS_ENABLED meters this type's orders even when they carry a price.
        type.taximeterWithPrice = TaximeterCalcMethod.ALWAYS_ENABLED;
        type.save();
        order = new Order();
        order.orderId = 7001;
        order.type = type;
        order.source = Order.Source.OWN;
        order.status = Order.Status.ON_ROUTE;
        // NEW is the card state in which the order may be metered; PROCESSING stops it, as the
        // first test shows.
        order.bankCardPaymentState = Order.BankCardPaymentState.NEW;
        order.price = 450;
        order.date = new Date();
        order.save();
    }

    @Test
    public void theTaximeterPricesAnOrderOnRouteAsItsTypeAndPaymentAllow() {
        assertTrue(TaximeterHelper.isUseTaximeter(app, order));

        // With ALWAYS_DISABLED an order that has a price is not metered.
        type.taximeterWithPrice = TaximeterCalcMethod.ALWAYS_DISABLED;
        assertFalse(TaximeterHelper.isUseTaximeter(app, order));
        // without a price the type's own switch decides
        order.price = 0;
        assertTrue(TaximeterHelper.isUseTaximeter(app, order));
        order.price = 450;

        // TRANSFERS_DISABLED meters the order until it is marked as a transfer.
        type.taximeterWithPrice = TaximeterCalcMethod.TRANSFERS_DISABLED;
        assertTrue(TaximeterHelper.isUseTaximeter(app, order));
        order.transfer = true;
        assertFalse(TaximeterHelper.isUseTaximeter(app, order));
        // TRANSFERS_ENABLED meters even a transfer.
        type.taximeterWithPrice = TaximeterCalcMethod.TRANSFERS_ENABLED;
        assertTrue(TaximeterHelper.isUseTaximeter(app, order));

        // A card payment in progress turns metering off whatever the type allows.
        order.bankCardPaymentState = Order.BankCardPaymentState.PROCESSING;
        assertFalse(TaximeterHelper.isUseTaximeter(app, order));
        order.bankCardPaymentState = Order.BankCardPaymentState.NEW;
        // The order must be on route; with ARRIVED it is not metered.
        order.status = Order.Status.ARRIVED;
        assertFalse(TaximeterHelper.isUseTaximeter(app, order));
    }

    @Test
    public void aFixedPriceBecomesTheMinimumSoTheTripStartsAtThatPrice() {
        // This method turns the fixed price back into a minimum; adaptTariff changes the tariff it
        // is passed, as the asserts on tariff show.
        type.taximeterWithPrice = TaximeterCalcMethod.FIX_PRICE_AND_ADDITION_TIME_DISTANCE;
        order.discountPercent = 10;
        order.markupAmount = 20;
        // The order's 12500 m becomes 12.5 km included in the minimum.
        order.distance = 12500;
        Tariff tariff = tariff(1, "City", 100, 2, 5);

        // Reversed from the price: 450 / 0.9 = 500, and less the 20 markup that leaves a minimum
        // of 480.
        app.getTaximeter().setTariff(TaximeterCalcMethod.adaptTariff(tariff, order), order);

        // 450 = (480 + 20 markup) less 10%
        assertEquals(480, tariff.minPrice, 1e-9);
        assertEquals(12.5f, tariff.minPriceIncludesKms, 0);
        assertEquals(450, TaximeterHelper.getPrice(app, app.getTaximeter(), order), 1e-9);
    }

    @Test
    public void aTransferWithNoLimitCoversAllTheTime() {
        order.transfer = true;
        Transfer transfer = new Transfer();
        transfer.order = order;
        transfer.name = "Airport";
        transfer.price = 1500;
        // -1 for both distance and time sets no limit, so time on the meter adds nothing to the
        // transfer's price.
        transfer.distance = -1;
        transfer.time = -1;
        transfer.save();

        app.getTaximeter().setTariff(TaximeterCalcMethod.adaptTariff(tariff(1, "City", 100, 2, 5), order), order);
        // Paid time is put on the first statement, yet the price stays at the transfer's 1500.
        app.getTaximeter().getStatements().get(0).setPaidTime(15);

        assertEquals(1500, TaximeterHelper.getPrice(app, app.getTaximeter(), order), 1e-9);
    }

    @Test
    public void waitingIsCountedFromArrivalOrFromTheOrderTimeLessTheMinutesTheTariffIncludes() {
        Tariff tariff = tariff(1, "City", 100, 2, 5);
        tariff.minPriceIncludesWaitMinutes = 3;
        // Arrival is 20 minutes before the trip starts and the order time 12 minutes before it;
        // the tariff includes 3 waiting minutes.
        long now = System.currentTimeMillis();
        order.arrivedDate = new Date(now - 20 * 60000);
        order.date = new Date(now - 12 * 60000);
        order.onRouteDate = new Date(now);

        app.getPreferences().setWaitTimeCalculationStrategy(0);
        // Strategy 0 counts from arrival: 20 - 3 = 17.
        assertEquals(17, OrderHelper.getWaitTime(app, order, tariff), 1e-9);
        // an early arrival is not billed
        app.getPreferences().setWaitTimeCalculationStrategy(1);
        // Strategy 1 counts from the order time, which here is later than the arrival: 12 - 3 = 9.
        assertEquals(9, OrderHelper.getWaitTime(app, order, tariff), 1e-9);
        // the server's count wins
        order.waitTime = 4;
        // Once waitTime is set to 4, it comes back as it stands, with the 3 included minutes not
        // taken off.
        assertEquals(4, OrderHelper.getWaitTime(app, order, tariff), 1e-9);
    }

    @Test
    public void thePriceAddsTheExtrasThenTheMarkupTakesTheDiscountAndRoundsUp() {
        // The extra is stored under id 1 so that the tariff's car extra with id 1 refers to it.
        new CarExtra(extra(1, "Child seat")).save();
        CommonTariffData data = tariffData(1, "City", 100, 2, 5);
        // Extra 1 costs 50 plus 10% of the minimum.
        data.carExtras = Arrays.asList(tariffExtra(1, 50, 10));
        Tariff tariff = Tariff.createTariff(data);
        OrderManager.saveExtras(order, new ArrayList<Integer>(), Arrays.asList(1));
        order.markupPercent = 10;
        order.discountSum = 3;
        // Rounding in steps of 5, upward, turns 173 into 175 rather than 170.
        app.getPreferences().setRoundPrice(5);
        app.getPreferences().setRoundPriceUp(true);

        app.getTaximeter().setTariff(tariff, order);

        // 100 + 50 + 10% of 100 = 160; + 10% = 176; - 3 = 173; up to 175
        assertEquals(175, TaximeterHelper.getPrice(app, app.getTaximeter(), order), 1e-9);
    }

    @Test
    public void aStateFromTheServerCountsEachStatementFromAllTheStatementsBeforeIt() {
        // Both tariffs are built only so the handler can find them by id.
        tariff(1, "City", 100, 2, 5);
        tariff(2, "Suburb", 150, 3, 5);
        TaximeterData state = new TaximeterData();
        state.orderId = 7001;
        // 200 s in each of three statements, the City tariff including 5 minutes
        state.statements = Arrays.asList(statement(200, 1), statement(200, 2), statement(200, 1));

        // previousTime sums the earlier statements, 200 + 200 = 400 s, whatever their tariff.
        new PullTaximeterStateHandler(app).handle(state);

        // the 300 s included are used up by the first two, so the third is paid in full
        assertEquals(400, app.getTaximeter().getStatements().get(2).getPreviousTime(), 0);
        assertEquals(200, app.getTaximeter().getStatements().get(2).getPaidTime());
    }

    @Test
    public void aStatePushedAndPulledBackGivesTheSamePrice() {
        app.getTaximeter().setTariff(tariff(1, "City", 100, 2, 5), order);
        // 600 s, all of it paid, makes 10 minutes, of which 5 are included in the minimum.
        app.getTaximeter().getStatements().get(0).setTime(600);
        app.getTaximeter().getStatements().get(0).setPaidTime(600);

        // The data built for the push packet from the running meter is handed straight back to the
        // handler, which loads it into the meter again.
        new PullTaximeterStateHandler(app).handle(new PushTaximeterStatePacket(app, order, app.getTaximeter()).getData());

        // 100 with 5 of the 10 minutes, and 5 minutes at 5
        assertEquals(125, TaximeterHelper.getPrice(app, app.getTaximeter(), order), 1e-9);
    }

    // ---- helpers ----

    private static Tariff tariff(int id, String name, double minPrice, float includesKms, float includesMinutes) {
        // The state test builds tariffs through this and then finds them only by id.
        return Tariff.createTariff(tariffData(id, name, minPrice, includesKms, includesMinutes));
    }

    private static CommonTariffData tariffData(int id, String name, double minPrice, float includesKms,
                                               float includesMinutes) {
        CommonTariffData tariff = new CommonTariffData();
        tariff.tariffId = id;
        tariff.name = name;
        tariff.minPrice = minPrice;
        tariff.minPriceIncludesKms = includesKms;
        tariff.minPriceIncludesMinutes = includesMinutes;
        tariff.pricePerKm = 20;
        tariff.pricePerMinute = 5;
        tariff.pricePerWaitMinute = 4;
        // The minimum-price operation and the algorithm are given as they stand.
        tariff.minPriceOperation = Tariff.MIN_PRICE_OPERATION_AND;
        tariff.algorithm = 2;
        // 24 * 60 minutes with all seven days listed keeps the tariff valid at whatever time the
        // test runs.
        tariff.endTimeStamp = 24 * 60;
        tariff.days = Arrays.asList(1, 2, 3, 4, 5, 6, 7);
        // The tariff is for car type 1 alone.
        tariff.autoTypes = Collections.singletonList(1);
        // Extras and zones are empty lists rather than null.
        tariff.driverExtras = new ArrayList<TariffExtraData>();
        tariff.carExtras = new ArrayList<TariffExtraData>();
        tariff.zones = new ArrayList<TariffZoneData>();
        return tariff;
    }

    private static ExtrasData extra(int id, String name) {
        ExtrasData data = new ExtrasData();
        data.id = id;
        data.name = name;
        return data;
    }

    private static TariffExtraData tariffExtra(int id, float price, float percent) {
        TariffExtraData data = new TariffExtraData();
        data.extraId = id;
        data.price = price;
        data.percent = percent;
        return data;
    }

    /**
     * Each statement is fully paid, so any included time is taken off by the handler, not here.
     */
    private static TaximeterStatementData statement(int seconds, int tariff) {
        TaximeterStatementData s = new TaximeterStatementData();
        s.time = seconds;
        s.paidTime = seconds;
        s.tariff = tariff;
        // -1: the statement is in no zone.
        s.tariffZone = -1;
        return s;
    }
}
