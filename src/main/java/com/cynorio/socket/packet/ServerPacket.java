/*
 * Holds an incoming packet as a code byte plus a raw body and can frame it back into bytes. The
 * no-argument constructor leaves code at 0 and body null, and toByteArray then fails on the body
 * length.
 */
package com.cynorio.socket.packet;

import com.cynorio.socket.Packet;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

public class ServerPacket implements Packet {

    private byte code;
    private byte[] body;

    public ServerPacket() {

    }

    public ServerPacket(byte code, byte[] body) {
        this.code = code;
        this.body = body;
    }

    @Override
    public byte[] toByteArray() throws IOException {
        // The length counts the whole frame: 2 bytes for the length itself, 1 code byte and the
        // body, so a 10-byte body gives 13. Bodies above 32764 bytes wrap when cast to short.
        short bodyLength = (short) (getBody().length + 3);
        ByteBuffer byteBuffer = ByteBuffer.allocate(bodyLength);
        // ByteBuffer writes in big-endian order by default, so the high byte of the length comes
        // first.
        byteBuffer.putShort(bodyLength);
        byteBuffer.put(getCode());
        byteBuffer.put(getBody());
        ((Buffer) byteBuffer).flip();

        // The buffer was allocated to the exact frame length, so the backing array is the complete
        // frame.
        return byteBuffer.array();
    }

    public byte[] getBody() {
        return body;
    }

    public byte getCode() {
        return code;
    }

    @Override
    public String toString() {
        return "ServerPacket{" +
                "code=" + code +
                ", body=" + body +
                '}';
    }

}
