/*
 * Carries a tariff for one order received as a MessagePack array and adapts it to TariffData and
 * ExternalTariffData. It mirrors RbtTariffData but stops at index 11, with no countryside start
 * charge, and reports a fixed id of -100. Only orderId is required; the @Optional fields keep Java
 * defaults when the message is shorter. Interface parts the message does not carry answer with
 * constants: not personal, TIME_OR_DISTANCE algorithm, min-price operation 1, zero idle delay and
 * timestamps, and fresh empty lists.
 */
package com.cynorio.socket.data;

import com.cynorio.db.Tariff;

import java.util.ArrayList;
import java.util.List;

import org.msgpack.annotation.Index;
import org.msgpack.annotation.Message;
import org.msgpack.annotation.Optional;

@Message
public class UpUpTariffData implements TariffData, ExternalTariffData {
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

    @Override
    public int getTariffId() {
        // The same value for every instance, distinct from the -200 returned by RbtTariffData.
        return -100;
    }

    @Override
    public String getName() {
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
        // A new empty list on each call; nothing a caller adds to it is kept.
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

        // Only a positive zone id yields a zone, so the default 0 when index 11 is missing gives
        // an empty list. startCharge is not assigned here and keeps whatever TariffZoneData starts
        // with. For example, zone 5 with countrySidePricePerKm 2.0 gives one zone with pricePerKm
        // 2.0 and zoneId 5.
        if (countrySideZone > 0) {
            TariffZoneData tariffZoneData = new TariffZoneData();
            tariffZoneData.pricePerKm = countrySidePricePerKm;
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
