/*
 * Stores delivery time options, each a time value with a color, in the DeliveryTime table.
 */
package com.cynorio.db;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;

@Table(name = "DeliveryTime")
public class DeliveryTime extends Model {
    @Column(name = "Time")
    public int time;

    @Column(name = "Color")
    public String color;

    public static DeliveryTime getById(long id) {
        // Matches the row Id column, since SQLite column names ignore case, not the time value;
        // returns null when no row matches.
        return new Select().from(DeliveryTime.class).where("id = ?", id).executeSingle();
    }

    public DeliveryTime() {
        super();
    }

    public DeliveryTime(int time, String color) {
        super();
        this.time = time;
        this.color = color;
    }

    /**
     * Removes every stored option.
     */
    public static void deleteAll() {
        new Delete().from(DeliveryTime.class).execute();
    }
}
