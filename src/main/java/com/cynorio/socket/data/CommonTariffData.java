/*
 * Holds one company tariff decoded from a msgpack message, with each field bound to its position
 * by @Index, and serves it through the TariffData view. The getters return the stored fields as
 * they are, with three exceptions: getAlgorithm turns the int id into a Tariff.Algorithm, and the
 * two stepped-price getters give an empty list when their field was absent.
 */
package com.cynorio.socket.data;

import com.cynorio.db.Tariff;

import java.util.ArrayList;
import java.util.List;

import org.msgpack.annotation.Index;
import org.msgpack.annotation.Message;
import org.msgpack.annotation.Optional;

/**
 * A tariff of the company itself; unlike the external tariffs every value comes from the message.
 * The stepped distance and time prices may be absent and then read as empty lists.
 */
@Message
public class CommonTariffData implements TariffData {
    @Index(0) public int tariffId;
    @Index(1) public String name;
    @Index(2) public double minPrice;
    @Index(3) public float minPriceIncludesKms;
    @Index(4) public float minPriceIncludesMinutes;
    @Index(5) public float minPriceIncludesWaitMinutes;
    @Index(6) public float pricePerKm;
    @Index(7) public float pricePerMinute;
    @Index(8) public float pricePerWaitMinute;
    @Index(9) public int idleSpeed;
    @Index(10) public double idleDelay;
    @Index(11) public boolean personal;
    @Index(12) public int startTimeStamp;
    @Index(13) public int endTimeStamp;
    @Index(14) public int minPriceOperation;
    /**
     * Tariff.Algorithm id; an unknown id gives a null algorithm.
     */
    @Index(15) public int algorithm;
    @Index(16) public List<Integer> days;
    @Index(17) public List<Integer> autoTypes;
    @Index(18) public List<TariffExtraData> driverExtras;
    @Index(19) public List<TariffExtraData> carExtras;
    @Index(20) public List<TariffZoneData> zones;
    @Index(21) @Optional public List<DistancePriceData> distancePrices;
    @Index(22) @Optional public List<TimePriceData> timePrices;

    @Override
    public int getTariffId() {
        return tariffId;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Boolean getPersonal() {
        // The primitive field is autoboxed, so this Boolean is never null here.
        return personal;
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
    public double getIdleDelay() {
        return idleDelay;
    }

    @Override
    public int getMinPriceOperation() {
        return minPriceOperation;
    }

    @Override
    public Tariff.Algorithm getAlgorithm() {
        return Tariff.Algorithm.get(algorithm);
    }

    @Override
    public int getStartTiemStamp() {
        return startTimeStamp;
    }

    @Override
    public int getEndTimeStamp() {
        return endTimeStamp;
    }

    @Override
    public List<Integer> getDays() {
        // Returned as stored; unlike the stepped prices, these lists get no empty substitute.
        return days;
    }

    @Override
    public List<Integer> getAutoTypes() {
        return autoTypes;
    }

    @Override
    public List<TariffExtraData> getDriverExtras() {
        return driverExtras;
    }

    @Override
    public List<TariffExtraData> getCarExtras() {
        return carExtras;
    }

    @Override
    public List<TariffZoneData> getZones() {
        return zones;
    }

    @Override
    public List<DistancePriceData> getDistancePrices() {
        // When the field is absent, a new list is built on each call, so a caller gets size 0 and
        // anything it adds is not kept in this object.
        return distancePrices != null ? distancePrices : new ArrayList<DistancePriceData>();
    }

    @Override
    public List<TimePriceData> getTimePrices() {
        // Same absent-field handling as getDistancePrices, applied to the time bands.
        return timePrices != null ? timePrices : new ArrayList<TimePriceData>();
    }
}
