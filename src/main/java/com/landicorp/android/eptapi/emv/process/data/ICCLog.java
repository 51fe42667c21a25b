package com.landicorp.android.eptapi.emv.process.data;

import com.landicorp.android.eptapi.utils.CStruct;

/**
 * One record of the card's transaction log.
 */
public class ICCLog extends CStruct {
    /** Amount, authorised, 9F02, 6 bytes BCD */
    private byte[] amount = new byte[6];
    /** Transaction date, 9A, YYMMDD in BCD */
    private byte[] transDate = new byte[3];
    /** Transaction time, 9F21, HHMMSS in BCD */
    private byte[] transTime = new byte[3];
    /** Transaction type, 9C */
    private byte transType;
    /** Merchant name, 9F4E, NUL-terminated */
    private byte[] merchantName = new byte[21];

    @Override
    protected String[] getDeclaredMemberNames() {
        return new String[] {"amount", "transDate", "transTime", "transType", "merchantName"};
    }

    public byte[] getAmount() {
        // Returns a copy of 6 bytes BCD. An amount of 100.00 with exponent 2 reads 00 00 00 01 00
        // 00.
        return amount.clone();
    }
    public byte[] getTransDate() {
        return transDate.clone();
    }
    public byte[] getTransTime() {
        return transTime.clone();
    }
    public int getTransType() {
        // Masked to 0..255, so a 9C value above 0x7F stays positive.
        return transType & 0xff;
    }
    public String getMerchantName() {
        return getString(merchantName);
    }
}
