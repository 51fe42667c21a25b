package com.landicorp.android.eptapi.emv.data;

import com.landicorp.android.eptapi.utils.BytesUtil;
import com.landicorp.android.eptapi.utils.CStruct;

/**
 * An application whose transaction log can be read, with the log's place on the card (log entry,
 * 9F4D): the SFI and the number of records, as getRecordData takes them.
 */
public class CardLogInfo extends CStruct {
	private byte[] aid = new byte[16];
	private byte aidLen;
	/** Application label, 50, NUL-terminated */
	private byte[] appLabel = new byte[17];
	private byte logSfi;
	private byte logNum;

	@Override
	protected String[] getDeclaredMemberNames() {
		return new String[] {"aid", "aidLen", "appLabel", "logSfi", "logNum"};
	}

	public byte[] getAid() {
		// Clamped so an aidLen above 16 reads at most 16 bytes.
		return BytesUtil.subBytes(aid, 0, Math.min(aidLen & 0xff, aid.length));
	}
	public String getAppLabel() {
		return getString(appLabel);
	}
	public int getLogSfi() {
		return logSfi & 0xff;
	}
	public int getLogNum() {
		// Masking makes a count stored as byte -56 read as 200.
		return logNum & 0xff;
	}
}
