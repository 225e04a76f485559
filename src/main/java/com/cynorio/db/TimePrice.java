/*
 * Stores one time band of a tariff, from fromMinute to toMinute, with a per-minute price and a
 * fixed price. createTimePrice saves a band built from received data. getTimePrice returns every
 * band of a tariff by its row id, in no order that the query sets.
 */
package com.cynorio.db;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.cynorio.socket.data.TimePriceData;

import java.util.List;

@Table(name = "TimePrices")
public class TimePrice extends Model {
    @Column(name = "Tariff", onDelete = Column.ForeignKeyAction.CASCADE)
    public Tariff tariff;
    @Column(name = "pricePerMinute")
    public float pricePerMinute;
    @Column(name = "fromMinute")
    public float fromMinute;
    @Column(name = "toMinute")
    public float toMinute;
    @Column(name = "fixedPrice")
    public float fixedPrice;

    public static TimePrice createTimePrice(Tariff tariff, TimePriceData timePriceData) {
        TimePrice timePrice = new TimePrice();
        timePrice.tariff = tariff;
        timePrice.fixedPrice = timePriceData.fixedPrice;
        timePrice.pricePerMinute = timePriceData.pricePerMinute;
        timePrice.fromMinute = timePriceData.fromMinute;
        timePrice.toMinute = timePriceData.toMinute;
        timePrice.save();
        return timePrice;
    }

    public static List<TimePrice> getTimePrice(long tariffId)
    {
        return new Select().from(TimePrice.class)
                .where("Tariff = ?", tariffId)
                .execute();
    }

    /**
     * Each float is compared with Float.compare, so NaN equals NaN while 0.0 and -0.0 differ.
     * Equal bands must also belong to an equal tariff.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        TimePrice timePrice = (TimePrice) o;

        if (Float.compare(timePrice.pricePerMinute, pricePerMinute) != 0) return false;
        if (Float.compare(timePrice.fromMinute, fromMinute) != 0) return false;
        if (Float.compare(timePrice.toMinute, toMinute) != 0) return false;
        if (Float.compare(timePrice.fixedPrice, fixedPrice) != 0) return false;
        return tariff.equals(timePrice.tariff);

    }

    /**
     * Both zeros hash as 0 through the != test, because -0.0f != +0.0f is false. So bands with 0.0
     * and -0.0 are unequal yet share a hash, which the equals contract allows.
     */
    @Override
    public int hashCode() {
        int result = tariff.hashCode();
        result = 31 * result + (pricePerMinute != +0.0f ? Float.floatToIntBits(pricePerMinute) : 0);
        result = 31 * result + (fromMinute != +0.0f ? Float.floatToIntBits(fromMinute) : 0);
        result = 31 * result + (toMinute != +0.0f ? Float.floatToIntBits(toMinute) : 0);
        result = 31 * result + (fixedPrice != +0.0f ? Float.floatToIntBits(fixedPrice) : 0);
        return result;
    }
}
