package com.cynorio.socket.data;

import com.cynorio.db.Tariff;

import java.util.List;

/**
 * Common view over the tariffs of the different order sources, read by Tariff.createTariff.
 * Prices are in the app currency, distances in kilometres, times in minutes, and the time stamps
 * are minutes from midnight.
 */
public interface TariffData {
    int getTariffId();

    String getName();

    /**
     * Boxed, so an implementation may return null.
     */
    Boolean getPersonal();

    double getMinPrice();

    float getMinPriceIncludesKms();

    float getMinPriceIncludesMinutes();

    float getMinPriceIncludesWaitMinutes();

    float getPricePerKm();

    float getPricePerMinute();

    float getPricePerWaitMinute();

    int getIdleSpeed();

    /**
     * In minutes; the local tariff keeps it in seconds.
     */
    double getIdleDelay();

    /**
     * One of the Tariff.MIN_PRICE_OPERATION constants.
     */
    int getMinPriceOperation();

    /**
     * May be null; CommonTariffData returns null for an unknown id.
     */
    Tariff.Algorithm getAlgorithm();

    /**
     * The name keeps the spelling of its callers.
     */
    int getStartTiemStamp();

    /**
     * Minutes from midnight like the start, so 22:30 is 1350.
     */
    int getEndTimeStamp();

    /**
     * Week days the tariff applies on, 1 to 7.
     */
    List<Integer> getDays();

    /**
     * Server ids of the car types the tariff applies to.
     */
    List<Integer> getAutoTypes();

    List<TariffExtraData> getDriverExtras();

    List<TariffExtraData> getCarExtras();

    List<TariffZoneData> getZones();

    /**
     * CommonTariffData gives an empty list, never null, when the field is absent.
     */
    List<DistancePriceData> getDistancePrices();

    List<TimePriceData> getTimePrices();
}
