package com.cynorio.socket.handler;

import com.cynorio.App;
import com.cynorio.db.Order;

/**
 * The server says a MultiTaxi order was accepted for this driver.
 */
public class MultiTaxiOrderAcceptedHandler extends AbstractExternalOrderAcceptedHandler {

    public MultiTaxiOrderAcceptedHandler(App app) {
        super(app);
    }

    @Override
    public Order.Source getOrderSource() {
        // This order source is the only difference from the RBT and UpUp handlers.
        return Order.Source.MULTI_TAXI;
    }
}
