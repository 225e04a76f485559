package com.cynorio.socket.data;

import org.msgpack.annotation.Index;
import org.msgpack.annotation.Message;

/**
 * One destination of an order as sent in the order details; parking is the server id of the
 * parking the address lies in.
 */
@Message
public class AddressData {
    @Index(0) public String address;
    @Index(1) public double lat;
    @Index(2) public double lng;
    @Index(3) public int parking;
}
