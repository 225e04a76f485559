/*
 * Stores the order tabs from the server, built from OrderTabData and keyed by the server TabId.
 * OrderType rows point at these rows, and Order.getOrdersByTabQuery filters on TabId through that
 * link.
 */
package com.cynorio.db;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.From;
import com.activeandroid.query.Select;
import com.cynorio.socket.data.OrderTabData;

/**
 * Класс содержит данные для меню вкладок,
 * в которые разделены заказы.
 */
@Table(name = "OrderTabs")
public class OrderTab extends Model {

    /**
     * Unique with REPLACE, so saving a tab with an existing TabId replaces the old row.
     */
    @Column(name = "TabId", onUniqueConflict = Column.ConflictAction.REPLACE, unique = true)
    public int tabId;

    @Column(name = "Name")
    public String name;

    public OrderTab(final OrderTabData value) {
        super();
        tabId = value.id;
        name = value.name;
    }

    public OrderTab() {
        super();
    }

    public static void deleteAll() {
        new Delete().from(OrderTab.class).execute();
    }

    public static From selectAll() {
        return new Select().from(OrderTab.class);
    }

    /**
     * Looks up by the server TabId, not the row Id, and returns null when no tab matches.
     */
    public static OrderTab getTab(int tabId) {
        final From query = new Select().from(OrderTab.class).where("TabId = ?", tabId);
        return (OrderTab) query.executeSingle();
    }

    /**
     * Maps a server TypeId to its tab through OrderTypes.OrderTab = OrderTabs.Id. The result is
     * null if the type is unknown or has no stored tab.
     */
    public static OrderTab getByOrderType(int orderTypeId) {
        From select = new Select().from(OrderTab.class)
                .innerJoin(OrderType.class).on("OrderTabs.Id = OrderTypes.OrderTab")
                .where("OrderTypes.TypeId = ?", orderTypeId);
        return select.executeSingle();
    }

}
