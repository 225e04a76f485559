/*
 * Collects byte ranges in a growable array and returns a copy trimmed to exactly the bytes
 * appended.
 */
package ru.yandex;

public final class ByteArrayBuffer {
	
	private byte[] data;
	private int count;
	
	public ByteArrayBuffer(int size) {
		this.data = new byte[size];
		this.count = 0;
	}
	
	public void append(byte[] value, int from, int n) {
		if (this.data.length < this.count + n) {
			// Capacity doubles until it fits: holding 16 bytes in a 16-byte array, appending 20
			// needs 36, so the length goes 16 → 32 → 64.
			int len = this.data.length;
			while (len < this.count + n) {
				len <<= 1;
			}
			
			byte[] newData = new byte[len];
			System.arraycopy(this.data, 0, newData, 0, this.count);
			this.data = newData;
		}
		
		System.arraycopy(value, from, this.data, this.count, n);
		this.count += n;
	}
	
	public byte[] toByteArray() {
		final byte[] returnValue = new byte[this.count];
		System.arraycopy(this.data, 0, returnValue, 0, this.count);
		return returnValue;
	}
}
