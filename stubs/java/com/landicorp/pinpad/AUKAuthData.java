package com.landicorp.pinpad;

/**
 * STAND-IN for the pinpad device library's AUKAuthData: a vendor's AUK authentication data (its calls answer "unsupported").
 */
public class AUKAuthData {
}
