package com.cynorio.socket.data;

import org.msgpack.annotation.Index;
import org.msgpack.annotation.Message;

/**
 * A tab of the order list; order types name the tab they belong to by this id.
 */
@Message
public class OrderTabData {
    @Index(0) public int id;
    @Index(1) public String name;
}
