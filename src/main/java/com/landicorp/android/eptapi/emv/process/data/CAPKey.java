/*
 * Holds one CA public key in fixed-size buffers. RID and index name the key, and the setters fill
 * the buffers. The modulus and exponent each keep their real length beside the buffer, so their
 * getters return only the bytes in use.
 */
package com.landicorp.android.eptapi.emv.process.data;

import com.landicorp.android.eptapi.utils.BytesUtil;
import com.landicorp.android.eptapi.utils.CStruct;

/**
 * A certification authority public key (RSA with SHA-1), named by its RID and index.
 */
public class CAPKey extends CStruct {
    private byte[] rid = new byte[5];
    private byte index;
    /** Hash algorithm indicator, 01: SHA-1 */
    private byte hashAlgorithm = 0x01;
    /** Public key algorithm indicator, 01: RSA */
    private byte pkAlgorithm = 0x01;
    /**
     * Number of bytes used in modulus. Because it is stored as a byte, 248 is kept as -8 and read
     * back as 248 through the 0xff mask.
     */
    private byte modLen;
    private byte[] modulus = new byte[248];
    private byte expLen;
    private byte[] exponent = new byte[3];
    /** Expiry date, YYYYMMDD in BCD */
    private byte[] expDate = new byte[4];
    /** Check sum (SHA-1) over RID, index, modulus and exponent */
    private byte[] hash = new byte[20];

    @Override
    protected String[] getDeclaredMemberNames() {
        return new String[] {
                "rid", "index", "hashAlgorithm", "pkAlgorithm",
                "modLen", "modulus", "expLen", "exponent", "expDate", "hash"
        };
    }

    public void setRid(byte[] rid) {
        setBytes(this.rid, rid);
    }
    public void setIndex(int index) {
        this.index = (byte) index;
    }
    public byte[] getModulus() {
        // The min keeps the slice inside the 248-byte buffer even if modLen holds a larger count.
        return BytesUtil.subBytes(modulus, 0, Math.min(modLen & 0xff, modulus.length));
    }
    public void setModulus(byte[] modulus) {
        setBytes(this.modulus, null);
        setBytes(this.modulus, modulus);
        // Example: a 176-byte modulus gives modLen 176, while a 256-byte one is capped at 248, the
        // buffer's size.
        this.modLen = (byte) Math.min(modulus.length, this.modulus.length);
    }
    public byte[] getExponent() {
        return BytesUtil.subBytes(exponent, 0, Math.min(expLen & 0xff, exponent.length));
    }
    public void setExponent(byte[] exponent) {
        setBytes(this.exponent, null);
        setBytes(this.exponent, exponent);
        // Example: the exponent 01 00 01 gives expLen 3, and 03 alone gives expLen 1, so
        // getExponent then returns just that one byte.
        this.expLen = (byte) Math.min(exponent.length, this.exponent.length);
    }
    public void setExpDate(byte[] expDate) {
        setBytes(this.expDate, expDate);
    }
    public void setHash(byte[] hash) {
        setBytes(this.hash, hash);
    }
}
