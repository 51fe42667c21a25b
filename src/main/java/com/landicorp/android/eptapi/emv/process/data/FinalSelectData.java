package com.landicorp.android.eptapi.emv.process.data;

import com.landicorp.android.eptapi.utils.BytesUtil;
import com.landicorp.android.eptapi.utils.CStruct;

/**
 * The application that final selection chose, and the kernel that runs it.
 */
public class FinalSelectData extends CStruct {
    /** One of the EMV_KERNELID_* values */
    private byte kernelId;
    private byte[] aid = new byte[16];
    /**
     * Length of the AID in aid. The getter caps it at 16, so a larger value cannot read past the
     * buffer.
     */
    private byte aidLen;
    /** Application label, 50, NUL-terminated */
    private byte[] appLabel = new byte[17];

    @Override
    protected String[] getDeclaredMemberNames() {
        return new String[] {"kernelId", "aid", "aidLen", "appLabel"};
    }

    public int getKernelId() {
        return kernelId & 0xff;
    }
    public byte[] getAid() {
        return BytesUtil.subBytes(aid, 0, Math.min(aidLen & 0xff, aid.length));
    }
    public String getAppLabel() {
        // Up to 16 characters plus the NUL.
        return getString(appLabel);
    }
}
