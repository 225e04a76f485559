package com.cynorio.socket.handler;

import com.cynorio.App;
import com.cynorio.db.Order;

/**
 * An offered order was withdrawn (own, UpUp, RBT, exchange or MultiTaxi; the payload is its id).
 * Order.deleteOrder removes it only while it is still NEW or AUTO_ACCEPTING.
 */
public class DeleteOrderHandler extends AbstractPacketHandler<Integer> {

    public DeleteOrderHandler(App app) {
        super(app, Integer.class);
    }

    @Override
    public void handle(Integer orderId) {
        Order.deleteOrder(orderId);
    }
}
