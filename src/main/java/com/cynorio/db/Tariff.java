/*
 * Stores a fare tariff as an ActiveAndroid row and finds the tariff that fits a car type, weekday
 * and time of day. createTariff saves the tariff from received TariffData first. It then saves
 * child rows for days, extras, zones, car types, distance prices and time prices, each pointing
 * back at the tariff's row id. The getQuery overloads join the tariff to its order-type, car-type
 * and day rows and can narrow the result by the personal flag or by order type; getTariff takes
 * the first match. Zone and price lists are read by row id on first use and cached on the
 * instance.
 */
package com.cynorio.db;

import android.os.Parcel;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.From;
import com.activeandroid.query.Select;
import com.cynorio.socket.data.DistancePriceData;
import com.cynorio.socket.data.TariffData;
import com.cynorio.socket.data.TariffExtraData;
import com.cynorio.socket.data.TariffZoneData;
import com.cynorio.socket.data.TimePriceData;
import com.cynorio.utils.TimeUtils;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@Table(name = "Tariffs")
public class Tariff extends Model {

    /**
     * minPriceOperation is compared with these two codes by isMinPriceOperationOr and
     * isMinPriceOperationAnd; any other stored value makes both return false.
     */
    public static final int MIN_PRICE_OPERATION_OR = 2;
    public static final int MIN_PRICE_OPERATION_AND = 1;

    public static final float ONLY_TIME_DISTANCE_PRICE = 111f/1000000f;

    public static final int UPUP_TARIFF_ID = -100;
    public static final int RBT_TARIFF_ID = -200;
    public static final int EXCHANGE_TARIFF_ID = -300;
    public static final int MULTI_TAXI_TARIFF_ID = -400;

    /**
     * One day in minutes, so the time argument and the stored timestamps are compared in minutes;
     * adding it to a time lets a tariff that starts on the previous day and runs past midnight
     * match.
     */
    private static final int DAY = 24*60;
    /**
     * Needs the car type to match, then either a row for the given day whose window holds the
     * time, or a row for the previous day whose window holds the time plus DAY. AND binds tighter
     * than OR, so each day test pairs with its own BETWEEN. Example: day 3 at minute 60 also
     * matches a day 2 tariff that runs from 1320 to 1800.
     */
    private static final String TARIFF_WHERE_CAUSE =
            "TariffAutoTypes.AutoType = ? AND (" +
                    "TariffDays.Day = ? AND (? BETWEEN Tariffs.StartTimeStamp AND Tariffs.EndTimeStamp) OR " +
                    "TariffDays.Day = ? AND (? BETWEEN Tariffs.StartTimeStamp AND Tariffs.EndTimeStamp))";

    /**
     * Inner joins drop tariffs that have no order-type, car-type or day rows. Grouping by
     * Tariffs.Id folds the repeated rows that the joins give for a tariff with several days or
     * order types. Sorting by car type and then by window length puts the narrowest matching
     * window first, and executeSingle returns that one. Days run 1 to 7, and day 1 wraps to 7 as
     * its previous day.
     */
    public static From getQuery(long autoType, int dayNumber, int time) {
        return new Select("Tariffs.*").from(Tariff.class)
                .innerJoin(TariffOrderType.class).on("Tariffs.Id = TariffsOrderTypes.Tariff")
                .innerJoin(TariffAutoType.class).on("Tariffs.Id = TariffAutoTypes.Tariff")
                .innerJoin(TariffDay.class).on("Tariffs.Id = TariffDays.Tariff")
                .orderBy("TariffAutoTypes.AutoType ASC, (Tariffs.EndTimeStamp - Tariffs.StartTimeStamp) ASC")
                .groupBy("Tariffs.Id")
                .where(TARIFF_WHERE_CAUSE,
                    autoType,
                    dayNumber,
                    time,
                    dayNumber > 1 ? dayNumber - 1 : 7,
                    time + DAY);
    }

    /**
     * Repeats the whole base clause with a personal-flag test added. The arguments must stay in
     * placeholder order, and the flag is passed as 1 or 0 to compare with the stored boolean
     * column.
     */
    public static From getQuery(long autoType, int dayNumber, int time, boolean isPersonal) {
        return getQuery(autoType, dayNumber, time)
            .where(TARIFF_WHERE_CAUSE + " AND Tariffs.Personal = ?",
                    autoType,
                    dayNumber,
                    time,
                    dayNumber > 1 ? dayNumber - 1 : 7,
                    time + DAY,
                    isPersonal ? 1 : 0);

    }

