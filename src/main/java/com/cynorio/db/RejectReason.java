/*
 * Stores server-provided reject reasons as ActiveAndroid rows that are looked up by ReasonId, and
 * toString gives the reason text.
 */
package com.cynorio.db;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.cynorio.socket.data.RejectReasonData;

@Table(name = "RejectReasons")
public class RejectReason extends Model{

    public static final int REJECT_REASON_DRIVER = -1;
    public static final int REJECT_REASON_TIMEOUT = -2;
    public static final int REJECT_REASON_REASIGNED = -3;

    /**
     * Unlike ParkingId or QuestionId, ReasonId has no unique constraint, so saving the same reason
     * twice adds a second row, and getByReasonId returns only one of the matches.
     */
    @Column(name = "ReasonId")
    public int reasonId;

    @Column(name = "ReasonText")
    public String reasonText;

    public RejectReason(){}

    public RejectReason(RejectReasonData reason) {
        this.reasonId = reason.reasonId;
        this.reasonText = reason.reasonText;
    }

    public static void deleteAll() {
        new Delete().from(RejectReason.class).execute();
    }

    public static RejectReason getByReasonId(int reasonId) {
        return new Select().from(RejectReason.class).where("ReasonId = ?", reasonId).executeSingle();
    }

    @Override
    public String toString() {
        return reasonText;
    }
}
