package com.landicorp.android.eptapi.emv.process.data;

import com.landicorp.android.eptapi.utils.CStruct;

/**
 * The contactless (VISA) configuration; the limits are amounts of 6 bytes BCD.
 */
public class VISAParameter extends CStruct {
    /** Terminal transaction qualifiers, 9F66 */
    private byte[] ttq = new byte[4];
    /** Contactless transaction limit, DF8124 */
    private byte[] transLimit = new byte[6];
    /** Contactless CVM required limit, DF8126 */
    private byte[] cvmLimit = new byte[6];
    /** Contactless floor limit, DF8123 */
    private byte[] floorLimit = new byte[6];

    @Override
    protected String[] getDeclaredMemberNames() {
        return new String[] {"ttq", "transLimit", "cvmLimit", "floorLimit"};
    }

    public void setTtq(byte[] ttq) {
        // Four bytes of qualifier bits, laid out as tag 9F66 lays them out.
        setBytes(this.ttq, ttq);
    }
    public void setTransLimit(byte[] transLimit) {
        // Limits are 6 bytes BCD in minor units: 50.00 with exponent 2 is 00 00 00 00 50 00.
        setBytes(this.transLimit, transLimit);
    }
    public void setCvmLimit(byte[] cvmLimit) {
        setBytes(this.cvmLimit, cvmLimit);
    }
    public void setFloorLimit(byte[] floorLimit) {
        setBytes(this.floorLimit, floorLimit);
    }
}
