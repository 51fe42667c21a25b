/*
 * Drives EMVKernel, the per-package kernel singleton, against the simulated EmvProcessKernel
 * device and checks both what it stores and how a transaction flows. The shared handler turns each
 * kernel callback into one string in events; while answer is true it also signals the kernel to
 * continue, so a whole transaction runs within a single Terminal.idle(). With answer false the
 * flow pauses at each step, which lets tests signal, stop or transfer it by hand. Later asserts
 * read the stored values back from the terminal's fields, from checksums and from the
 * TransactionData captured at the end.
 */
package com.landicorp.android.eptapi.emv.kernel;

import static com.landicorp.android.eptapi.emv.kernel.EMVKernel.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.landicorp.android.eptapi.Terminal;
import com.landicorp.android.eptapi.card.InsertCpuCardDriver;
import com.landicorp.android.eptapi.card.RFCpuCardDriver;
import com.landicorp.android.eptapi.emv.Cards;
import com.landicorp.android.eptapi.emv.data.EMVConfig;
import com.landicorp.android.eptapi.emv.process.data.CAPKey;
import com.landicorp.android.eptapi.emv.process.data.CVMData;
import com.landicorp.android.eptapi.emv.process.data.CandidateAIDInfo;
import com.landicorp.android.eptapi.emv.process.data.ECCLog;
import com.landicorp.android.eptapi.emv.process.data.FinalSelectData;
import com.landicorp.android.eptapi.emv.process.data.GroupParameter;
import com.landicorp.android.eptapi.emv.process.data.ICCLog;
import com.landicorp.android.eptapi.emv.process.data.RecCert;
import com.landicorp.android.eptapi.emv.process.data.RecordData;
import com.landicorp.android.eptapi.emv.process.data.SMCAPKey;
import com.landicorp.android.eptapi.emv.process.data.TransactionData;
import com.landicorp.android.eptapi.emv.process.data.VerifyOfflinePinResult;
import com.landicorp.android.eptapi.service.MasterController;
import com.landicorp.android.eptapi.utils.BooleanBuffer;
import com.landicorp.android.eptapi.utils.BytesBuffer;
import com.landicorp.android.eptapi.utils.BytesUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import terminal.EmvProcessKernel;

@RunWith(RobolectricTestRunner.class)
public class EMVKernelTest {
	private EmvProcessKernel terminal;
	private EMVKernel kernel;
	/**
	 * Callbacks in the order the kernel raised them; the tests compare this list exactly, so any
	 * extra or reordered callback breaks them.
	 */
	private final List<String> events = new ArrayList<String>();
	/**
	 * The data from the last onEndProcess, used to check the AC type, flow type and stored values
	 * after the run.
	 */
	private TransactionData ended;
	/** false: the handler only records the events */
	private boolean answer = true;

	/**
	 * Steps that need an answer call signalInNext or signalInDriver from inside the callback;
	 * onSendOut and onObtain only record, and the flow goes on without an answer from them.
	 */
	private final EMVEventHandler handler = new EMVEventHandler() {
		public void onWaitCard(int flag) {
			events.add("wait card " + flag);
			// Gives the kernel a contact card driver, which it uses to read the card registered in
			// terminal.insertCards.
			if (answer) kernel.signalInDriver(new InsertCpuCardDriver());
		}
		public void onAppSelection(boolean reselect, List<CandidateAIDInfo> candidates, byte[] aid) {
			// Reads the second candidate, so this assumes at least two applications match; with
			// loadCard that gives "select of 2, CREDIT".
			events.add("select of " + candidates.size() + ", " + candidates.get(1).getAppLabel());
			// The answer is a TLV with tag 4F and length 08 followed by the 8-byte credit AID,
			// which chooses that application.
			if (answer) kernel.signalInNext("4F08" + Cards.CREDIT);
		}
		public void onFinalSelect(FinalSelectData data) {
			events.add("final " + hex(data.getAid()) + " kernel " + data.getKernelId());
			if (answer) kernel.signalInNext(null);
		}
		public void onReadRecord(RecordData data) {
			events.add("pan " + hex(data.getPan()));
			if (answer) kernel.signalInNext(null);
		}
		// Answers directly through the return value; 0x9000 is the success status word. A null
		// random means the PIN is in plaintext, otherwise the event records the random's length
		// and the CA key exponent, for example "offline pin 3 8 03".
		public VerifyOfflinePinResult onVerifyOfflinePin(int tries, byte[] random, CAPKey key) {
			events.add("offline pin " + tries + " " + (random == null ? "plaintext" : random.length + " " + hex(key.getExponent())));
			VerifyOfflinePinResult result = new VerifyOfflinePinResult();
			result.setSw1Sw2(0x9000);
			return result;
		}
		public void onCardHolderVerify(CVMData cvm) {
			events.add("cvm " + cvm.getCVM() + " tries " + cvm.getPinTimes());
			if (answer) kernel.signalInNext(null);
		}
		public void onOnlineProcess(TransactionData data) {
			events.add("online " + data.getACType());
			// The host answer is 8A with length 02 and value 3030, followed by 9F79 with
			// 000000008000; that value is what getBalance returns after the transaction.
			if (answer) kernel.signalInNext("8A023030" + "9F7906000000008000");
		}
		public void onSendOut(int ins, byte[] data) {
			events.add("send out " + Integer.toHexString(ins) + " " + hex(data));
		}
		public void onObtain(int ins, byte[] data) {
			events.add("obtain " + Integer.toHexString(ins));
		}
		public void onEndProcess(int result, TransactionData data) {
			events.add("end " + Integer.toHexString(result));
			ended = data;
		}
	};

