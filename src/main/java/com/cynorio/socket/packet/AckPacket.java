package com.cynorio.socket.packet;

/**
 * Acknowledgement that keeps a quiet connection alive; the server answers with its own.
 * This packet has no body, so the frame is just its size and code (size 1).
 */
public class AckPacket extends ClientPacket<Void> {

    @Override
    public byte[] getBody() {
        // The body is empty, so getData is never serialized.
        return new byte[0];
    }

    @Override
    public byte getCode() {
        return PacketCode.ACK_PACKET_CODE;
    }

    /**
     * Never called here, because getBody is overridden.
     */
    @Override
    public Void getData() {
        return null;
    }
}
