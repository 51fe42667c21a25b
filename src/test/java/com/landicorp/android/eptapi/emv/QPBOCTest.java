/*
 * Checks the contactless qPBOC flow of EMVL2 against the simulated EmvL2Kernel device that
 * Terminal.start() brings up for each test. data() builds a one-AID request, run() starts it and
 * calls Terminal.idle() so the listener's callbacks have fired before the asserts read them.
 * Recorder keeps the name and code of the last callback as a string, plus the result data when the
 * run finishes. The tests cover the outcomes by amount and floor limit (TC, ARQC, AAC), a
 * card-search timeout followed by qFailRedo, an abort, and a start after logout.
 */
package com.landicorp.android.eptapi.emv;

import static com.landicorp.android.eptapi.emv.EMVL2Test.PAN;
import static com.landicorp.android.eptapi.emv.EMVL2Test.RID;
import static com.landicorp.android.eptapi.utils.BytesUtil.hexString2Bytes;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.landicorp.android.eptapi.Terminal;
import com.landicorp.android.eptapi.card.RFCpuCardDriver;
import com.landicorp.android.eptapi.service.MasterController;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import terminal.EmvL2Kernel;

/**
 * Each test gets a fresh simulated terminal in setUp, so cards inserted in one test do not carry
 * over to the next.
 */
@RunWith(RobolectricTestRunner.class)
public class QPBOCTest {
	/**
	 * Simulated kernel device; a test puts cards in front of the reader by adding to its card
	 * list.
	 */
	private EmvL2Kernel kernel;
	private EMVL2 emv;

	/** what the run answered: the callback and its code */
	static class Recorder extends EMVL2.QPBOCProcessListener {
		/**
		 * Holds the last callback as "search N", "fail N" or "finish N", and stays null if no
		 * callback ran, which is how the abort case is detected.
		 */
		String seen;
		/**
		 * Set only by onFinish, so it remains null for every failure callback and is null again
		 * when onFinish itself delivers no data.
		 */
		EMVL2.QPBOCResultData result;

		/**
		 * Tagged "search" rather than "fail" so a card-search failure can be told apart from the
		 * step failures, which all share the "fail" prefix.
		 */
		public void onCardPassFail(int errorCode, RFCpuCardDriver driver) { seen = "search " + errorCode; }
		public void onActivateFail(int errorCode, RFCpuCardDriver driver) { seen = "fail " + errorCode; }
		public void onTransactionInitFail(int errorCode, RFCpuCardDriver driver) { seen = "fail " + errorCode; }
		public void onAppSelectFail(int errorCode, RFCpuCardDriver driver) { seen = "fail " + errorCode; }
		public void onAppStartFail(int errorCode, RFCpuCardDriver driver) { seen = "fail " + errorCode; }
		public void onAppDataReadFail(int errorCode, RFCpuCardDriver driver) { seen = "fail " + errorCode; }
		public void onOfflineAuthFail(int errorCode, RFCpuCardDriver driver) { seen = "fail " + errorCode; }
		public void onFinish(int errorCode, EMVL2.QPBOCResultData resultData) {
			seen = "finish " + errorCode;
			result = resultData;
		}
	}

	/**
	 * The amount and the contactless floor limit are plain ints in the same units, so data(RID,
	 * 2000, 10000) asks for 2000 against a floor of 10000.
	 */
	static EMVL2.QPBOCData data(String aid, int amount, int floorLimit) {
		EMVL2.QPBOCData data = new EMVL2.QPBOCData();
		data.setTerminalFixData(EMVL2Test.fixData());
		data.setTerminalCap(hexString2Bytes("E0F8C8"));
		data.setAmount(amount);
		EMVL2.QPBOCData.AppParam param = new EMVL2.QPBOCData.AppParam();
		param.setAid(hexString2Bytes(aid));
		// With partial selection set, the AID given here can be a prefix: the test passes RID
		// while the card's AID is RID + "010101", and the run still finishes.
		param.setPartSelect((byte) 1);
		param.setRfFloorLmt(floorLimit);
		data.addAppParam(param);
		return data;
	}

