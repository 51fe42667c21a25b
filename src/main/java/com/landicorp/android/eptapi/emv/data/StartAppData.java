package com.landicorp.android.eptapi.emv.data;

import com.landicorp.android.eptapi.utils.CStruct;

/**
 * The transaction data that starting the selected application needs. Amounts are in the
 * currency's minor unit.
 */
public class StartAppData extends CStruct {
	/** Transaction type, 9C */
	private byte transType;
	/** Amount, authorised, 9F02 */
	private int amount;
	/** Amount, other, 9F03 */
	private int otherAmount;
	/** Transaction date, 9A: YYMMDD in BCD */
	private byte[] transDate = new byte[3];
	/** Transaction time, 9F21: HHMMSS in BCD */
	private byte[] transTime = new byte[3];
	/** Transaction sequence counter, 9F41 */
	private int seqCounter;

	@Override
	protected String[] getDeclaredMemberNames() {
		return new String[] {"transType", "amount", "otherAmount", "transDate", "transTime", "seqCounter"};
	}

	public void setTransType(int transType) {
		// The cast keeps the low 8 bits, so 256 is held as 0.
		this.transType = (byte) transType;
	}
	public void setAmount(int amount) {
		// Amounts are in the currency's minor unit.
		this.amount = amount;
	}
	public void setOtherAmount(int otherAmount) {
		this.otherAmount = otherAmount;
	}
	public void setTransDate(byte[] transDate) {
		// Six digits, two per BCD byte, fill the 3 bytes exactly; the same holds for the time.
		setBytes(this.transDate, transDate);
	}
	public void setTransTime(byte[] transTime) {
		setBytes(this.transTime, transTime);
	}
	public void setSeqCounter(int seqCounter) {
		this.seqCounter = seqCounter;
	}
}
