/*
 * Tests EMVL2 against the simulated L2 kernel: configuration calls, AID and CA key tables,
 * certificate revocation, a contact transaction step by step, going online, offline PIN callbacks,
 * card logs, the contactless kernel flows and diagnostics. setUp restarts the terminal, takes the
 * kernel device and clears the listeners left on the shared EMVL2 instance. Helpers build AIDs,
 * keys and fixed terminal data, load one UnionPay application with its key and a card carrying it,
 * and run selection, processing options and record reading. Most checks then read a tag back
 * through getData, as TLV hex or null when the kernel has none.
 */
package com.landicorp.android.eptapi.emv;

import static com.landicorp.android.eptapi.utils.BytesUtil.bytes2HexString;
import static com.landicorp.android.eptapi.utils.BytesUtil.hexString2Bytes;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import com.landicorp.android.eptapi.Terminal;
import com.landicorp.android.eptapi.emv.data.AIDInfo;
import com.landicorp.android.eptapi.emv.data.AmexRespData;
import com.landicorp.android.eptapi.emv.data.AppInitData;
import com.landicorp.android.eptapi.emv.data.CandidateAppInfo;
import com.landicorp.android.eptapi.emv.data.CardLogInfo;
import com.landicorp.android.eptapi.emv.data.CardTypeInfo;
import com.landicorp.android.eptapi.emv.data.CertificateInfo;
import com.landicorp.android.eptapi.emv.data.GMPublicKeyInfo;
import com.landicorp.android.eptapi.emv.data.PayPassRespData;
import com.landicorp.android.eptapi.emv.data.PublicKeyInfo;
import com.landicorp.android.eptapi.emv.data.StartAppData;
import com.landicorp.android.eptapi.emv.data.TerminalConfiguration;
import com.landicorp.android.eptapi.emv.data.TerminalFixData;
import com.landicorp.android.eptapi.emv.data.TransData;
import com.landicorp.android.eptapi.service.ClientManager;
import com.landicorp.android.eptapi.service.MasterController;
import com.landicorp.android.eptapi.utils.BytesBuffer;
import com.landicorp.android.eptapi.utils.IntegerBuffer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import terminal.EmvL2Kernel;

@RunWith(RobolectricTestRunner.class)
public class EMVL2Test {
	/**
	 * RID prefixes the AID on the card and names the loaded key; PAN is the number the card
	 * carries.
	 */
	static final String RID = "A000000333", PAN = "6225880123456789";
	/**
	 * Every selection call in these tests passes this reader.
	 */
	static final CardTypeInfo READER = new CardTypeInfo(0, 0, "USERCARD");
	private EmvL2Kernel kernel;
	private EMVL2 emv;

	@Before
	public void setUp() {
		kernel = Terminal.start().device(EmvL2Kernel.class);
		emv = EMVL2.getInstance();
		// getInstance returns a shared instance, so handlers set by an earlier test would still
		// fire without this.
		emv.clearEMVEventListener();
	}

	/**
	 * The contactless CVM limit is half the floor limit, e.g. 10000 gives 5000.
	 */
	static AIDInfo aid(String aid, int floorLimit) {
		AIDInfo info = new AIDInfo();
		info.setAid(hexString2Bytes(aid));
		info.setPartSelect(true);
		info.setFloorLimit(floorLimit);
		info.setRfFloorLimit(floorLimit);
		info.setRfCVMLimit(floorLimit / 2);
		info.setTacDenial(hexString2Bytes("1000000000"));
		return info;
	}

	static PublicKeyInfo key(String rid, int index) {
		PublicKeyInfo key = new PublicKeyInfo();
		key.setRid(hexString2Bytes(rid));
		key.setIndex(index);
		// The modulus ends in the key index, so keys differ; index 1 gives C1020301, as checked
		// below.
		key.setModulus(new byte[] {(byte) 0xC1, 0x02, 0x03, (byte) index});
		key.setExponent(new byte[] {3});
		return key;
	}

