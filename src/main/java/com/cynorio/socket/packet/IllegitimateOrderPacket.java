/*
 * Sends a bodyless 0x32 packet and expects a response.
 */
package com.cynorio.socket.packet;

public class IllegitimateOrderPacket extends ClientPacket {

    @Override
    public byte[] getBody() {
        return new byte[0];
    }

    @Override
    public byte getCode() {
        return 0x32;
    }

    @Override
    public Object getData() {
        return null;
    }

    @Override
    public boolean isResponseRequired() {
        return true;
    }

}
