/*
 * Records, for each server order number, how many notifications were shown and when the last one
 * was shown. orderId is a plain int column, not a reference to an Order row.
 */
package com.cynorio.db;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;

import java.util.Date;

@Table(name = "OrderNotification")
public class OrderNotification extends Model {
    @Column(name = "OrderId")
    public int orderId;
    @Column(name = "CountNotifications")
    public int countNotifications;
    @Column(name = "LastNotification")
    public Date lastNotification;

    public OrderNotification() {
    }

    /**
     * OrderId is not unique, so this returns the first matching row, or null when there is none.
     */
    public static OrderNotification getById(final int orderId) {
        return new Select().from(OrderNotification.class).where("OrderId = ?", orderId).executeSingle();
    }

    /**
     * lastNotification is left null, so it must be set before saving for getLastNotification to
     * rank the row.
     */
    public OrderNotification(int orderId, int countNotifications) {
        this.orderId = orderId;
        this.countNotifications = countNotifications;
    }

    /**
     * Returns the row with the newest LastNotification; in SQLite's descending order, rows with a
     * null LastNotification sort last.
     */
    public static OrderNotification getLastNotification() {
        return new Select().from(OrderNotification.class).orderBy("LastNotification DESC").executeSingle();
    }

    public static void deleteAll() {
        new Delete().from(OrderNotification.class).execute();
    }
}