	static TerminalFixData fixData() {
		TerminalFixData fix = new TerminalFixData();
		fix.setCountryCode(hexString2Bytes("0156"));
		fix.setCurrencyCode(hexString2Bytes("0156"));
		fix.setIfdSerialNumber("TERM0001");
		return fix;
	}

	/** a UnionPay AID (floor limit 100.00), its CA key and a card carrying it */
	private void load(EMVL2 emv) {
		emv.setTermAIDList(Arrays.asList(aid(RID, 10000)));
		emv.setCAPKey(key(RID, 1));
		// The card's last argument is what getECBalance later returns, 000000050000 in the contact
		// test.
		kernel.card.add(new EmvL2Kernel.CardApp(RID + "010101", "UnionPay", PAN, "301231", 50000));
	}

	/** selection, GPO with the amount, reading the records */
	private BytesBuffer start(EMVL2 emv, int amount) {
		List<CandidateAppInfo> list = new ArrayList<CandidateAppInfo>();
		assertEquals(0, emv.startAppSelection(READER, 0, list));
		StartAppData data = new StartAppData();
		data.setAmount(amount);
		data.setTransDate(hexString2Bytes("250601"));
		assertEquals(0, emv.startApplication(0, data, list));
		BytesBuffer records = new BytesBuffer();
		assertEquals(0, emv.readAppData(records));
		return records;
	}

	private TransData analyse(int requested) {
		TransData t = new TransData();
		assertEquals(0, emv.actionAnalysis(requested, t));
		return t;
	}

	private String tag(String tag) {
		BytesBuffer data = new BytesBuffer();
		// getData answers 0 on success; any other result becomes null, so tests can assert that a
		// tag is absent.
		return emv.getData(tag, data) == 0 ? bytes2HexString(data.getData()) : null;
	}

	@Test
	public void configuresTheKernel() {
		assertEquals(0, emv.initTerminalFixData(fixData()));
		AppInitData ec = new AppInitData();
		ec.setEcSupport(true);
		ec.setEcTransLimit(100000);
		assertEquals(0, emv.initApplicationInfo(ec));
		assertEquals(0, emv.setMCKConfig(new TerminalConfiguration()));
		emv.setKernKind(1);
		assertEquals(0, emv.setKernelOption(EMVL2.KERNOPT_PIN_BYPASS, 1));
		assertEquals(0, emv.setDebugShow(1));
		// The int overload reaches kernel.randSelection unchanged; the long overload after it
		// replaces those values, as checked below.
		assertEquals(0, emv.setRandSelectionData(500, 5, 20));
		assertArrayEquals(new long[] {500, 5, 20}, kernel.randSelection);
		assertEquals(0, emv.setRandSelectionData(1000L, 10L, 50L));
		assertEquals(0, emv.setAccountType(2));
		assertEquals(0, emv.setQuickPassSaveNum(5));
		assertEquals(0, emv.setQuickPassSaveTime(60));
		assertEquals(0, emv.setDefaultKid(3, hexString2Bytes(RID)));
		assertEquals(0, emv.setDeviceHandle(new CardTypeInfo(1, 2, "RF")));
		emv.setReadRecordOption(1);

		// The country code 0156 from fixData comes back as tag 9F1A with length 02.
		assertEquals("9F1A020156", tag("9F1A"));
		// The EC limit 100000 set above is read back under 9F7B as six bytes, 000000100000.
		assertEquals("9F7B06000000100000", tag("9F7B"));
		assertEquals(1, kernel.kernKind);
		assertEquals(Integer.valueOf(1), kernel.options.get(EMVL2.KERNOPT_PIN_BYPASS));
		assertArrayEquals(new long[] {1000, 10, 50}, kernel.randSelection);
		assertEquals(2, kernel.accountType);
		assertEquals(5, kernel.qpassSaveNum);
		assertEquals(60, kernel.qpassSaveTime);
		assertEquals(RID, bytes2HexString(kernel.defaultKidAid));
		// The device handle is recorded as its two numbers and name joined by slashes.
		assertEquals("1/2/RF", kernel.deviceHandle);
		assertEquals(1, kernel.readRecordOption);
	}

