/*
 * Stores driver extras in the DriverExtras table, one row per server ExtraId. It finds which
 * extras an order requires through the OrderDriverExtras link table, in the same way as the car
 * extras.
 */
package com.cynorio.db;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.cynorio.socket.data.ExtrasData;

import java.util.List;

@Table(name = "DriverExtras")
public class DriverExtra extends Model {

    /**
     * Saving a row with an existing ExtraId replaces the stored row.
     */
    @Column(name = "ExtraId", unique = true, onUniqueConflict = Column.ConflictAction.REPLACE)
    public int extraId;

    @Column(name = "Name")
    public String name;

    public DriverExtra(ExtrasData data) {
        this.extraId = data.id;
        this.name = data.name;
    }

    public DriverExtra() {
        super();
    }

    public static void deleteAll() {
        new Delete().from(DriverExtra.class).execute();
    }

    /**
     * Looks up by server ExtraId, not row Id, and returns null when none matches.
     */
    public static DriverExtra getDriverExtra(int id) {
        return new Select().from(DriverExtra.class).where(
                "ExtraId = ?",
                id
        ).executeSingle();
    }

    public static List<DriverExtra> getDriverExtras(long orderId) {
        // The link table's Extra column refers to the row Id of DriverExtras. Only DriverExtras
        // columns are selected, so results map back to DriverExtra objects.
        return new Select("DriverExtras.*").from(DriverExtra.class).innerJoin(OrderDriverExtra.class).on(
                "OrderDriverExtras.Extra = DriverExtras.Id"
        ).where(
                "OrderDriverExtras.OrderId = ?",
                orderId
        ).execute();
    }
}
