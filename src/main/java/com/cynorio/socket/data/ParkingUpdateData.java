package com.cynorio.socket.data;

import org.msgpack.annotation.Index;
import org.msgpack.annotation.Message;

/**
 * One change of a parking queue. A driver id of 0 or above adds the driver at position (or at the
 * end when position is negative); a negative driver id removes that driver.
 */
@Message
public class ParkingUpdateData {
    @Index(0) public int parkingId;
    /**
     * A driverId of 0 counts as an add, not a removal.
     */
    @Index(1) public int driverId;
    @Index(2) public int position;
}
