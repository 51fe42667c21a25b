package com.landicorp.pinpad;

/**
 * STAND-IN for the pinpad device library's KMS_AuthInfo: a KMS's authentication input (its calls answer "unsupported").
 */
public class KMS_AuthInfo {
}
