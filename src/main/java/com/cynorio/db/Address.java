/*
 * Stores a delivery address of an order as a row in the Addresses table, holding the text,
 * coordinates and whether it is the pickup (FROM) or destination (TO) point. Rows are built from
 * socket AddressData, linked to their parent Order through the OrderId column, and read back with
 * the query from getQuery. Equality and hashing are based on the content of the address, not on
 * the database row.
 */
package com.cynorio.db;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.From;
import com.activeandroid.query.Select;
import com.cynorio.socket.data.AddressData;

/**
 * Model of object address.
 */
@Table(name = "Addresses")
public class Address extends Model {

    /**
     * Parent Order.
     */
    @Column(name = "OrderId", onDelete = Column.ForeignKeyAction.CASCADE)
    public Order order;

    /**
     * Address text.
     */
    @Column(name = "Address")
    public String address;

    /**
     * Latitude.
     */
    @Column(name = "Lat")
    public double lat;

    /**
     * Longitude.
     */
    @Column(name = "Lng")
    public double lng;

    /**
     * Type of address. <code>FROM</code> or <code>TO</code>.
     */
    @Column(name = "Type")
    public Type type;

    /**
     * Address type.
     */
    public enum Type {
        FROM,
        TO
    }

    /**
     * Constructor.
     */
    public Address() {
        super();
    }

    /**
     * Constructor with param.
     * @param data <code>AddressData</code> object.
     */
    public Address(AddressData data) {
        // Copies only the text and coordinates; type and order stay null until the caller sets
        // them before saving.
        this.address = data.address;
        this.lat = data.lat;
        this.lng = data.lng;
    }

    /**
     * Creates query for select address.
     * @param orderId id of <code>Order</code> object.
     * @return query for select address by order id.
     */
    public static From getQuery(long orderId) {
        // Returns the unexecuted From so the caller can add ordering or run it; rows where either
        // coordinate is exactly 0 are left out, so an address at lat 0 with any lng is never
        // returned.
        return new Select().from(Address.class)
                .where("OrderId = ? and (Lat != 0 and Lng != 0)", orderId);
    }

    @Override
    public String toString() {
        return address;
    }

    /**
     * Compares lat, lng, text and type but not the parent order or the row id, so two saved rows
     * with the same content are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Address address1 = (Address) o;

        // Double.compare treats NaN as equal to NaN and tells 0.0 from -0.0, which matches the
        // bit-based hashing in hashCode.
        if (Double.compare(address1.lat, lat) != 0) return false;
        if (Double.compare(address1.lng, lng) != 0) return false;
        if (address != null ? !address.equals(address1.address) : address1.address != null)
            return false;
        return type == address1.type;

    }

    @Override
    public int hashCode() {
        int result;
        long temp;
        // A null address contributes 0, the same as null is treated in equals.
        result = address != null ? address.hashCode() : 0;
        temp = Double.doubleToLongBits(lat);
        // Folds the 64-bit pattern into an int by XOR of its high and low halves, the same fold
        // Double.hashCode uses.
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(lng);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        result = 31 * result + (type != null ? type.hashCode() : 0);
        return result;
    }
}
