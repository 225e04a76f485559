package com.cynorio.socket;

import com.cynorio.socket.packet.AbstractAcceptOrderPacket;
import com.cynorio.socket.packet.AcceptOrderPacket;
import com.cynorio.socket.packet.CancelOrderPacket;
import com.cynorio.socket.packet.LeaveAllParkingsPacket;
import com.cynorio.socket.packet.PacketCode;
import com.cynorio.socket.packet.TakeParkingPacket;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;

/**
 * Frames of client packets as they go to the server: a big-endian size that counts the code byte
 * and the body, the code, then the msgpack body.
 */
public class ClientPacketFrameTest {

    static {
        // The app runs on Android, where msgpack builds its templates by reflection; on the JVM
        // its code generation is taken instead unless this is set.
        System.setProperty("msgpack.dynamic-codegen.enabled", "false");
    }

    /**
     * Size 2 = the code byte plus one body byte.
     */
    @Test
    public void integerBodyFollowsSizeAndCode() throws Exception {
        // msgpack writes 5 as the single byte 0x05
        assertArrayEquals(new byte[]{0x00, 0x02, PacketCode.TAKE_PARKING_PACKET_CODE, 0x05},
                new TakeParkingPacket(5).toByteArray());
    }

    /**
     * Size 6 = the code byte plus five body bytes.
     */
    @Test
    public void messageBodyIsAnArrayInIndexOrder() throws Exception {
        // [1234, -1]: fixarray of 2, uint16 1234, negative fixint -1
        assertArrayEquals(new byte[]{0x00, 0x06, 0x11, (byte) 0x92, (byte) 0xcd, 0x04, (byte) 0xd2, (byte) 0xff},
                new CancelOrderPacket(1234, CancelOrderPacket.REASON_DRIVER_REJECT).toByteArray());
    }

    /**
     * getConstructor needs an exact match, so the packet must declare a constructor taking boxed
     * Integer parameters. A constructor taking int is not found.
     */
    @Test
    public void acceptPacketBuiltAsTheAcceptScreenBuildsIt() throws Exception {
        // The accept screen makes the packet by reflection from the order source's class.
        AbstractAcceptOrderPacket packet = AcceptOrderPacket.class
                .getConstructor(Integer.class, Integer.class)
                .newInstance(1234, 15);

        // [1234, 15]: fixarray of 2, uint16 1234, positive fixint 15. Size 6 counts the code 0x0B
        // and five body bytes.
        assertArrayEquals(new byte[]{0x00, 0x06, 0x0B, (byte) 0x92, (byte) 0xcd, 0x04, (byte) 0xd2, 0x0f},
                packet.toByteArray());
    }

    @Test
    public void packetWithoutBodyIsSizeAndCodeOnly() throws Exception {
        // Size 1: the code byte alone, with no body byte at all, not even a msgpack nil.
        assertArrayEquals(new byte[]{0x00, 0x01, PacketCode.LEAVE_ALL_PARKINGS_PACKET_CODE},
                new LeaveAllParkingsPacket().toByteArray());
    }
}
