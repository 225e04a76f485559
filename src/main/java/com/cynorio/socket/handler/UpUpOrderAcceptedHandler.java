package com.cynorio.socket.handler;

import com.cynorio.App;
import com.cynorio.db.Order;

/**
 * The server says an UpUp order was accepted for this driver.
 */
public class UpUpOrderAcceptedHandler extends AbstractExternalOrderAcceptedHandler {

    public UpUpOrderAcceptedHandler(App app) {
        super(app);
    }

    @Override
    public Order.Source getOrderSource() {
        // This order source is the only difference from the MultiTaxi and RBT handlers.
        return Order.Source.UPUP;
    }
}
