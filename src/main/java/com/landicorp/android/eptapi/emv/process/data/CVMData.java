package com.landicorp.android.eptapi.emv.process.data;

import com.landicorp.android.eptapi.utils.CStruct;

/**
 * The cardholder verification the kernel asks for.
 */
public class CVMData extends CStruct {
    /** One of the EMV_CVMFLAG_* values */
    private byte cvm;
    /** Offline PIN tries left, 9F17 */
    private byte pinTimes;
    /** Cardholder ID type, 9F62: one of EMVKernel.CERT_TYPE_*, for EMV_CVMFLAG_CERTIFICATE */
    private byte certType;
    /** Cardholder ID number, 9F61, NUL-terminated */
    private byte[] certNo = new byte[41];

    @Override
    protected String[] getDeclaredMemberNames() {
        return new String[] {"cvm", "pinTimes", "certType", "certNo"};
    }

    public int getCVM() {
        // Masked to 0..255, so flag values above 0x7F compare correctly against int constants.
        return cvm & 0xff;
    }
    public int getPinTimes() {
        return pinTimes & 0xff;
    }
    public int getCertType() {
        return certType & 0xff;
    }
    public String getCertNo() {
        // The buffer leaves room for 40 characters before the NUL.
        return getString(certNo);
    }
}
