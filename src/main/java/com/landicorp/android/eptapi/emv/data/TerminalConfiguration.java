/*
 * Holds on/off EMV terminal options as boolean CStruct fields, one setter each. The kernel takes
 * the whole set as one configuration. Each setter only stores its flag, and nothing here checks
 * that the chosen options fit together. For example, PSE selection and partial AID selection are
 * set independently of each other.
 */
package com.landicorp.android.eptapi.emv.data;

import com.landicorp.android.eptapi.utils.CStruct;

/**
 * One configuration of the kernel: which of the EMV terminal options it supports.
 */
public class TerminalConfiguration extends CStruct {
	/** Selection through the payment system environment (PSE) */
	private boolean supportPSE;
	/** Cardholder confirmation of the selected application */
	private boolean supportCardholderConfirm;
	/** Candidate list shown in the card's priority order */
	private boolean supportPreferredOrder;
	/** Partial AID selection */
	private boolean supportPartialAID;
	/** Language selection */
	private boolean supportMultiLanguage;
	/** Revocation of issuer public key certificates */
	private boolean supportRevocation;
	/** Default DDOL */
	private boolean supportDefaultDDOL;
	/** PIN entry bypass */
	private boolean supportBypassPIN;
	/** GET DATA for the PIN try counter */
	private boolean supportGetPinTryCounter;
	/**
	 * Floor limit checking, part of terminal risk management.
	 */
	private boolean supportFloorLimitCheck;
	/**
	 * Random transaction selection, the check that AIDInfo's threshold and target percentages
	 * feed.
	 */
	private boolean supportRandomSelection;
	/**
	 * Velocity checking against the card's consecutive offline counters.
	 */
	private boolean supportVelocityCheck;
	private boolean supportTransLog;
	/**
	 * Checking the card against a terminal exception file of blocked cards.
	 */
	private boolean supportExceptionFile;
	/** Terminal action codes */
	private boolean supportTermActionCode;
	/**
	 * Lets the merchant force a transaction online.
	 */
	private boolean supportForceOnline;
	/**
	 * Lets the merchant force acceptance of a transaction the card declined.
	 */
	private boolean supportForceAccept;
	/**
	 * Sending advice messages for transactions.
	 */
	private boolean supportAdvice;
	/**
	 * Handling a referral requested by the issuer.
	 */
	private boolean supportIssuerReferral;
	/** Default TDOL */
	private boolean supportDefaultTDOL;
	/**
	 * Letting the cardholder choose an account type.
	 */
	private boolean supportAccountTypeSelect;

	/**
	 * The 21 names here match the 21 fields and setters one for one; a new option needs a field, a
	 * setter and an entry here at its place in the order.
	 */
	@Override
	protected String[] getDeclaredMemberNames() {
		return new String[] {
				"supportPSE", "supportCardholderConfirm", "supportPreferredOrder",
				"supportPartialAID", "supportMultiLanguage", "supportRevocation",
				"supportDefaultDDOL", "supportBypassPIN", "supportGetPinTryCounter",
				"supportFloorLimitCheck", "supportRandomSelection", "supportVelocityCheck",
				"supportTransLog", "supportExceptionFile", "supportTermActionCode",
				"supportForceOnline", "supportForceAccept", "supportAdvice",
				"supportIssuerReferral", "supportDefaultTDOL", "supportAccountTypeSelect"
		};
	}

	public void setSupportPSE(boolean support) {
		this.supportPSE = support;
	}
	public void setSupportCardholderConfirm(boolean support) {
		this.supportCardholderConfirm = support;
	}
	public void setSupportPreferredOrder(boolean support) {
		this.supportPreferredOrder = support;
	}
	public void setSupportPartialAID(boolean support) {
		this.supportPartialAID = support;
	}
	public void setSupportMultiLanguage(boolean support) {
		this.supportMultiLanguage = support;
	}
	public void setSupportRevocation(boolean support) {
		this.supportRevocation = support;
	}
	public void setSupportDefaultDDOL(boolean support) {
		this.supportDefaultDDOL = support;
	}
	public void setSupportBypassPIN(boolean support) {
		this.supportBypassPIN = support;
	}
	public void setSupportGetPinTryCounter(boolean support) {
		this.supportGetPinTryCounter = support;
	}
	public void setSupportFloorLimitCheck(boolean support) {
		this.supportFloorLimitCheck = support;
	}
	public void setSupportRandomSelection(boolean support) {
		this.supportRandomSelection = support;
	}
	public void setSupportVelocityCheck(boolean support) {
		this.supportVelocityCheck = support;
	}
	public void setSupportTransLog(boolean support) {
		this.supportTransLog = support;
	}
	public void setSupportExceptionFile(boolean support) {
		this.supportExceptionFile = support;
	}
	public void setSupportTermActionCode(boolean support) {
		this.supportTermActionCode = support;
	}
	public void setSupportForceOnline(boolean support) {
		this.supportForceOnline = support;
	}
	public void setSupportForceAccept(boolean support) {
		this.supportForceAccept = support;
	}
	public void setSupportAdvice(boolean support) {
		this.supportAdvice = support;
	}
	public void setSupportIssuerReferral(boolean support) {
		this.supportIssuerReferral = support;
	}
	public void setSupportDefaultTDOL(boolean support) {
		this.supportDefaultTDOL = support;
	}
	public void setSupportAccountTypeSelect(boolean support) {
		this.supportAccountTypeSelect = support;
	}
}
