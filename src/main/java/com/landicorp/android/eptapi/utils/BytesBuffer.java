package com.landicorp.android.eptapi.utils;

/**
 * Holder of a byte[] value that a method fills for its caller.
 */
public class BytesBuffer {
	/**
	 * Null until a method fills it, so callers check for null.
	 */
	private byte[] data;

	public byte[] getData() {
		return data;
	}

	public void setData(byte[] data) {
		this.data = data;
	}
}
