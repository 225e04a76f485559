/*
 * Stores the car extras known to the app in the CarExtras table, one row per server ExtraId, and
 * finds which extras belong to an order through the OrderCarExtras link table.
 */
package com.cynorio.db;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.cynorio.socket.data.ExtrasData;

import java.util.List;

@Table(name = "CarExtras")
public class CarExtra extends Model {

    /**
     * Saving a row with an ExtraId already in the table replaces the stored row, keeping one row
     * per server id.
     */
    @Column(name = "ExtraId", unique = true, onUniqueConflict = Column.ConflictAction.REPLACE)
    public int extraId;

    @Column(name = "Name")
    public String name;

    public CarExtra() {
        super();
    }

    public CarExtra(ExtrasData data) {
        this.extraId = data.id;
        this.name = data.name;
    }

    public static void deleteAll() {
        new Delete().from(CarExtra.class).execute();
    }

    /**
     * Looks up by server ExtraId, not by row Id; returns null when no row matches.
     */
    public static CarExtra getCarExtra(int id) {
        return new Select().from(CarExtra.class).where(
                "ExtraId = ?",
                id
        ).executeSingle();
    }

    public static List<CarExtra> getCarExtras(long orderId) {
        // The join matches the link table's Extra column to the row Id, not to ExtraId. Only
        // CarExtras columns are selected, so each result maps to a CarExtra, and a duplicated link
        // row yields a duplicated extra.
        return new Select("CarExtras.*").from(CarExtra.class).innerJoin(OrderCarExtra.class).on(
                "OrderCarExtras.Extra = CarExtras.Id"
        ).where(
                "OrderCarExtras.OrderId = ?",
                orderId
        ).execute();
    }
}
