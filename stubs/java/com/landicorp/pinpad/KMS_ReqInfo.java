package com.landicorp.pinpad;

/**
 * STAND-IN for the pinpad device library's KMS_ReqInfo: a KMS key-load request (its calls answer "unsupported").
 */
public class KMS_ReqInfo {
}
