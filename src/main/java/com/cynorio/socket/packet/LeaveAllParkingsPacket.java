package com.cynorio.socket.packet;

/**
 * Asks to take the driver off every parking queue. The answer (code 22) is a result byte.
 * This packet has no body, so the frame is just its size and code (size 1).
 */
public class LeaveAllParkingsPacket extends ClientPacket<Void> {

    @Override
    public byte[] getBody() {
        // An empty array, so the frame carries only its size and code.
        return new byte[0];
    }

    @Override
    public byte getCode() {
        return PacketCode.LEAVE_ALL_PARKINGS_PACKET_CODE;
    }

    /**
     * Never called here, because getBody is overridden.
     */
    @Override
    public Void getData() {
        return null;
    }

    @Override
    public boolean isResponseRequired() {
        // The server answers this packet with a result byte under code 22.
        return true;
    }
}
