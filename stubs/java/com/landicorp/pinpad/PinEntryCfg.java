package com.landicorp.pinpad;

/**
 * STAND-IN for the pinpad device library's PinEntryCfg: how a PIN entry runs.
 */
public class PinEntryCfg {
	/** 0 online, 1 online DUKPT, 2 online fixed key, 3 offline, 5 keypad without enter, 7 DUKPT */
	public byte mPinEntryWorkMode;
	public KeyHandle mPinKey;
	/** the card number's rightmost 16 digits, BCD */
	public byte[] mCardNo;
	/** the PIN lengths that enter accepts */
	public byte[] mPinLenLimit;
	/** 0: ISO 9564 format 0 */
	public byte mPinBlockFormat;
	public byte mPinEncMode;
	/** seconds */
	public int mTimeoutBetweenPinKeys;
	/** seconds */
	public int mPinEntryTimeout;
	public int mReactionMode;

	public PinEntryCfg(byte workMode, KeyHandle pinKey, byte[] cardNo, byte[] pinLenLimit) {
		mPinEntryWorkMode = workMode;
		mPinKey = pinKey;
		mCardNo = cardNo;
		mPinLenLimit = pinLenLimit;
	}

	public PinEntryCfg(byte workMode, KeyHandle pinKey, byte[] cardNo, byte[] pinLenLimit, byte pinBlockFormat,
			byte pinEncMode, int timeoutBetweenPinKeys, int pinEntryTimeout, int reactionMode) {
		this(workMode, pinKey, cardNo, pinLenLimit);
		mPinBlockFormat = pinBlockFormat;
		mPinEncMode = pinEncMode;
		mTimeoutBetweenPinKeys = timeoutBetweenPinKeys;
		mPinEntryTimeout = pinEntryTimeout;
		mReactionMode = reactionMode;
	}
}
