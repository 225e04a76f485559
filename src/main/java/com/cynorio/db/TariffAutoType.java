/*
 * Links a tariff to one car type in a row of its own, which Tariff's query joins and filters
 * through the AutoType column. createTariffAutoType resolves the car type from the given number
 * and then saves the link; both columns are declared to cascade on delete.
 */
package com.cynorio.db;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(name = "TariffAutoTypes")
public class TariffAutoType extends Model {
	@Column(name = "Tariff", onDelete = Column.ForeignKeyAction.CASCADE)
	public Tariff tariff;
	@Column(name = "AutoType", onDelete = Column.ForeignKeyAction.CASCADE)
	public CarType carType;

    public TariffAutoType() {}

    public TariffAutoType(Tariff tariff, int autoType) {
        this.tariff = tariff;
        this.carType = CarType.getById(autoType);
    }

    public static TariffAutoType createTariffAutoType(Tariff tariff, int autoType) {
        TariffAutoType type = new TariffAutoType(tariff, autoType);
        type.save();
        return type;
    }
}
