package com.cynorio.socket.handler;

import com.cynorio.App;
import com.cynorio.socket.data.AcceptOrderData;

/**
 * The server's verdict on an accept request for an own order; AcceptOrderDelegate acts on it.
 */
public class AcceptOrderHandler extends AbstractPacketHandler<AcceptOrderData> {

    private final AcceptOrderDelegate delegate;

    public AcceptOrderHandler(App app) {
        super(app, AcceptOrderData.class);
        // One delegate is built per handler and shared by every accept answer this handler
        // receives.
        delegate = new AcceptOrderDelegate(app);
    }

    @Override
    public void handle(AcceptOrderData data) {
        // Only the order id and the result byte are passed on; the delegate decides what the
        // result means.
        delegate.handle(data.orderId, data.result);
    }
}
