/*
 * Keeps the queue of drivers at each parking in the DriversParkings table, with a position for
 * every driver. A driver is removed by closing the gap: every driver behind moves up one position,
 * and then the row is deleted. Lookups join to Drivers so callers can use the server DriverId, not
 * row ids.
 */
package com.cynorio.db;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.From;
import com.activeandroid.query.Select;
import com.activeandroid.query.Update;

import java.util.List;

@Table(name = "DriversParkings")
public class DriverParking extends Model {

	/**
	 * Both foreign keys cascade, so deleting a Parking or a Driver row removes the matching queue
	 * rows.
	 */
	@Column(name = "Parking", onDelete = Column.ForeignKeyAction.CASCADE)
	public Parking parking;

	@Column(name = "Driver", onDelete = Column.ForeignKeyAction.CASCADE)
	public Driver driver;

	@Column(name = "Position")
	public int position;

    public static void deleteAll() {
        new Delete().from(DriverParking.class).execute();
    }

	public static From getParksCountQuery() {
		// Grouping by Driver gives one row per driver, however many queues that driver is in.
		return new Select().from(DriverParking.class).groupBy("Driver");
	}

	public static void deleteDriver(int driverId) {
		// Selects only DriversParkings columns so that each joined row maps to a DriverParking; a
		// driver in several queues yields several rows, and each one is removed.
		List<DriverParking> list = new Select("DriversParkings.*").from(DriverParking.class).innerJoin(Driver.class).on(
				"DriversParkings.Driver = Drivers.Id"
		).where(
				"DriverId = ?", driverId
		).execute();

		for (DriverParking parking : list) {
			deleteDriver(parking);
		}
	}

	/**
	 * A null argument does nothing; otherwise parking must be set. With positions 1, 2 and 3,
	 * removing 2 turns 3 into 2, leaving 1 and 2.
	 */
	public static void deleteDriver(DriverParking driverParking) {
		if (driverParking != null) {
			// Shift up the drivers queued behind this one
			new Update(DriverParking.class).set(
					"Position = Position - 1"
			).where(
					"Parking = ? and Position > ?", driverParking.parking.getId(), driverParking.position
			).execute();
			// The delete comes after the shift, and the shift skips this row because its own
			// position is not greater than itself.
			driverParking.delete();
		}
	}

	public static int getDriverPosition(int driverId, long parkingId) {
		final DriverParking model = new Select().from(DriverParking.class).innerJoin(Driver.class).on(
				"DriversParkings.Driver = Drivers.Id"
		).where(
				"DriverId = ? and DriversParkings.Parking = ?", driverId, parkingId
		).executeSingle();

		// -1 means the driver is not queued at that parking.
		return model != null ? model.position : -1;
	}

	public static void notifyChanged() {
		Model.notifyChanged(DriverParking.class);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		// Requires Model.equals to hold too, and expects driver and parking to be set on both
		// objects.
		if (!super.equals(o)) return false;

		DriverParking that = (DriverParking) o;

		if (position != that.position) return false;
		if (!driver.equals(that.driver)) return false;
		return parking.equals(that.parking);

	}

	@Override
	public int hashCode() {
		int result = driver.hashCode();
		result = 31 * result + parking.hashCode();
		result = 31 * result + position;
		return result;
	}
}