	@Test
	public void managesTheAidList() {
		assertEquals(0, emv.setTermAIDList(Arrays.asList(aid(RID, 1000), aid("A000000003", 2000))));
		// The added AID comes after the two in the list, at index 2 of getAllAidInfo.
		assertEquals(0, emv.setAidListItem(hexString2Bytes("A000000004"), 1));
		assertEquals(3, emv.getAidNum());
		List<AIDInfo> all = new ArrayList<AIDInfo>();
		assertEquals(0, emv.getAllAidInfo(all));
		assertEquals("A000000004", bytes2HexString(all.get(2).getAid()));
		AIDInfo info = new AIDInfo();
		// getAidByNo counts from 0, so 1 gives the second AID; 3 is past the end, answers
		// ERROR_NOSUCHDATA and leaves info as it was.
		assertEquals(0, emv.getAidByNo(1, info));
		assertEquals("A000000003", bytes2HexString(info.getAid()));
		assertEquals(EMVL2.ERROR_NOSUCHDATA, emv.getAidByNo(3, info));
		assertEquals("A000000003", bytes2HexString(info.getAid()));
		assertEquals(0, emv.delAID(hexString2Bytes("A000000003")));
		assertEquals(2, emv.getAidNum());
		emv.delAllTerminalAIDList();
		assertEquals(0, emv.getAidNum());
	}

	@Test
	public void managesCaKeys() {
		assertEquals(0, emv.setCAPKey(key(RID, 1)));
		assertEquals(0, emv.setCAPKey(key("A000000003", 9)));
		assertEquals(0, emv.setCAPKeyGM(new GMPublicKeyInfo()));
		// GM keys are kept apart: getCAPKeyNum counts only the two keys set above while gmKeys
		// holds the GM one.
		assertEquals(2, emv.getCAPKeyNum());
		assertEquals(1, kernel.gmKeys.size());
		byte[] expiry = hexString2Bytes("20301231");
		assertEquals(0, emv.changeCAPKeyExpDate(hexString2Bytes(RID), 1, expiry));
		PublicKeyInfo got = new PublicKeyInfo(), expected = key(RID, 1);
		expected.setExpDate(expiry);
		assertEquals(0, emv.getCAPKeyByRidIndex(hexString2Bytes(RID), 1, got));
		// After changeCAPKeyExpDate the stored key equals key(RID, 1) with that expiry, compared
		// in binary form.
		assertArrayEquals(expected.toBinary(), got.toBinary());
		assertEquals("C1020301", bytes2HexString(got.getModulus()));
		List<PublicKeyInfo> keys = new ArrayList<PublicKeyInfo>();
		assertEquals(0, emv.getCAPKeyInfo(1, keys));
		assertEquals(1, keys.size());
		// getCAPKeyInfoByNo counts from 0, so 1 gives the second key, index 9.
		assertEquals(0, emv.getCAPKeyInfoByNo(1, got));
		assertEquals(9, got.getIndex());
		assertEquals(0, emv.delCAPKeyByRidIndex(hexString2Bytes("A000000003"), 9));
		assertEquals(EMVL2.ERROR_NOSUCHDATA, emv.getCAPKeyByRidIndex(hexString2Bytes("A000000003"), 9, got));
		emv.delAllCAPKey();
		emv.delAllCAPKeyGM();
		assertEquals(0, emv.getCAPKeyNum());
		assertTrue(kernel.gmKeys.isEmpty());
	}

	@Test
	public void revokedCertificateFailsOfflineDataAuth() {
		load(emv);
		start(emv, 100);
		CertificateInfo cert = new CertificateInfo();
		cert.setRid(hexString2Bytes(RID));
		cert.setIndex(1);
		cert.setCertSn(new byte[] {0, 0, 1});
		// With serial 000001 for RID and index 1 listed, offline data auth fails with
		// ERROR_ISSPK_REC; deleting that entry, or all entries, lets it pass again.
		assertEquals(0, emv.setCertSn(Arrays.asList(cert)));
		assertEquals(EMVL2.ERROR_ISSPK_REC, emv.offlineDataAuth());
		assertEquals(0, emv.delCAPKeyCertSn(new byte[] {0, 0, 1}, hexString2Bytes(RID), 1));
		assertEquals(0, emv.offlineDataAuth());
		emv.setCertSn(Arrays.asList(cert));
		emv.delAllCAPKeyCertSn();
		assertEquals(0, emv.offlineDataAuth());
	}

