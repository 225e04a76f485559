package com.cynorio.socket.data;

import java.util.List;

import org.msgpack.annotation.Index;
import org.msgpack.annotation.Message;

/**
 * Queue of one parking: the driver ids in order, first in line first.
 */
@Message
public class ParkingQueueData {
    @Index(0) public int parkingId;
    /**
     * Element 0 is first in line; an empty list is an empty queue.
     */
    @Index(1) public List<Integer> queue;
}
