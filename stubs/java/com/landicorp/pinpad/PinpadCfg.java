package com.landicorp.pinpad;

/**
 * STAND-IN for the pinpad device library's PinpadCfg: the pinpad's settings.
 */
public class PinpadCfg {
	public boolean mEnableKeyTone;

	public PinpadCfg() {
	}

	public PinpadCfg(boolean enterKeyClearDisplay, boolean enableKeyTone) {
		mEnableKeyTone = enableKeyTone;
	}
}
