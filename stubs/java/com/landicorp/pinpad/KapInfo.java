package com.landicorp.pinpad;

/**
 * STAND-IN for the pinpad device library's KapInfo: what getKapInfo tells of a key area.
 */
public class KapInfo {
	/** 0 while keys are being loaded, 1 in work mode */
	public int mMode;
	public int mKeysNum;
}
