/*
 * Decodes an ExchangeOrderData value from a MessagePack stream for the msgpack template machinery.
 * A nil in an optional position yields null; otherwise decoding goes to the unpacker's own
 * handling for the class.
 */
package com.cynorio.socket.data.template;

import com.cynorio.socket.data.ExchangeOrderData;

import java.io.IOException;

import org.msgpack.packer.Packer;
import org.msgpack.template.AbstractTemplate;
import org.msgpack.unpacker.Unpacker;

public class ExchangeOrderTemplate extends AbstractTemplate<ExchangeOrderData> {

    @Override
    public ExchangeOrderData read(Unpacker unpacker, ExchangeOrderData to, boolean required) throws IOException {
        // When the value is optional and the next item is nil, trySkipNil consumes it so the
        // stream stays aligned, and null is returned.
        if (!required && unpacker.trySkipNil()) {
            return null;
        }

        return unpacker.read(ExchangeOrderData.class);
    }

    @Override
    public void write(Packer packer, ExchangeOrderData data, boolean required) throws IOException {
    }
}
