/*
 * Holds two final object references and compares pairs by both members, with null allowed in
 * either position.
 */
package ru.yandex;

public final class Pair2 {
	final Object first;
	final Object second;
	
	public Pair2(Object first, Object second) {
		this.first = first;
		this.second = second;
	}
	
	public static Pair2 of(Object first, Object second) {
		return new Pair2(first, second);
	}
	
	@Override
	public boolean equals(Object object) {
		if (this == object) return true;
		if (object == null) return false;
		// The classes must match exactly; because the class is final, the other object must be a
		// Pair2.
		if (this.getClass() != object.getClass()) return false;
		Pair2 other = (Pair2) object;
		if (this.first == null) {
			if (other.first != null) return false;
		} else if (!this.first.equals(other.first)) return false;
		if (this.second == null) {
			if (other.second != null) return false;
		} else if (!this.second.equals(other.second)) return false;
		return true;
	}
	
	@Override
	public int hashCode() {
		// The hash is (h(first) + 31) * 31 + h(second), with null counted as 0, so a pair of two
		// nulls hashes to 961.
		int value = ((this.first == null)? 0 : this.first.hashCode()) + 31;
		return value * 31 + (this.second != null ? this.second.hashCode() : 0);
	}
}