	@Test
	public void contactTransactionStepByStep() {
		load(emv);
		final Object[] pin = new Object[3];
		final String[] black = new String[1];
		// The handler records what the kernel passes and answers 9000, after which
		// cardHolderValidate returns 0.
		emv.setVerifyOfflinePinHandler((flag, random, key, result) -> {
			pin[0] = flag;
			pin[1] = random;
			pin[2] = key;
			result.setSw1Sw2(0x9000);
		});
		// The handler gets the PAN and a sequence number and reports no match through
		// setBlackMatchResult; its record is checked after risk management.
		emv.setBlackEventHandler((pan, sn) -> {
			black[0] = pan + "/" + sn;
			emv.setBlackMatchResult(0);
		});
		List<CandidateAppInfo> list = new ArrayList<CandidateAppInfo>();
		assertEquals(0, emv.startAppSelection(READER, 0, list));
		assertEquals("UnionPay", list.get(0).getAppLabel());
		BytesBuffer dol = new BytesBuffer();
		assertEquals(0, emv.finalSelect(0, list, dol));
		// The PDOL asks for 9F02 (6 bytes), 9F37 (4 bytes) and 5F2A (2 bytes).
		assertEquals("9F02069F37045F2A02", bytes2HexString(dol.getData()));
		StartAppData data = new StartAppData();
		// 2000 is below the floor limit 10000 set by load, so the TC asked for below is granted
		// offline.
		data.setAmount(2000);
		data.setTransDate(hexString2Bytes("250601"));
		assertEquals(0, emv.getProcOption(0, data, list));
		BytesBuffer records = new BytesBuffer(), value = new BytesBuffer();
		assertEquals(0, emv.readAppData(records));
		assertEquals(0, emv.getValueFromTLV(records.getData(), "5A", value));
		assertEquals(PAN, bytes2HexString(value.getData()));
		assertEquals(0, emv.offlineDataAuth());
		EMVL2.ProcessRestrict restrict = new EMVL2.ProcessRestrict();
		assertEquals(0, emv.processRestrict(restrict));
		assertFalse(restrict.isDateCheckFail());
		BytesBuffer cvm = new BytesBuffer();
		assertEquals(0, emv.cardHolderValidate(0, EMVL2.CVM_OFFLINE_PIN, cvm));
		assertEquals("040002", bytes2HexString(cvm.getData()));
		// The handler got flag 3, an 8-byte random and the CA key with index 1 that load set.
		assertEquals(3, pin[0]);
		assertEquals(8, ((byte[]) pin[1]).length);
		assertEquals(1, ((PublicKeyInfo) pin[2]).getIndex());
		EMVL2.RiskResult risk = new EMVL2.RiskResult();
		assertEquals(0, emv.terminalRiskManage(true, 0, risk));
		assertFalse(risk.isExceedAmountLimit());
		assertEquals(PAN + "/01", black[0]);
		TransData t = analyse(EMVL2.AARESULT_TC);
		assertEquals(EMVL2.AARESULT_TC, t.getACType());
		// A granted TC comes with CID 0x40.
		assertEquals(0x40, t.getCID());

		// The cryptogram is tag 9F26 with length 08 and the same bytes TransData holds.
		assertEquals("9F26" + "08" + bytes2HexString(t.getAppCrypt()), tag("9F26"));
		assertEquals(0, emv.setData(hexString2Bytes("9F1A020156")));
		assertEquals("9F1A020156", tag("9F1A"));
		assertEquals(0, emv.getAppData("5F24", value));
		assertEquals("5F2403301231", bytes2HexString(value.getData()));
		assertEquals(0, emv.getDataFromCard("9F36", value));
		assertEquals("9F36020001", bytes2HexString(value.getData()));
		TransData again = new TransData();
		assertEquals(0, emv.getTransactionData(again));
		assertArrayEquals(t.getAppCrypt(), again.getAppCrypt());
		assertEquals(0, emv.getVISAEMVTag(Arrays.asList("9F02", "9C"), 0, value));
		// The requested tags come back as TLV in list order, the amount 2000 as 000000002000.
		assertEquals("9F0206000000002000" + "9C0100", bytes2HexString(value.getData()));
		assertEquals(0, emv.getCVR(value));
		assertEquals("03940000", bytes2HexString(value.getData()));
		assertEquals(0, emv.getECBalance(value));
		assertEquals("000000050000", bytes2HexString(value.getData()));
		IntegerBuffer random = new IntegerBuffer();
		assertEquals(0, emv.getRandNum(random));
		// The number from getRandNum is tag 9F37, length 04, as eight hex digits.
		assertEquals(String.format("9F3704%08X", random.getData()), tag("9F37"));
		// DF01 was never set, so the lookup fails and tag gives null.
		assertNull(tag("DF01"));
		assertEquals(0, emv.getErrorCode(0, value));
		assertEquals("35", bytes2HexString(value.getData()));
	}

