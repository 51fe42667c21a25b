/*
 * Exercises EMVL2Process, a wrapper that is built with an application, an optional card driver, a
 * handler and optionally an EMVConfig, against the simulated EmvProcessKernel device. It has two
 * start modes: struct mode, with StartEmvParameter and next(StepResult), and TLV mode, with a
 * TLVList and nextWithTLV; calling the other mode's continuation throws IllegalAccessError. The
 * handler records one string per callback and, while answer is true, calls process.next so the
 * flow runs during one Terminal.idle(). The tests check the stored parameters, TLVs, AIDs, keys
 * and DOLs through getters and checksums, then a struct-mode transaction, and a TLV-mode flow that
 * is transferred away, handed back and aborted.
 */
package com.landicorp.android.eptapi.emv.process;

import static com.landicorp.android.eptapi.emv.process.EMVL2Process.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.landicorp.android.eptapi.Terminal;
import com.landicorp.android.eptapi.card.InsertCpuCardDriver;
import com.landicorp.android.eptapi.card.RFCpuCardDriver;
import com.landicorp.android.eptapi.emv.Cards;
import com.landicorp.android.eptapi.emv.data.EMVConfig;
import com.landicorp.android.eptapi.emv.kernel.EMVKernel;
import com.landicorp.android.eptapi.emv.process.data.BaseParameter;
import com.landicorp.android.eptapi.emv.process.data.CAPKey;
import com.landicorp.android.eptapi.emv.process.data.CVMData;
import com.landicorp.android.eptapi.emv.process.data.CandidateAIDInfo;
import com.landicorp.android.eptapi.emv.process.data.DisplayMessage;
import com.landicorp.android.eptapi.emv.process.data.ECCLog;
import com.landicorp.android.eptapi.emv.process.data.FinalSelectData;
import com.landicorp.android.eptapi.emv.process.data.GroupParameter;
import com.landicorp.android.eptapi.emv.process.data.ICCLog;
import com.landicorp.android.eptapi.emv.process.data.PBOCParameter;
import com.landicorp.android.eptapi.emv.process.data.RecCert;
import com.landicorp.android.eptapi.emv.process.data.RecordData;
import com.landicorp.android.eptapi.emv.process.data.SMCAPKey;
import com.landicorp.android.eptapi.emv.process.data.StartEmvParameter;
import com.landicorp.android.eptapi.emv.process.data.TransactionData;
import com.landicorp.android.eptapi.emv.process.data.VISAParameter;
import com.landicorp.android.eptapi.emv.process.data.VerifyOfflinePinResult;
import com.landicorp.android.eptapi.service.MasterController;
import com.landicorp.android.eptapi.utils.BooleanBuffer;
import com.landicorp.android.eptapi.utils.BytesBuffer;
import com.landicorp.android.eptapi.utils.BytesUtil;
import com.landicorp.android.eptapi.utils.TLV;
import com.landicorp.android.eptapi.utils.TLVList;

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
public class EMVL2ProcessTest {
	/**
	 * Robolectric's application, passed to every EMVL2Process constructor and used to install the
	 * other package.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	private EmvProcessKernel terminal;
	private EMVL2Process process;
	private final List<String> events = new ArrayList<String>();
	/** false: the handler only records the events */
	private boolean answer = true;