    /**
     * Adds an order-type filter on the joined TariffsOrderTypes rows; orderType comes last because
     * its placeholder comes last.
     */
    public static From getQuery(long orderType, long autoType, int dayNumber, int time) {
        return getQuery(autoType, dayNumber, time)
                .where(TARIFF_WHERE_CAUSE + " AND TariffsOrderTypes.OrderType = ?",
                        autoType,
                        dayNumber,
                        time,
                        dayNumber > 1 ? dayNumber - 1 : 7,
                        time + DAY,
                        orderType);
    }

    /**
     * Returns the first row of the sorted query, or null when no tariff applies.
     */
    public static Tariff getTariff(long autoType, int dayNumber, int time) {
        return getQuery(autoType, dayNumber, time).executeSingle();
    }

    public static Tariff getTariff(long orderType, long autoType, int dayNumber, int time) {
        return getQuery(orderType, autoType, dayNumber, time).executeSingle();
    }

    /**
     * Combines the order-type and personal filters. Arguments follow the placeholders: car type,
     * day, time, previous day, time plus DAY, order type, flag.
     */
    public static From getQuery(long orderType, long autoType, int dayNumber, int time, boolean bisPersonal) {
        return getQuery(autoType, dayNumber, time)
                .where(TARIFF_WHERE_CAUSE + " AND TariffsOrderTypes.OrderType = ? AND Tariffs.Personal = ?",
                        autoType,
                        dayNumber,
                        time,
                        dayNumber > 1 ? dayNumber - 1 : 7,
                        time + DAY,
                        orderType,
                        bisPersonal ? 1 : 0);
    }

    public static From getAll() {
        return new Select().from(Tariff.class);
    }

	@Column(name = "PricePerKm")
    public float pricePerKm;
	/**
	 * Received identifier, separate from the local row id. Because the column is unique with
	 * REPLACE, saving a row with an existing tariffId replaces the stored row instead of failing.
	 */
	@Column(name = "TariffId", unique = true, onUniqueConflict = Column.ConflictAction.REPLACE)
    public int tariffId;
	@Column(name = "Name")
    public String name;
	@Column(name = "MinPrice")
    public double minPrice;
	@Column(name = "MinPriceIncludesKms")
    public float minPriceIncludesKms;
	@Column(name = "PricePerMinute")
    public float pricePerMinute;
	@Column(name = "MinPriceIncludesMinutes")
    public float minPriceIncludesMinutes;
	@Column(name = "IdleSpeed")
    public int idleSpeed;
	@Column(name = "Personal")
    public boolean personal;
	@Column(name = "MinPriceIncludesWaitMinutes")
    public float minPriceIncludesWaitMinutes;
	@Column(name = "PricePerWaitMinute")
    public float pricePerWaitMinute;
	@Column(name = "StartTimeStamp")
    public int startTimeStamp;
	@Column(name = "EndTimeStamp")
    public int endTimeStamp;
	@Column(name = "MinPriceOperation")
    public int minPriceOperation;
    @Column(name = "IdleDelay")
    public int idleDelay;
    @Column(name = "Algorithm")
    public Algorithm algorithm;

    /**
     * Per-instance caches that the getters below fill on first access; null means not loaded yet.
     */
    private List<TariffZone> tariffZones;
    private List<DistancePrice> distancePrices;
    private List<TimePrice> timePrices;

    public Tariff() { }

    /**
     * Copies fields and saves nothing. idleDelay passes through TimeUtils.minutesToSeconds, so it
     * holds the converted value, not the received one.
     */
    public Tariff(TariffData data) {
        this.pricePerKm = data.getPricePerKm();
        this.tariffId = data.getTariffId();
        this.name = data.getName();
        this.minPrice = data.getMinPrice();
        this.minPriceIncludesKms = data.getMinPriceIncludesKms();
        this.minPriceIncludesMinutes = data.getMinPriceIncludesMinutes();
        this.idleSpeed = data.getIdleSpeed();
        this.pricePerMinute = data.getPricePerMinute();
        this.personal = data.getPersonal();
        this.minPriceIncludesWaitMinutes = data.getMinPriceIncludesWaitMinutes();
        this.pricePerWaitMinute = data.getPricePerWaitMinute();
        this.startTimeStamp = data.getStartTiemStamp();
        this.endTimeStamp = data.getEndTimeStamp();
        this.minPriceOperation = data.getMinPriceOperation();
        this.idleDelay = TimeUtils.minutesToSeconds(data.getIdleDelay());
        this.algorithm = data.getAlgorithm();
    }

    /**
     * Reads the first eight fields in a fixed order, which must match the order in which they were
     * written to the parcel; all other fields keep their defaults.
     */
    private Tariff(Parcel parcel) {
        this.pricePerKm = parcel.readFloat();
        this.tariffId = parcel.readInt();
        this.name = parcel.readString();
        this.minPrice = parcel.readDouble();
        this.minPriceIncludesKms = parcel.readFloat();
        this.pricePerMinute = parcel.readFloat();
        this.minPriceIncludesMinutes = parcel.readFloat();
        this.idleSpeed = parcel.readInt();
    }

