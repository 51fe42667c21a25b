package com.landicorp.android.eptapi.utils;

/**
 * Data that can be converted to and from a byte array.
 */
public interface BinaryData {
	/**
	 * @return the binary form of this object
	 */
	byte[] toBinary();

	/**
	 * Fills this object from its binary form.
	 *
	 * @return false when the data is too short
	 */
	boolean fromBinary(byte[] data);
}
