/*
 * Holds a tariff attached to one order, identified by orderId, decoded from a MessagePack message
 * in which every field after the order id is optional, and presents it both as TariffData and as
 * ExternalTariffData. Prices and idle values come straight from the fields. Days, car types,
 * extras, zones and stepped prices have no counterpart in the message and are returned as fresh
 * empty lists. The name is exposed by both getName and getTariffName, which read the same field.
 */
package com.cynorio.socket.data;

import com.cynorio.db.Tariff;

import java.util.ArrayList;
import java.util.List;

import org.msgpack.annotation.Index;
import org.msgpack.annotation.Message;
import org.msgpack.annotation.Optional;

@Message
public class ExchangerTariffData implements TariffData, ExternalTariffData {
    @Index(0)
    public int orderId;

    /**
     * Absent optional fields keep Java defaults, null for tariffName and 0 for numbers, so a
     * message holding only orderId yields a tariff whose prices are all 0.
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
    public float middleAddressCharge;

    @Index(10)
    @Optional
    public int idleSpeed;

    @Index(11)
    @Optional
    public int idleDelay;

    @Index(12)
    @Optional
    public int calcAlgo;

    @Index(13)
    @Optional
    public int minPriceOperation;

    @Index(14)
    @Optional
    public int calculationMethod;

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
        // A new empty list is built on each call, so a caller may add to it without affecting
        // later calls or this object.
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
    public int getMinPriceOperation() {
        return minPriceOperation;
    }

    @Override
    public double getIdleDelay() {
        // The int idleDelay widens to double; for example, 30 is returned as 30.0.
        return idleDelay;
    }

    @Override
    public Tariff.Algorithm getAlgorithm() {
        // calcAlgo is mapped to an algorithm by Tariff.Algorithm.get; when the field is absent, 0
        // is passed.
        return Tariff.Algorithm.get(calcAlgo);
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
        // A fixed id of -300 rather than a message value; MultiTaxiTariffData returns -400, so the
        // two kinds get distinct ids.
        return -300;
    }
}
