/*
 * Client packet that reports whether the driver is in danger, as a single byte YES (1) or NO (0),
 * under SOS_PACKET_CODE.
 */
package com.cynorio.socket.packet;

public class SosPacket extends ClientPacket<Byte> {

    public static final byte NO = 0;
    public static final byte YES = 1;
    private boolean isInDanger;

    public SosPacket(boolean isInDanger) {
        this.isInDanger = isInDanger;
    }

    @Override
    public Byte getData() {
        return (byte) (isInDanger ? YES : NO);
    }

    @Override
    public byte getCode() {
        return PacketCode.SOS_PACKET_CODE;
    }

}
