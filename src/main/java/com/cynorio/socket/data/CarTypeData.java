package com.cynorio.socket.data;

import org.msgpack.annotation.Index;
import org.msgpack.annotation.Message;

/**
 * Car type from the config; the color is a string such as "#FF0000".
 */
@Message
public class CarTypeData {
    /**
     * This is the server id that tariffs list in autoTypes.
     */
    @Index(0) public int id;
    @Index(1) public String name;
    @Index(2) public String color;
}
