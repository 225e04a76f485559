/*
 * Sends new car and driver extras for an order under code 0x4B; the packet serializes itself as an
 * array of order id and two id lists.
 */
package com.cynorio.socket.packet;

import java.util.ArrayList;

import org.msgpack.annotation.Index;
import org.msgpack.annotation.Message;
import org.msgpack.annotation.Optional;

@Message
public class EditOrderExtrasPacket extends ClientPacket<EditOrderExtrasPacket> {

    @Index(0)
    public int orderId;

    /**
     * Both lists are marked optional, so either may be null.
     */
    @Optional
    @Index(1)
    public ArrayList<Integer> carExtras;

    @Optional
    @Index(2)
    public ArrayList<Integer> driverExtras;

    public EditOrderExtrasPacket(int orderId, ArrayList<Integer> carExtras, ArrayList<Integer> driverExtras) {
        this.orderId = orderId;
        this.carExtras = carExtras;
        this.driverExtras = driverExtras;
    }

    @Override
    public byte getCode() {
        return 0x4B;
    }

    @Override
    public EditOrderExtrasPacket getData() {
        return this;
    }
}
