/*
 * Join rows that link an Order to a DriverExtra; createOrderExtra makes and saves one row for each
 * extra. getExtras and delete both select the rows by the referenced Order's row Id, and both
 * references are declared with cascade on delete.
 */
package com.cynorio.db;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.From;
import com.activeandroid.query.Select;

import java.util.List;

/**
 * Класс-обёртка, для связи множества-ко-многим, между
 * {@link Order} 1:n {@link OrderDriverExtra} n:1 {@link DriverExtra}
 */
@Table(name = "OrderDriverExtras")
public class OrderDriverExtra extends Model {

    @Column(name = "OrderId", onDelete = Column.ForeignKeyAction.CASCADE)
    public Order order;

    @Column(name = "Extra", onDelete = Column.ForeignKeyAction.CASCADE)
    public DriverExtra extra;

    public OrderDriverExtra(Order order, int extraId) {
        this.order = order;
        extra = DriverExtra.getDriverExtra(extraId);
    }

    public OrderDriverExtra() {
    }

    public static OrderDriverExtra createOrderExtra(Order order, int extraId) {
        OrderDriverExtra orderExtra = new OrderDriverExtra(order, extraId);
        orderExtra.save();

        return orderExtra;
    }

    /**
     * Returns the join rows rather than DriverExtra objects, so read extra on each row to get the
     * extra itself.
     */
    public static List<OrderDriverExtra> getExtras(long orderId) {
        return getExtrasQuery(orderId).execute();
    }

    public static From getExtrasQuery(long orderId) {
        return new Select()
                .from(OrderDriverExtra.class)
                .where("OrderId = ?", orderId);
    }

    /**
     * orderId is the Order's row Id stored by the reference column, not the server Order.orderId.
     */
    public static void delete(final long orderId) {
        new Delete().from(OrderDriverExtra.class).where("OrderId = ?", orderId).execute();
    }
}
