package com.landicorp.android.eptapi.emv.process.data;

import com.landicorp.android.eptapi.utils.CStruct;

/**
 * The terminal's base configuration: each field is the value of the EMV tag it names, as
 * setTLV would set it.
 */
public class BaseParameter extends CStruct {
    /** Terminal type, 9F35 */
    private byte termType;
    /** Terminal capabilities, 9F33 */
    private byte[] termCap = new byte[3];
    /** Additional terminal capabilities, 9F40 */
    private byte[] termCapAd = new byte[5];
    /** Terminal country code, 9F1A */
    private byte[] countryCode = new byte[2];
    /** Transaction currency code, 5F2A */
    private byte[] currencyCode = new byte[2];
    /** Transaction currency exponent, 5F36 */
    private byte currencyExp;

    @Override
    protected String[] getDeclaredMemberNames() {
        // The strings must match the field names; renaming a field needs the same change here.
        return new String[] {"termType", "termCap", "termCapAd", "countryCode", "currencyCode", "currencyExp"};
    }

    public void setTermType(int termType) {
        // The cast keeps only the low byte, so pass 0..255.
        this.termType = (byte) termType;
    }
    public void setTermCap(byte[] termCap) {
        // Three bytes of capability bits, laid out as tag 9F33 lays them out.
        setBytes(this.termCap, termCap);
    }
    public void setTermCapAd(byte[] termCapAd) {
        setBytes(this.termCapAd, termCapAd);
    }
    public void setCountryCode(byte[] countryCode) {
        setBytes(this.countryCode, countryCode);
    }
    public void setCurrencyCode(byte[] currencyCode) {
        setBytes(this.currencyCode, currencyCode);
    }
    public void setCurrencyExp(int currencyExp) {
        // The exponent counts minor-unit digits. With 2, an amount of 1234 means 12.34.
        this.currencyExp = (byte) currencyExp;
    }
}
