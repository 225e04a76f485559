package com.cynorio.socket.data;

/**
 * Tariff sent for one order from an outside source (UpUp, Rbt, MultiTaxi, exchange). It is
 * stored like any tariff, so it is a TariffData too.
 */
public interface ExternalTariffData extends TariffData {
    /**
     * Ties the tariff to the single order it was sent for.
     */
    int getOrderId();

    String getTariffName();
}