	@Before
	public void start() {
		// A fresh device per test, while getInstance returns the kernel bound to this test app's
		// package.
		terminal = Terminal.start().device(EmvProcessKernel.class);
		kernel = EMVKernel.getInstance();
	}

	private static String hex(byte[] data) {
		return BytesUtil.bytes2HexString(data);
	}

	/**
	 * Loads the debit AID on the PBOC kernel and the credit AID on kernel 07 with a DF8124
	 * setting, then the CA key that offline PIN encryption needs, and inserts the two-application
	 * card under the device name "USERCARD".
	 */
	private void loadCard() {
		kernel.manageAID(EMV_FLAG_ADD, EMV_KERNELID_PBOC, Cards.DEBIT, 0);
		kernel.manageAIDEx(EMV_FLAG_ADD, Cards.CREDIT, "07", "DF8124060000000050000");
		kernel.setCAPubKey(Cards.caKey());
		terminal.insertCards.put("USERCARD", Cards.pboc());
	}

	@Test
	public void setUpAndStores() {
		EMVConfig config = new EMVConfig();
		config.setReadCardMode(EMVConfig.READ_CARD_MODE_INSERT);
		// initEMV passes the read-card mode from the config through to the device.
		assertEquals(0, kernel.initEMV(config, DEBUG_MODE_REALTIME));
		assertEquals(EMVConfig.READ_CARD_MODE_INSERT, terminal.readCardMode);
		kernel.switchDebug(DEBUG_MODE_AFTERTRANS);
		assertEquals(DEBUG_MODE_AFTERTRANS, terminal.debugMode);
		assertEquals(0, kernel.setEMVOption(OPTION_BEEPER_FREQUENCY, "3000"));
		assertEquals("3000", terminal.options.get(OPTION_BEEPER_FREQUENCY));
		BooleanBuffer supported = new BooleanBuffer();
		// The supported flag comes back through the BooleanBuffer out parameter, not through a
		// return value.
		kernel.setEMVOptimization(true, supported);
		assertTrue(supported.getData() && terminal.optimization);
		// Starts as "old" to show that getKernelVersion replaces the builder's content instead of
		// appending to it.
		StringBuilder version = new StringBuilder("old");
		assertEquals(0, kernel.getKernelVersion(version));
		assertEquals(EmvProcessKernel.VERSION, version.toString());

		StringBuilder noAids = new StringBuilder(), aids = new StringBuilder();
		// Checksum type 1 covers the AID list and type 0 covers the keys; each is taken before and
		// after a change to show that the change reached the kernel.
		kernel.getCheckSum(1, noAids);
		assertEquals(0, kernel.manageAID(EMV_FLAG_ADD, EMV_KERNELID_PBOC, Cards.DEBIT, 0));
		assertEquals(0, kernel.manageAIDEx(EMV_FLAG_ADD, Cards.CREDIT, "07", "DF8124060000000050000"));
		assertEquals(0, kernel.getCheckSum(1, aids));
		assertNotEquals(noAids.toString(), aids.toString());

		StringBuilder noKeys = new StringBuilder(), keys = new StringBuilder();
		kernel.getCheckSum(0, noKeys);
		SMCAPKey smKey = new SMCAPKey();
		smKey.setRid(BytesUtil.hexString2Bytes("A000000333"));
		smKey.setIndex(9);
		assertEquals(0, kernel.setCAPubKey(Cards.caKey()));
		assertEquals(0, kernel.setCAPubKeySM(smKey));
		kernel.getCheckSum(0, keys);
		assertNotEquals(noKeys.toString(), keys.toString());
		// Deleting the SM key group and clearing the CA keys brings the key checksum back to its
		// empty value, so both removals took effect.
		GroupParameter group = new GroupParameter(BytesUtil.hexString2Bytes("A000000333"), 9);
		assertEquals(0, kernel.manageSMCAPubKey(EMV_FLAG_DELETE, null, group));
		assertEquals(0, kernel.manageCAPubKey(EMV_FLAG_CLEAR, Cards.caKey()));
		kernel.getCheckSum(0, keys);
		assertEquals(noKeys.toString(), keys.toString());
		assertEquals(0, kernel.updateCAIndexList("A000000333", new int[] {8, 9}));
		RecCert cert = new RecCert();
		cert.setRid(BytesUtil.hexString2Bytes("A000000333"));
		cert.setCertSn(new byte[] {0, 0, 7});
		assertEquals(0, kernel.manageRecCert(EMV_FLAG_ADD, cert));
		assertEquals(0, kernel.manageRecCert(EMV_FLAG_DELETE, cert));

		BytesBuffer dol = new BytesBuffer();
		// A DOL that was set reads back unchanged; the unset TDOL returns 1 and leaves the
		// buffer's data null.
		assertEquals(0, kernel.setDOL(DOL_TYPE_DDOL, "9F3704"));
		assertEquals(0, kernel.getDOL(DOL_TYPE_DDOL, dol));
		assertEquals("9F3704", hex(dol.getData()));
		BytesBuffer noDol = new BytesBuffer();
		assertEquals(1, kernel.getDOL(DOL_TYPE_TDOL, noDol));
		assertNull(noDol.getData());

		BytesBuffer value = new BytesBuffer();
		assertEquals(0, kernel.setTLV(0, "9F1A", "0156"));
		assertEquals(0, kernel.setTLVList(0, "DF8126060000000020009F1B0400000BB8"));
		assertEquals(0, kernel.getTLV("9F1A", value));
		assertEquals("0156", hex(value.getData()));
		// DF8123 is 000000001500, that is 15.00, which the 60.00 amount below exceeds.
		assertEquals(0, kernel.setTLV(0, "DF8123", "000000001500"));
		// 60.00: the debit AID needs a CVM and is over the floor limit; the credit AID's own
		// contactless limit (50.00) is reached too
		assertEquals(0, kernel.preProcess("9F0206000000006000", value));
		// For each AID, debit then credit, the output holds 9F06 with the 8-byte AID and then
		// DF91816F with a one-byte indicator: 60 for debit and E0 for credit.
		assertEquals("9F0608" + Cards.DEBIT + "DF91816F0160" + "9F0608" + Cards.CREDIT + "DF91816F01E0", hex(value.getData()));
	}

