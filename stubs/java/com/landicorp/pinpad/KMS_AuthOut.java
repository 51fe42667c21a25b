package com.landicorp.pinpad;

/**
 * STAND-IN for the pinpad device library's KMS_AuthOut: a KMS's authentication result (its calls answer "unsupported").
 */
public class KMS_AuthOut {
}
