/*
 * Stores a tariff's prices and charges for one geographic zone as a child row of the tariff.
 * createTariffZone resolves the zone from its received id and saves the row. Tariff loads its
 * zones by row id and picks the first one that contains a point. The two getTariffZone overloads
 * each return one row, one by received ids and one by local row ids.
 */
package com.cynorio.db;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.cynorio.socket.data.TariffZoneData;

import java.util.List;

@Table(name = "TariffZones")
public class TariffZone extends Model {
    @Column(name = "Tariff", onDelete = Column.ForeignKeyAction.CASCADE)
    public Tariff tariff;
    @Column(name = "pricePerKm")
    public float pricePerKm;
    @Column(name = "pricePerMinute")
    public float pricePerMinute;
    @Column(name = "StartCharge")
    public float startCharge;
    @Column(name = "EndCharge")
    public float endCharge;
    @Column(name = "Charge")
    public float charge;
    @Column(name = "Zone", onDelete = Column.ForeignKeyAction.CASCADE)
    public Zone zone;

    /**
     * Beyond the base model check, equal rows share the same tariff and zone. Both fields must be
     * non-null here, and hashCode uses the same two fields.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        TariffZone that = (TariffZone) o;

        if (!tariff.equals(that.tariff)) return false;
        if (!zone.equals(that.zone)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = tariff.hashCode();
        result = 31 * result + zone.hashCode();
        return result;
    }

    public TariffZone() {}

    public TariffZone(Tariff tariff, TariffZoneData data) {
        this.tariff = tariff;
        this.pricePerKm = data.pricePerKm;
        this.pricePerMinute = data.pricePerMinute;
        this.startCharge = data.startCharge;
        this.endCharge = data.endCharge;
        this.charge = data.charge;
        this.zone = Zone.getById(data.zoneId);
    }

    public static TariffZone createTariffZone(Tariff tariff, TariffZoneData data) {
        TariffZone tariffZone = new TariffZone(tariff, data);
        tariffZone.save();
        return tariffZone;
    }

    public static List<TariffZone> getTariffZones(long tariffId) {
        return new Select().from(TariffZone.class)
                .where("Tariff = ?", tariffId)
                .execute();
    }

    /**
     * Matches received ids (Tariffs.TariffId and Zones.ZoneId). int arguments select this overload
     * and long arguments select the row-id version below, so the argument types decide which kind
     * of id is compared.
     */
    public static TariffZone getTariffZone(int tariffId, int zoneId) {
        return new Select("TariffZones.*").from(TariffZone.class)
                .innerJoin(Zone.class).on("Zones.Id = TariffZones.Zone")
                .innerJoin(Tariff.class).on("Tariffs.Id = TariffZones.Tariff")
                .where("Tariffs.TariffId = ? and Zones.ZoneId = ?", tariffId, zoneId)
                .executeSingle();
    }

    /**
     * Compares the stored foreign key columns directly, so both arguments are local row ids.
     */
    public static TariffZone getTariffZone(long tariffId, long zoneId) {
        return new Select().from(TariffZone.class)
                .where("Tariff = ? AND Zone = ?", tariffId, zoneId)
                .executeSingle();
    }
}
