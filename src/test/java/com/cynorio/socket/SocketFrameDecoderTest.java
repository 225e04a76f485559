/*
 * Feeds SocketFrameDecoder byte buffers cut the way socket reads may cut them, and checks the
 * server packets it returns. The decoder keeps an unfinished frame between decode calls and
 * returns only the frames completed so far. The tests therefore call decode repeatedly on one
 * instance and check each call's list, and reset clears the kept state. Frames are built with the
 * same layout that the client test uses.
 */
package com.cynorio.socket;

import com.cynorio.socket.packet.ClientPacket;
import com.cynorio.socket.packet.ServerPacket;

import org.junit.Test;
import org.msgpack.MessagePack;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Server frames cut from the byte stream as the client reads it: size (code byte plus body, as
 * ClientPacket writes it), code, msgpack body.
 */
public class SocketFrameDecoderTest {

    /**
     * One decoder per test instance; its buffered partial frame carries over from one decode call
     * to the next.
     */
    private final SocketFrameDecoder decoder = new SocketFrameDecoder();

    @Test
    public void frameSplitOverReadsIsDecodedOnceComplete() throws Exception {
        byte[] body = new MessagePack().write("Parking 5 is free");
        // Size field, then code 20, then the msgpack string body.
        byte[] frame = frame((byte) 20, body);

        // One byte, half the size field, so nothing can be decoded; ByteBuffer.wrap(array, offset,
        // length) spans bytes offset to offset+length-1, here byte 0 only.
        assertTrue(decoder.decode(ByteBuffer.wrap(frame, 0, 1)).isEmpty());
        // Bytes 1 to 4 finish the size, give the code and start the body, which is still no whole
        // frame.
        assertTrue(decoder.decode(ByteBuffer.wrap(frame, 1, 4)).isEmpty());
        // The rest completes the frame, so this call returns it.
        List<ServerPacket> packets = decoder.decode(ByteBuffer.wrap(frame, 5, frame.length - 5));

        assertEquals(1, packets.size());
        assertEquals(20, packets.get(0).getCode());
        assertEquals("Parking 5 is free", new MessagePack().read(packets.get(0).getBody(), String.class));
    }

    @Test
    public void severalFramesInOneReadComeOutInOrder() throws Exception {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        stream.write(frame((byte) 12, new MessagePack().write(1001)));
        stream.write(frame((byte) 29, new byte[0]));
        stream.write(frame((byte) 12, new MessagePack().write(1002)));
        // The fourth frame's first three bytes are exactly its size field and code; its body is
        // left for the next call.
        byte[] next = frame((byte) 46, new MessagePack().write(7));
        // the read ends inside the fourth frame
        stream.write(next, 0, 3);

        // All three complete frames come out in order, while the three trailing bytes stay
        // buffered.
        List<ServerPacket> packets = decoder.decode(ByteBuffer.wrap(stream.toByteArray()));

        assertEquals(3, packets.size());
        assertEquals(12, packets.get(0).getCode());
        assertEquals(1001, (int) new MessagePack().read(packets.get(0).getBody(), Integer.class));
        assertEquals(29, packets.get(1).getCode());
        assertEquals(12, packets.get(2).getCode());
        assertEquals(1002, (int) new MessagePack().read(packets.get(2).getBody(), Integer.class));

        // The body bytes complete the fourth frame from the buffered header.
        packets = decoder.decode(ByteBuffer.wrap(next, 3, next.length - 3));
        assertEquals(1, packets.size());
        assertEquals(46, packets.get(0).getCode());
    }

    @Test
    public void frameWithEmptyBodyGivesEmptyBody() throws Exception {
        // Size 1 covers only the code byte 29, so the body is an empty array rather than null.
        List<ServerPacket> packets = decoder.decode(ByteBuffer.wrap(new byte[]{0, 1, 29}));

        assertEquals(1, packets.size());
        assertEquals(29, packets.get(0).getCode());
        assertEquals(0, packets.get(0).getBody().length);
    }

    @Test
    public void lengthFieldIsTheOneClientPacketWrites() throws Exception {
        ClientPacket<String> packet = new ClientPacket<String>() {
            @Override
            public byte getCode() {
                return 20;
            }

            @Override
            public String getData() {
                return "Need a break";
            }
        };

        // Output of ClientPacket.toByteArray decodes to the same code and body, so both sides read
        // the size field the same way.
        List<ServerPacket> packets = decoder.decode(ByteBuffer.wrap(packet.toByteArray()));

        assertEquals(1, packets.size());
        assertEquals(20, packets.get(0).getCode());
        assertArrayEquals(packet.getBody(), packets.get(0).getBody());
    }

    @Test
    public void largeFrameSpanningManyReads() throws Exception {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 3000; i++) {
            text.append("street ").append(i).append(", ");
        }
        // The text is 37,890 characters, so the size field goes past 32767; the (short) cast in
        // frame stores a negative value, and the decoder must read the field as unsigned.
        byte[] frame = frame((byte) 7, new MessagePack().write(text.toString()));

        List<ServerPacket> packets = null;
        // Fed in 1000-byte slices with a shorter last one; only the final call's list is kept, and
        // it must hold the finished frame.
        for (int offset = 0; offset < frame.length; offset += 1000) {
            packets = decoder.decode(ByteBuffer.wrap(frame, offset, Math.min(1000, frame.length - offset)));
        }

        assertEquals(1, packets.size());
        assertEquals(text.toString(), new MessagePack().read(packets.get(0).getBody(), String.class));
    }

    @Test
    public void resetDropsAnUnfinishedFrame() throws Exception {
        byte[] frame = frame((byte) 12, new MessagePack().write(1001));
        // Leaves the size and code of frame 12 buffered, with its body still missing.
        decoder.decode(ByteBuffer.wrap(frame, 0, 3));

        // Without reset, the next bytes would be read as the missing body of frame 12.
        decoder.reset();
        List<ServerPacket> packets = decoder.decode(ByteBuffer.wrap(frame((byte) 29, new byte[0])));

        assertEquals(1, packets.size());
        assertEquals(29, packets.get(0).getCode());
    }

    /**
     * Same layout as in SocketClientTest: the size counts code plus body, big-endian.
     */
    private static byte[] frame(byte code, byte[] body) {
        ByteBuffer buffer = ByteBuffer.allocate(body.length + 3);
        buffer.putShort((short) (body.length + 1));
        buffer.put(code);
        buffer.put(body);
        return buffer.array();
    }
}
