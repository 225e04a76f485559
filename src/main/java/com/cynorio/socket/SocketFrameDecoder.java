package com.cynorio.socket;

import com.cynorio.socket.packet.ServerPacket;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Cuts the byte stream from the dispatch server into packets. A frame is a 2-byte big-endian size,
 * a 1-byte code and a msgpack body, and the size counts the code byte plus the body, as
 * ClientPacket.toByteArray writes it: a 5-byte body gives size 6 and an 8-byte frame. The bytes of
 * an unfinished frame are kept until a later read completes it.
 */
public class SocketFrameDecoder {

    /**
     * The size is two bytes, so no frame body with its code can exceed 65535 bytes.
     */
    private static final int SIZE_FIELD_LENGTH = 2;
    /**
     * This is only the starting capacity; append grows the buffer when a read needs more.
     */
    private static final int INITIAL_CAPACITY = 4096;

    /**
     * Bytes received and not yet decoded, kept in write mode between calls.
     */
    private ByteBuffer pending = ByteBuffer.allocate(INITIAL_CAPACITY);

    /**
     * Takes all remaining bytes of the buffer and returns the packets they complete, in order; an
     * empty list when no frame is complete yet. A frame with size 0 has no code byte and breaks
     * the stream.
     */
    public synchronized List<ServerPacket> decode(ByteBuffer buffer) throws IOException {
        // Appending first lets a frame split across reads be joined with its earlier bytes.
        append(buffer);

        List<ServerPacket> packets = new ArrayList<>();
        ((Buffer) pending).flip();

        // At least the size field must be present before a frame can be measured.
        while (pending.remaining() >= SIZE_FIELD_LENGTH) {
            ((Buffer) pending).mark();
            // The size is read unsigned, so frames up to 65535 bytes after the size field decode.
            int size = pending.getShort() & 0xFFFF;

            if (size == 0) {
                ((Buffer) pending).clear();
                throw new IOException("Frame without a packet code");
            }

            if (pending.remaining() < size) {
                ((Buffer) pending).reset();
                break;
            }

            byte code = pending.get();
            // The size includes the code byte, so size 1 gives an empty body.
            byte[] body = new byte[size - 1];
            pending.get(body);
            packets.add(new ServerPacket(code, body));
        }

        // Moves undecoded bytes to the front and returns to write mode, as the field requires.
        pending.compact();
        return packets;
    }

    /**
     * Drops the bytes of an unfinished frame; a new connection starts from a clean stream.
     */
    public synchronized void reset() {
        ((Buffer) pending).clear();
    }

    private void append(ByteBuffer buffer) {
        if (pending.remaining() < buffer.remaining()) {
            // At least doubles the capacity. For example, with capacity 4096, 4000 pending and 200
            // incoming, the new size is max(8192, 4200) = 8192.
            ByteBuffer larger = ByteBuffer.allocate(Math.max(pending.capacity() * 2, pending.position() + buffer.remaining()));
            ((Buffer) pending).flip();
            // The flip makes the pending bytes readable, so they are copied before the new ones.
            larger.put(pending);
            pending = larger;
        }
        pending.put(buffer);
    }
}
