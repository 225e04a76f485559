package com.cynorio.taximeter;

import com.cynorio.db.Tariff;
import com.cynorio.db.TariffZone;

/**
 * Screens showing the taximeter; every call arrives on the main thread.
 */
public interface TaximeterUpdateListener {

    /**
     * Sent on each timer tick and on start, stop, pause and reset.
     */
    void onTaximeterUpdate(Taximeter taximeter);

    /**
     * Called when the taximeter switches to another tariff.
     */
    void onTariffChanged(Tariff tariff);

    /**
     * Called when the tariff zone changes.
     */
    void onTariffZoneChanged(TariffZone tariffZone);

    /**
     * One of the Taximeter.Status values.
     */
    void onStatusChanged(int status);

    void onIdleChanged(boolean idle);
}
