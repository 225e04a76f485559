package com.cynorio.socket.handler;

import com.cynorio.App;
import com.cynorio.socket.data.MultiTaxiTariffData;

/**
 * The tariff of a MultiTaxi order, the answer to MultiTaxiTariffPacket.
 */
public class MultiTaxiTariffHandler extends ExternalTariffHandler<MultiTaxiTariffData> {

    public MultiTaxiTariffHandler(App app) {
        // The payload is decoded as a single MultiTaxiTariffData.
        super(app, MultiTaxiTariffData.class);
    }
}
