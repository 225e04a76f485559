/*
 * Only gives the base class a msgpack list template of OrderTemplate, so each payload is decoded
 * as a list of orders; all handling is inherited.
 */
package com.cynorio.socket.handler;

import com.cynorio.App;
import com.cynorio.socket.data.CommonOrderData;
import com.cynorio.socket.data.template.OrderTemplate;

import org.msgpack.template.Templates;

/**
 * Own orders offered to every driver.
 */
public class BroadcastOrderHandler extends AbstractOrderPacketHandler<CommonOrderData> {

    public BroadcastOrderHandler(App app) {
        super(app, Templates.tList(new OrderTemplate()));
    }
}
