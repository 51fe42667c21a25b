package com.landicorp.android.eptapi.emv.data;

import com.landicorp.android.eptapi.utils.CStruct;

/**
 * The terminal's fixed data, the same for every transaction.
 */
public class TerminalFixData extends CStruct {
	/** Terminal type, 9F35 */
	private byte terminalType;
	/** Terminal capabilities, 9F33 */
	private byte[] terminalCap = new byte[3];
	/** Additional terminal capabilities, 9F40 */
	private byte[] addTerminalCap = new byte[5];
	/** Terminal country code, 9F1A */
	private byte[] countryCode = new byte[2];
	/** Transaction currency code, 5F2A */
	private byte[] currencyCode = new byte[2];
	/** Transaction currency exponent, 5F36 */
	private byte currencyExp;
	/** Transaction reference currency code, 9F3C */
	private byte[] referCurrencyCode = new byte[2];
	/** Transaction reference currency exponent, 9F3D */
	private byte referCurrencyExp;
	/** Merchant category code, 9F15 */
	private byte[] merchantCategoryCode = new byte[2];
	/** Interface device serial number, 9F1E */
	private byte[] ifdSerialNumber = new byte[8];

	/**
	 * The strings must spell the fields exactly as declared. Renaming a field needs the same
	 * change here, and the compiler does not check it.
	 */
	@Override
	protected String[] getDeclaredMemberNames() {
		return new String[] {
				"terminalType", "terminalCap", "addTerminalCap",
				"countryCode", "currencyCode", "currencyExp",
				"referCurrencyCode", "referCurrencyExp",
				"merchantCategoryCode", "ifdSerialNumber"
		};
	}

	public void setTerminalType(int terminalType) {
		// Only the low 8 bits are kept, so 0x22 stays 0x22 and 0x122 also becomes 0x22.
		this.terminalType = (byte) terminalType;
	}
	public void setTerminalCap(byte[] terminalCap) {
		setBytes(this.terminalCap, terminalCap);
	}
	public void setAddTerminalCap(byte[] addTerminalCap) {
		setBytes(this.addTerminalCap, addTerminalCap);
	}
	public void setCountryCode(byte[] countryCode) {
		// Two bytes of BCD holding the numeric code, so 840 is stored as 08 40.
		setBytes(this.countryCode, countryCode);
	}
	public void setCurrencyCode(byte[] currencyCode) {
		setBytes(this.currencyCode, currencyCode);
	}
	public void setCurrencyExp(int currencyExp) {
		// The exponent counts the digits after the decimal point. With 2, an amount of 1234 means
		// 12.34. Values above 255 wrap, because the cast keeps only the low byte.
		this.currencyExp = (byte) currencyExp;
	}
	public void setReferCurrencyCode(byte[] referCurrencyCode) {
		setBytes(this.referCurrencyCode, referCurrencyCode);
	}
	public void setReferCurrencyExp(int referCurrencyExp) {
		this.referCurrencyExp = (byte) referCurrencyExp;
	}
	public void setMerchantCategoryCode(byte[] merchantCategoryCode) {
		setBytes(this.merchantCategoryCode, merchantCategoryCode);
	}
	/**
	 * @param ifdSerialNumber up to 8 ASCII characters
	 */
	public void setIfdSerialNumber(String ifdSerialNumber) {
		setString(this.ifdSerialNumber, ifdSerialNumber);
	}
}
