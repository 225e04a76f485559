/*
 * Decodes an UpUpOrderData value from a MessagePack stream for the msgpack template machinery. A
 * nil in an optional position yields null; otherwise the unpacker decodes the class itself.
 */
package com.cynorio.socket.data.template;

import com.cynorio.socket.data.UpUpOrderData;

import java.io.IOException;

import org.msgpack.packer.Packer;
import org.msgpack.template.AbstractTemplate;
import org.msgpack.unpacker.Unpacker;

public class UpUpOrderTemplate extends AbstractTemplate<UpUpOrderData> {

    @Override
    public UpUpOrderData read(Unpacker unpacker, UpUpOrderData to, boolean required) throws IOException {
        // For an optional value, a nil item is consumed by trySkipNil so the stream stays aligned,
        // and null is returned.
        if (!required && unpacker.trySkipNil()) {
            return null;
        }

        return unpacker.read(UpUpOrderData.class);
    }

    @Override
    public void write(Packer packer, UpUpOrderData data, boolean required) throws IOException {
    }
}
