/*
 * Processes a packet holding a list of broadcast orders, decoded through the template given to the
 * constructor. Each order goes through a BroadcastOrderFilter. Filtered orders, and orders beyond
 * the radius, are only collected. Any other order is either queued for auto-accept or created
 * locally with a possible popup. After the loop, if any order got through, the order list is
 * refreshed and either acceptance starts at once or a broadcast sound plays. Each path through
 * handle ends with a call to accept on the order accept manager.
 */
package com.cynorio.socket.handler;

import android.location.Location;

import com.cynorio.App;
import com.cynorio.db.Order;
import com.cynorio.filter.BroadcastOrderFilter;
import com.cynorio.location.LocationUtils;
import com.cynorio.notification.SoundManager;
import com.cynorio.order.OrderHelper;
import com.cynorio.order.OrderManager;
import com.cynorio.reminder.BroadcastNotification;
import com.cynorio.reminder.BroadcastNotificationRunner;
import com.cynorio.socket.data.OrderData;

import java.util.ArrayList;
import java.util.List;

import org.msgpack.template.Template;

public abstract class AbstractOrderPacketHandler<T extends OrderData> extends AbstractPacketHandler<List<T>> {
    private static final String TAG = "AbstractOrderPacketHandler";

    public AbstractOrderPacketHandler(App app, Template<List<T>> template) {
        super(app, template);
    }

    @Override
    public void handle(List<T> orders) {
        // Collects the orders that produced nothing, so that the size comparison after the loop
        // can tell whether anything new arrived.
        List<T> filteredOrders = new ArrayList<T>();

        // Read once per packet; a value of 0 or below turns the distance check off.
        Integer radius = app.getPreferences().showOrdersInRadius();

        for (T orderData : orders) {
            BroadcastOrderFilter filter = new BroadcastOrderFilter(app, orderData);
            if (filter.isFilter()) {
                filteredOrders.add(orderData);
            } else {
                Order current = Order.getCurrentOrder();

                // Auto-accept applies only when the order is acceptable, the filter allows
                // auto-accept and no order is currently in progress.
                if (orderData.isAcceptable() && filter.isAutoAccept() && current == null) {
                    Order order = OrderManager.createOrder(app, orderData, Order.Kind.BROADCAST, false);

                    // If canStartPerforming refuses, the created order keeps the state createOrder
                    // gave it and is not queued.
                    if (OrderHelper.canStartPerforming(order)) {
                        order.status = Order.Status.AUTO_ACCEPTING;
                        order.save(false);
                        // The order is added to the accept manager, whose accept() is called on
                        // every path out of handle.
                        app.getOrderAcceptManager().add(order);
                    }
                } else if (filter.isFilterEnabled()) {
                    Order order = OrderManager.createOrder(app, orderData, Order.Kind.BROADCAST, false);

                    // A popup is considered only when the packet holds exactly one order; a packet
                    // of several orders creates them all silently.
                    if (orders.size() == 1) {
                        BroadcastNotification broadcastNotification = new BroadcastNotification(app, order);
                        if (broadcastNotification.canRunNotification()) {
                            runOnUiThread(new BroadcastNotificationRunner(app, order));
                        }
                    }
                } else {
                    if(radius > 0) {
                        // Without a known last location the distance check is skipped and the
                        // order is created anyway.
                        Location location = app.getLocationManager().getLastLocation();

                        if(location != null) {
                            // For example, with radius 3000 and a computed distance of 4500, the
                            // order is added to filteredOrders and no local order is made.
                            double distance = LocationUtils.distanceBetween( location.getLatitude(), location.getLongitude(), orderData.getLat(), orderData.getLng());

                            // An order beyond the radius is skipped. It creates no order, so it
                            // is counted with the filtered ones for the size comparison below.
                            if(distance > radius) {
                                filteredOrders.add(orderData);
                                continue;
                            }
                        }
                    }

                    Order order = OrderManager.createOrder(app, orderData, Order.Kind.BROADCAST, false);

                    if (orders.size() == 1) {
                        BroadcastNotification broadcastNotification = new BroadcastNotification(app, order);
                        if (broadcastNotification.canRunNotification()) {
                            runOnUiThread(new BroadcastNotificationRunner(app, order));
                        }
                    }
                }
            }
        }

        // True when at least one order got through. For example, 3 orders with 1 filtered give 3 >
        // 1, so the refresh and sound branch runs. With all 3 filtered, nothing is announced.
        // Auto-accepted orders also count as having got through.
        if (orders.size() > filteredOrders.size()) {
            Order.notifyChanged(Order.class);

            Order current = Order.getCurrentOrder();

            // With broadcast sound turned off and an order already in progress, acceptance starts
            // with no sound.
            if (!app.getPreferences().playSoundInBroadcast() && current != null) {
                app.getOrderAcceptManager().accept();
                return;
            }

            // A notification type of 2 likewise goes straight to acceptance with no sound.
            if (app.getPreferences().getTypeNotificationsForBroadcastOrder() == 2) {
                app.getOrderAcceptManager().accept();
                return;
            }

            SoundManager soundManager = new SoundManager(app);
            soundManager.playBroadcastSound();
        }

        // start orders accept manager
        app.getOrderAcceptManager().accept();
    }

}
