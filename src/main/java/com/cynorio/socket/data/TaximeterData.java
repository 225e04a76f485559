package com.cynorio.socket.data;

import java.util.List;

import org.msgpack.annotation.Index;
import org.msgpack.annotation.Message;
import org.msgpack.annotation.Optional;

/**
 * Taximeter state of one order as exchanged with the server: pushed while on route and pulled back
 * to restore the taximeter. time is when the state was taken.
 */
@Message
public class TaximeterData {
    @Index(0) public int orderId;
    /**
     * Whole minutes here, unlike the double in TaximeterStateData.
     */
    @Index(1) public int waitingMinutes;
    @Index(2) public double price;
    @Index(3) public List<TaximeterStatementData> statements;
    @Index(4) @Optional public String time;
}
