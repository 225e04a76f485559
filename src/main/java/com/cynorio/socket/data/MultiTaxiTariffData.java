/*
 * Holds a tariff tied to one order, decoded from a MessagePack message in which every field after
 * orderId is optional, and presents it as TariffData and ExternalTariffData. It mirrors
 * ExchangerTariffData, but idle delay, minimum-price operation and algorithm are not read from the
 * message; they are fixed at 0, 1 and TIME_OR_DISTANCE. List-valued parts are fresh empty lists on
 * each call.
 */
package com.cynorio.socket.data;

import com.cynorio.db.Tariff;

import java.util.ArrayList;
import java.util.List;

import org.msgpack.annotation.Index;
import org.msgpack.annotation.Message;
import org.msgpack.annotation.Optional;

@Message
public class MultiTaxiTariffData implements TariffData, ExternalTariffData {
    @Index(0)
    public int orderId;

    /**
     * Absent optional fields keep Java defaults, null for the name and 0 for numbers, so the price
     * getters then report 0.
     */
    @Index(1)
    @Optional
    public String tariffName;

    @Index(2)
    @Optional
    public double minPrice;

    @Index(3)
    @Optional
    public float minPriceIncludesKms;

    @Index(4)
    @Optional
    public float minPriceIncludesMinutes;

    @Index(5)
    @Optional
    public float minPriceIncludesWaitMinutes;

    @Index(6)
    @Optional
    public float pricePerKm;

    @Index(7)
    @Optional
    public float pricePerMinute;

    @Index(8)
    @Optional
    public float pricePerWaitMinute;

    @Index(9)
    @Optional
    public int idleSpeed;

    @Index(10)
    @Optional
    public float countrySidePricePerKm;

    @Index(11)
    @Optional
    public int countrySideZone;

    @Override
    public String getName() {
        return tariffName;
    }

    @Override
    public Boolean getPersonal() {
        // A tariff from this message is never reported as personal.
        return false;
    }

    @Override
    public double getMinPrice() {
        return minPrice;
    }

    @Override
    public float getMinPriceIncludesKms() {
        return minPriceIncludesKms;
    }

    @Override
    public float getMinPriceIncludesMinutes() {
        return minPriceIncludesMinutes;
    }

    @Override
    public float getMinPriceIncludesWaitMinutes() {
        return minPriceIncludesWaitMinutes;
    }

    @Override
    public float getPricePerKm() {
        return pricePerKm;
    }

    @Override
    public float getPricePerMinute() {
        return pricePerMinute;
    }

    @Override
    public float getPricePerWaitMinute() {
        return pricePerWaitMinute;
    }

    @Override
    public int getIdleSpeed() {
        return idleSpeed;
    }

    @Override
    public List<Integer> getDays() {
        return new ArrayList<>();
    }

    @Override
    public List<Integer> getAutoTypes() {
        return new ArrayList<>();
    }

    @Override
    public List<TariffExtraData> getDriverExtras() {
        return new ArrayList<>();
    }

    @Override
    public List<TariffExtraData> getCarExtras() {
        return new ArrayList<>();
    }

    @Override
    public List<TariffZoneData> getZones() {
        return new ArrayList<>();
    }

    @Override
    public double getIdleDelay() {
        // Idle delay is fixed at 0 here, whatever the message holds.
        return 0;
    }

    @Override
    public int getMinPriceOperation() {
        // The minimum-price operation is fixed at 1 rather than read from a field.
        return 1;
    }

    @Override
    public Tariff.Algorithm getAlgorithm() {
        // The algorithm is always TIME_OR_DISTANCE, because the message has no field for it.
        return Tariff.Algorithm.TIME_OR_DISTANCE;
    }

    @Override
    public List<DistancePriceData> getDistancePrices() {
        return new ArrayList<>();
    }

    @Override
    public List<TimePriceData> getTimePrices() {
        return new ArrayList<>();
    }

    @Override
    public String getTariffName() {
        return tariffName;
    }

    @Override
    public int getOrderId() {
        return orderId;
    }

    @Override
    public int getEndTimeStamp() {
        // No validity period comes with this tariff, so both timestamps are 0.
        return 0;
    }

    @Override
    public int getStartTiemStamp() {
        return 0;
    }

    @Override
    public int getTariffId() {
        // A fixed id of -400, distinct from the -300 that ExchangerTariffData returns.
        return -400;
    }
}
