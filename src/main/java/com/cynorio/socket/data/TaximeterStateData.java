package com.cynorio.socket.data;

import java.util.List;

import org.msgpack.annotation.Index;
import org.msgpack.annotation.Message;

/**
 * Taximeter state of an order as reported with the finished order: waiting minutes, the price
 * and the statements.
 */
@Message
public class TaximeterStateData {
    /**
     * A double, so fractions of a minute are kept, unlike TaximeterData.
     */
    @Index(0) public double waitingMinutes;
    @Index(1) public double price;
    @Index(2) public List<TaximeterStatementData> statements;
}
