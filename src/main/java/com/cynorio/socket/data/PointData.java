package com.cynorio.socket.data;

import org.msgpack.annotation.Index;
import org.msgpack.annotation.Message;

/**
 * One vertex of a zone border.
 */
@Message
public class PointData {
    /**
     * Latitude comes before longitude in the wire order.
     */
    @Index(0) public double lat;
    @Index(1) public double lng;
}
