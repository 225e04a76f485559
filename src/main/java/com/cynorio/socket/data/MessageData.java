package com.cynorio.socket.data;

import org.msgpack.annotation.Index;
import org.msgpack.annotation.Message;

/**
 * A text message with its server id. Used both for the prepared messages of the config and for a
 * message pushed by the dispatcher, where a known id takes priority over the text.
 */
@Message
public class MessageData {
    @Index(0) public int messageId;
    /**
     * Field order is the wire order and must match the server.
     */
    @Index(1) public String text;
}
