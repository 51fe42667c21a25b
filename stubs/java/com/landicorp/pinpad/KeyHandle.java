package com.landicorp.pinpad;

/**
 * STAND-IN for the pinpad device library's KeyHandle: a key by area, key system and index.
 */
public class KeyHandle {
	public final KapId mKapId;
	/** 0 master/session key, 1 DUKPT, 2 fixed key */
	public final int mKeySystem;
	public final int mKeyId;

	public KeyHandle(KapId kapId, int keySystem, int keyId) {
		mKapId = kapId;
		mKeySystem = keySystem;
		mKeyId = keyId;
	}
}
