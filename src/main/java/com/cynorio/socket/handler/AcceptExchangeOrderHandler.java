package com.cynorio.socket.handler;

import com.cynorio.App;
import com.cynorio.socket.data.AcceptOrderData;

/**
 * The server's verdict on an accept request for an exchange order. There is no separate
 * "accepted" push for exchange orders, so an accepted one is taken up here like an own order.
 */
public class AcceptExchangeOrderHandler extends AbstractPacketHandler<AcceptOrderData> {

    private final AcceptOrderDelegate delegate;

    public AcceptExchangeOrderHandler(App app) {
        super(app, AcceptOrderData.class);
        // The shared delegate makes an accepted exchange order take the same path as an own one.
        delegate = new AcceptOrderDelegate(app);
    }

    @Override
    public void handle(AcceptOrderData data) {
        // Only the order id and the result are passed on.
        delegate.handle(data.orderId, data.result);
    }
}
