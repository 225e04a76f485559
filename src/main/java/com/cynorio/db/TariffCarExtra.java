/*
 * Holds the price and percent that a tariff sets for one car extra, saved from TariffExtraData as
 * a child row of the tariff. getTariffExtras picks, for one tariff and one order, the tariff's
 * entries for the extras that the order carries.
 */
package com.cynorio.db;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.cynorio.socket.data.TariffExtraData;

import java.util.List;

@Table(name = "TariffCarExtras")
public class TariffCarExtra extends Model {
	@Column(name = "Tariff", onDelete = Column.ForeignKeyAction.CASCADE)
	public Tariff tariff;
	@Column(name = "Extra", onDelete = Column.ForeignKeyAction.CASCADE)
	public CarExtra extra;
	@Column(name = "Price")
	public float price;
	@Column(name = "Percent")
	public float percent;

    public TariffCarExtra(){}

    public TariffCarExtra(Tariff tariff, TariffExtraData data) {
        this.tariff = tariff;
        this.extra = CarExtra.getCarExtra(data.extraId);
        this.price = data.price;
        this.percent = data.percent;
    }

    public static TariffCarExtra createTariffExtra(Tariff tariff, TariffExtraData data) {
        TariffCarExtra extra = new TariffCarExtra(tariff, data);
        extra.save();
        return extra;
    }

    /**
     * Both ids are local row ids (Tariffs.Id and Orders.Id). The join on Extra returns only extras
     * that the order selected and the tariff prices; an extra linked to the order twice appears
     * twice.
     */
    public static List<TariffCarExtra> getTariffExtras(long tariffId, long orderId)
    {
        return new Select("TariffCarExtras.*").from(TariffCarExtra.class)
                .innerJoin(Tariff.class).on("TariffCarExtras.Tariff = Tariffs.Id")
                .innerJoin(OrderCarExtra.class).on("OrderCarExtras.Extra = TariffCarExtras.Extra")
                .innerJoin(Order.class).on("OrderCarExtras.OrderId = Orders.Id")
                .where("Tariffs.Id = ? AND Orders.Id = ?", tariffId, orderId)
                .execute();
    }
}
