/*
 * Replaces an order's tariff with one built from server-supplied external tariff data, saves the
 * order and restarts its taximeter with the new tariff. getOrder is public and overridable, so a
 * subclass can change how the order is found.
 */
package com.cynorio.socket.handler;

import android.text.TextUtils;

import com.cynorio.App;
import com.cynorio.db.Order;
import com.cynorio.db.Tariff;
import com.cynorio.socket.data.ExternalTariffData;
import com.cynorio.taximeter.TaximeterHelper;

public class ExternalTariffHandler<T extends ExternalTariffData> extends AbstractPacketHandler<T> {

    public ExternalTariffHandler(App app, Class<T> dataClass) {
        super(app, dataClass);
    }

    @Override
    public void handle(T externalTariffData) {
        final Order order = getOrder(externalTariffData);

        // Nothing changes when the order is unknown locally or the data carries no tariff name.
        if (order != null && !TextUtils.isEmpty(externalTariffData.getTariffName())) {
            // Any stored tariff with this id is removed before a new one is built from the data.
            Tariff.deleteById(externalTariffData.getTariffId());

            order.tariff = Tariff.createTariff((T) externalTariffData);
            order.save();

            TaximeterHelper.startTaximeter(app, app.getTaximeter(), order, order.tariff);
        }
    }

    public Order getOrder(T externalTariffData) {
        return Order.getOrderById(externalTariffData.getOrderId());
    }
}