	/**
	 * The answers use next, the struct-mode continuation, so this handler only drives flows
	 * started with StartEmvParameter; the TLV-mode test turns answering off.
	 */
	private final EMVL2ProcessHandler handler = new EMVL2ProcessHandler() {
		public void onWaitCard(int status) {
			events.add("wait card");
			// process.next is overloaded, and here it receives the driver that satisfies the
			// wait-card step.
			if (answer) process.next(new InsertCpuCardDriver());
		}
		public void onAppSelection(boolean confirmReq, List<CandidateAIDInfo> candidates, byte[] aidInfo) {
			events.add("select " + BytesUtil.bytes2HexString(aidInfo));
			TLV choice = new TLV("4F", BytesUtil.hexString2Bytes(Cards.CREDIT));
			// The method reference supplies TLVList.toBinary as the StepResult, so the answer is
			// the encoded 4F TLV that selects the credit AID, even though aidInfo carries the
			// debit AID.
			if (answer) process.next(new TLVList().add(choice)::toBinary);
		}
		public void onFinalSelect(FinalSelectData data) {
			events.add("final " + data.getAppLabel());
			// The cast chooses the StepResult overload of next; a bare null would be ambiguous
			// between it and the driver overload.
			if (answer) process.next((StepResult) null);
		}
		public void onReadRecord(RecordData data) {
			events.add("record " + data.getPanSn());
			if (answer) process.next((StepResult) null);
		}
		public void onCardHolderVerify(CVMData cvmData) {
			events.add("cvm " + cvmData.getCVM() + " tries " + cvmData.getPinTimes());
			if (answer) process.next((StepResult) null);
		}
		public void onOnlineProcess(TransactionData data) {
			events.add("online");
			// "00".getBytes() gives the two bytes 3030 as the 8A value; there is no balance tag,
			// so the balance after the run stays at 000000010000.
			if (answer) process.next(new TLVList().add(new TLV("8A", "00".getBytes()))::toBinary);
		}
		public void onDisplayMessage(DisplayMessage message) {
			events.add("display " + message.getMsgId());
		}
		public void onEndProcess(int result, TransactionData data) {
			events.add("end " + Integer.toHexString(result) + " " + data.getACType());
		}
		public void onSendOut(int channel, byte[] info) {
			events.add("send out");
		}
		public void onObtain(int channel, byte[] oid) {
			events.add("obtain");
		}
		// The result is filled in as an out parameter; the status word makes the next CVM event
		// report "tries 2".
		public void onVerifyOfflinePin(int mtd, byte[] aRandom, CAPKey key, VerifyOfflinePinResult result) {
			events.add("offline pin " + mtd);
			result.setSw1Sw2(0x63C2); // wrong PIN, two tries left
		}
	};

	@Before
	public void start() {
		// process is not created here because each test builds it with different constructor
		// arguments.
		terminal = Terminal.start().device(EmvProcessKernel.class);
	}

	/**
	 * Adds the debit AID on the PBOC kernel and A000000333 with the boolean flag set, then the CA
	 * key, and inserts the card under "USERCARD".
	 */
	private void loadCard() {
		process.addAID(BytesUtil.hexString2Bytes(Cards.DEBIT), false, EMVKernel.EMV_KERNELID_PBOC);
		process.addAID(BytesUtil.hexString2Bytes("A000000333"), true);
		process.setCAPubKey(Cards.caKey());
		terminal.insertCards.put("USERCARD", Cards.pboc());
	}

