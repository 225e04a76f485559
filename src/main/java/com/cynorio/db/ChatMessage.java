package com.cynorio.db;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.From;
import com.activeandroid.query.Select;

import java.util.Date;

/**
 * One line of the chat with the dispatcher: messages and questions from the dispatcher come in,
 * the driver's messages and answers go out.
 */
@Table(name = "ChatMessages")
public class ChatMessage extends Model {

    /**
     * Plain text as entered or received; nothing here limits its length.
     */
    @Column(name = "MessageText")
    public String text;

    /**
     * When the message was stored on this device.
     */
    @Column(name = "Time")
    public Date time;

    @Column(name = "Type")
    public Type type;

    /**
     * Direction of a message.
     */
    public enum Type {
        INBOUND,
        OUTGOING
    }

    /**
     * ActiveAndroid loads rows through this constructor; the fields stay unset until it fills
     * them.
     */
    public ChatMessage() {
        super();
    }

    public ChatMessage(String text, Type type) {
        super();
        this.text = text;
        this.type = type;
        // The time is taken when the object is built, not when it is saved; getQuery orders by it.
        this.time = new Date();
    }

    /**
     * Stores a message with the current time. The save notifies the chat loader, which then shows
     * it.
     */
    public static ChatMessage create(String text, Type type) {
        // Saved before returning, so the caller gets a message that already has its row id.
        ChatMessage message = new ChatMessage(text, type);
        message.save();
        return message;
    }

    /**
     * All messages, oldest first, so the newest is the last row.
     */
    public static From getQuery() {
        return new Select().from(ChatMessage.class).orderBy("Time ASC");
    }
}
