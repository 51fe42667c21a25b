package com.landicorp.android.eptapi.emv;

import com.landicorp.android.eptapi.emv.kernel.EMVKernel;
import com.landicorp.android.eptapi.emv.process.data.CAPKey;
import com.landicorp.android.eptapi.utils.BytesUtil;

import java.util.Arrays;
import java.util.List;

import terminal.EmvProcessKernel.App;

/**
 * A simulated PBOC card for the EMV process kernel stand-in, and the CA key its data is signed
 * under.
 */
public final class Cards {
	/**
	 * Both AIDs begin with the RID that caKey() uses.
	 */
	public static final String DEBIT = "A000000333010101";
	public static final String CREDIT = "A000000333010102";
	/** Amount 10.00, 2026-03-15 10:15:00, goods, at "SHOP 1" */
	public static final String START = "9F0206000000001000" + "9A03260315" + "9F2103101500" + "9C0100" + "9F4E0653484F502031";

	private Cards() {
	}

	/**
	 * Debit (priority 1, online PIN) and credit (priority 2, offline PIN, electronic cash).
	 */
	public static List<App> pboc() {
		App debit = new App(DEBIT, "DEBIT", 1).with("5A", "6228480402564890").with("5F34", "01")
				.with("5F24", "301231").with("8F", "08").with("9F36", "0010");
		App credit = new App(CREDIT, "CREDIT", 2).with("5A", "6250941006528599").with("5F34", "00")
				.with("5F24", "291130").with("8F", "08").with("9F17", "03").with("9F36", "0001")
				.with("9F79", "000000010000");
		// Only credit gets offline PIN; debit keeps the App default.
		credit.cvm = EMVKernel.EMV_CVMFLAG_OFFLINEPIN;
		return Arrays.asList(debit, credit);
	}

	public static CAPKey caKey() {
		CAPKey key = new CAPKey();
		key.setRid(BytesUtil.hexString2Bytes("A000000333"));
		// Index 8, the value the cards carry in 8F.
		key.setIndex(8);
		key.setModulus(BytesUtil.hexString2Bytes("B61645EDFD5498FB246444037A0FA18C0F101EBD8EFA54573CE6E6A7FBF63ED2"));
		key.setExponent(new byte[] {3});
		key.setExpDate(BytesUtil.hexString2Bytes("20301231"));
		return key;
	}
}
