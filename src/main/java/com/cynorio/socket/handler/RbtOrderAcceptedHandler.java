package com.cynorio.socket.handler;

import com.cynorio.App;
import com.cynorio.db.Order;

/**
 * The server says an RBT order was accepted for this driver.
 */
public class RbtOrderAcceptedHandler extends AbstractExternalOrderAcceptedHandler {

    public RbtOrderAcceptedHandler(App app) {
        super(app);
    }

    @Override
    public Order.Source getOrderSource() {
        // This order source is the only difference from the MultiTaxi and UpUp handlers.
        return Order.Source.RBT;
    }
}
