/*
 * Stores the server-defined order types, each with its tab, its colour and the permissions and
 * settings that orders of that type use. Rows are built from OrderTypeData and keyed by the server
 * TypeId. Order.type points at these rows, and Order.getReminderTime reads orderReminderTime from
 * them. The constructor resolves the tab by TabId among stored tabs, so tabs need to be saved
 * before types.
 */
package com.cynorio.db;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.From;
import com.activeandroid.query.Select;
import com.cynorio.socket.data.OrderTypeData;
import com.cynorio.taximeter.TaximeterCalcMethod;

/**
 * Класс содержит данные о типах заказа.
 */
@Table(name = "OrderTypes")
public class OrderType extends Model {
    /**
     * These are the values compared against callToClient, which is a plain int taken from the
     * server data.
     */
    public static final int CALL_TO_CLIENT_PBX = 1;
    public static final int CALL_TO_CLIENT_PHONE = 2;
    /**
     * Unique with REPLACE, so receiving a type again replaces its row instead of adding another.
     */
    @Column(name = "TypeId", onUniqueConflict = Column.ConflictAction.REPLACE, unique = true)
    public int typeId;

    @Column(name = "Name")
    public String name;
    @Column(name = "Color")
    public String color;
    /**
     * Refers to the tab's row, declared with cascade on delete, and is joined through OrderTabs.Id
     * in the tab queries.
     */
    @Column(name = "OrderTab", onDelete = Column.ForeignKeyAction.CASCADE)
    public OrderTab orderTab;
    @Column(name = "CallToClient")
    public int callToClient;
    @Column(name = "OrderReminderTime")
    public int orderReminderTime;
    @Column(name = "Taximeter")
    public boolean taximeter;
    @Column(name = "TaximeterWithPrice")
    public TaximeterCalcMethod taximeterWithPrice;
    @Column(name = "DriverCanCancel")
    public boolean driverCanCancel;
    @Column(name = "DriverCanReturn")
    public boolean driverCanReturn;
    @Column(name = "DriverCanSendInfoAboutClient")
    public boolean driverCanSendInfoAboutClient = false;
    @Column(name = "DriverCanCallToDispatcher")
    public boolean driverCanCallToDispatcher = false;
    /**
     * Defaults of -1 and false apply only to rows made with the no-argument constructor; the
     * OrderTypeData constructor overwrites all of these fields.
     */
    @Column(name = "DriverCanEditOrderExtras")
    public int driverCanEditOrderExtras = -1;

    public OrderType() {
        super();
    }

    public OrderType(final OrderTypeData value) {
        super();
        typeId = value.id;

        name = value.name;
        color = value.color;
        // If no stored tab has this TabId, orderTab stays null and orders of this type drop out of
        // the tab inner joins.
        orderTab = OrderTab.getTab(value.orderTab);
        callToClient = value.callToClient;
        orderReminderTime = value.orderReminderTime;
        taximeter = value.taximeter;
        taximeterWithPrice = TaximeterCalcMethod.get(value.taximeterWithPrice);
        driverCanCancel = value.driverCanCancel;
        driverCanReturn = value.driverCanReturn;
        driverCanSendInfoAboutClient = value.driverCanSendInfoAboutClient;
        driverCanCallToDispatcher = value.driverCanCallToDispatcher;
        driverCanEditOrderExtras = value.driverCanEditOrderExtras;
    }

    public static void deleteAll() {
        new Delete().from(OrderType.class).execute();
    }

    /**
     * Looks up by the server TypeId and returns null when there is no match.
     */
    public static OrderType getOrderType(int orderTypeId) {
        final From query = new Select().from(OrderType.class).where("TypeId = ?", orderTypeId);
        return (OrderType) query.executeSingle();
    }
}