	@Test
	public void setUpAndStores() {
		EMVConfig config = new EMVConfig();
		config.setReadCardMode(EMVConfig.READ_CARD_MODE_RF);
		// The log level is static and set before construction; the device's debug mode then reads
		// LOG_LEVEL_CLOSE and the kernel log stays empty.
		setLogLevel(LOG_LEVEL_CLOSE);
		// Driver, and other arguments, may be null here; the config's read-card mode is pushed to
		// the device by the constructor.
		process = new EMVL2Process(app, null, null, handler, null, config);
		assertEquals(EMVConfig.READ_CARD_MODE_RF, terminal.readCardMode);
		assertEquals(LOG_LEVEL_CLOSE, terminal.debugMode);
		assertEquals("", process.getKernelLog());

		BaseParameter base = new BaseParameter();
		base.setTermType(0x22);
		base.setCountryCode(BytesUtil.hexString2Bytes("0156"));
		assertEquals(0, process.setBaseParameter(base));
		PBOCParameter pboc = new PBOCParameter();
		pboc.setFlag(PBOCParameter.ERROR0487 | PBOCParameter.TERMFLAG);
		pboc.setEcSupport(true);
		assertEquals(0, process.setPBOCParameter(pboc));
		// ERROR0487 or'ed with TERMFLAG arrives at the device as 0x81.
		assertEquals(0x81, terminal.pbocFlag);
		VISAParameter visa = new VISAParameter();
		visa.setTtq(BytesUtil.hexString2Bytes("36000080"));
		visa.setTransLimit(BytesUtil.hexString2Bytes("000000010000"));
		assertEquals(0, process.setVISAParameter(visa));
		assertEquals(0, process.setTLV(0, new TLV("5F2A", BytesUtil.hexString2Bytes("0156"))));
		assertEquals(0, process.setTLV(0, "9F15", BytesUtil.hexString2Bytes("5411")));
		assertEquals(0, process.setTLVWithGBKValue(0, "9F4E", "SHOP"));
		assertEquals(0, process.setTLV(0, "9F1B", "00000BB8"));
		assertEquals(0, process.setTLVList(0, new TLVList().add(new TLV("DF8126", BytesUtil.hexString2Bytes("000000002000")))));
		assertEquals(0, process.setTLVList(0, "DF812306000000001500"));
		StringBuilder tags = new StringBuilder();
		// The assert message is the tag, so a failure names the tag that could not be read.
		for (String tag : new String[] {"9F35", "9F1A", "9F7A", "9F66", "5F2A", "9F15", "9F4E", "9F1B", "DF8126", "DF8123"}) {
			BytesBuffer value = new BytesBuffer();
			assertEquals(tag, 0, process.getTLV(tag, value));
			tags.append(BytesUtil.bytes2HexString(value.getData())).append(' ');
		}
		// The parameter objects land as tags: term type 22 in 9F35, the country code in 9F1A, EC
		// support as 01 in 9F7A and the TTQ in 9F66; "SHOP" set as GBK reads back as 53484F50.
		assertEquals("22 0156 01 36000080 0156 5411 53484F50 00000BB8 000000002000 000000001500 ", tags.toString());

		StringBuilder noAids = new StringBuilder(), aids = new StringBuilder();
		process.getCheckSum(1, noAids);
		// Adding the debit AID, then adding and removing the credit AID, still changes the AID
		// checksum; clearAID brings it back to the value taken before.
		assertEquals(0, process.addAID(BytesUtil.hexString2Bytes(Cards.DEBIT), false));
		assertEquals(0, process.manageAIDEx(EMV_FLAG_ADD, Cards.CREDIT, "07", null));
		assertEquals(0, process.removeAID(BytesUtil.hexString2Bytes(Cards.CREDIT)));
		assertEquals(0, process.getCheckSum(1, aids));
		assertNotEquals(noAids.toString(), aids.toString());
		assertEquals(0, process.clearAID());
		process.getCheckSum(1, aids);
		assertEquals(noAids.toString(), aids.toString());
		BytesBuffer indicators = new BytesBuffer();
		assertEquals(0, process.addAID(BytesUtil.hexString2Bytes(Cards.DEBIT), false));
		// 18.00 is over DF8123 (15.00) but under DF8126 (20.00), and the debit indicator is 20,
		// where the 60.00 case in the kernel test gives 60.
		assertEquals(0, process.preProcess("9F0206000000001800", indicators));
		assertEquals("9F0608" + Cards.DEBIT + "DF91816F0120", BytesUtil.bytes2HexString(indicators.getData()));

		StringBuilder noKeys = new StringBuilder(), keys = new StringBuilder();
		process.getCheckSum(0, noKeys);
		assertEquals(0, process.setCAPubKey(Cards.caKey()));
		SMCAPKey smKey = new SMCAPKey();
		// The SM key is stored together with its group (RID and index 9); deleting by that group
		// and deleting the CA key bring the key checksum back to where it started.
		smKey.setPubKey(new byte[64]);
		GroupParameter group = new GroupParameter(BytesUtil.hexString2Bytes("A000000333"), 9);
		assertEquals(0, process.setSMCAPubKey(smKey, group));
		process.getCheckSum(0, keys);
		assertNotEquals(noKeys.toString(), keys.toString());
		assertEquals(0, process.manageSMCAPubKey(EMV_FLAG_DELETE, null, group));
		assertEquals(0, process.manageCAPubKey(EMV_FLAG_DELETE, Cards.caKey()));
		process.getCheckSum(0, keys);
		assertEquals(noKeys.toString(), keys.toString());
		// A null index list is accepted and returns 0.
		assertEquals(0, process.updateCAIndexList(BytesUtil.hexString2Bytes("A000000333"), null));
		RecCert cert = new RecCert();
		cert.setIndex(8);
		assertEquals(0, process.addRecCert(cert));
		assertEquals(0, process.removeRecCert(cert));
		assertEquals(0, process.clearRecCert());

		assertEquals(0, process.setTDOL(BytesUtil.hexString2Bytes("9F0206")));
		assertEquals(0, process.setDDOL(BytesUtil.hexString2Bytes("9F3704")));
		assertEquals(0, process.setUDOL(BytesUtil.hexString2Bytes("9F6A04")));
		BytesBuffer tdol = new BytesBuffer(), ddol = new BytesBuffer(), udol = new BytesBuffer();
		// The three return codes are or'ed, so the single compare holds only if all three are 0.
		assertEquals(0, process.getTDOL(tdol) | process.getDDOL(ddol) | process.getUDOL(udol));
		assertEquals("9F0206 9F3704 9F6A04", BytesUtil.bytes2HexString(tdol.getData()) + " "
				+ BytesUtil.bytes2HexString(ddol.getData()) + " " + BytesUtil.bytes2HexString(udol.getData()));

		StringBuilder version = new StringBuilder();
		assertEquals(0, process.getKernelVersion(version));
		assertEquals(EmvProcessKernel.VERSION, version.toString());
		assertEquals(0, process.setEMVOption(OPTION_ENABLE_BEEPER, "0"));
		BooleanBuffer supported = new BooleanBuffer();
		process.setEMVOptimization(false, supported);
		assertTrue(supported.getData());
		process.switchDebug(LOG_LEVEL_AFTERTRANS);
		assertEquals(LOG_LEVEL_AFTERTRANS, terminal.debugMode);
	}

