package com.landicorp.pinpad;

/**
 * STAND-IN for the pinpad device library's BooleanWraper: a boolean that a call fills.
 */
public class BooleanWraper {
	boolean mValue;

	public boolean getBooleanValue() {
		return mValue;
	}
}
