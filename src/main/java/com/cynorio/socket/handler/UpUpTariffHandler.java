package com.cynorio.socket.handler;

import com.cynorio.App;
import com.cynorio.socket.data.UpUpTariffData;

/**
 * The tariff of an UpUp order, the answer to UpUpTariffPacket.
 */
public class UpUpTariffHandler extends ExternalTariffHandler<UpUpTariffData> {

    public UpUpTariffHandler(App app) {
        // The payload is decoded as a single UpUpTariffData.
        super(app, UpUpTariffData.class);
    }
}
