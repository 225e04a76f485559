/*
 * Replaces the locally stored reserved orders with the list the server sends: existing reserved
 * orders are deleted, each received entry is created as an accepted reserved order, and listeners
 * are notified once at the end.
 */
package com.cynorio.socket.handler;

import com.cynorio.App;
import com.cynorio.db.Order;
import com.cynorio.order.OrderManager;
import com.cynorio.socket.data.OrderData;
import com.cynorio.socket.data.ReservedOrderData;
import com.cynorio.socket.data.template.ReservedOrderTemplate;

import java.util.List;

import org.msgpack.template.Templates;

public class ReservedOrdersHandler extends AbstractPacketHandler<List<ReservedOrderData>> {

    private static final String TAG = "ReservedOrdersHandler";

    public ReservedOrdersHandler(App app) {
        // The body is decoded as a MessagePack array whose elements are read by
        // ReservedOrderTemplate.
        super(app, Templates.<ReservedOrderData>tList(new ReservedOrderTemplate()));
    }

    @Override
    public void handle(List<ReservedOrderData> list) {
        // An empty list still clears every stored reserved order and still triggers the change
        // notification.
        Order.deleteReservedOrders();

        for (OrderData orderData : list) {
            OrderManager.createOrder(app, orderData, Order.Status.ACCEPTED, Order.Kind.RESERVED, false);
        }

        Order.notifyChanged(Order.class);
    }

}
