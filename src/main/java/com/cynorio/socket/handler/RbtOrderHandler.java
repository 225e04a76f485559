/*
 * Only gives the base class a msgpack list template of RbtOrderTemplate, so each payload is
 * decoded as a list of RBT orders; all handling is inherited.
 */
package com.cynorio.socket.handler;

import com.cynorio.App;
import com.cynorio.socket.data.RbtOrderData;
import com.cynorio.socket.data.template.RbtOrderTemplate;

import org.msgpack.template.Templates;

/**
 * Orders offered by RBT.
 */
public class RbtOrderHandler extends AbstractOrderPacketHandler<RbtOrderData> {

    public RbtOrderHandler(App app) {
        super(app, Templates.tList(new RbtOrderTemplate()));
    }
}
