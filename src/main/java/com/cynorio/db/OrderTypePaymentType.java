package com.cynorio.db;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

/**
 * Links an order type to a payment type allowed for it; PaymentType.getByOrderTypeQuery joins
 * through it. The link goes with either side.
 */
@Table(name = "OrderTypesPaymentTypes")
public class OrderTypePaymentType extends Model {
    @Column(name = "OrderType", onDelete = Column.ForeignKeyAction.CASCADE)
    public OrderType orderType;

    @Column(name = "PaymentType", onDelete = Column.ForeignKeyAction.CASCADE)
    public PaymentType paymentType;

    /**
     * ActiveAndroid loads rows through this constructor and then fills both columns.
     */
    public OrderTypePaymentType() {
        super();
    }

    /**
     * Only builds the link; the caller saves it. Nothing here rejects a duplicate pair.
     */
    public OrderTypePaymentType(OrderType orderType, PaymentType paymentType) {
        super();
        this.orderType = orderType;
        this.paymentType = paymentType;
    }
}
