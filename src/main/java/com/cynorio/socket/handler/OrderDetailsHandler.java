/*
 * Applies received order details to the matching local order through OrderManager; details for an
 * id with no local order are ignored.
 */
package com.cynorio.socket.handler;

import com.cynorio.App;
import com.cynorio.db.Order;
import com.cynorio.order.OrderManager;
import com.cynorio.socket.data.OrderDetailsData;

public class OrderDetailsHandler extends AbstractPacketHandler<OrderDetailsData> {

    private static final String TAG = "OrderDetailsHandler";

    public OrderDetailsHandler(App app) {
        super(app, OrderDetailsData.class);
    }

    @Override
    public void handle(OrderDetailsData data) {
        saveOrderDetails(data);
    }

    /**
     * Package-private and returns the looked-up order, or null when no order has this id, so
     * callers in the package can reuse it and check the result.
     */
    Order saveOrderDetails(OrderDetailsData orderDetailsData) {
        Order order = Order.getOrderById(orderDetailsData.orderId);

        if (order != null) {
            OrderManager.setOrderDetails(app, order, orderDetailsData);
        }
        return order;
    }
}
