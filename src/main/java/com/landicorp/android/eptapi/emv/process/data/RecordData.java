package com.landicorp.android.eptapi.emv.process.data;

import com.landicorp.android.eptapi.utils.BytesUtil;
import com.landicorp.android.eptapi.utils.CStruct;

/**
 * The card data that reading the application's records gave.
 */
public class RecordData extends CStruct {
    /** Application PAN, 5A */
    private byte[] pan = new byte[10];
    /**
     * PAN and track 2 sit in fixed buffers. The length fields say how many leading bytes count,
     * and the getters cap them at 10 and 19.
     */
    private byte panLen;
    /** PAN sequence number, 5F34 */
    private byte panSn;
    /** Track 2 equivalent data, 57 */
    private byte[] track2 = new byte[19];
    private byte track2Len;
    /** Application expiration date, 5F24, YYMMDD in BCD */
    private byte[] expireDate = new byte[3];
    /** Cardholder name, 5F20, NUL-terminated */
    private byte[] holderName = new byte[27];

    @Override
    protected String[] getDeclaredMemberNames() {
        return new String[] {"pan", "panLen", "panSn", "track2", "track2Len", "expireDate", "holderName"};
    }

    public byte[] getPan() {
        return BytesUtil.subBytes(pan, 0, Math.min(panLen & 0xff, pan.length));
    }
    public int getPanSn() {
        return panSn & 0xff;
    }
    public byte[] getTrack2() {
        return BytesUtil.subBytes(track2, 0, Math.min(track2Len & 0xff, track2.length));
    }
    public byte[] getExpireDate() {
        return expireDate.clone();
    }
    public String getHolderName() {
        // At most 26 characters, with the 27th byte left for the NUL.
        return getString(holderName);
    }
}
