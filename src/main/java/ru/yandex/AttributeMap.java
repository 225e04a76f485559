/*
 * Keeps string pairs in two parallel arrays, so keys[i] goes with values[i] for every i below
 * size. put appends without checking for duplicates, getValue returns the first match by a linear
 * scan, and clear only resets the count.
 */
package ru.yandex;

/**
 * Аналог Map<String, String>, но оптимизированный под частое использование
 */
public final class AttributeMap {
	public String[] keys = new String[20];
	public String[] values = new String[20];
	
	private int size = 0;
	
	public String getValue(String key) {
		final int size = this.size;
		final String[] keys = this.keys;
		for (int i = 0 ; i < size ; i++) {
			if (keys[i].equals(key)) return this.values[i];
		}
		return null;
	}
	
	public void clear() {
		this.size = 0;
	}
	
	void put(String key, String value) {
		this.keys[this.size] = key;
		this.values[this.size] = value;
		this.size++;
		
		// Growth runs right after the insert that fills the last slot, so the next put always has
		// a free index; the 20th entry grows both arrays to 40.
		if (this.size >= this.keys.length) {
			String[] keys2 = new String[this.size << 1];
			System.arraycopy(this.keys, 0, keys2, 0, this.size);
			this.keys = keys2;
			String[] values2 = new String[this.size << 1];
			System.arraycopy(this.values, 0, values2, 0, this.size);
			this.values = values2;
		}
	}
}