	@Test
	public void goesOnlineAboveTheFloorLimit() {
		load(emv);
		// 20000 exceeds the floor limit 10000, so the TC request is turned into an ARQC.
		start(emv, 20000);
		assertEquals(EMVL2.AARESULT_ARQC, analyse(EMVL2.AARESULT_TC).getACType());
		TransData t = new TransData();
		// The host answer holds tag 8A with response code 3030, tag 91 with 10 bytes of issuer
		// authentication data, and a 71 script template holding script id 9F18 00000007.
		byte[] approved = hexString2Bytes("8A023030" + "910A0102030405060708090A" + "7107" + "9F180400000007");
		assertEquals(0, emv.onlineDataProcess(approved, t));
		assertEquals(EMVL2.AARESULT_TC, t.getACType());
		// The script result is 20 followed by the script id 00000007 from tag 9F18.
		assertEquals("2000000007", bytes2HexString(t.getScriptResult()));
	}

	@Test
	public void offlinePinGoesUnansweredOnceTheListenerIsCleared() {
		load(emv);
		start(emv, 100);
		// Subtraction binds before |, so the answer is 0x63C0 | (flag - 1), e.g. 63C2 for flag 3;
		// that answer gives AARESULT_PIN_TRYAGAIN.
		emv.setVerifyOfflinePinHandler((flag, random, key, result) -> result.setSw1Sw2(0x63C0 | flag - 1));
		assertEquals(EMVL2.AARESULT_PIN_TRYAGAIN, emv.cardHolderValidate(0, EMVL2.CVM_OFFLINE_PIN, null));
		// Once cleared, no handler answers the PIN request and validation ends in
		// AARESULT_PIN_VERIFYERR.
		emv.clearEMVEventListener();
		assertEquals(EMVL2.AARESULT_PIN_VERIFYERR, emv.cardHolderValidate(0, EMVL2.CVM_OFFLINE_PIN, null));
	}

	@Test
	public void offlinePinAnswerGoesUnderTheInstancePackage() throws Exception {
		String other = "com.example.other";
		// A second client logs in under another package; the PIN answer from that package's
		// instance must reach the kernel for validation to return 0.
		ClientManager.instance().newClient(other);
		Parcel login = Parcel.obtain();
		login.writeStrongBinder(ClientManager.instance().getClient(other).getAppBinder());
		MasterController.getInstance().request(other, MasterController.REQUEST_LOGIN, login);
		login.recycle();
		EMVL2 instance = EMVL2.getInstance(other);
		instance.setVerifyOfflinePinHandler((flag, random, key, result) -> result.setSw1Sw2(0x9000));
		load(instance);
		start(instance, 100);
		assertEquals(0, instance.cardHolderValidate(0, EMVL2.CVM_OFFLINE_PIN, null));
		// Removing the client keeps it from reaching later tests.
		ClientManager.instance().removeClient(other);
	}

