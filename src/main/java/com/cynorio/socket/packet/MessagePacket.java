/*
 * Sends a chat message as id and text under code 0x14, and after it is written records the same
 * text locally as an outgoing chat message.
 */
package com.cynorio.socket.packet;

import com.cynorio.db.ChatMessage;

import org.msgpack.annotation.Index;
import org.msgpack.annotation.Message;

@Message
public class MessagePacket extends ClientPacket<MessagePacket> {

    @Index(0)
    public int id;

    @Index(1)
    public String text;

    public MessagePacket(int id, String text) {
        this.text = text;
        this.id = id;
    }

    @Override
    public void onWrite() {
        super.onWrite();
        ChatMessage.create(text, ChatMessage.Type.OUTGOING);
    }

    @Override
    public byte getCode() {
        return 0x14;
    }

    @Override
    public MessagePacket getData() {
        return this;
    }
}