	@Test
	public void structModeTransaction() {
		// A real-time log level makes the kernel log collect events during the run, which the log
		// assert below relies on.
		setLogLevel(LOG_LEVEL_REALTIME);
		process = new EMVL2Process(app, new InsertCpuCardDriver(), handler);
		loadCard();
		StartEmvParameter start = new StartEmvParameter();
		start.setTransType(EMV_SERVETYPE_CASH);
		start.setAmount(BytesUtil.hexString2Bytes("000000002000"));
		start.setTransDate(BytesUtil.hexString2Bytes("260316"));
		assertEquals(0, process.start(start));
		Terminal.idle();
		// The CVM event shows offline PIN with 2 tries, the count the handler's status word
		// reported.
		assertEquals(Arrays.asList("wait card", "select " + Cards.DEBIT, "obtain", "final CREDIT", "record 0",
				"offline pin 3", "cvm " + EMV_CVMFLAG_OFFLINEPIN + " tries 2", "online", "send out", "end 0 " + EMV_ACTION_TC), events);
		assertTrue(process.getKernelLog().endsWith("event 09\nevent 08\n"));

		TransactionData data = new TransactionData();
		// getTransactionData fills the caller's object and returns 0; the TVR here is 0000800000.
		assertEquals(0, process.getTransactionData(data));
		assertEquals(EMV_SERVETYPE_CASH, data.getTransType());
		assertEquals("000000002000 260316 0000800000 C800", BytesUtil.bytes2HexString(data.getAmount()) + " "
				+ BytesUtil.bytes2HexString(data.getTransDate()) + " " + BytesUtil.bytes2HexString(data.getTVR()) + " "
				+ BytesUtil.bytes2HexString(data.getTSI()));
		BytesBuffer atc = new BytesBuffer();
		assertEquals(0, process.getDataAPDU(0x9F, 0x36, atc));
		assertEquals("0002", BytesUtil.bytes2HexString(atc.getData()));
		BytesBuffer balance = new BytesBuffer();
		assertEquals(0, process.getBalance(balance));
		assertEquals("000000010000", BytesUtil.bytes2HexString(balance.getData()));
		List<ICCLog> iccLogs = new ArrayList<ICCLog>();
		assertEquals(0, process.getICCLog(BytesUtil.hexString2Bytes(Cards.CREDIT), iccLogs));
		assertEquals(EMV_SERVETYPE_CASH, iccLogs.get(0).getTransType());
		List<ECCLog> eccLogs = new ArrayList<ECCLog>();
		assertEquals(0, process.getECCLog(BytesUtil.hexString2Bytes(Cards.CREDIT), eccLogs));
		// No ECC log entry is returned for the credit AID after this run.
		assertTrue(eccLogs.isEmpty());
		try {
			// The flow was started with StartEmvParameter, so the TLV-mode continuation throws
			// IllegalAccessError.
			process.nextWithTLV((TLVList) null);
			fail("the transaction was started in struct mode");
		} catch (IllegalAccessError expected) {
		}
	}

