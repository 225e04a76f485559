/*
 * Stores a transfer with its price, distance, time and wait time for one order, one row per order.
 * createTransfer resolves the order from its received id and saves the row; getByOrder finds the
 * row through that order.
 */
package com.cynorio.db;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.cynorio.socket.data.TransferData;

@Table(name = "Transfers")
public class Transfer extends Model {

	@Column(name = "TransferId")
	public int transferId;
	@Column(name = "Name")
	public String name;
	@Column(name = "Price")
	public float price;
	@Column(name = "Distance")
	public float distance;
    @Column(name = "Time")
    public float time;
    @Column(name = "WaitTime")
    public float waitTime;
	/**
	 * Unique with REPLACE, so saving a second transfer for the same order replaces the first one.
	 */
	@Column(name = "OrderId", unique = true, onDelete = Column.ForeignKeyAction.CASCADE, onUniqueConflict = Column.ConflictAction.REPLACE)
	public Order order;

    public static Transfer createTransfer(TransferData data) {
        Transfer transfer = new Transfer();
        transfer.order = Order.getOrderById(data.orderId);
        transfer.transferId = data.transferId;
        transfer.name = data.transferName;
        transfer.price = data.price;
        transfer.distance = data.distance;
        transfer.time = data.time;
        transfer.waitTime = data.waitTime;
        transfer.save();
        return transfer;
    }

    /**
     * Joins on the order's received orderId, not its row id, and returns null when the order has
     * no transfer.
     */
    public static Transfer getByOrder(Order order) {
        return new Select("Transfers.*").from(Transfer.class)
                .innerJoin(Order.class).on("Transfers.OrderId = Orders.Id")
                .where("Orders.OrderId = ?", order.orderId)
                .executeSingle();
    }
}
