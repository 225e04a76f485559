/*
 * Keeps server-provided payment types as ActiveAndroid rows holding their payment limits and
 * flags, and finds the types allowed for an order type or linked to an order. Both lookups join
 * through a link table on the PaymentTypes row id and select only PaymentTypes columns, so the
 * rows map back to this class. The query builders return unexecuted queries for callers to run or
 * extend.
 */
package com.cynorio.db;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.From;
import com.activeandroid.query.Select;
import com.cynorio.socket.data.PaymentTypeData;

import java.util.List;

@Table(name = "PaymentTypes")
public class PaymentType extends Model {

    /**
     * Saving a type whose TypeId is already stored replaces the stored row.
     */
    @Column(name = "TypeId",
            onUniqueConflict = Column.ConflictAction.REPLACE,
            unique =  true)
    public int typeId;

    @Column(name = "Name")
    public String name;

    @Column(name = "Choosable")
    public boolean choosable;

    @Column(name = "InputCheckNumber")
    public boolean inputCheckNumber;

    @Column(name = "MinPayment")
    public float minPayment;

    @Column(name = "MaxPayment")
    public float maxPayment;

    @Column(name = "MinPaymentPercent")
    public float minPaymentPercent;

    @Column(name = "MaxPaymentPercent")
    public float maxPaymentPercent;

    @Column(name = "Bonuses")
    public boolean bonus;

    @Column(name = "BankCard")
    public boolean bankCard;

    public PaymentType(PaymentTypeData data) {
        this.typeId = data.id;
        this.name = data.name;
        this.choosable = data.choosable;
        this.inputCheckNumber = data.inputCheckNumber;
        this.minPayment = data.minPayment;
        this.maxPayment = data.maxPayment;
        this.minPaymentPercent = data.minPaymentPercent;
        this.maxPaymentPercent = data.maxPaymentPercent;
        this.bonus = data.bonus;
        this.bankCard = data.bankCard;
    }

    public PaymentType() {}

    public static PaymentType getPaymentType(int typeId) {
        return new Select().from(PaymentType.class).where("TypeId = ?", typeId).executeSingle();
    }

    public static void deleteAll() {
        new Delete().from(PaymentType.class).execute();
    }

    /**
     * choosable is passed as 1 or 0 because the flag column holds an integer. orderType is
     * compared with the link row's OrderType value, not with a server type id.
     */
    public static From getByOrderTypeQuery(long orderType, boolean choosable) {

        return new Select("PaymentTypes.*").from(PaymentType.class)
                .innerJoin(OrderTypePaymentType.class).on("PaymentTypes.Id = OrderTypesPaymentTypes.PaymentType")
                .where("OrderTypesPaymentTypes.OrderType = ? and Choosable = ?", orderType, choosable ? 1 : 0);

    }

    /**
     * Runs getByOrderQuery at once; orderId is compared with the link table's OrderId column, with
     * no join to an orders table.
     */
    public static List<PaymentType> getByOrder(long orderId) {
        return getByOrderQuery(orderId).execute();
    }

    public static From getByOrderQuery(long orderId) {

        return new Select("PaymentTypes.*").from(PaymentType.class)
                .innerJoin(OrderPaymentType.class).on("PaymentTypes.Id = OrdersPaymentTypes.PaymentType")
                .where("OrdersPaymentTypes.OrderId = ?", orderId);
    }

    @Override
    public String toString() {
        // Returns the name, which may be null, so a list showing these objects prints the name.
        return name;
    }

}
