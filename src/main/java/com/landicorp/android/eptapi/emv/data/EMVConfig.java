package com.landicorp.android.eptapi.emv.data;

import com.landicorp.android.eptapi.utils.CStruct;

/**
 * The kernel's configuration at initialisation: the read card mode, i.e. which card interfaces
 * a transaction waits for.
 */
public class EMVConfig extends CStruct {
	/** Read card mode: contact cards */
	public static final int READ_CARD_MODE_INSERT = 0x01;
	/** Read card mode: contactless cards */
	public static final int READ_CARD_MODE_RF = 0x02;

	/**
	 * Both bits by default: 0x01 | 0x02 gives 0x03, waiting for contact and contactless cards.
	 */
	private byte readCardMode = READ_CARD_MODE_INSERT | READ_CARD_MODE_RF;

	@Override
	protected String[] getDeclaredMemberNames() {
		return new String[] {"readCardMode"};
	}

	/**
	 * @param readCardMode READ_CARD_MODE_INSERT, READ_CARD_MODE_RF, or both or-ed together
	 */
	public void setReadCardMode(int readCardMode) {
		// The cast keeps the low 8 bits; only bits 0x01 and 0x02 have a meaning here.
		this.readCardMode = (byte) readCardMode;
	}
}
