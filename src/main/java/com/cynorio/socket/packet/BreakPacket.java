/*
 * Asks the server to start or end a break by sending a single MessagePack boolean under code 0x1C,
 * and expects a response.
 */
package com.cynorio.socket.packet;

public class BreakPacket extends ClientPacket<Boolean> {

    public static final byte FALSE = 0;
    public static final byte TRUE = 1;

    private boolean mBreak;

    public BreakPacket(boolean isBreak) {
        mBreak = isBreak;
    }

    @Override
    public Boolean getData() {
        return mBreak;
    }

    @Override
    public byte getCode() {
        return 0x1C;
    }

    @Override
    public boolean isResponseRequired() {
        return true;
    }

}
