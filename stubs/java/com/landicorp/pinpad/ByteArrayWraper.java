package com.landicorp.pinpad;

/**
 * STAND-IN for the pinpad device library's ByteArrayWraper: a byte array that a call fills.
 */
public class ByteArrayWraper {
	public byte[] mByteArray;

	public byte[] getByteArrayValue() {
		return mByteArray;
	}

	public int getByteArrayLength() {
		return mByteArray == null ? 0 : mByteArray.length;
	}
}
