/*
 * Static helpers that tie an order to the app's taximeter. They decide whether an order is
 * metered, and either start the meter or ask the server for a tariff. They also price the trip in
 * layers and save or restore the meter's state. getTripPrice sums the metered parts, and getPrice
 * adds extras and markup to that, subtracts the discount and rounds. Saving and restoring run on
 * AsyncTask background threads. Saving also pushes the state to the server while the current order
 * is on route.
 */
package com.cynorio.taximeter;

import android.os.AsyncTask;

import com.cynorio.App;
import com.cynorio.db.Order;
import com.cynorio.db.Tariff;
import com.cynorio.db.TariffZone;
import com.cynorio.order.OrderHelper;
import com.cynorio.socket.data.TaximeterStateData;
import com.cynorio.socket.data.TaximeterStatementData;
import com.cynorio.socket.packet.ExchangeTariffPacket;
import com.cynorio.socket.packet.MultiTaxiTariffPacket;
import com.cynorio.socket.packet.PullTaximeterStatePacket;
import com.cynorio.socket.packet.PushTaximeterStatePacket;
import com.cynorio.socket.packet.RbtTariffPacket;
import com.cynorio.socket.packet.TransferPacket;
import com.cynorio.socket.packet.UpUpTariffPacket;
import com.cynorio.taximeter.state.TaximeterState;
import com.cynorio.utils.TimeUtils;

import java.util.ArrayList;
import java.util.List;

public class TaximeterHelper {

    /**
     * Calls setTariff only when the order's tariff differs from the meter's current one by equals,
     * so an unchanged tariff causes no call.
     */
    public static void changeTaximeterTariff(App app, Order order, Taximeter taximeter) {
        if (order.tariff != null && isUseTaximeter(app,order) && !order.tariff.equals(taximeter.getTariff()))
            setTariff(taximeter, order, order.tariff);
    }

    /**
     * With no order this falls back to the taximeter preference. A metered order must have a NEW
     * bank-card payment state, be ON_ROUTE and have a type; any other case returns false.
     */
    public static boolean isUseTaximeter(App app,Order order) {
        if(order == null) {
            return app.getPreferences().isTaximeterEnabled();
        }
        if (order.bankCardPaymentState != Order.BankCardPaymentState.NEW)
            return false;

        if(order.status == Order.Status.ON_ROUTE) {
            if (order.type != null) {
                // Orders from other sources that carry a negative tariff id are metered no matter
                // what price or calc method they have.
                if(order.source != Order.Source.OWN && order.tariff != null && order.tariff.tariffId < 0) {
                    return true;
                }
                // A zero price makes the type's taximeter flag decide. A nonzero price is a fixed
                // price, and the switch below decides whether the meter still runs.
                if (order.price == 0 && order.type.taximeter)
                    return true;
                else if (order.price == 0)
                    return false;
                // Example: a price of 500 with TRANSFERS_DISABLED on a transfer order gives false.
                // A calc method not listed here falls through to the final false.
                switch (order.type.taximeterWithPrice) {
                    case ALWAYS_ENABLED:
                    case FIX_PRICE_AND_ADDITION_TIME_DISTANCE:
                    case ONLY_TIME_ENABLED:
                        return true;
                    case ONLY_TIME_TRANSFERS_DISABLED:
                    case TRANSFERS_DISABLED:
                        return !order.transfer;
                    case TRANSFERS_ENABLED:
                        return order.transfer;
                }
            }
        }
        return false;
    }

    public static void setTariff(Taximeter taximeter, Order order, Tariff tariff) {
        // The tariff is adapted to the order by TaximeterCalcMethod before the meter gets it, as
        // in startTaximeter and setTariffZone.
        taximeter.setTariff(TaximeterCalcMethod.adaptTariff(tariff,order), order);
    }

