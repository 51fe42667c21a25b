package com.landicorp.pinpad;

/**
 * STAND-IN for the pinpad device library's DesMode: what calculateDes does.
 */
public class DesMode {
	/** 0 encrypt, 1 decrypt */
	public final byte mOperation;
	/** 0 ECB, 1 CBC */
	public final byte mMode;

	public DesMode(byte operation, byte mode) {
		mOperation = operation;
		mMode = mode;
	}
}
