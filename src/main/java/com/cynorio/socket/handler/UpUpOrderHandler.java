/*
 * Only gives the base class a msgpack list template of UpUpOrderTemplate, so each payload is
 * decoded as a list of UpUp orders; all handling is inherited.
 */
package com.cynorio.socket.handler;

import com.cynorio.App;
import com.cynorio.socket.data.UpUpOrderData;
import com.cynorio.socket.data.template.UpUpOrderTemplate;

import org.msgpack.template.Templates;

/**
 * Orders offered by UpUp.
 */
public class UpUpOrderHandler extends AbstractOrderPacketHandler<UpUpOrderData> {

    public UpUpOrderHandler(App app) {
        super(app, Templates.tList(new UpUpOrderTemplate()));
    }
}
