package com.cynorio.socket.data;

import org.msgpack.annotation.Index;
import org.msgpack.annotation.Message;

/**
 * One distance band of a tariff: from and to in kilometres, a price per kilometre and a fixed
 * price for the band.
 */
@Message
public class DistancePriceData {
    @Index(0) public float pricePerKm;
    /**
     * The price comes first in the wire order, before the band bounds.
     */
    @Index(1) public float fromKm;
    @Index(2) public float toKm;
    @Index(3) public float fixedPrice;
}
