package com.landicorp.android.eptapi.emv.process.data;

import com.landicorp.android.eptapi.utils.BytesUtil;
import com.landicorp.android.eptapi.utils.CStruct;

/**
 * An application that both the card and the terminal support, as application selection lists it.
 */
public class CandidateAIDInfo extends CStruct {
    private byte[] aid = new byte[16];
    /**
     * aid is a 16-byte buffer; only its first aidLen bytes are the AID.
     */
    private byte aidLen;
    /** Application label, 50, NUL-terminated */
    private byte[] appLabel = new byte[17];
    /** Application priority indicator, 87 */
    private byte priority;
    /** One of the EMV_KERNELID_* values */
    private byte kernelId;

    @Override
    protected String[] getDeclaredMemberNames() {
        return new String[] {"aid", "aidLen", "appLabel", "priority", "kernelId"};
    }

    public byte[] getAid() {
        // Capped at 16 even if aidLen says more. A 7-byte AID returns 7 bytes, and the result is
        // never longer than 16.
        return BytesUtil.subBytes(aid, 0, Math.min(aidLen & 0xff, aid.length));
    }
    public String getAppLabel() {
        // At most 16 characters, with the 17th byte left for the NUL.
        return getString(appLabel);
    }
    public int getPriority() {
        return priority & 0xff;
    }
    public int getKernelId() {
        return kernelId & 0xff;
    }
}
