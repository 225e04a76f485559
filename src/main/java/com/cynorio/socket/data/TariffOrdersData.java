/*
 * Pairs a list of order types with one tariff, unpacked from a two-element MessagePack array in
 * index order.
 */
package com.cynorio.socket.data;

import java.util.List;

import org.msgpack.annotation.Index;
import org.msgpack.annotation.Message;

@Message
public class TariffOrdersData {
    @Index(0)
    public List<OrderTypeData> orderTypes;
    @Index(1)
    public CommonTariffData tariff;
}