	@Test
	public void tlvModeTransferAndAbort() throws Exception {
		PackageInfo other = new PackageInfo();
		other.packageName = "com.other.pay";
		other.applicationInfo = new ApplicationInfo();
		other.applicationInfo.packageName = other.packageName;
		shadowOf(app.getPackageManager()).installPackage(other);
		// A contactless driver at construction makes the flow qPBOC; the reader holds only the
		// first application of the card.
		process = new EMVL2Process(app, new RFCpuCardDriver("USERCARD"), handler);
		loadCard();
		terminal.rfCards.put("USERCARD", Collections.singletonList(Cards.pboc().get(0)));
		answer = false;
		// Starting with a TLVList, here a 9F02 amount of 5.00, puts the process in TLV mode, so
		// its steps are answered with nextWithTLV.
		assertEquals(0, process.start(new TLVList().add(new TLV("9F02", BytesUtil.hexString2Bytes("000000000500")))));
		Terminal.idle();
		assertEquals(0, process.transfer(other.packageName));
		// the other app hands it back; this app hears nothing until it updates its callback
		assertEquals(0, EMVKernel.getInstance(other.packageName).transferEMV(MasterController.getInstance().getDefaultAppName()));
		Terminal.idle();
		assertEquals(Arrays.asList("wait card"), events);
		// The callback has to be re-registered before the resumed flow's events reach this
		// handler.
		process.updateCallback();
		// An empty TLVList answers the pending wait-card step, and the start driver is used; the
		// flow then pauses at final select on the debit AID.
		assertEquals(0, process.nextWithTLV(new TLVList()));
		Terminal.idle();
		// abort ends the flow with result ee07, and the end event reports an AC type of 0.
		assertEquals(0, process.abort());
		Terminal.idle();
		assertEquals(Arrays.asList("wait card", "obtain", "final DEBIT", "end ee07 0"), events);
		TransactionData data = new TransactionData();
		process.getTransactionData(data);
		assertEquals(EMV_FLOWTYPE_QPBOC, data.getFlowType());
		try {
			// The TLV-mode flow rejects the struct-mode continuation with IllegalAccessError.
			process.next((StepResult) null);
			fail("the transaction was started in TLV mode");
		} catch (IllegalAccessError expected) {
		}
	}
}
