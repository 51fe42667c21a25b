package com.landicorp.android.eptapi.emv.data;

import com.landicorp.android.eptapi.utils.BytesUtil;
import com.landicorp.android.eptapi.utils.CStruct;

/**
 * An application that both the card and the terminal support, as application selection lists it
 * (at most {@link com.landicorp.android.eptapi.emv.EMVL2#CAND_LIST_MAX_NUM} of them). Its position
 * in the list is the aidNo that selects it.
 */
public class CandidateAppInfo extends CStruct {
	private byte[] aid = new byte[16];
	private byte aidLen;
	/** Application label, 50, NUL-terminated */
	private byte[] appLabel = new byte[17];
	/** Application preferred name, 9F12, NUL-terminated */
	private byte[] preferredName = new byte[17];
	/** Application priority indicator, 87 */
	private byte priority;

	@Override
	protected String[] getDeclaredMemberNames() {
		return new String[] {"aid", "aidLen", "appLabel", "preferredName", "priority"};
	}

	public byte[] getAid() {
		// Clamped so an aidLen above 16 from a reply reads at most 16 bytes.
		return BytesUtil.subBytes(aid, 0, Math.min(aidLen & 0xff, aid.length));
	}
	public String getAppLabel() {
		return getString(appLabel);
	}
	public String getPreferredName() {
		return getString(preferredName);
	}
	public int getPriority() {
		// Masking gives 0 to 255, so a stored byte -1 reads as 255.
		return priority & 0xff;
	}
}
