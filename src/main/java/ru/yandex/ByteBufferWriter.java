/*
 * Writes floats, ints and length-prefixed UTF-8 strings into a direct NIO buffer in native byte
 * order, doubling the buffer when a write would pass its capacity. The buffer's position marks the
 * end of written data. Growth swaps in a new buffer object, so callers must read the public field
 * after writing rather than keep an earlier reference.
 */
package ru.yandex;

import java.io.UnsupportedEncodingException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class ByteBufferWriter {

	/**
	 * NIO буфер
	 */
	public ByteBuffer buffer;

	/**
	 * Начальная ёмкость - 1 байт
	 */
	public ByteBufferWriter() {
		this.buffer = ByteBuffer.allocateDirect(1).order(ByteOrder.nativeOrder());
	}

	public ByteBufferWriter(ByteBuffer byteBuffer) {
		if (!byteBuffer.isDirect())
			throw new IllegalArgumentException("byteBuffer should be direct");
		// Writing starts at index 0, and the native order is set on the given buffer object
		// itself.
		this.buffer = byteBuffer.order(ByteOrder.nativeOrder());
		((Buffer) this.buffer).rewind();
	}
	
	/**
	 * Гарантирует вместимость заданного количества байт, при необходимости
	 * перевыделяет буфер, сохрания позицию и данные
	 */
	private final void ensureCapacity(int count) {
		// rewind sets position 0 but keeps the limit, so put copies the old contents up to that
		// limit; the copy advances the new buffer's position, which is then reset to pos.
		final int capacityRequested = this.buffer.position() + count;
		int capacity = this.buffer.capacity();
		if (capacity < capacityRequested) {
			while (capacity < capacityRequested) {
				capacity <<= 1;
			}

			final int pos = this.buffer.position();
			final ByteBuffer buffer2 = ByteBuffer.allocateDirect(capacity);
			buffer2.order(ByteOrder.nativeOrder());
			((Buffer) this.buffer).rewind();
			buffer2.put(this.buffer);
			((Buffer) buffer2).position(pos);
			this.buffer = buffer2;
		}
	}

	public final void writeFloat(float v) {
		this.ensureCapacity(4);
		this.buffer.putFloat(v);
	}

	public final void writeInt(int v) {
		this.ensureCapacity(4);
		this.buffer.putInt(v);
	}

	public final void writeString(String value) {
		if (value == null) {
			this.writeInt(0);
			return;
		}
		
		byte[] v;
		try {
			v = value.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			this.writeInt(0);
			return;
		}
		
		// A string takes an int byte count followed by its bytes, so "ab" takes 4 + 2 = 6 bytes;
		// null or an encoding failure writes only a zero count, the same as "".
		this.writeInt(v.length);
		final int l = v != null ? v.length : 0;
		if (l > 0) {
			if (v == null) {
				throw new IllegalStateException("v == null");
			}
			this.ensureCapacity(l);
			this.buffer.put(v, 0, l);
		}
	}
}
