/*
 * Groups car extras at position 0 and driver extras at position 1 of one MessagePack message, each
 * as a list of OrderTariffExtra.
 */
package com.cynorio.socket.data;

import java.util.ArrayList;

import org.msgpack.annotation.Index;
import org.msgpack.annotation.Message;

@Message
public class ExtrasList {
    @Index(0)
    public ArrayList<OrderTariffExtra> carExtras;

    @Index(1)
    public ArrayList<OrderTariffExtra> driverExtras;
}
