package com.landicorp.pinpad;

/**
 * STAND-IN for the pinpad device library's PinVerifyCfg: how verifyOfflinePin sends the PIN to
 * the card.
 */
public class PinVerifyCfg {
	public int mIcCardToken;
	public byte mFmtOfPin;
	public byte mVerifyCmdFmt;
	/** the card's unpredictable number, for an enciphered PIN */
	public byte[] mRandom;
	/** the card's PIN encipherment key; null sends the PIN in plain text */
	public PinEncPublicKey mPinKey;

	/**
	 * The card's RSA public key.
	 */
	public static class PinEncPublicKey {
		public byte[] mModulus;
		public byte[] mExponent;
	}
}
