package com.brilabex.common.utils;

import java.io.OutputStream;
import java.util.Arrays;

/**
 * An unsynchronised byte array stream whose backing array can be read without a copy.
 */
public class FastByteArrayOutputStream extends OutputStream {

	private byte[] _buffer = new byte[1024];
	/**
	 * The count of bytes written. The array beyond this count is unused.
	 */
	private int _size = 0;

	private void ensureCapacity(int capacity) {
		if (capacity > _buffer.length) {
			// The array grows to at least double its size. From 1024, writing 3000 bytes at once
			// gives 3000, and one more byte gives 6000.
			_buffer = Arrays.copyOf(_buffer, Math.max(capacity, _buffer.length * 2));
		}
	}

	@Override
	public void write(int b) {
		ensureCapacity(_size + 1);
		_buffer[_size++] = (byte)b;
	}

	@Override
	public void write(byte[] bytes, int offset, int length) {
		ensureCapacity(_size + length);
		// arraycopy throws if the offset or length lies outside the source bytes.
		System.arraycopy(bytes, offset, _buffer, _size, length);
		_size += length;
	}

	/**
	 * A copy of the bytes written.
	 */
	public byte[] toByteArray() {
		return Arrays.copyOf(_buffer, _size);
	}

	/**
	 * The backing array; only its first getSize() bytes are written.
	 */
	public byte[] getByteArray() {
		return _buffer;
	}

	public int getSize() {
		return _size;
	}
}
