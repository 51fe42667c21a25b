package com.landicorp.pinpad;

/**
 * STAND-IN for the pinpad device library's MacMode: how a MAC is computed.
 */
public class MacMode {
	/** 0x00 zeros to a whole block, 0x10 0x80 and then zeros (ISO 9797-1 method 2) */
	public final byte mPadMode;
	/** 0 ISO 9797-1 (the retail MAC for 3DES keys), 1 AES, 2 3DES CBC, 3 SM4: each a CBC-MAC */
	public final byte mAlgorithm;
	/** the key's own cipher, whatever mAlgorithm says */
	public final boolean mUseRouteKey;

	/**
	 * @param unused a byte the library always sends as 0
	 */
	public MacMode(byte padMode, byte algorithm, byte unused, boolean useRouteKey) {
		mPadMode = padMode;
		mAlgorithm = algorithm;
		mUseRouteKey = useRouteKey;
	}
}
