/*
 * Decodes a RbtOrderData value from a MessagePack stream for the msgpack template machinery. A nil
 * in an optional position yields null; otherwise the unpacker decodes the class itself.
 */
package com.cynorio.socket.data.template;

import com.cynorio.socket.data.RbtOrderData;

import java.io.IOException;

import org.msgpack.packer.Packer;
import org.msgpack.template.AbstractTemplate;
import org.msgpack.unpacker.Unpacker;

public class RbtOrderTemplate extends AbstractTemplate<RbtOrderData> {

    @Override
    public RbtOrderData read(Unpacker unpacker, RbtOrderData to, boolean required) throws IOException {
        // For an optional value, a nil item is consumed by trySkipNil so the stream stays aligned,
        // and null is returned.
        if (!required && unpacker.trySkipNil()) {
            return null;
        }

        return unpacker.read(RbtOrderData.class);
    }

    @Override
    public void write(Packer packer, RbtOrderData data, boolean required) throws IOException {
    }
}
