package com.landicorp.android.eptapi.emv.process.data;

import com.landicorp.android.eptapi.utils.BytesUtil;
import com.landicorp.android.eptapi.utils.CStruct;

/**
 * What the kernel knows of the transaction: the decision, the verification done and the
 * results (TVR, TSI) with the transaction's own data.
 */
public class TransactionData extends CStruct {
    /** The card's decision: one of the EMV_ACTION_* values */
    private byte acType;
    /** The cardholder verification done: one of the EMV_CVMFLAG_* values */
    private byte cvm;
    /** One of the EMV_FLOWTYPE_* values */
    private byte flowType;
    /** Transaction type, 9C */
    private byte transType;
    /** Amount, authorised, 9F02, 6 bytes BCD */
    private byte[] amount = new byte[6];
    /** Transaction date, 9A, YYMMDD in BCD */
    private byte[] transDate = new byte[3];
    private byte[] aid = new byte[16];
    /**
     * aid holds up to 16 bytes; aidLen says how many of them are the AID.
     */
    private byte aidLen;
    /** Terminal verification results, 95 */
    private byte[] tvr = new byte[5];
    /** Transaction status information, 9B */
    private byte[] tsi = new byte[2];
    /** Transaction sequence counter, 9F41, BCD */
    private byte[] serialNo = new byte[4];

    @Override
    protected String[] getDeclaredMemberNames() {
        return new String[] {
                "acType", "cvm", "flowType", "transType", "amount", "transDate",
                "aid", "aidLen", "tvr", "tsi", "serialNo"
        };
    }

    public int getACType() {
        // Every byte getter masks to 0..255, so values above 0x7F do not turn negative.
        return acType & 0xff;
    }
    public int getCVM() {
        return cvm & 0xff;
    }
    public int getFlowType() {
        return flowType & 0xff;
    }
    public int getTransType() {
        return transType & 0xff;
    }
    public byte[] getAmount() {
        return amount.clone();
    }
    public byte[] getTransDate() {
        return transDate.clone();
    }
    public byte[] getAid() {
        // Capped at 16 even when aidLen is larger.
        return BytesUtil.subBytes(aid, 0, Math.min(aidLen & 0xff, aid.length));
    }
    public byte[] getTVR() {
        return tvr.clone();
    }
    public byte[] getTSI() {
        return tsi.clone();
    }
    public byte[] getSerialNo() {
        // Returns a copy. Sequence number 123 reads 00 00 01 23.
        return serialNo.clone();
    }
}
