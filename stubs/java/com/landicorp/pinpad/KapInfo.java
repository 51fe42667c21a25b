package com.landicorp.pinpad;

/**
 * STAND-IN for the pinpad device library's KapInfo: what getKapInfo tells of a key area.
 */
public class KapInfo {
	public int mKeysNum;
}