	/**
	 * Generic so callers get their own Recorder subtype back; startQPBOC only queues the work, and
	 * the callbacks are delivered during Terminal.idle().
	 */
	static <T extends Recorder> T run(EMVL2 emv, EMVL2.QPBOCData data, T recorder) {
		emv.startQPBOC(data, recorder);
		Terminal.idle();
		return recorder;
	}

	@Before
	public void setUp() {
		kernel = Terminal.start().device(EmvL2Kernel.class);
		emv = EMVL2.getInstance();
	}

	private void insertCard() {
		// The card holds 50000, so a 2000 offline approval leaves 48000, which is the balance
		// asserted afterwards.
		kernel.card.add(new EmvL2Kernel.CardApp(RID + "010101", "UnionPay", PAN, "301231", 50000));
	}

	@Test
	public void answersByTheContactlessFloorLimit() {
		insertCard();
		// 2000 is under the floor limit of 10000, so the card approves offline with TC and returns
		// its data.
		Recorder r = run(emv, data(RID, 2000, 10000), new Recorder());
		assertEquals("finish " + EMVL2.QPBOC_TC, r.seen);
		assertEquals(PAN, r.result.getPan());
		assertEquals(PAN + "=30122010000000", r.result.getTrack2());
		assertEquals("301231", r.result.getExpiredDate());
		assertEquals("000000048000", r.result.getBalance());
		assertEquals("UnionPay", r.result.getCandidateAppInfo().getAppLabel());
		assertEquals("0156", r.result.getCurrency());
		assertEquals("USERCARD", r.result.getDeviceName());

		// The V2 request takes the amount and floor limit as 12-digit strings: 20000 exceeds
		// 10000, so the card asks to go online with ARQC and the balance stays at 48000.
		EMVL2.QPBOCDataV2 v2 = new EMVL2.QPBOCDataV2();
		v2.setTerminalFixData(EMVL2Test.fixData());
		v2.setAmount("000000020000");
		EMVL2.QPBOCDataV2.AppParam param = new EMVL2.QPBOCDataV2.AppParam();
		param.setAid(hexString2Bytes(RID));
		param.setPartSelect((byte) 1);
		param.setRfFloorLmt("000000010000".getBytes());
		v2.addAppParam(param);
		r = run(emv, v2, new Recorder());
		assertEquals("finish " + EMVL2.QPBOC_ARQC, r.seen);
		assertEquals("000000048000", r.result.getBalance());

		// With this AID and an amount of 100 the run ends with AAC, and no result data is
		// delivered.
		r = run(emv, data("A000000003", 100, 10000), new Recorder());
		assertEquals("finish " + EMVL2.QPBOC_AAC, r.seen);
		assertNull(r.result);
	}

	@Test
	public void failsWithoutACardThenRedoesAndAborts() {
		// No card is inserted yet, so the search times out and onCardPassFail reports
		// ERROR_CARDTIMEOUT.
		Recorder r = run(emv, data(RID, 100, 10000), new Recorder());
		assertEquals("search " + EMVL2.ERROR_CARDTIMEOUT, r.seen);
		insertCard();
		// The redo result is delivered to the listener installed under the default app's package
		// name, not to the recorder passed to the first start, so a new Recorder is registered
		// there.
		String pkg = MasterController.getInstance().getDefaultAppName();
		Recorder redo = new Recorder();
		redo.setPackageName(pkg);
		MasterController.getInstance().installListener(pkg, redo);
		// qFailRedo returns 0 and reruns the request against the card that is now inserted, which
		// approves with TC once the queue is drained.
		assertEquals(0, emv.qFailRedo());
		Terminal.idle();
		assertEquals("finish " + EMVL2.QPBOC_TC, redo.seen);

		Recorder aborted = new Recorder();
		// The abort comes before Terminal.idle(), so the run is cancelled before any callback can
		// fire; a second abort returns false because nothing is running.
		emv.startQPBOC(data(RID, 100, 10000), aborted);
		assertTrue(emv.abortQPBOC());
		Terminal.idle();
		assertNull(aborted.seen);
		assertFalse(emv.abortQPBOC());
		// a refused start is reported
		MasterController.getInstance().logout();
		// Once the package has been logged out, the start is not refused by an exception: it
		// finishes through onFinish with ERROR_FAILED.
		assertEquals("finish " + EMVL2.ERROR_FAILED, run(emv, data(RID, 100, 10000), new Recorder()).seen);
	}
}
