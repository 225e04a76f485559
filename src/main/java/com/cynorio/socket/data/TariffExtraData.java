package com.cynorio.socket.data;

import org.msgpack.annotation.Index;
import org.msgpack.annotation.Message;

/**
 * Price of one extra under a tariff: a fixed amount and a percent. extraId is the server id of the
 * car or driver extra.
 */
@Message
public class TariffExtraData {
    /**
     * A driver extra or a car extra id, depending on which list holds this entry.
     */
    @Index(0) public int extraId;
    @Index(1) public float price;
    @Index(2) public float percent;
}
