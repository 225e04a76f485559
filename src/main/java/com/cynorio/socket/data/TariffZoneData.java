package com.cynorio.socket.data;

import org.msgpack.annotation.Index;
import org.msgpack.annotation.Message;

/**
 * Prices a tariff applies inside one zone and the charges for entering, leaving and starting in
 * it. Fields not sent stay 0.
 */
@Message
public class TariffZoneData {
    /**
     * The zone these prices apply in, matching a ZoneData id.
     */
    @Index(0) public int zoneId;
    @Index(1) public float pricePerKm;
    @Index(2) public float pricePerMinute;
    @Index(3) public float startCharge;
    @Index(4) public float endCharge;
    @Index(5) public float charge;
}
