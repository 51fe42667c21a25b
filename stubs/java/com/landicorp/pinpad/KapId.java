package com.landicorp.pinpad;

/**
 * STAND-IN for the pinpad device library's KapId: names a key area by region and number.
 */
public class KapId {
	/** the global key area, where the terminal's own keys (the TUSN key, transport keys) live */
	public static final KapId GSK_ID = new KapId(0xFF, 0xFF);

	public final int mRegionId;
	public final int mKapNum;

	public KapId(int regionId, int kapNum) {
		mRegionId = regionId;
		mKapNum = kapNum;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof KapId && ((KapId) o).mRegionId == mRegionId && ((KapId) o).mKapNum == mKapNum;
	}

	@Override
	public int hashCode() {
		return mRegionId * 31 + mKapNum;
	}
}
