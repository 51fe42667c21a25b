/*
 * Holds the three one-byte codes a PayPass transaction ends with; each getter widens its byte
 * unsigned, so a stored 0xFF reads as 255, not -1.
 */
package com.landicorp.android.eptapi.emv.data;

import com.landicorp.android.eptapi.utils.CStruct;

/**
 * The outcome of a PayPass transaction.
 */
public class PayPassRespData extends CStruct {
	/** EMVL2.PAYPASS_MOD_* */
	private byte transMode;
	/** EMVL2.PAYPASS_RESULT_* */
	private byte result;
	/** EMVL2.PAYPASS_CVM_* */
	private byte cvm;

	@Override
	protected String[] getDeclaredMemberNames() {
		return new String[] {"transMode", "result", "cvm"};
	}

	public int getTransMode() {
		return transMode & 0xff;
	}
	public int getResult() {
		return result & 0xff;
	}
	public int getCVM() {
		return cvm & 0xff;
	}
}