	@Test
	public void showPanHandlerChoosesWhatReadingKeeps() {
		load(emv);
		// The handler runs during reading and sets read record option 1, after which readAppData
		// returns no records and tag 5A stays unset; without the handler the records come back and
		// 5A holds the PAN.
		emv.setShowPanEventHandler(() -> emv.setReadRecordOption(1));
		assertEquals(0, start(emv, 100).getData().length);
		assertNull(tag("5A"));
		emv.setShowPanEventHandler(null);
		assertTrue(start(emv, 100).getData().length > 0);
		assertEquals("5A08" + PAN, tag("5A"));
	}

	@Test
	public void readsTheCardLog() {
		load(emv);
		start(emv, 2000);
		// The log record holds this transaction: date 250601, time 000000, amount 2000.
		analyse(EMVL2.AARESULT_TC);
		List<CardLogInfo> logs = new ArrayList<CardLogInfo>();
		assertEquals(0, emv.startCardLogAppSelection(READER, 0, logs));
		assertEquals(11, logs.get(0).getLogSfi());
		BytesBuffer data = new BytesBuffer();
		assertEquals(0, emv.getCardLogFormat(data));
		// The log format lists date, time, amount, currency code and transaction type tags with
		// their lengths.
		assertEquals("9A039F21039F02065F2A029C01", bytes2HexString(data.getData()));
		assertEquals(0, emv.getRecordData(1, 11, data));
		assertTrue(bytes2HexString(data.getData()).startsWith("250601" + "000000" + "000000002000"));
		// Only one transaction was logged, so record 2 answers ERROR_READ_LAST.
		assertEquals(EMVL2.ERROR_READ_LAST, emv.getRecordData(2, 11, data));

		// With no quick pass transaction yet, record 0 does not exist.
		emv.setQuickPassSaveNum(1);
		assertEquals(EMVL2.ERROR_NOSUCHDATA, emv.getQuickPassFileRec(0, data));
		QPBOCTest.run(emv, QPBOCTest.data(RID, 1500, 10000), new QPBOCTest.Recorder());
		assertEquals(0, emv.getQuickPassFileRec(0, data));
		// The quick pass run of 1500 is kept as record 0, holding the PAN, the amount and CID 40.
		assertEquals("5A08" + PAN + "9F0206000000001500" + "9F270140", bytes2HexString(data.getData()));
	}

