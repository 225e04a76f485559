/*
 * Decodes a ParkingQueueData value from a MessagePack stream for the msgpack template machinery. A
 * nil in an optional position yields null; otherwise the unpacker decodes the class itself.
 */
package com.cynorio.socket.data.template;

import com.cynorio.socket.data.ParkingQueueData;

import java.io.IOException;

import org.msgpack.packer.Packer;
import org.msgpack.template.AbstractTemplate;
import org.msgpack.unpacker.Unpacker;

public class ParkingQueueTemplate extends AbstractTemplate<ParkingQueueData> {

    @Override
    public ParkingQueueData read(Unpacker unpacker, ParkingQueueData to, boolean required) throws IOException {
        // For an optional value, a nil item is consumed by trySkipNil so the stream stays aligned,
        // and null is returned in its place.
        if (!required && unpacker.trySkipNil()) {
            return null;
        }

        return unpacker.read(ParkingQueueData.class);
    }

    @Override
    public void write(Packer packer, ParkingQueueData data, boolean required) throws IOException {
    }
}
