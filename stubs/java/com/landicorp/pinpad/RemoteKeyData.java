package com.landicorp.pinpad;

/**
 * STAND-IN for the pinpad device library's RemoteKeyData: a bank's remote key data (its calls answer "unsupported").
 */
public class RemoteKeyData {
}
