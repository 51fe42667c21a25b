package com.landicorp.android.eptapi.emv.process.data;

import com.landicorp.android.eptapi.utils.CStruct;

/**
 * A message the kernel asks the app to show.
 */
public class DisplayMessage extends CStruct {
    /** One of EMVL2Process.EMV_MSGID_* */
    private byte msgId;

    @Override
    protected String[] getDeclaredMemberNames() {
        return new String[] {"msgId"};
    }

    public int getMsgId() {
        // Masked so that ids above 127 come back positive, in 0..255.
        return msgId & 0xff;
    }
}
