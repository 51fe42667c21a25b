package com.landicorp.android.eptapi.utils;

/**
 * Holder of a long value that a method fills for its caller.
 */
public class LongBuffer {
	private long data;

	public long getData() {
		return data;
	}

	public void setData(long data) {
		this.data = data;
	}
}
