/*
 * Enumerates how the taximeter combines with a fixed order price, each constant carrying a numeric
 * id resolved through get. The two static adapters rewrite a tariff zone and its tariff in place
 * for a given order and return the same object. Both leave their input unchanged unless the order
 * has a type and a non-zero price and is either OWN-sourced or carries its own calculation method.
 * The order's method wins over its type's taximeterWithPrice; adaptTariffZone zeroes zone charges
 * and then hands the zone's tariff to adaptTariff, which overrides minimum price and included
 * limits or applies transfer values.
 */
package com.cynorio.taximeter;

import com.cynorio.db.Order;
import com.cynorio.db.Tariff;
import com.cynorio.db.TariffZone;
import com.cynorio.db.Transfer;
import com.cynorio.order.OrderHelper;

import java.util.HashMap;
import java.util.Map;

public enum TaximeterCalcMethod {
    ALWAYS_DISABLED(0), ALWAYS_ENABLED(1), TRANSFERS_ENABLED(2), TRANSFERS_DISABLED(3),
    ONLY_TIME_ENABLED(4), ONLY_TIME_TRANSFERS_DISABLED(5),
    FIX_PRICE_AND_ADDITION_TIME_DISTANCE(6);
    private int id;
    /**
     * Filled once from values(); get returns null for an id with no constant.
     */
    private static final Map<Integer, TaximeterCalcMethod> lookup = new HashMap<>();

    static {
        for (TaximeterCalcMethod s : values()) {
            lookup.put(s.id, s);
        }
    }

    TaximeterCalcMethod(int id) {
        this.id = id;
    }

    public static TaximeterCalcMethod get(int id) {
        return lookup.get(id);
    }

    public static TariffZone adaptTariffZone(TariffZone tariffZone, Order input) {
        if (tariffZone == null)
            return tariffZone;

        if (input == null || input.type == null) {
            return tariffZone;
        }
        // A zero price leaves the zone untouched whatever the type's taximeter flag, as the next
        // check shows.
        if (input.price == 0 && input.type.taximeter) {
            return tariffZone;
        }
        if (input.price == 0)
            return tariffZone;

        if (input.source != Order.Source.OWN && input.taximeterCalcMethod == null)
            return tariffZone;

        TaximeterCalcMethod taximeterCalcMethod = input.taximeterCalcMethod != null ?
                input.taximeterCalcMethod : input.type.taximeterWithPrice;

        // Only-time methods set the zone's per-km price to the fixed small constant and zero all
        // three charges.
        if (taximeterCalcMethod.in(ONLY_TIME_ENABLED, ONLY_TIME_TRANSFERS_DISABLED)) {
            tariffZone.pricePerKm = 0.000111f;
            tariffZone.charge = 0;
            tariffZone.endCharge = 0;
            tariffZone.startCharge = 0;
        }
        if (taximeterCalcMethod.in(FIX_PRICE_AND_ADDITION_TIME_DISTANCE)) {
            tariffZone.charge = 0;
            tariffZone.endCharge = 0;
            tariffZone.startCharge = 0;
        }
        // Transfers zero the charges whatever the method.
        if (input.transfer) {
            tariffZone.charge = 0;
            tariffZone.endCharge = 0;
            tariffZone.startCharge = 0;
        }
        adaptTariff(tariffZone.tariff, input);
        return tariffZone;
    }

    /**
     * Identity match against the given constants; an empty argument list gives false.
     */
    public boolean in(TaximeterCalcMethod... calcMethods) {
        for (TaximeterCalcMethod taximeterCalcMethod : calcMethods)
            if (this == taximeterCalcMethod)
                return true;
        return false;
    }

    /**
     * For transfer add transfer values to tariff
     */
    public static Tariff adaptTariff(Tariff tariff, Order order) {
        // Same early-return guards as adaptTariffZone, so both adapters agree on which orders they
        // modify.
        if (tariff == null)
            return tariff;

        if (order == null || order.type == null)
            return tariff;

        if (order.price == 0 && order.type.taximeter)
            return tariff;

        if (order.price == 0)
            return tariff;

        if (order.source != Order.Source.OWN && order.taximeterCalcMethod == null)
            return tariff;

        TaximeterCalcMethod taximeterCalcMethod = order.taximeterCalcMethod != null ?
                order.taximeterCalcMethod : order.type.taximeterWithPrice;

        if (taximeterCalcMethod.in(ONLY_TIME_ENABLED, ONLY_TIME_TRANSFERS_DISABLED)) {
            // Rebuilds a base price: the discount is added back and extras and markup are removed,
            // so price 100 with discount 10, extras 5 and no markup gives 105.
            tariff.minPrice = order.price + OrderHelper.getDiscountAmountFromPriceWithDiscount(order, order.price)
                    - OrderHelper.getExtrasPriceFromPriceExtrasPrice(order, order.tariff, order.price)
                    - OrderHelper.getMarkupAmountFromPriceWithMarkup(order, order.price);


            tariff.pricePerKm = 0.000111f;
        }
        if (taximeterCalcMethod.in(FIX_PRICE_AND_ADDITION_TIME_DISTANCE)) {
            tariff.minPrice = order.price + OrderHelper.getDiscountAmountFromPriceWithDiscount(order, order.price)
                    - OrderHelper.getExtrasPriceFromPriceExtrasPrice(order, order.tariff, order.price)
                    - OrderHelper.getMarkupAmountFromPriceWithMarkup(order, order.price);
            // Order distance is divided by 1000 and raises the included kilometres only when
            // larger, so 5500 gives 5.5 over an included 3.
            if (order.distance / 1000f > tariff.minPriceIncludesKms) {
                tariff.minPriceIncludesKms = order.distance / 1000f;
            }
            try {
                if (order.time > tariff.minPriceIncludesMinutes) {
                    tariff.minPriceIncludesMinutes = order.time;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // For a transfer under the listed methods, the matching Transfer's price and limits
        // replace the tariff's, a negative wait time keeps the tariff's own, and the transfer name
        // is appended to the tariff name.
        if (order.transfer
                && taximeterCalcMethod.in(ONLY_TIME_ENABLED, TRANSFERS_ENABLED, ALWAYS_ENABLED,
                FIX_PRICE_AND_ADDITION_TIME_DISTANCE)) {
            Transfer currentTransfer = Transfer.getByOrder(order);
            if (currentTransfer != null) {
                tariff.minPrice = currentTransfer.price;
                tariff.minPriceIncludesKms = currentTransfer.distance;
                tariff.minPriceIncludesMinutes = currentTransfer.time;
                tariff.minPriceIncludesWaitMinutes = currentTransfer.waitTime >= 0
                        ? currentTransfer.waitTime : tariff.minPriceIncludesWaitMinutes;
                tariff.name = String.format("%s (%s)", tariff.name, currentTransfer.name);
            }

            // Negative limits mean unlimited
            if (tariff.minPriceIncludesKms < 0) {
                tariff.minPriceIncludesKms = 2.1474836E9f;
                tariff.minPriceOperation = 2;
            }
            if (tariff.minPriceIncludesMinutes < 0) {
                tariff.minPriceIncludesMinutes = 2.1474836E9f;
                tariff.minPriceOperation = 2;
            }
        }
        return tariff;
    }
}
