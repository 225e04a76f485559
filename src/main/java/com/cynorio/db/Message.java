/*
 * Stores messages in the Messages table, one row per server MessageId, built from socket
 * MessageData and shown through their text.
 */
package com.cynorio.db;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.cynorio.socket.data.MessageData;

@Table(name = "Messages")
public class Message extends Model {
    /**
     * Saving a row with an existing MessageId replaces the stored row rather than adding a
     * duplicate.
     */
    @Column(name = "MessageId", unique = true, onUniqueConflict = Column.ConflictAction.REPLACE)
    public int messageId;

    @Column(name = "MessageText")
    public String text;

    public Message() {
        super();
    }

    public Message(MessageData data) {
        this.messageId = data.messageId;
        this.text = data.text;
    }

    @Override
    public String toString() {
        return text;
    }

    /**
     * Removes every stored message.
     */
    public static void deleteAll() {
        new Delete().from(Message.class).execute();
    }

    public static Message getById(int id) {
        // Looks up by server MessageId, not row Id; returns null when no row matches.
        return new Select().from(Message.class).where("MessageId = ?", id).executeSingle();
    }
}
