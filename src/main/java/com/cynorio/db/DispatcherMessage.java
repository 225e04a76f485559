/*
 * Stores dispatcher messages in their own DispatcherMessages table, one row per server MessageId,
 * built from socket MessageData.
 */
package com.cynorio.db;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.cynorio.socket.data.MessageData;

@Table(name = "DispatcherMessages")
public class DispatcherMessage extends Model {
    /**
     * Saving a row with an existing MessageId replaces the stored row, so a message received again
     * overwrites the older copy.
     */
    @Column(name = "MessageId", unique = true, onUniqueConflict = Column.ConflictAction.REPLACE)
    public int messageId;

    @Column(name = "MessageText")
    public String text;

    public DispatcherMessage() {
        super();
    }

    public DispatcherMessage(MessageData data) {
        this.messageId = data.messageId;
        this.text = data.text;
    }

    @Override
    public String toString() {
        return text;
    }

    public static void deleteAll() {
        new Delete().from(DispatcherMessage.class).execute();
    }

    /**
     * Looks up by server MessageId rather than by row Id, and returns null when none matches.
     */
    public static DispatcherMessage getById(int id) {
        return new Select().from(DispatcherMessage.class).where("MessageId = ?", id).executeSingle();
    }
}
