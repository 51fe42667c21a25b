package com.landicorp.android.eptapi.emv.data;

import com.landicorp.android.eptapi.emv.EMVL2;
import com.landicorp.android.eptapi.utils.BytesUtil;
import com.landicorp.android.eptapi.utils.CStruct;

/**
 * The transaction's outcome after action analysis or online processing.
 */
public class TransData extends CStruct {
	/** The kernel's decision, one of EMVL2.AARESULT_* */
	private byte acType;
	/** The cardholder verification to perform, EMVL2.CVM_* */
	private byte cvm;
	/** Cryptogram information data, 9F27 */
	private byte cid;
	/** Application cryptogram, 9F26 */
	private byte[] appCrypt = new byte[8];
	/** Application transaction counter, 9F36 */
	private byte[] atc = new byte[2];
	/** Terminal verification results, 95 */
	private byte[] tvr = new byte[5];
	/** Transaction status information, 9B */
	private byte[] tsi = new byte[2];
	private byte scriptResultLen;
	/** Issuer script results, 5 bytes for each script run */
	private byte[] scriptResult = new byte[EMVL2.ISS_SCRPT_RSLT_MAX];

	/**
	 * Names are spelled as the fields are; a renamed field must be renamed here too.
	 */
	@Override
	protected String[] getDeclaredMemberNames() {
		return new String[] {
				"acType", "cvm", "cid", "appCrypt", "atc", "tvr", "tsi",
				"scriptResultLen", "scriptResult"
		};
	}

	public int getACType() {
		// Masking returns 0..255, so a stored byte of 0xF0 reads as 240, not -16.
		return acType & 0xff;
	}
	public int getCVM() {
		return cvm & 0xff;
	}
	public int getCID() {
		return cid & 0xff;
	}
	public byte[] getAppCrypt() {
		// Returns a copy, so a caller changing the result does not change this struct.
		return appCrypt.clone();
	}
	public byte[] getATC() {
		return atc.clone();
	}
	public byte[] getTVR() {
		return tvr.clone();
	}
	public byte[] getTSI() {
		return tsi.clone();
	}
	public byte[] getScriptResult() {
		// Only the first scriptResultLen bytes are results, capped at the buffer length. At 5
		// bytes per script, a length of 10 holds two scripts' results.
		return BytesUtil.subBytes(scriptResult, 0, Math.min(scriptResultLen & 0xff, scriptResult.length));
	}
}
