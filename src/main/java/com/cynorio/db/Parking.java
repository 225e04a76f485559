/*
 * Stores parking lots as ActiveAndroid rows keyed by a unique ParkingId and manages the ordered
 * queue of drivers at each lot through DriverParking link rows. Static queries find lots by server
 * id, by local row id or by driver, joining through DriversParkings and Drivers. Instance methods
 * read or reshape one lot's queue; addDriver shifts later positions before it inserts the new
 * link. The nested Info class turns a fetched queue into a display summary: an HTML list of driver
 * ids, the count, and whether and where the logged-in driver stands, counted from one.
 */
package com.cynorio.db;

import android.content.Context;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.From;
import com.activeandroid.query.Select;
import com.activeandroid.query.Update;
import com.cynorio.App;
import com.cynorio.socket.data.ParkingData;

import java.util.List;

@Table(name = "Parkings")
public class Parking extends Model {

    /**
     * Saving a lot whose ParkingId is already stored replaces the stored row rather than raising a
     * constraint error.
     */
    @Column(name = "ParkingId",
            onUniqueConflict = Column.ConflictAction.REPLACE,
            unique =  true)
    public int parkingId;

    @Column(name = "Name")
    public String name;

    public Parking() {}
    /**
     * Copies the id and name from the network data object; nothing is written to the database
     * here.
     */
    public Parking(ParkingData data) {
        parkingId = data.parkingId;
        name = data.name;
    }

    public static Parking getByParkingId(int parkingId) {
        return new Select().from(Parking.class).where("ParkingId = ?", parkingId).executeSingle();
    }

    /**
     * The join uses the local row id of Parkings, while the filter is on the DriverId column, so
     * the argument is the driver's server id, not a Drivers row id.
     */
    public static List<Parking> getParkings(int driverId) {
          return new Select().from(Parking.class)
                        .innerJoin(DriverParking.class).on("DriversParkings.Parking = Parkings.id")
                        .innerJoin(Driver.class).on("DriversParkings.Driver = Drivers.Id")
                        .where("DriverId = ?", driverId).execute();
    }

    public static List<Parking> getAll() {
        return new Select().from(Parking.class).execute();
    }

    /**
     * Filters on the local row id column, unlike getByParkingId, which filters on the server
     * ParkingId.
     */
    public static Parking getById(long parkingId) {
        return new Select().from(Parking.class).where("id = ?", parkingId).executeSingle();
    }

    public static void deleteAll() {
        new Delete().from(Parking.class).execute();
    }

    /**
     * Returns an unexecuted query so callers can extend or run it. Selecting only Parkings.* keeps
     * the joined tables' columns out of the rows mapped to Parking.
     */
    public static From getDriverParkingsQuery(String driverId) {
        return new Select("Parkings.*").from(Parking.class)
                .innerJoin(DriverParking.class).on("DriversParkings.Parking = Parkings.Id")
                .innerJoin(Driver.class).on("Drivers.Id = DriversParkings.Driver")
                .where("Drivers.DriverId = ?", driverId);
    }

    /**
     * Returns this lot's queue front first, by ascending Position, matched on this row's local id
     * from getId().
     */
    public List<DriverParking> drivers() {
        return new Select().from(DriverParking.class)
                    .where("Parking = ?", getId())
                    .orderBy("Position ASC")
                    .execute();
    }

    /**
     * Selects only DriversParkings columns so the row maps to DriverParking, and matches driverId
     * against the joined driver's DriverId; executeSingle gives null when that driver has no entry
     * in this lot.
     */
    public DriverParking getDriver(int driverId) {

        return new Select("DriversParkings.*").from(DriverParking.class)
                .innerJoin(Driver.class)
                .on("DriversParkings.Driver = Drivers.Id")
                    .where("Parking = ? and DriverId = ?", getId(), driverId)
                    .executeSingle();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        // Both the base Model comparison and the field comparison below must pass.
        if (!super.equals(o)) {
            return false;
        }

        Parking parking = (Parking) o;

        // Names are compared null-safely: two null names match, a null and a non-null do not.
        return parkingId == parking.parkingId && !(name != null ? !name.equals(parking.name) : parking.name != null);
    }

    // Добавляет водителя в конец стоянки
    public int addDriver(int driverId) {
        // Appends after the current last entry; for a lot with no entries getLastPosition gives 0.
        return addDriver(driverId, getLastPosition());
    }

