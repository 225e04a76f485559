package com.cynorio.socket.handler;

import com.cynorio.App;
import com.cynorio.socket.data.ExchangerTariffData;

/**
 * The tariff of an exchange order, the answer to ExchangeTariffPacket.
 */
public class ExchangeTariffHandler extends ExternalTariffHandler<ExchangerTariffData> {

    public ExchangeTariffHandler(App app) {
        // The payload is decoded as a single ExchangerTariffData.
        super(app, ExchangerTariffData.class);
    }
}
