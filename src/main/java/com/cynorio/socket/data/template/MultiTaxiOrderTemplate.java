/*
 * Decodes a MultiTaxiOrderData value from a MessagePack stream for the msgpack template machinery.
 * A nil in an optional position yields null; otherwise decoding goes to the unpacker's own
 * handling for the class.
 */
package com.cynorio.socket.data.template;

import com.cynorio.socket.data.MultiTaxiOrderData;

import java.io.IOException;

import org.msgpack.packer.Packer;
import org.msgpack.template.AbstractTemplate;
import org.msgpack.unpacker.Unpacker;

public class MultiTaxiOrderTemplate extends AbstractTemplate<MultiTaxiOrderData> {

    @Override
    public MultiTaxiOrderData read(Unpacker unpacker, MultiTaxiOrderData to, boolean required) throws IOException {
        // For an optional value, a nil item is consumed by trySkipNil so the stream stays aligned,
        // and null is returned in its place.
        if (!required && unpacker.trySkipNil()) {
            return null;
        }

        return unpacker.read(MultiTaxiOrderData.class);
    }

    @Override
    public void write(Packer packer, MultiTaxiOrderData data, boolean required) throws IOException {
    }
}
