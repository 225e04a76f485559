/*
 * Requests a driver's location by sending the driver id alone as a MessagePack integer under code
 * 0x1B.
 */
package com.cynorio.socket.packet;

public class GetDriverLocationPacket extends ClientPacket<Integer> {

    private int driverId;

    public GetDriverLocationPacket(int driverId) {
        this.driverId = driverId;
    }

    @Override
    public Integer getData() {
        return driverId;
    }

    @Override
    public byte getCode() {
        return 0x1B;
    }

}
