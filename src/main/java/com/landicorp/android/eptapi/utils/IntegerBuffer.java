package com.landicorp.android.eptapi.utils;

/**
 * Holder of a int value that a method fills for its caller.
 */
public class IntegerBuffer {
	private int data;

	public int getData() {
		return data;
	}

	public void setData(int data) {
		this.data = data;
	}
}
