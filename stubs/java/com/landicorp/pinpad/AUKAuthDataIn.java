package com.landicorp.pinpad;

/**
 * STAND-IN for the pinpad device library's AUKAuthDataIn: a vendor's AUK authentication input (its calls answer "unsupported").
 */
public class AUKAuthDataIn {
}
