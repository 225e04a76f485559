package com.cynorio.socket.packet;

/**
 * Asks to open the work session. The answer (code 3) carries the result and the car type of the
 * session.
 * This packet has no body, so the frame is just its size and code (size 1).
 */
public class OpenSessionPacket extends ClientPacket<Void> {

    @Override
    public byte[] getBody() {
        // An empty array, so the frame carries only its size and code.
        return new byte[0];
    }

    @Override
    public byte getCode() {
        return PacketCode.OPEN_SESSION_PACKET_CODE;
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
        // The server answers with code 3, carrying the result and the session's car type.
        return true;
    }
}
