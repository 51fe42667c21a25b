package com.landicorp.pinpad;

/**
 * STAND-IN for the pinpad device library's PinpadInfo: a pinpad's name and serial number.
 */
public class PinpadInfo {
	public String mName;
	public byte[] mSerialNum;
}
