package com.landicorp.android.eptapi.emv.process.data;

import com.landicorp.android.eptapi.utils.CStruct;

/**
 * The PBOC configuration: the option bits and the electronic cash settings.
 */
public class PBOCParameter extends CStruct {
    /**
     * Bits of flag. Each constant is a single bit, so several can be combined with |.
     */
    public static final int ERROR0487 = 0x01;
    public static final int ERROR0534 = 0x02;
    public static final int ERROR0536 = 0x04;
    public static final int ERROR0537 = 0x08;
    public static final int ISSUEREXCEPTION = 0x10;
    public static final int TERMFLAG = 0x80;

    /** The options above that are on */
    private byte flag;
    /** Electronic cash terminal support indicator, 9F7A */
    private byte ecSupport;
    /** Electronic cash terminal transaction limit, 9F7B, 6 bytes BCD */
    private byte[] ecLimit = new byte[6];

    @Override
    protected String[] getDeclaredMemberNames() {
        return new String[] {"flag", "ecSupport", "ecLimit"};
    }

    /**
     * @param flag the options that are on, e.g. {@code ERROR0487 | TERMFLAG}
     */
    public void setFlag(int flag) {
        // Only the low 8 bits survive the cast, and every option above fits in them. For example,
        // 0x100 would store 0.
        this.flag = (byte) flag;
    }
    public void setEcSupport(boolean ecSupport) {
        // Stored as 1 for true, 0 for false.
        this.ecSupport = (byte) (ecSupport ? 1 : 0);
    }
    public void setEcLimit(byte[] ecLimit) {
        setBytes(this.ecLimit, ecLimit);
    }
}
