package com.landicorp.android.eptapi.utils;

/**
 * One BER-TLV data object: a tag, written in hex (e.g. "9F02"), and its value.
 */
public class TLV {
	private final String tag;
	private final byte[] value;

	public TLV(String tag, byte[] value) {
		this.tag = tag;
		// The array is stored without copying; a null value is written as length 0 by TLVList.
		this.value = value;
	}

	/**
	 * @return the tag in hex, as given
	 */
	public String getTag() {
		return tag;
	}

	public byte[] getBytesValue() {
		return value;
	}
}
