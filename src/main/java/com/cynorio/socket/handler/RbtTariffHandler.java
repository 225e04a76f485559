package com.cynorio.socket.handler;

import com.cynorio.App;
import com.cynorio.socket.data.RbtTariffData;

/**
 * The tariff of an RBT order, the answer to RbtTariffPacket.
 */
public class RbtTariffHandler extends ExternalTariffHandler<RbtTariffData> {

    public RbtTariffHandler(App app) {
        // The payload is decoded as a single RbtTariffData.
        super(app, RbtTariffData.class);
    }
}
