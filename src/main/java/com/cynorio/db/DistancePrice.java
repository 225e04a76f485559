/*
 * Stores the distance pricing bands of a Tariff in the DistancePrices table. Each band covers a
 * fromKm to toKm range and has a per-km price and a fixed price. createDistancePrice builds and
 * saves a band for a tariff, and getDistancePrice reads back all bands of one tariff.
 */
package com.cynorio.db;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.cynorio.socket.data.DistancePriceData;

import java.util.List;

@Table(name = "DistancePrices")
public class DistancePrice extends Model {

	/**
	 * Declared with ON DELETE CASCADE, so deleting the Tariff row removes its bands.
	 */
	@Column(name = "Tariff", onDelete = Column.ForeignKeyAction.CASCADE)
	public Tariff tariff;

	@Column(name = "pricePerKm")
	public float pricePerKm;

	@Column(name = "fromKm")
	public float fromKm;

	@Column(name = "toKm")
	public float toKm;

	@Column(name = "fixedPrice")
	public float fixedPrice;

	public static DistancePrice createDistancePrice(Tariff tariff, DistancePriceData data) {
		DistancePrice price = new DistancePrice();
		price.tariff = tariff;
		price.fixedPrice = data.fixedPrice;
		price.pricePerKm = data.pricePerKm;
		price.fromKm = data.fromKm;
		price.toKm = data.toKm;
		// Saved at once, so the returned object already has a row id.
		price.save();
		return price;
	}
	
	public static List<DistancePrice> getDistancePrice(long tariffId) {
		// Sorting by fromKm returns bands in ascending distance, for example 0–5 km before 5–10
		// km.
		return new Select().from(DistancePrice.class).where("Tariff = ?", tariffId).orderBy("fromKm").execute();
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		// Also requires Model.equals to hold, so the row identity must match as well as the field
		// values.
		if (!super.equals(o)) return false;

		DistancePrice that = (DistancePrice) o;

		if (Float.compare(that.pricePerKm, pricePerKm) != 0) return false;
		if (Float.compare(that.fromKm, fromKm) != 0) return false;
		if (Float.compare(that.toKm, toKm) != 0) return false;
		if (Float.compare(that.fixedPrice, fixedPrice) != 0) return false;
		// Expects tariff to be set on both objects.
		return tariff.equals(that.tariff);

	}

	@Override
	public int hashCode() {
		int result = tariff.hashCode();
		// Both +0.0f and -0.0f compare equal to +0.0f, so either one contributes 0 to the hash.
		result = 31 * result + (pricePerKm != +0.0f ? Float.floatToIntBits(pricePerKm) : 0);
		result = 31 * result + (fromKm != +0.0f ? Float.floatToIntBits(fromKm) : 0);
		result = 31 * result + (toKm != +0.0f ? Float.floatToIntBits(toKm) : 0);
		result = 31 * result + (fixedPrice != +0.0f ? Float.floatToIntBits(fixedPrice) : 0);
		return result;
	}
}
