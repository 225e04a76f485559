/*
 * Carries a tariff for one order received as a MessagePack array and adapts it to TariffData and
 * ExternalTariffData. Only orderId at index 0 is required; every other field is @Optional, so a
 * short message leaves the rest at Java defaults: null name, zero prices and zero zone. Interface
 * parts the message does not carry answer with constants: a fixed id of -200, not personal,
 * TIME_OR_DISTANCE algorithm, min-price operation 1, zero idle delay and timestamps, and a fresh
 * empty list for every list getter. The three countryside fields are not exposed directly but
 * folded into a single zone by getZones.
 */
package com.cynorio.socket.data;

import com.cynorio.db.Tariff;

import java.util.ArrayList;
import java.util.List;

import org.msgpack.annotation.Index;
import org.msgpack.annotation.Message;
import org.msgpack.annotation.Optional;

@Message
public class RbtTariffData implements TariffData, ExternalTariffData {
    @Index(0) public int orderId;
    @Optional @Index(1) public String tariffName;
    @Optional @Index(2) public double minPrice;
    @Optional @Index(3) public float minPriceIncludesKms;
    @Optional @Index(4) public float minPriceIncludesMinutes;
    @Optional @Index(5) public float minPriceIncludesWaitMinutes;
    @Optional @Index(6) public float pricePerKm;
    @Optional @Index(7) public float pricePerMinute;
    @Optional @Index(8) public float pricePerWaitMinute;
    @Optional @Index(9) public int idleSpeed;
    @Optional @Index(10) public float countrySidePricePerKm;
    @Optional @Index(11) public int countrySideZone;
    @Optional @Index(12) public float countrySideStartCharge;

    @Override
    public int getTariffId() {
        // The same value for every instance, and different from the -100 returned by
        // UpUpTariffData.
        return -200;
    }

    @Override
    public String getName() {
        // getName and getTariffName both return tariffName, so either is null when index 1 was
        // absent.
        return tariffName;
    }

    @Override
    public String getTariffName() {
        return tariffName;
    }

    @Override
    public Boolean getPersonal() {
        return false;
    }

    @Override
    public List<Integer> getDays() {
        // A new list on each call, so anything a caller adds to it is not kept by this object.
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
    public List<DistancePriceData> getDistancePrices() {
        return new ArrayList<>();
    }

    @Override
    public List<TimePriceData> getTimePrices() {
        return new ArrayList<>();
    }

    @Override
    public Tariff.Algorithm getAlgorithm() {
        return Tariff.Algorithm.TIME_OR_DISTANCE;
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
    public double getIdleDelay() {
        return 0;
    }

    @Override
    public int getIdleSpeed() {
        return idleSpeed;
    }

    @Override
    public List<TariffZoneData> getZones() {
        List<TariffZoneData> tariffZoneDataList = new ArrayList<>();

        // A zone is built only for a positive zone id, so 0 (the default when index 11 is missing)
        // or a negative value yields an empty list. For example, countrySideZone 3 with
        // countrySidePricePerKm 1.5 and countrySideStartCharge 10 gives one zone holding those
        // three values.
        if (countrySideZone > 0) {
            TariffZoneData tariffZoneData = new TariffZoneData();
            tariffZoneData.pricePerKm = countrySidePricePerKm;
            tariffZoneData.startCharge = countrySideStartCharge;
            tariffZoneData.zoneId = countrySideZone;
            tariffZoneDataList.add(tariffZoneData);
        }
        return tariffZoneDataList;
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
    public int getOrderId() {
        return orderId;
    }

    @Override
    public int getMinPriceOperation() {
        return 1;
    }
    
    @Override
    public int getStartTiemStamp() {
        return 0;
    }

    @Override
    public int getEndTimeStamp() {
        return 0;
    }
}