    public static void startTaximeter(App app, Order order) {
        // The meter is reset for every source, even the ones that only request a tariff and return
        // without starting it.
        app.getTaximeter().stopAndReset();

        // Orders from these four sources send a tariff request packet and return here, so they are
        // never started locally.
        switch (order.source) {
            case UPUP:
                app.getClient().send(new UpUpTariffPacket(order.orderId));
                return;
            case MULTI_TAXI:
                app.getClient().send(new MultiTaxiTariffPacket(order.orderId));
                return;
            case RBT:
                app.getClient().send(new RbtTariffPacket(order.orderId));
                return;
            case EXCHANGE:
                app.getClient().send(new ExchangeTariffPacket(order.orderId));
                return;
        }

        if (!isUseTaximeter(app,order))
            return;

        // Transfer orders send a TransferPacket instead of starting the meter.
        if(order.transfer) {
            app.getClient().send(new TransferPacket(order.orderId));
            return;
        }
        startTaximeter(app, app.getTaximeter(), order, order.tariff);
    }

    /**
     * Resets the given meter first. If no tariff is passed, one is looked up by order type, car
     * type, the current weekday and the minutes from midnight of the order's date. The meter
     * starts only if a tariff results, so a null order with a null tariff leaves it stopped.
     */
    public static void startTaximeter(App app, Taximeter taximeter,
                                      Order order, Tariff tariff) {
        taximeter.stopAndReset();
        if (order != null) {
            if (tariff == null && order.carType != null && order.type != null) {
                int day = TimeUtils.getWeekDay();
                int time = TimeUtils.minutesFromMidnight(order.date);
                tariff = Tariff.getTariff(order.type.getId(), order.carType.getId(), day, time);
            }
            // Asks the server for the saved meter state of any non-null order, whether or not a
            // tariff was found.
            app.getClient().send(new PullTaximeterStatePacket(order.orderId));
        }
        if (tariff != null)
            taximeter.start(TaximeterCalcMethod.adaptTariff(tariff,order), order);
    }

    public static void setTariffZone(Taximeter taximeter, Order order, TariffZone tariffZone) {
        taximeter.setTariffZone(TaximeterCalcMethod.adaptTariffZone(tariffZone, order), order);
    }

    public static double getExtrasPrice(App app, Taximeter taximeter, Order order) {
        return OrderHelper.getExtrasPrice(order, taximeter.getTariff(), getTripPrice(app,taximeter,order,true));
    }

    /**
     * Example: min price 100, statements 250, wait 30, start 50, zones 20, end 10 gives 460 with
     * round set. A time-only method gives 380 because start, zone and end charges are skipped. The
     * round flag only adds the end charge; no rounding happens here.
     */
    public static double getTripPrice(App app, Taximeter taximeter, Order order, boolean round) {
        double result = taximeter.getMinPrice() + taximeter.getStatementsPrice(order) + OrderHelper.getWaitPrice(app, order, taximeter.getTariff());
        // The order's own calc method wins over its type's. A null order yields null, which counts
        // as not time-only.
        TaximeterCalcMethod taximeterCalcMethod = order != null ?
                (order.taximeterCalcMethod != null ? order.taximeterCalcMethod : order.type.taximeterWithPrice) : null;
        if(taximeterCalcMethod == null || !taximeterCalcMethod.in(TaximeterCalcMethod.ONLY_TIME_ENABLED,TaximeterCalcMethod.ONLY_TIME_TRANSFERS_DISABLED))
            result += taximeter.getStartCharge() + taximeter.getZonesCharge();
        if(round && (taximeterCalcMethod == null || !taximeterCalcMethod.in(TaximeterCalcMethod.ONLY_TIME_ENABLED,TaximeterCalcMethod.ONLY_TIME_TRANSFERS_DISABLED)))
            result += taximeter.getEndCharge();
        // The sum is clamped so it is never negative.
        return Math.max(result,0);
    }

    public static double getDiscountAmount(App app, Taximeter taximeter, Order order) {
        // The discount here is based on the trip price alone, while getPrice bases it on trip plus
        // extras plus markup.
        return OrderHelper.getDiscountAmount(order, getTripPrice(app,taximeter,order,true));
    }

