package com.landicorp.android.eptapi.card.data;

import com.landicorp.android.eptapi.utils.CStruct;

/**
 * An APDU command: class, instruction, P1, P2, the data with its length Lc, and the expected
 * response length Le.
 */
public class ApduComm extends CStruct {
    private static final long serialVersionUID = 1L;
    public static final int MAX_DATA_LEN = 512;

    private byte cla;
    private byte ins;
    private byte p1;
    private byte p2;
    private short lc;
    private byte[] dataIn = new byte[MAX_DATA_LEN];
    private short le;

    @Override
    protected String[] getDeclaredMemberNames() {
        // Each name is a field of this class spelled the same; keep them in step when renaming a
        // field.
        return new String[]{"cla", "ins", "p1", "p2", "lc", "dataIn", "le"};
    }

    public void setCla(byte cla) {
        this.cla = cla;
    }

    public void setIns(byte ins) {
        this.ins = ins;
    }

    public void setP1(byte p1) {
        this.p1 = p1;
    }

    public void setP2(byte p2) {
        this.p2 = p2;
    }

    /**
     * Sets the command data and Lc, its length.
     */
    public void setDataIn(byte[] data) {
        setBytes(dataIn, null);
        setBytes(dataIn, data);
        // Lc counts only what fits the buffer: 600 data bytes give lc 512, and null gives 0.
        lc = (short) (data == null ? 0 : Math.min(data.length, MAX_DATA_LEN));
    }

    public void setLe(short le) {
        this.le = le;
    }
}
