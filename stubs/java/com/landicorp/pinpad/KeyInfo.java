package com.landicorp.pinpad;

/**
 * STAND-IN for the pinpad device library's KeyInfo: what checkKey tells of a key.
 */
public class KeyInfo {
	public KeyCfg mKeyCfg;
}
