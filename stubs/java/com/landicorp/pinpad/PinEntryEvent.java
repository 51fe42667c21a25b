package com.landicorp.pinpad;

/**
 * STAND-IN for the pinpad device library's PinEntryEvent: one PIN entry event.
 */
public class PinEntryEvent {
	/** 0 a key, 1 done with a PIN block, 3 timed out, 4 cancelled by key, 5 done without a block, 8 cancelled by call */
	public int mState;
	public int mPinNumInputed;
	/** one character a nibble: '0' plus the nibble's value */
	public byte[] mPinBlock;
	public int mKeyCode;
}
