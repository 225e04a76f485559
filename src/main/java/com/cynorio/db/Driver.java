/*
 * Keeps the known drivers in the Drivers table by server DriverId, with an active flag. It answers
 * whether a driver is in any parking queue by joining DriverParking rows to the driver.
 * getOrCreate ensures a row exists before updateStatus changes the flag. Both write with
 * save(false).
 */
package com.cynorio.db;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.From;
import com.activeandroid.query.Select;

import java.util.List;

@Table(name = "Drivers")
public class Driver extends Model {
    /**
     * Saving a row with an existing DriverId replaces the stored row.
     */
    @Column(name = "DriverId", unique = true, onUniqueConflict = Column.ConflictAction.REPLACE)
    public int driverId;

    @Column(name = "Active")
    public boolean active;

    public static void deleteAll() {
        new Delete().from(Driver.class).execute();
    }

    /**
     * Joins queue rows to drivers through the row Id and filters by server DriverId; true if at
     * least one queue row exists.
     */
    public static boolean isParked(int driverId) {
        List<DriverParking> driverParkings = new Select().from(DriverParking.class).innerJoin(Driver.class).on(
                "DriversParkings.Driver = Drivers.Id"
        ).where(
                "DriverId = ?", driverId
        ).execute();

        return driverParkings != null && driverParkings.size() > 0;
    }

    /**
     * Same join and filter as isParked, returned unexecuted so the caller can run or extend it.
     */
    public static From getParkingsQuery(int driverId) {
        return new Select().from(DriverParking.class).innerJoin(Driver.class).on(
                "DriversParkings.Driver = Drivers.Id"
        ).where(
                "DriverId = ?", driverId
        );
    }

    /**
     * For an unknown driver this writes twice: once when getOrCreate creates it as active, and
     * again with the given flag.
     */
    public static void updateStatus(int driverId, boolean active) {
        Driver driver = getOrCreate(driverId);
        driver.active = active;
        driver.save(false);
    }

    public static Driver getOrCreate(int driverId) {
        Driver driver = new Select().from(Driver.class).where(
                "DriverId = ?", driverId
        ).executeSingle();

        // A new driver starts active and is saved at once, so the returned object has a row id
        // that can be used as a foreign key.
        if (driver == null) {
            driver = new Driver();
            driver.driverId = driverId;
            driver.active = true;
            driver.save(false);
        }
        return driver;
    }

    public static void notifyChanged() {
        Model.notifyChanged(Driver.class);
    }
}
