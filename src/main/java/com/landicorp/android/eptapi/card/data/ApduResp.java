/*
 * Holds a card's reply to an APDU as CStruct fields; callers see only the first lenOut bytes of
 * the 512-byte data buffer, plus the two status bytes.
 */
package com.landicorp.android.eptapi.card.data;

import com.landicorp.android.eptapi.utils.BytesUtil;
import com.landicorp.android.eptapi.utils.CStruct;

/**
 * An APDU response: the data with its length, then SW1 and SW2.
 */
public class ApduResp extends CStruct {
    private static final long serialVersionUID = 1L;

    private short lenOut;
    private byte[] dataOut = new byte[ApduComm.MAX_DATA_LEN];
    private byte sw1;
    private byte sw2;

    @Override
    protected String[] getDeclaredMemberNames() {
        return new String[]{"lenOut", "dataOut", "sw1", "sw2"};
    }

    public byte[] getDataOut() {
        // Trims the buffer to the length the reply gave: with lenOut 2, only the first 2 of the
        // 512 bytes come back.
        return BytesUtil.subBytes(dataOut, 0, lenOut);
    }

    public byte getSw1() {
        return sw1;
    }

    public byte getSw2() {
        return sw2;
    }
}
