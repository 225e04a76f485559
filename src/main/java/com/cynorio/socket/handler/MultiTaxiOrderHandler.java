/*
 * Only gives the base class a msgpack list template of MultiTaxiOrderTemplate, so each payload is
 * decoded as a list of MultiTaxi orders; all handling is inherited.
 */
package com.cynorio.socket.handler;

import com.cynorio.App;
import com.cynorio.socket.data.MultiTaxiOrderData;
import com.cynorio.socket.data.template.MultiTaxiOrderTemplate;

import org.msgpack.template.Templates;

/**
 * Orders offered by MultiTaxi.
 */
public class MultiTaxiOrderHandler extends AbstractOrderPacketHandler<MultiTaxiOrderData> {

    public MultiTaxiOrderHandler(App app) {
        super(app, Templates.tList(new MultiTaxiOrderTemplate()));
    }
}
