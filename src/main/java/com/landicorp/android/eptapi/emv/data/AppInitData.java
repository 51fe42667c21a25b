package com.landicorp.android.eptapi.emv.data;

import com.landicorp.android.eptapi.utils.CStruct;

/**
 * The terminal's electronic cash parameters.
 */
public class AppInitData extends CStruct {
	/** EC terminal support indicator, 9F7A */
	private byte ecSupport;
	/** EC terminal transaction limit, 9F7B */
	private int ecTransLimit;

	@Override
	protected String[] getDeclaredMemberNames() {
		return new String[] {"ecSupport", "ecTransLimit"};
	}

	public void setEcSupport(boolean ecSupport) {
		// Sent as a byte: 1 for true, 0 for false.
		this.ecSupport = (byte) (ecSupport ? 1 : 0);
	}
	public void setEcTransLimit(int ecTransLimit) {
		// Amount in the currency's minor unit.
		this.ecTransLimit = ecTransLimit;
	}
}
