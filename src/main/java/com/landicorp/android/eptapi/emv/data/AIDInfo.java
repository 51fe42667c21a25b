/*
 * Builds one AID's terminal parameters as CStruct fields. Each variable-length value (AID, DDOL,
 * TDOL) sits in a fixed buffer next to a length byte. That length byte is computed by the value's
 * setter, so callers never set a length themselves.
 */
package com.landicorp.android.eptapi.emv.data;

import com.landicorp.android.eptapi.utils.BytesUtil;
import com.landicorp.android.eptapi.utils.CStruct;

/**
 * The terminal's parameters for one AID (an entry of the kernel's AID list, at most
 * {@link com.landicorp.android.eptapi.emv.EMVL2#AID_LIST_MAX_NUM} of them). Amounts are in the
 * currency's minor unit.
 */
public class AIDInfo extends CStruct {
	private byte[] aid = new byte[16];
	private byte aidLen;
	/** Application selection indicator: 1 when a partial AID match is allowed */
	private byte partSelect;
	/** Application version number, 9F09 */
	private byte[] appVerNo = new byte[2];
	private byte[] tacDenial = new byte[5];
	private byte[] tacOnline = new byte[5];
	private byte[] tacDefault = new byte[5];
	/** Terminal floor limit, 9F1B */
	private int floorLimit;
	/** Threshold value for biased random selection */
	private int threshold;
	private byte targetPercent;
	private byte maxTargetPercent;
	private byte[] ddol = new byte[252];
	private byte ddolLen;
	private byte[] tdol = new byte[252];
	private byte tdolLen;
	private int rfFloorLimit;
	private int rfTransLimit;
	private int rfCVMLimit;

	/**
	 * Names the 18 fields, in order, that CStruct handles; a new field needs an entry here as well
	 * as a setter.
	 */
	@Override
	protected String[] getDeclaredMemberNames() {
		return new String[] {
				"aid", "aidLen",
				"partSelect",
				"appVerNo",
				"tacDenial", "tacOnline", "tacDefault",
				"floorLimit", "threshold", "targetPercent", "maxTargetPercent",
				"ddol", "ddolLen",
				"tdol", "tdolLen",
				"rfFloorLimit", "rfTransLimit", "rfCVMLimit"
		};
	}

	public byte[] getAid() {
		// aidLen is read unsigned and capped at 16, so a stored length of 32 still yields only 16
		// bytes.
		return BytesUtil.subBytes(aid, 0, Math.min(aidLen & 0xff, aid.length));
	}
	public void setAid(byte[] aid) {
		// Passing null to setBytes before the copy is the step the length-tracked setters share;
		// fixed-size fields like tacDenial skip it.
		setBytes(this.aid, null);
		setBytes(this.aid, aid);
		// aidLen is the copied count capped at the buffer: a 7-byte AID gives 7, a 20-byte one
		// gives 16.
		this.aidLen = (byte) Math.min(aid.length, this.aid.length);
	}
	public void setPartSelect(boolean partSelect) {
		this.partSelect = (byte) (partSelect ? 1 : 0);
	}
	public void setAppVerNo(byte[] appVerNo) {
		setBytes(this.appVerNo, appVerNo);
	}
	public void setTacDenial(byte[] tacDenial) {
		setBytes(this.tacDenial, tacDenial);
	}
	public void setTacOnline(byte[] tacOnline) {
		setBytes(this.tacOnline, tacOnline);
	}
	public void setTacDefault(byte[] tacDefault) {
		setBytes(this.tacDefault, tacDefault);
	}
	public void setFloorLimit(int floorLimit) {
		this.floorLimit = floorLimit;
	}
	public void setThreshold(int threshold) {
		this.threshold = threshold;
	}
	public void setTargetPercent(int targetPercent) {
		// Only the low 8 bits are stored: 99 stays 99, but 300 would become 44.
		this.targetPercent = (byte) targetPercent;
	}
	public void setMaxTargetPercent(int maxTargetPercent) {
		this.maxTargetPercent = (byte) maxTargetPercent;
	}
	public void setDdol(byte[] ddol) {
		setBytes(this.ddol, null);
		setBytes(this.ddol, ddol);
		// ddolLen is capped at 252; the cast keeps the low 8 bits, so a full 252-byte DDOL is
		// stored as the byte -4 and reads back as 252 only through & 0xff.
		this.ddolLen = (byte) Math.min(ddol.length, this.ddol.length);
	}
	public void setTdol(byte[] tdol) {
		setBytes(this.tdol, null);
		setBytes(this.tdol, tdol);
		this.tdolLen = (byte) Math.min(tdol.length, this.tdol.length);
	}
	public void setRfFloorLimit(int rfFloorLimit) {
		this.rfFloorLimit = rfFloorLimit;
	}
	public void setRfTransLimit(int rfTransLimit) {
		this.rfTransLimit = rfTransLimit;
	}
	public void setRfCVMLimit(int rfCVMLimit) {
		this.rfCVMLimit = rfCVMLimit;
	}
}
