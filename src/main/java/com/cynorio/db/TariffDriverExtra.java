/*
 * Holds the price and percent that a tariff sets for one driver extra, saved from TariffExtraData
 * as a child row of the tariff. getTariffExtras returns, for one tariff and one order, the
 * tariff's entries for the driver extras that the order carries.
 */
package com.cynorio.db;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.cynorio.socket.data.TariffExtraData;

import java.util.List;

@Table(name = "TariffDriverExtras")
public class TariffDriverExtra extends Model {
	@Column(name = "Tariff", onDelete = Column.ForeignKeyAction.CASCADE)
	public Tariff tariff;
	@Column(name = "Extra", onDelete = Column.ForeignKeyAction.CASCADE)
	public DriverExtra extra;
	@Column(name = "Price")
	public float price;
    @Column(name = "Percent")
    public float percent;

    public TariffDriverExtra() {}

    public TariffDriverExtra(Tariff tariff, TariffExtraData data) {
        this.tariff = tariff;
        this.extra = DriverExtra.getDriverExtra(data.extraId);
        this.price = data.price;
        this.percent = data.percent;
    }

    public static TariffDriverExtra createTariffExtra(Tariff tariff, TariffExtraData data) {
        TariffDriverExtra extra = new TariffDriverExtra(tariff, data);
        extra.save();
        return extra;
    }

    /**
     * Takes local row ids for both tariff and order. The join on Extra keeps only driver extras
     * that the order chose and the tariff prices, giving one result for each matching order link.
     */
    public static List<TariffDriverExtra> getTariffExtras(long tariffId, long orderId)
    {
        return new Select("TariffDriverExtras.*").from(TariffDriverExtra.class)
                 .innerJoin(Tariff.class).on("TariffDriverExtras.Tariff = Tariffs.Id")
                 .innerJoin(OrderDriverExtra.class).on("OrderDriverExtras.Extra = TariffDriverExtras.Extra")
                 .innerJoin(Order.class).on("OrderDriverExtras.OrderId = Orders.Id")
                .where("Tariffs.Id = ? AND Orders.Id = ?", tariffId, orderId)
                .execute();
    }
}
