/*
 * Holds the three one-byte codes an Amex transaction ends with; each getter widens its byte
 * unsigned, so a stored 0xFF reads as 255, not -1.
 */
package com.landicorp.android.eptapi.emv.data;

import com.landicorp.android.eptapi.utils.CStruct;

/**
 * The outcome of an Amex transaction.
 */
public class AmexRespData extends CStruct {
	/** EMVL2.AMEX_TRANSMODE_* */
	private byte transMode;
	/** EMVL2.AMEX_STATUS_* */
	private byte status;
	/** EMVL2.AMEX_CVM_* */
	private byte cvm;

	@Override
	protected String[] getDeclaredMemberNames() {
		return new String[] {"transMode", "status", "cvm"};
	}

	public int getTransMode() {
		return transMode & 0xff;
	}
	public int getStatus() {
		return status & 0xff;
	}
	public int getCVM() {
		return cvm & 0xff;
	}
}
