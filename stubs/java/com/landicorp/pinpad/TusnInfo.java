package com.landicorp.pinpad;

/**
 * STAND-IN for the pinpad device library's TusnInfo: the terminal's unique serial number and the MAC over the caller's data.
 */
public class TusnInfo {
	public String mTusn;
	public byte[] mMac;
}
