/*
 * Join rows that link an Order to one of its allowed PaymentTypes; create saves one link row, and
 * delete removes every link of an order. Both references are declared with cascade on delete.
 */
package com.cynorio.db;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;

@Table(name = "OrdersPaymentTypes")
public class OrderPaymentType extends Model {
    @Column(name = "PaymentType", onDelete = Column.ForeignKeyAction.CASCADE)
    public PaymentType paymentType;
    @Column(name = "OrderId", onDelete = Column.ForeignKeyAction.CASCADE)
    public Order order;

    public OrderPaymentType() {

    }

    /**
     * Takes the payment type first and the order second, the reverse of create.
     */
    public OrderPaymentType(PaymentType paymentType, Order order) {
        this.paymentType = paymentType;
        this.order = order;
    }

    /**
     * orderId is the Order's row Id held by the reference column.
     */
    public static void delete(final long orderId) {
        new Delete().from(OrderPaymentType.class).where("OrderId = ?", orderId).execute();
    }

    public static void create(final Order order, final PaymentType paymentType) {
        new OrderPaymentType(paymentType, order).save();
    }
}