    /**
     * The tariff is saved before any child row so that it already has a row id for their Tariff
     * foreign keys, and each child factory saves its own row. A null list from any TariffData
     * getter throws NullPointerException at its loop, after the tariff and any earlier children
     * are already saved.
     */
    public static Tariff createTariff(TariffData data) {
        Tariff tariff = new Tariff(data);
        tariff.save();

        for(Integer day : data.getDays())
            TariffDay.createDay(tariff, day);
        for(TariffExtraData extra: data.getDriverExtras()) {
            TariffDriverExtra.createTariffExtra(tariff, extra);
        }

        for(TariffExtraData extra: data.getCarExtras()) {
            TariffCarExtra.createTariffExtra(tariff, extra);
        }

        for(TariffZoneData zoneData: data.getZones()) {
            TariffZone.createTariffZone(tariff, zoneData);
        }

        for(Integer autoType : data.getAutoTypes()) {
            TariffAutoType.createTariffAutoType(tariff, autoType);
        }

        for(DistancePriceData distancePriceData : data.getDistancePrices()) {
            DistancePrice.createDistancePrice(tariff, distancePriceData);
        }

        for(TimePriceData timePriceData : data.getTimePrices()) {
            TimePrice.createTimePrice(tariff, timePriceData);
        }
        return tariff;
    }

    /**
     * Child tables declare their Tariff column with CASCADE on delete, so their rows are tied to
     * these deletes.
     */
    public static void deleteAll() {
        new Delete().from(Tariff.class).execute();
    }

    public static void deleteById(int tariffId) {
        new Delete().from(Tariff.class).where("TariffId = ?", tariffId).execute();
    }

    /**
     * Looks up by the received TariffId column, unlike getQuery(long), which matches the local row
     * Id.
     */
    public static Tariff getTariff(int id) {
        return new Select().from(Tariff.class)
                .where("TariffId = ?", id)
                .executeSingle();
    }

    public static From getQuery(long id) {
        return new Select().from(Tariff.class)
                .where("Id = ?", id);
    }

    public String toString() {
        return name;
    }

    public String getName() {
        return name;
    }

    /**
     * Returns the first zone in list order whose area contains the point, or null when none does,
     * so of two overlapping zones the earlier one wins.
     */
    public TariffZone getTariffZone(double lat, double lon) {
        for(TariffZone zone : getTariffZones())
            if(zone.zone.contains(lat, lon))
                return zone;
        return null;
    }
    /**
     * Loaded by this tariff's row id, so the tariff must already be saved or read from the
     * database. The list is cached, and this instance never sees later database changes.
     */
    public List<TariffZone> getTariffZones() {
        if(tariffZones == null)
            tariffZones = TariffZone.getTariffZones(getId());
        return tariffZones;
    }

    public List<DistancePrice> getDistancePrices() {
        if(distancePrices == null)
            distancePrices = DistancePrice.getDistancePrice(getId());
        return distancePrices;
    }

    public List<TimePrice> getTimePrices() {
        if(timePrices == null)
            timePrices = TimePrice.getTimePrice(getId());
        return timePrices;
    }

    /**
     * A stored idle speed of zero or less falls back to 5.
     */
    public float getIdleSpeed() {
        return idleSpeed > 0 ? idleSpeed : 5;
    }

    /**
     * equals and hashCode both use only tariffId, so two instances of the same received tariff are
     * equal even when their row ids or other fields differ.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Tariff tariff = (Tariff) o;

        if (tariffId != tariff.tariffId) return false;

        return true;
    }

    @Override
    public int hashCode() {
        return tariffId;
    }

    public boolean isMinPriceOperationOr() {
        return minPriceOperation == MIN_PRICE_OPERATION_OR;
    }

    public boolean isMinPriceOperationAnd() {
        return minPriceOperation == MIN_PRICE_OPERATION_AND;
    }

    /**
     * Maps numeric ids to algorithms through a lookup filled once when the enum loads; get returns
     * null for an id it does not list, such as 0 or 4.
     */
    public enum Algorithm {
        TIME_AND_DISTANCE(2),
        TIME_OR_DISTANCE(1),
        DISTANCE_OR_MANUAL_TIME(3);

        private final int id;
        private Algorithm(int id) { this.id = id; }
        public static Algorithm get(int id) { return lookup.get(id); }
        private static final Map<Integer, Algorithm> lookup = new HashMap<Integer, Algorithm>();
        static { for(Algorithm s : EnumSet.allOf(Algorithm.class)) lookup.put(s.id, s); }
    }
}
