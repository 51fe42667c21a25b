package com.landicorp.android.eptapi.emv.process.data;

import com.landicorp.android.eptapi.utils.CStruct;

/**
 * A revoked issuer public key certificate: the CA key's RID and index and the certificate's
 * serial number.
 */
public class RecCert extends CStruct {
    private byte[] rid = new byte[5];
    private byte index;
    /**
     * Serial number of the revoked certificate, three bytes. Together with rid and index it names
     * exactly one certificate.
     */
    private byte[] certSn = new byte[3];

    @Override
    protected String[] getDeclaredMemberNames() {
        return new String[] {"rid", "index", "certSn"};
    }

    public void setRid(byte[] rid) {
        setBytes(this.rid, rid);
    }
    public void setIndex(int index) {
        this.index = (byte) index;
    }
    public void setCertSn(byte[] certSn) {
        setBytes(this.certSn, certSn);
    }
}
