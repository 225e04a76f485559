/*
 * Base of the client's outgoing packets: each frame is a two-byte length, the subclass's code
 * byte, then its getData value encoded with MessagePack.
 */
package com.cynorio.socket.packet;

import com.cynorio.socket.Packet;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

import org.msgpack.MessagePack;

public abstract class ClientPacket<T> implements Packet {

    @Override
    public byte[] toByteArray() throws IOException {
        // The length counts the code byte plus the body, so a 5-byte body gives size 6 and an
        // 8-byte buffer; ByteBuffer writes it big-endian, and the body must stay under 32767 bytes
        // to fit a short.
        short size = (short) (getBody().length + 1); // 1 byte for type field

        ByteBuffer buffer = ByteBuffer.allocate(size + 2); // 2 bytes for size field

        buffer.putShort(size);
        buffer.put(getCode());
        buffer.put(getBody());

        ((Buffer) buffer).flip();
        return buffer.array();
    }

    public byte[] getBody() throws IOException {
        MessagePack msgpack = new MessagePack();
        return msgpack.write(getData());
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName();
    }

    public boolean isResponseRequired() {
        return false;
    }

    public abstract byte getCode();

    public abstract T getData();

    public void onWrite() {
        // Can be implemented in subclasses
    }

}
