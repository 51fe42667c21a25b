package com.landicorp.pinpad;

/**
 * STAND-IN for the pinpad device library's KMS_SigOut: a KMS signature (its calls answer "unsupported").
 */
public class KMS_SigOut {
}
