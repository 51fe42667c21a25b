package com.landicorp.pinpad;

/**
 * STAND-IN for the pinpad device library's OfflinePinVerifyResult: the card's status word for the VERIFY command.
 */
public class OfflinePinVerifyResult {
	public int mSW1;
	public int mSW2;
}