    // Добавляет водителя на позицию
    public int addDriver(int driverId, int position) {

        // Every entry at or after the target position moves down by one before the insert. With
        // positions 0, 1 and 2 and a target of 1, the old 1 and 2 become 2 and 3 and the new
        // driver takes 1.
        new Update(DriverParking.class)
                .set("Position = Position + 1")
                    .where("Parking = ? and Position >= ?", getId(), position)
                    .execute();

        DriverParking driverParking = new DriverParking();
        driverParking.position = position;
        driverParking.parking = this;
        driverParking.driver = Driver.getOrCreate(driverId);
        driverParking.save(false);

        return position;
    }

    private int getLastPosition() {

        // Takes this lot's entry with the highest Position and returns one past it, so positions 0
        // to 3 give 4, and a lot with no entries gives 0.
        DriverParking last = new Select().from(DriverParking.class)
                .orderBy("Position DESC")
                .where("Parking = ?", getId())
                .executeSingle();

        return last != null ? last.position + 1 : 0;
    }

    @Override
    public int hashCode() {
        // Uses the same fields that equals compares, with the usual 31 multiplier; a null name
        // contributes 0.
        int result = parkingId;
        result = 31 * result + (name != null ? name.hashCode() : 0);
        return result;
    }

    /**
     * setDriverParkings recomputes driversString, count, position and parked together, while each
     * single setter overwrites one value and leaves the others as they were.
     */
    public static class Info {

        private int count;
        private String driversString = "";
        private List<DriverParking> driverParkings;
        private int position;
        private int driverId;
        private boolean parked;

        /**
         * driverId stays 0 here, so isParked matches only an entry whose driver id is 0.
         */
        public Info() {
        }

        public Info(Context context) {
            // Parses the stored login as an int; a login that is not a number makes parseInt throw
            // NumberFormatException.
            this.driverId = Integer.parseInt(((App) context.getApplicationContext()).getPreferences().getLogin());
        }

        public Info(Context context, List<DriverParking> driverParkings) {
            this(context);
            setDriverParkings(driverParkings);
        }

        /**
         * Renders one entry as HTML: the driver id, underlined for the logged-in driver and
         * wrapped in a gray font tag when the driver is inactive. A null entry or driver gives an
         * empty string, which still gets its comma separator in the list.
         */
        private String getDriverStr(DriverParking driverParking) {
            if (driverParking == null || driverParking.driver == null) {
                return "";
            }

            String owner = String.valueOf(driverParking.driver.driverId);

            if (isParked(driverParking)) {
                owner = "<u>" + owner + "</u>";
            }

            if (!driverParking.driver.active) {
                return "<font color='#B4B4B4'>" + owner + "</font>";
            } else {
                return owner;
            }
        }

        private boolean isParked(DriverParking driverParking) {
            return driverParking != null && driverParking.driver != null && driverParking.driver.driverId == driverId;
        }

        public int getCount() {
            return count;
        }

        public void setCount(int count) {
            this.count = count;
        }

        public List<DriverParking> getDriverParkings() {
            return driverParkings;
        }

        /**
         * Keeps the list reference and rebuilds every derived value. Position counts from one: for
         * a queue of ids 7, 12 and 5 with driverId 12, the string is 7, then 12 underlined, then
         * 5, count is 3, position is 2 and parked is true. If the driver appears twice, the later
         * match sets the position. A null or empty list gives an empty string, a count of 0, a
         * position of 0 and parked false.
         */
        public void setDriverParkings(List<DriverParking> driverParkings) {

            this.driverParkings = driverParkings;

            int position = 0;
            boolean parked = false;
            int count = 0;

            if (driverParkings != null && driverParkings.size() > 0) {

                count = driverParkings.size();

                // The first entry is handled before the loop so that commas go only between
                // entries.
                DriverParking driver = driverParkings.get(0);
                StringBuilder owners = new StringBuilder();

                owners.append(getDriverStr(driver));
                if (isParked(driver)) {
                    parked = true;
                    position = 1;
                }

                for (int i = 1; i < driverParkings.size(); i++) {

                    driver = driverParkings.get(i);

                    owners.append(", ");
                    owners.append(getDriverStr(driver));

                    if (isParked(driver)) {
                        parked = true;
                        position = i + 1;
                    }
                }

                setDriversString(owners.toString());

            } else {
                setDriversString("");
            }

            setParked(parked);
            setPosition(position);
            setCount(count);
        }

        public String getDriversString() {
            return driversString;
        }

        public void setDriversString(String driversString) {
            this.driversString = driversString;
        }

        public int getPosition() {
            return position;
        }

        public void setPosition(int position) {
            this.position = position;
        }

        public boolean isParked() {
            return parked;
        }

        public void setParked(boolean parked) {
            this.parked = parked;
        }
    }
}
