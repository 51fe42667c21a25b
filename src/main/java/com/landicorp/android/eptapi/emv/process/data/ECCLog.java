package com.landicorp.android.eptapi.emv.process.data;

import com.landicorp.android.eptapi.utils.CStruct;

/**
 * One record of the card's electronic cash load log: the balance (9F79) before and after.
 */
public class ECCLog extends CStruct {
    /** 6 bytes BCD */
    private byte[] balanceBefore = new byte[6];
    /** 6 bytes BCD */
    private byte[] balanceAfter = new byte[6];
    /** Transaction date, 9A, YYMMDD in BCD */
    private byte[] transDate = new byte[3];
    /** Transaction time, 9F21, HHMMSS in BCD */
    private byte[] transTime = new byte[3];
    /** Merchant name, 9F4E, NUL-terminated */
    private byte[] merchantName = new byte[21];

    @Override
    protected String[] getDeclaredMemberNames() {
        return new String[] {"balanceBefore", "balanceAfter", "transDate", "transTime", "merchantName"};
    }

    public byte[] getBalanceBefore() {
        // Each getter returns a copy. A BCD balance of 12.34 reads 00 00 00 00 12 34.
        return balanceBefore.clone();
    }
    public byte[] getBalanceAfter() {
        return balanceAfter.clone();
    }
    public byte[] getTransDate() {
        return transDate.clone();
    }
    public byte[] getTransTime() {
        return transTime.clone();
    }
    public String getMerchantName() {
        // At most 20 characters, with the 21st byte left for the NUL.
        return getString(merchantName);
    }
}
