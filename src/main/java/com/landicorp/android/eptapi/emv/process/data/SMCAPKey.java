package com.landicorp.android.eptapi.emv.process.data;

import com.landicorp.android.eptapi.utils.CStruct;

/**
 * A certification authority public key of the SM algorithms (SM2 with SM3), named by its RID and
 * index.
 */
public class SMCAPKey extends CStruct {
    /**
     * Unlike CAPKey, there are no length fields: the SM2 key is always 64 bytes, 32 for X and 32
     * for Y.
     */
    private byte[] rid = new byte[5];
    private byte index;
    /** Hash algorithm indicator, 07: SM3 */
    private byte hashAlgorithm = 0x07;
    /** Public key algorithm indicator, 04: SM2 */
    private byte pkAlgorithm = 0x04;
    /** Expiry date, YYYYMMDD in BCD */
    private byte[] expDate = new byte[4];
    /** The public key point, X then Y */
    private byte[] pubKey = new byte[64];

    @Override
    protected String[] getDeclaredMemberNames() {
        return new String[] {"rid", "index", "hashAlgorithm", "pkAlgorithm", "expDate", "pubKey"};
    }

    public void setRid(byte[] rid) {
        setBytes(this.rid, rid);
    }
    public void setIndex(int index) {
        // The cast keeps only the low byte, so indexes run 0..255.
        this.index = (byte) index;
    }
    public void setExpDate(byte[] expDate) {
        setBytes(this.expDate, expDate);
    }
    public void setPubKey(byte[] pubKey) {
        setBytes(this.pubKey, pubKey);
    }
}
