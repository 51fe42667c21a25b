package com.landicorp.android.eptapi.emv.process.data;

import com.landicorp.android.eptapi.utils.CStruct;

/**
 * What a transaction started in struct mode is about; amounts are 6 bytes BCD in the currency's
 * minor unit.
 */
public class StartEmvParameter extends CStruct {
    /** Transaction type, 9C: one of EMVL2Process.EMV_SERVETYPE_* */
    private byte transType;
    /** Amount, authorised, 9F02 */
    private byte[] amount = new byte[6];
    /** Amount, other (cashback), 9F03 */
    private byte[] otherAmount = new byte[6];
    /** Transaction date, 9A, YYMMDD in BCD */
    private byte[] transDate = new byte[3];
    /** Transaction time, 9F21, HHMMSS in BCD */
    private byte[] transTime = new byte[3];

    @Override
    protected String[] getDeclaredMemberNames() {
        return new String[] {"transType", "amount", "otherAmount", "transDate", "transTime"};
    }

    public void setTransType(int transType) {
        // Only the low byte is kept.
        this.transType = (byte) transType;
    }
    public void setAmount(byte[] amount) {
        // Six bytes of BCD in minor units: 12.34 with exponent 2 is 00 00 00 00 12 34.
        setBytes(this.amount, amount);
    }
    public void setOtherAmount(byte[] otherAmount) {
        setBytes(this.otherAmount, otherAmount);
    }
    public void setTransDate(byte[] transDate) {
        setBytes(this.transDate, transDate);
    }
    public void setTransTime(byte[] transTime) {
        // HHMMSS in BCD, so 13:45:09 is 13 45 09.
        setBytes(this.transTime, transTime);
    }
}
