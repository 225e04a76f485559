/*
 * Join rows that link an Order to a CarExtra, one row for each extra, created and saved together
 * by createOrderExtra. Both references are declared with cascade on delete.
 */
package com.cynorio.db;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;

/**
 * Класс-обёртка для связи множества-ко-многим между
 * {@link Order} 1:n {@link OrderCarExtra} n:1 {@link CarExtra}
 */
@Table(name = "OrderCarExtras")
public class OrderCarExtra extends Model {
    @Column(name = "OrderId", onDelete = Column.ForeignKeyAction.CASCADE)
    public Order order;

    @Column(name = "Extra", onDelete = Column.ForeignKeyAction.CASCADE)
    public CarExtra extra;

    public OrderCarExtra() {
    }

    public OrderCarExtra(Order order, int extraId) {
        this.order = order;
        extra = CarExtra.getCarExtra(extraId);
    }

    public static OrderCarExtra createOrderExtra(final Order order, int extraId) {
        OrderCarExtra orderExtra = new OrderCarExtra(order, extraId);
        orderExtra.save();
        return orderExtra;
    }

    /**
     * orderId must be the Order's row Id, because that is what the OrderId reference column
     * stores; the server Order.orderId does not match here.
     */
    public static void delete(final long orderId) {
        new Delete().from(OrderCarExtra.class).where("OrderId = ?", orderId).execute();
    }
}
