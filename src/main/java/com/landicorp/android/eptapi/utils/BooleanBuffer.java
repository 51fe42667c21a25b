package com.landicorp.android.eptapi.utils;

/**
 * Holder of a boolean value that a method fills for its caller.
 */
public class BooleanBuffer {
	/**
	 * False until a method sets it.
	 */
	private boolean data;

	public boolean getData() {
		return data;
	}

	public void setData(boolean data) {
		this.data = data;
	}
}
