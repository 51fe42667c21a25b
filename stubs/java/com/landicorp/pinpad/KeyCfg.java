package com.landicorp.pinpad;

/**
 * STAND-IN for the pinpad device library's KeyCfg: a key's attributes, kept with the key.
 */
public class KeyCfg {
	public byte mKeyUsage;
	public char mModeOfUse;
	/** 'D' DES, 'T' 3DES, 'A' AES, 'M' SM4, 'R' RSA */
	public char mKeyAlgorithm;
	public byte mVersionNumber;
	public char mExportability;
}
