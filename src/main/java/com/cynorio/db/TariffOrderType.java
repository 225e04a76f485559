package com.cynorio.db;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

/**
 * Links a tariff to an order type it may be used for; Tariff.getQuery joins through it. The link
 * goes with either side.
 */
@Table(name = "TariffsOrderTypes")
public class TariffOrderType extends Model {
    @Column(name = "Tariff", onDelete = Column.ForeignKeyAction.CASCADE)
    public Tariff tariff;

    @Column(name = "OrderType", onDelete = Column.ForeignKeyAction.CASCADE)
    public OrderType orderType;

    /**
     * ActiveAndroid loads rows through this constructor and then fills both columns.
     */
    public TariffOrderType() {
        super();
    }

    /**
     * Only builds the link; the caller saves it. A duplicate pair is not rejected.
     */
    public TariffOrderType(Tariff tariff, OrderType orderType) {
        super();
        this.tariff = tariff;
        this.orderType = orderType;
    }
}
