package com.cynorio.socket.data;

import org.msgpack.annotation.Index;
import org.msgpack.annotation.Message;

/**
 * Running totals of the taximeter at the end of one statement, that is one stretch under one
 * tariff and zone. Distances in metres, times in seconds; tariff and tariffZone are server ids,
 * -1 when there is none.
 */
@Message
public class TaximeterStatementData {
    /**
     * Running totals, not deltas: a 2 km stretch after 5 km reads 7000.
     */
    @Index(0) public int distance;
    @Index(1) public int paidDistance;
    @Index(2) public int time;
    @Index(3) public int paidTime;
    @Index(4) public int tariff;
    @Index(5) public int tariffZone;
}
