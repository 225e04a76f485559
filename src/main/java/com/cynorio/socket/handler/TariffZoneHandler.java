/*
 * Resolves a server-sent zone id within the taximeter's current tariff and applies it, with the
 * current order, to the taximeter.
 */
package com.cynorio.socket.handler;

import com.cynorio.App;
import com.cynorio.db.Order;
import com.cynorio.db.Tariff;
import com.cynorio.db.TariffZone;
import com.cynorio.taximeter.TaximeterHelper;

public class TariffZoneHandler extends AbstractPacketHandler<Integer> {

    public TariffZoneHandler(App app) {
        super(app, Integer.class);
    }

    @Override
    public void handle(Integer zoneId) {
        Tariff tariff = app.getTaximeter().getTariff();
        // With no active tariff the zone id cannot be resolved, so it is dropped.
        if (tariff != null) {
            TariffZone zone = TariffZone.getTariffZone(tariff.tariffId, zoneId);
            TaximeterHelper.setTariffZone(app.getTaximeter(), Order.getCurrentOrder(), zone);
        }
    }

}
