/*
 * Stores car types in the CarTypes table with a server id, a name and a color, and looks them up
 * by that server id.
 */
package com.cynorio.db;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;

/**
 * Car type model object.
 */
@Table(name = "CarTypes")
public class CarType extends Model {

    @Column(name = "AutoTypeId")
    public int carTypeId;

    @Column(name = "Name")
    public String name;

    @Column(name = "Color")
    public String color;

    /**
     * Returns null when no row has the given AutoTypeId.
     */
    public static CarType getById(int carTypeId) {
        return new Select().from(CarType.class).where("AutoTypeId = ?", carTypeId).executeSingle();
    }

    public static void deleteAll() {
        new Delete().from(CarType.class).execute();
    }

    /**
     * Two car types are equal when their server ids match, whatever their name, color or row id;
     * hashCode depends on the same single field, so the two stay consistent.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof CarType)) return false;

        CarType carType = (CarType) o;

        return carTypeId == carType.carTypeId;

    }

    @Override
    public int hashCode() {
        return carTypeId * 31;
    }
}