	@Test
	public void transaction() {
		loadCard();
		// Passing a null driver makes the kernel ask for a card first (onWaitCard with flag 3);
		// the handler then answers every step.
		assertEquals(0, kernel.startEMV(Cards.START, null, handler));
		Terminal.idle();
		assertEquals(Arrays.asList("wait card 3", "select of 2, CREDIT", "obtain c1", "final " + Cards.CREDIT + " kernel 7",
				"pan 6250941006528599", "offline pin 3 8 03", "cvm 1 tries 3", "online 2", "send out a2 03", "end 0"), events);
		assertEquals(EMV_ACTION_TC, ended.getACType());
		assertEquals(EMV_FLOWTYPE_EMV, ended.getFlowType());
		// The amount 000000001000 is 10.00; the TVR is all zero and the TSI is C800.
		assertEquals("000000001000 260315 " + Cards.CREDIT + " 0000000000 C800 00000001", hex(ended.getAmount()) + " "
				+ hex(ended.getTransDate()) + " " + hex(ended.getAid()) + " " + hex(ended.getTVR()) + " "
				+ hex(ended.getTSI()) + " " + hex(ended.getSerialNo()));

		BytesBuffer data = new BytesBuffer();
		assertEquals(0, kernel.getBalance(data));
		// The balance equals the 9F79 value from the online answer.
		assertEquals("000000008000", hex(data.getData()));
		// getDataAPDU with 9F and 36 reads the transaction counter, 0002, from the card.
		assertEquals(0, kernel.getDataAPDU(0x9F, 0x36, data));
		assertEquals("0002", hex(data.getData()));
		List<ICCLog> iccLogs = new ArrayList<ICCLog>();
		assertEquals(0, kernel.getICCLog(Cards.CREDIT, iccLogs));
		assertEquals("000000001000 SHOP 1", hex(iccLogs.get(0).getAmount()) + " " + iccLogs.get(0).getMerchantName());
		List<ECCLog> eccLogs = new ArrayList<ECCLog>();
		assertEquals(0, kernel.getECCLog(Cards.CREDIT, eccLogs));
		// The ECC log shows 000000010000 before and 000000008000 after.
		assertEquals("000000010000 000000008000", hex(eccLogs.get(0).getBalanceBefore()) + " " + hex(eccLogs.get(0).getBalanceAfter()));
		// After the driver is cleared, getBalance can no longer read the card and returns 1.
		assertEquals(0, kernel.clearCardDriver());
		assertEquals(1, kernel.getBalance(data));
		kernel.release();
	}