	@Test
	public void contactlessKernelsStepByStep() {
		emv.setTermAIDList(Arrays.asList(aid("A0000000041010", 5000), aid("A0000000651010", 5000),
				aid("A00000002501", 5000), aid("A0000001523010", 5000)));
		// Contactless selection reads the amount, 1000, from 9F02 set beforehand.
		emv.setData(hexString2Bytes("9F0206000000001000"));
		kernel.card.add(new EmvL2Kernel.CardApp("A0000000041010", "Mastercard", PAN, "301231", 0));
		EMVL2.KernID id = new EMVL2.KernID();
		List<CandidateAppInfo> list = new ArrayList<CandidateAppInfo>();
		assertEquals(0, emv.epAppSelect(READER, id, list));
		assertEquals("Mastercard", id.toString());
		assertEquals(0, emv.epFinalSelect());
		assertEquals(0, emv.epGPOProcess());
		assertEquals(EMVL2.PAYPASS_MOD_MCHIP, emv.epGetTransMode());
		assertEquals(0, emv.epReadAppData());
		BytesBuffer track1 = new BytesBuffer(), track2 = new BytesBuffer();
		assertEquals(0, emv.epCompCryptCheckSumPPMag(track1, track2));
		// Track 2 is the PAN, "=" and data that starts with the expiry 3012.
		assertEquals(PAN + "=30122010000000", new String(track2.getData()));
		assertEquals(0, emv.epGACProcess(EMVL2.AARESULT_TC));
		PayPassRespData paypass = new PayPassRespData();
		assertEquals(0, emv.epGetTransResult(paypass));
		assertEquals(EMVL2.PAYPASS_RESULT_APPROVED, paypass.getResult());
		assertEquals(EMVL2.PAYPASS_CVM_NOCVM, paypass.getCVM());
		assertEquals(0, emv.epClearTorn(0));

		emv.setData(hexString2Bytes("9F0206000000006000"));
		// The card holds one application, replaced for each kernel through set(0, ...).
		kernel.card.set(0, new EmvL2Kernel.CardApp("A0000000651010", "JCB", PAN, "301231", 0));
		assertEquals(0, emv.epAppSelect(READER, id, list));
		assertEquals("JCB", id.toString());
		assertEquals(0, emv.jcbFinalSelect());
		assertEquals(0, emv.jcbGPOProcess());
		assertEquals(EMVL2.JCB_TRANMODE_EMV, emv.jcbGetTransMode());
		assertEquals(0, emv.jcbReadAppData());
		assertEquals(EMVL2.JCB_TRANRESULT_ONLINE_PIN, emv.jcbGACProcess(EMVL2.AARESULT_TC));
		// The host answer 8A3030 turns the online PIN result into APPROVED_SIGN.
		assertEquals(EMVL2.JCB_TRANRESULT_APPROVED_SIGN, emv.jcbOnlineDataProcess(hexString2Bytes("8A023030")));

		// The terminal lists A00000002501 with partial selection, so it matches the card's longer
		// AID A0000000250101.
		kernel.card.set(0, new EmvL2Kernel.CardApp("A0000000250101", "Amex", PAN, "301231", 0));
		emv.epAppSelect(READER, id, list);
		assertEquals(0, emv.amexFinalSelect());
		assertEquals(0, emv.amexInitApp());
		assertEquals(0, emv.amexReadAppData());
		assertEquals(0, emv.amexGACProcess(0));
		assertEquals(EMVL2.AMEX_CVM_ONLINEPIN, emv.amexGetCVMResult());
		AmexRespData amex = new AmexRespData();
		assertEquals(0, emv.amexGetTransResult(amex));
		assertEquals(EMVL2.AMEX_STATUS_ONLINE, amex.getStatus());

		emv.setData(hexString2Bytes("9F0206000000001000"));
		kernel.card.set(0, new EmvL2Kernel.CardApp("A0000001523010", "Discover", PAN, "301231", 0));
		emv.epAppSelect(READER, id, list);
		assertEquals("Discover", id.toString());
		assertEquals(0, emv.dpFinalSelect());
		assertEquals(0, emv.dpGPOProcess(1));
		assertEquals(0, emv.dpReadAppData());
		assertEquals(0, emv.dpCVMProcess());
		assertEquals(0, emv.dpProcessRestrict());
		// No CA key was set in this test, so offline auth fails with ERROR_GET_CAPK.
		assertEquals(EMVL2.ERROR_GET_CAPK, emv.dpOfflineAuth());
		assertEquals(0, emv.dpTermActionAnalysis());
		TransData t = new TransData();
		emv.getTransactionData(t);
		assertEquals(EMVL2.AARESULT_ARQC, t.getACType());
		// The issuer answer turns the ARQC into a TC.
		assertEquals(0, emv.dpIssCmdProcess(hexString2Bytes("8A023030")));
		emv.getTransactionData(t);
		assertEquals(EMVL2.AARESULT_TC, t.getACType());
	}

	@Test
	public void diagnostics() {
		StringBuffer sn = new StringBuffer();
		// The device serial comes from the fixed terminal data, so it is missing until that data
		// is set.
		assertEquals(EMVL2.ERROR_NOSUCHDATA, emv.getEMVDeviceSn(sn));
		emv.initTerminalFixData(fixData());
		assertEquals(0, emv.getEMVDeviceSn(sn));
		assertEquals("TERM0001", sn.toString());
		assertTrue(emv.getKernelVersion(2).contains("kernel 2"));
		// The kernel keeps no log until debug show is turned on.
		assertNull(emv.getKernelLog());
		emv.setDebugShow(1);
		emv.getAidNum();
		assertEquals("cmd 25: 0\ncmd 19: 0\n", emv.getKernelLog());

		// Logged out, calls such as getAidNum answer ERROR_FAILED.
		MasterController.getInstance().logout();
		assertEquals(EMVL2.ERROR_FAILED, emv.getAidNum());
	}
}