    public static double getMarkupAmount(App app, Taximeter taximeter, Order order) {
        double tripPrice = getTripPrice(app,taximeter,order,true);
        // The markup is based on the trip price plus extras computed from that trip price.
        return OrderHelper.getMarkupAmount(order,tripPrice + OrderHelper.getExtrasPrice(order, taximeter.getTariff(), tripPrice));
    }

    public static TaximeterStateData serializeTaximeter(App app, Taximeter taximeter, Order order) {
        TaximeterStateData data = new TaximeterStateData();
        // Waiting minutes come from the order reloaded by id, while the price uses the order as
        // passed in.
        Order currentOrder = Order.getOrderById(order.orderId);
        data.waitingMinutes = OrderHelper.getWaitTime(app,currentOrder, taximeter.getTariff());
        data.price = getPrice(app, taximeter, order);
        List<TaximeterStatementData> statements = new ArrayList<>();
        for(Statement statement : taximeter.getStatements()) {
            TaximeterStatementData statementData = new TaximeterStatementData();
            // Distances are truncated to whole units, and the paid time is sent with the minimum
            // price's minutes, as a pull stores it; a missing tariff or zone is sent as -1.
            statementData.distance = (int)statement.getDistance();
            statementData.paidDistance = (int)statement.getPaidDistance();
            statementData.paidTime = (int) statement.paidTime;
            statementData.time = statement.getTime();
            statementData.tariff = statement.getTariff() != null ? statement.getTariff().tariffId : -1;
            statementData.tariffZone = statement.getTariffZone() != null ? statement.getTariffZone().zone.zoneId : -1;
            statements.add(statementData);
        }
        data.statements = statements;
        return data;
    }

    public static double getPrice(App app, Taximeter taximeter, Order order) {
        return getPrice(app, taximeter, order, true);
    }

    /**
     * Without an order, the trip price is returned as is. Otherwise each step's base includes the
     * ones before it. Example: a trip of 460 with extras 40 gives 500; a markup of 50 gives 550; a
     * discount of 27.5 gives 522.5, which is rounded when round is set.
     */
    public static double getPrice(App app, Taximeter taximeter, Order order, boolean round) {
        double result = getTripPrice(app,taximeter,order,round);
        if(order == null)
            return result;
        result += OrderHelper.getExtrasPrice(order, taximeter.getTariff(), result);
        result += OrderHelper.getMarkupAmount(order,result);
        result -= OrderHelper.getDiscountAmount(order, result);
        return Math.max(round ? OrderHelper.roundPrice(app, result) : result,0);
    }

    /**
     * The snapshot is built on the background thread, so it captures the meter as it is when the
     * task runs, not when this method is called.
     */
    public static void saveTaximeterState(final App app, final Taximeter taximeter) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                TaximeterState taximeterState = new TaximeterState(taximeter);
                app.getPreferences().saveTaximeterState(taximeterState);
                Order currentOrder = Order.getCurrentOrder();
                if(currentOrder != null && currentOrder.status == Order.Status.ON_ROUTE)
                    app.getClient().send(new PushTaximeterStatePacket(app, currentOrder, taximeter));
                return null;
            }
        }.execute();
    }

    /**
     * The stored state is applied on a background thread. The resume check in onPostExecute runs
     * after it on the main thread.
     */
    public static void restoreTaximeterState(final App app, final Taximeter taximeter) {
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... voids) {
                TaximeterState taximeterState = app.getPreferences().getTaximeterState();
                if (taximeterState != null)
                    taximeterState.initTaximeter(taximeter);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // resume updates only for restored states other than 0 and 2
                if(taximeter.getStatus() != 0 && taximeter.getStatus() != 2) {
                    taximeter.startUpdates();
                    taximeter.startTimer();
                }
            }
        }.execute();
    }
}
