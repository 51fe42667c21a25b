package com.landicorp.pinpad;

/**
 * STAND-IN for the pinpad device library's PinEntryInfo: the state of the PIN entry.
 */
public class PinEntryInfo {
	public int mPinNumInputed;
}
