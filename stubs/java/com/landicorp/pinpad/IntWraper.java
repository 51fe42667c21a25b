package com.landicorp.pinpad;

/**
 * STAND-IN for the pinpad device library's IntWraper: an int that a call fills.
 */
public class IntWraper {
	int mValue;

	public int getIntValue() {
		return mValue;
	}
}
