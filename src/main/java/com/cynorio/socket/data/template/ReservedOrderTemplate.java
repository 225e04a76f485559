/*
 * Decodes a ReservedOrderData value from a MessagePack stream for the msgpack template machinery.
 * A nil in an optional position yields null; otherwise decoding goes to the unpacker's own
 * handling for the class.
 */
package com.cynorio.socket.data.template;

import com.cynorio.socket.data.ReservedOrderData;

import java.io.IOException;

import org.msgpack.packer.Packer;
import org.msgpack.template.AbstractTemplate;
import org.msgpack.unpacker.Unpacker;

public class ReservedOrderTemplate extends AbstractTemplate<ReservedOrderData> {

    @Override
    public ReservedOrderData read(Unpacker unpacker, ReservedOrderData to, boolean required) throws IOException {
        // For an optional value, a nil item is consumed by trySkipNil so the stream stays aligned,
        // and null is returned.
        if (!required && unpacker.trySkipNil()) {
            return null;
        }

        return unpacker.read(ReservedOrderData.class);
    }

    @Override
    public void write(Packer packer, ReservedOrderData data, boolean required) throws IOException {
    }
}
