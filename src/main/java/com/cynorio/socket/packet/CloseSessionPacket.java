package com.cynorio.socket.packet;

/**
 * Asks to close the work session. The answer (code 4) is a result byte.
 * This packet has no body, so the frame is just its size and code (size 1).
 */
public class CloseSessionPacket extends ClientPacket<Void> {

    @Override
    public byte[] getBody() {
        // The body is empty; the code alone carries the request.
        return new byte[0];
    }

    @Override
    public byte getCode() {
        return PacketCode.CLOSE_SESSION_PACKET_CODE;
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
        // The server answers with a result byte, so a response is expected.
        return true;
    }
}
