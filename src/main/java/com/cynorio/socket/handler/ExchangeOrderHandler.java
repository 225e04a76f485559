/*
 * Only gives the base class a msgpack list template of ExchangeOrderTemplate, so each payload is
 * decoded as a list of exchange orders; all handling is inherited.
 */
package com.cynorio.socket.handler;

import com.cynorio.App;
import com.cynorio.socket.data.ExchangeOrderData;
import com.cynorio.socket.data.template.ExchangeOrderTemplate;

import org.msgpack.template.Templates;

/**
 * Orders offered through the exchange.
 */
public class ExchangeOrderHandler extends AbstractOrderPacketHandler<ExchangeOrderData> {

    public ExchangeOrderHandler(App app) {
        super(app, Templates.tList(new ExchangeOrderTemplate()));
    }
}