	@Test
	public void withoutTheCaKeyTheOfflinePinGetsNoRandomAndTheTransactionEnds() {
		loadCard();
		// With the CA key cleared the PIN cannot be enciphered, so the sixth event shows a
		// plaintext request; the transaction still ends with 0.
		kernel.manageCAPubKey(EMV_FLAG_CLEAR, Cards.caKey());
		assertEquals(0, kernel.startEMV(Cards.START, null, handler));
		Terminal.idle();
		assertEquals("offline pin 3 plaintext", events.get(5));
		assertEquals("end 0", events.get(events.size() - 1));
	}

	@Test
	public void startModeDriverAndStop() {
		loadCard();
		terminal.rfCards.put("USERCARD", Collections.singletonList(Cards.pboc().get(0)));
		try {
			// Signalling before any transaction has started throws IllegalStateException instead
			// of returning an error code.
			kernel.signalInNext(null);
			fail("no transaction was started in TLV mode");
		} catch (IllegalStateException expected) {
		}
		// The handler only records from here on, so each step is signalled by hand.
		answer = false;
		// The contactless reader is given only the first application of the card, and the flow
		// that follows goes straight to final select on the debit AID with no selection step.
		assertEquals(0, kernel.startEMV(Cards.START, new RFCpuCardDriver("USERCARD"), handler));
		Terminal.idle();
		// answered without a driver: the kernel uses the one given at the start, the contactless card
		assertEquals(0, kernel.signalInNext(null));
		Terminal.idle();
		// stopEMV ends the paused flow with result ee07, and the flow type reports qPBOC because
		// the card was read contactless.
		assertEquals(0, kernel.stopEMV());
		Terminal.idle();
		assertEquals(Arrays.asList("wait card 3", "obtain c1", "final " + Cards.DEBIT + " kernel 7", "end ee07"), events);
		assertEquals(EMV_FLOWTYPE_QPBOC, ended.getFlowType());
		// Once the transaction has ended, signalInNext returns 1 instead of throwing.
		assertEquals(1, kernel.signalInNext(null));
	}

	@Test
	public void transferMovesTheEventsToTheOtherApp() throws Exception {
		PackageInfo other = new PackageInfo();
		other.packageName = "com.other.pay";
		other.applicationInfo = new ApplicationInfo();
		other.applicationInfo.packageName = other.packageName;
		// The other package has to be installed in Robolectric's package manager so that
		// transferEMV has a target.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(other);
		loadCard();
		answer = false;
		kernel.startEMV(Cards.START, null, handler);
		Terminal.idle();
		// The flow is paused at the wait-card step because answer is false, so nothing runs
		// between the two transfers.
		assertEquals(0, kernel.transferEMV(other.packageName));
		// the other app hands it back; this app's listener is gone until it updates its callback
		assertEquals(0, EMVKernel.getInstance(other.packageName).transferEMV(MasterController.getInstance().getDefaultAppName()));
		Terminal.idle();
		// The flow came back, but no new event arrives until updateCallback registers this app's
		// handler again.
		assertEquals(Arrays.asList("wait card 3"), events);
		kernel.updateCallback();
		kernel.signalInDriver(new InsertCpuCardDriver());
		Terminal.idle();
		// After updateCallback the driver signal resumes the flow and app selection reaches the
		// handler.
		assertEquals(Arrays.asList("wait card 3", "select of 2, CREDIT"), events);
	}

	@Test
	public void logoutDropsThePackagesKernel() {
		EMVKernel before = EMVKernel.getInstance();
		MasterController.getInstance().logout();
		// After logout, getInstance builds a new kernel object instead of returning the old one.
		assertNotSame(before, EMVKernel.getInstance());
	}
}
