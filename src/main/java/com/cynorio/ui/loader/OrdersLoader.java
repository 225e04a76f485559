/*
 * Query loader for orders: after the base query runs in the background, it fills each order's
 * destinations, car extras, driver extras and payment types, each with its own lookup keyed by the
 * order id.
 */
package com.cynorio.ui.loader;

import android.content.Context;

import androidx.annotation.Nullable;

import com.activeandroid.ModelLoader;
import com.activeandroid.query.From;
import com.cynorio.db.CarExtra;
import com.cynorio.db.DriverExtra;
import com.cynorio.db.Order;
import com.cynorio.db.PaymentType;

import java.util.List;

public class OrdersLoader extends ModelLoader<Order> {

    public OrdersLoader(Context context, From from) {
        super(context, from);
    }

    @Nullable
    @Override
    public List<Order> loadInBackground() {
        List<Order> orders = super.loadInBackground();
        // These lookups run on the loader's background thread, four queries per order.
        for (Order order: orders) {
            order.destinations = Order.destinationsQuery(order.getId()).execute();
            order.carExtras = CarExtra.getCarExtras(order.getId());
            order.driverExtras = DriverExtra.getDriverExtras(order.getId());
            order.paymentTypes = PaymentType.getByOrder(order.getId());
        }

        return orders;
    }
}
