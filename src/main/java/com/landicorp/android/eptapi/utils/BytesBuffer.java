package com.landicorp.android.eptapi.utils;

/**
 * Holder of a byte[] value that a method fills for its caller.
 */
public class BytesBuffer {
	private byte[] data;

	public BytesBuffer() {
	}

	public BytesBuffer(byte[] data) {
		this.data = data;
	}

	public byte[] getData() {
		return data;
	}

	public void setData(byte[] data) {
		this.data = data;
	}
}
