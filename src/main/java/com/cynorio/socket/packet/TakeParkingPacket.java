/*
 * Client packet that asks to take the parking with the given id, sent as an Integer under
 * TAKE_PARKING_PACKET_CODE. It marks itself as requiring a response, unlike the plain id packets.
 */
package com.cynorio.socket.packet;

public class TakeParkingPacket extends ClientPacket<Integer> {

    private int parkingId;

    public TakeParkingPacket(int parkingId) {
        this.parkingId = parkingId;
    }

    @Override
    public Integer getData() {
        return parkingId;
    }

    @Override
    public byte getCode() {
        return PacketCode.TAKE_PARKING_PACKET_CODE;
    }

    @Override
    public boolean isResponseRequired() {
        return true;
    }

}
