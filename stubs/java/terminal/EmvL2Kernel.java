package terminal;

import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;

import com.landicorp.android.eptapi.emv.EMVL2;
import com.landicorp.android.eptapi.emv.EmvRequestExecutor;
import com.landicorp.android.eptapi.emv.data.AIDInfo;
import com.landicorp.android.eptapi.emv.data.AmexRespData;
import com.landicorp.android.eptapi.emv.data.AppInitData;
import com.landicorp.android.eptapi.emv.data.CandidateAppInfo;
import com.landicorp.android.eptapi.emv.data.CardLogInfo;
import com.landicorp.android.eptapi.emv.data.CertificateInfo;
import com.landicorp.android.eptapi.emv.data.GMPublicKeyInfo;
import com.landicorp.android.eptapi.emv.data.PayPassRespData;
import com.landicorp.android.eptapi.emv.data.PublicKeyInfo;
import com.landicorp.android.eptapi.emv.data.StartAppData;
import com.landicorp.android.eptapi.emv.data.TerminalConfiguration;
import com.landicorp.android.eptapi.emv.data.TerminalFixData;
import com.landicorp.android.eptapi.emv.data.TransData;
import com.landicorp.android.eptapi.emv.kernel.EMVKernel;
import com.landicorp.android.eptapi.service.RequestCode;
import com.landicorp.android.eptapi.utils.BinaryData;
import com.landicorp.android.eptapi.utils.BytesUtil;
import com.landicorp.android.eptapi.utils.StringUtil;
import com.landicorp.android.eptapi.utils.TLV;
import com.landicorp.android.eptapi.utils.TLVList;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.AbstractMap.SimpleEntry;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.ToIntFunction;

/**
 * STAND-IN for the terminal's EMV level 2 kernel behind request 0xFF0002 (the library's EMVL2):
 * each request is a command code and its arguments; the reply is a status, then the command's
 * answer. Kernel callbacks go out as event 0x603 and the one-shot qPBOC run answers with event
 * 0x601.
 * <p>
 * It keeps what the app loads (terminal data, AIDs, CA keys, revoked certificates, options, tags
 * set with setData) and answers each step from that and from the simulated card ({@link #card}),
 * so every result traces back to what the run loaded and the card carries. Structs travel as the
 * library's own classes; their private fields are read and written by name.
 */
public class EmvL2Kernel implements DeviceService.Device {
	static final int REQUEST = RequestCode.EMVL2_DO_INTERFACE;
	static final int EVENT_CALLBACK = 0x603;
	static final int EVENT_QPBOC = 0x601;
	/** the card's transaction log format (9F4F) and place (9F4D: SFI 11, 10 records) */
	static final String LOG_FORMAT = "9A039F21039F02065F2A029C01";
	static final int LOG_SFI = 11, LOG_MAX = 10;
	/** the card's processing options data object list */
	static final String PDOL = "9F02069F37045F2A02";
	/** the commands that work on the selected application */
	static final List<Integer> NEEDS_APP = Arrays.asList(0x06, 0x07, 0x08, 0x09, 0x0a, 0x0b, 0x29, 0x2a, 0x2d,
			103, 104, 105, 106, 107, 202, 203, 204, 205, 206, 207, 208, 209, 302, 303, 304, 305, 306, 402, 403, 404, 405);

	/**
	 * One application on the simulated card.
	 */
	public static class CardApp {
		public final byte[] aid;
		public final String label, pan, expiry, track2;
		/** the electronic cash balance (9F79), in the currency's minor unit */
		public long balance;
		/** the CA key index (8F) and the issuer certificate's serial number that the card's data name */
		public int capkIndex = 1;
		public byte[] certSn = {0, 0, 1};
		public int pinTries = 3;
		int atc;
		/** the transaction log, the latest first */
		public final List<byte[]> log = new ArrayList<>();

		/**
		 * @param expiry YYMMDD; track 2 is made of the PAN and the expiry
		 */
		public CardApp(String aid, String label, String pan, String expiry, long balance) {
			this.aid = BytesUtil.hexString2Bytes(aid);
			this.label = label;
			this.pan = pan;
			this.expiry = expiry;
			this.track2 = pan + "=" + expiry.substring(0, 4) + "2010000000";
			this.balance = balance;
		}
	}

	/** the applications of the card in the reader; empty: no card */
	public final List<CardApp> card = new ArrayList<>();
	public final List<AIDInfo> aids = new ArrayList<>();
	public final List<PublicKeyInfo> caKeys = new ArrayList<>();
	public final List<GMPublicKeyInfo> gmKeys = new ArrayList<>();
	public final List<CertificateInfo> revoked = new ArrayList<>();
	public final Map<Integer, Integer> options = new HashMap<>();
	public TerminalConfiguration config;
	public int kernKind, debugShow, accountType, readRecordOption, qpassSaveNum, qpassSaveTime;
	public byte[] defaultKidAid;
	/** protocol/card type/device name */
	public String deviceHandle;
	/** threshold, target percent, maximum target percent; null: the AID's own */
	public long[] randSelection;
	/** what the kernel logs while debug show is on */
	public final StringBuilder log = new StringBuilder();

	/** terminal, transaction and setData tags; tags read from the card */
	final Map<String, byte[]> tags = new HashMap<>(), cardTags = new LinkedHashMap<>();
	final List<CardApp> candidates = new ArrayList<>();
	CardApp app, logApp;
	AIDInfo aidInfo;
	byte[] tvr = new byte[5], tsi = new byte[2];
	TransData trans;
	int cvm, cvr, lastError, blackMatch;
	/** the CVM of the last contactless transaction, EMVL2.PAYPASS_CVM_*; -1: none yet */
	int rfCvm = -1;
	/** the package whose offline PIN answer the kernel waits for, and the answer */
	String pinWait;
	int[] pinAnswer;
	/** quick-pass records, the latest first, with when they were saved */
	final List<SimpleEntry<Long, byte[]>> qpassRecords = new ArrayList<>();
	Runnable qpboc;
	Qpboc failedQpboc;
	final Handler main = new Handler(Looper.getMainLooper());
	final SecureRandom rnd = new SecureRandom();

	@Override
	public boolean onRequest(DeviceService service, DeviceService.Request r) {
		if (r.code != REQUEST) return false;
		int cmd = r.data.readInt();
		reply(r, out -> {
			int status = NEEDS_APP.contains(cmd) && app == null ? fail(EMVL2.ERROR_DATA_MISSING)
					: run(service, r.packageName, r.handle, cmd, r.data, out);
			if (debugShow != 0) log.append(String.format("cmd %X: %X\n", cmd, status));
			return status;
		});
		return true;
	}

	/** answers with the command's status, then, when it is 0, what the command wrote */
	static void reply(DeviceService.Request r, ToIntFunction<Parcel> command) {
		Parcel out = Parcel.obtain();
		try {
			int status = command.applyAsInt(out);
			r.reply.writeInt(status);
			if (status == 0) r.reply.appendFrom(out, 0, out.dataSize());
		} finally {
			out.recycle();
		}
	}

	private int run(DeviceService service, String pkg, int handle, int cmd, Parcel d, Parcel out) {
		switch (cmd) {
			case 0x01: // initTerminalFixData
				putTags(read(d, new TerminalFixData()), tags, "terminalType", "9F35", "terminalCap", "9F33",
						"addTerminalCap", "9F40", "countryCode", "9F1A", "currencyCode", "5F2A", "currencyExp", "5F36",
						"referCurrencyCode", "9F3C", "referCurrencyExp", "9F3D", "merchantCategoryCode", "9F15",
						"ifdSerialNumber", "9F1E");
				return 0;
			case 0x02: // initApplicationInfo
				putTags(read(d, new AppInitData()), tags, "ecSupport", "9F7A", "ecTransLimit", "9F7B");
				return 0;
			case 0x0c:
				config = read(d, new TerminalConfiguration());
				return 0;
			case 0x26:
				kernKind = d.readInt();
				return 0;
			case 0x31:
				options.put(d.readInt(), d.readInt());
				return 0;
			case 0x25:
				debugShow = d.readInt();
				return 0;
			case 0x11: { // setRandSelectionData: three ints (the deprecated form) or three longs
				boolean longs = d.dataAvail() >= 24;
				randSelection = new long[3];
				for (int i = 0; i < 3; i++) randSelection[i] = longs ? d.readLong() : d.readInt();
				return 0;
			}
			case 0x04:
				accountType = d.readInt();
				return 0;
			case 0x37:
				qpassSaveNum = d.readInt();
				return 0;
			case 0x38:
				qpassSaveTime = d.readInt();
				return 0;
			case 0x44: // setDefaultKid: the kernel id, then the AID
				d.readInt();
				defaultKidAid = d.createByteArray();
				return 0;
			case 0x43:
				deviceHandle = d.readInt() + "/" + d.readInt() + "/" + (d.dataAvail() > 0 ? StringUtil.fromGBK(d.createByteArray()) : null);
				return 0;
			case 0x41:
				readRecordOption = d.readInt();
				return 0;
			case 0x3e:
				blackMatch = d.readInt();
				return 0;
			case 0x40: // the offline PIN answer, taken only from the package whose PIN the kernel waits for
				if (!pkg.equals(pinWait)) return fail(EMVL2.ERROR_FAILED);
				pinAnswer = new int[] {d.readInt(), d.readInt()};
				return 0;

			// the AID list
			case 0x17: {
				List<AIDInfo> list = EmvRequestExecutor.getList(d, AIDInfo.class);
				if (list.size() > EMVL2.AID_LIST_MAX_NUM) return fail(EMVL2.ERROR_NUM_EXCEED);
				aids.clear();
				aids.addAll(list);
				return 0;
			}
			case 0x18: { // setAidListItem: adds the AID, or sets a loaded one's partial selection flag
				byte[] aid = d.createByteArray();
				AIDInfo info = findAid(aid);
				if (info == null) {
					if (aids.size() >= EMVL2.AID_LIST_MAX_NUM) return fail(EMVL2.ERROR_NUM_EXCEED);
					aids.add(info = new AIDInfo());
					info.setAid(aid);
				}
				info.setPartSelect(d.readInt() != 0);
				return 0;
			}
			case 0x16:
				return aids.remove(findAid(d.createByteArray())) ? 0 : fail(EMVL2.ERROR_NOSUCHDATA);
			case 0x15:
				aids.clear();
				return 0;
			case 0x19:
				return aids.size();
			case 0x1a:
				writeList(out, aids);
				return 0;
			case 0x1c:
				return byNo(out, aids, d.readInt());

			// CA keys and revoked certificates
			case 0x1e: {
				PublicKeyInfo key = read(d, new PublicKeyInfo());
				PublicKeyInfo old = findKey(key.getRid(), key.getIndex());
				if (old == null && caKeys.size() >= EMVL2.MAX_PKFILE_NUM) return fail(EMVL2.ERROR_NUM_EXCEED);
				caKeys.remove(old);
				caKeys.add(key);
				return 0;
			}
			case 0x3b:
				gmKeys.add(read(d, new GMPublicKeyInfo()));
				return 0;
			case 0x1b:
				caKeys.clear();
				return 0;
			case 0x3a:
				gmKeys.clear();
				return 0;
			case 0x1d:
				return caKeys.remove(findKey(d.createByteArray(), d.readInt())) ? 0 : fail(EMVL2.ERROR_NOSUCHDATA);
			case 0x1f: {
				PublicKeyInfo key = findKey(d.createByteArray(), d.readInt());
				if (key == null) return fail(EMVL2.ERROR_NOSUCHDATA);
				key.setExpDate(d.createByteArray());
				return 0;
			}
			case 0x20:
				return caKeys.size();
			case 0x21: {
				PublicKeyInfo key = findKey(d.createByteArray(), d.readInt());
				if (key == null) return fail(EMVL2.ERROR_NOSUCHDATA);
				out.writeByteArray(key.toBinary());
				return 0;
			}
			case 0x22:
				writeList(out, caKeys.subList(0, Math.max(0, Math.min(d.readInt(), caKeys.size()))));
				return 0;
			case 0x23:
				return byNo(out, caKeys, d.readInt());
			case 0x12: {
				List<CertificateInfo> list = EmvRequestExecutor.getList(d, CertificateInfo.class);
				if (revoked.size() + list.size() > EMVL2.MAX_CERT_FILE) return fail(EMVL2.ERROR_NUM_EXCEED);
				revoked.addAll(list);
				return 0;
			}
			case 0x13:
				revoked.clear();
				return 0;
			case 0x14: {
				byte[] sn = d.createByteArray(), rid = d.createByteArray();
				int index = d.readInt();
				return revoked.removeIf(c -> isCert(c, rid, index, sn)) ? 0 : fail(EMVL2.ERROR_NOSUCHDATA);
			}

			// a transaction, step by step
			case 0x03: // startAppSelection
			case 101: { // epAppSelect
				int status = select();
				if (status != 0) return status;
				if (cmd == 101) out.writeInt(kernelId(candidates.get(0)));
				writeCandidates(out);
				return 0;
			}
			case 0x2b: // finalSelect
				if (!choose(d.readInt())) return fail(EMVL2.ERROR_PARAM);
				writeCandidates(out);
				out.writeByteArray(BytesUtil.hexString2Bytes(PDOL));
				return 0;
			case 0x05: // startApplication, getProcOption: final selection and GET PROCESSING OPTIONS
			case 0x2c:
			case 0x3c: // getProcOptionBase: without transaction data
				if (!choose(d.readInt())) return fail(EMVL2.ERROR_PARAM);
				if (cmd != 0x3c) {
					StartAppData start = read(d, new StartAppData());
					putTags(start, tags, "transType", "9C", "amount", "9F02", "otherAmount", "9F03",
							"transDate", "9A", "transTime", "9F21");
					tags.put("9F41", bcd(num(start, "seqCounter"), 4));
				}
				gpo();
				writeCandidates(out);
				return 0;
			case 0x06: {
				int status = readRecords(service, pkg);
				out.writeByteArray(readRecordOption == 0 ? tlvs(cardTags) : new byte[0]);
				return status;
			}
			case 0x07:
			case 209:
				return oda();
			case 0x09:
				out.writeInt(restrict());
				return 0;
			case 0x2a:
				return cardholder(service, pkg, d, out);
			case 0x08:
				return riskManage(service, pkg, d.readInt() == 1, d.readInt(), out);
			case 0x0a:
				out.writeByteArray(gac(d.readInt(), false).toBinary());
				return 0;
			case 0x0b: {
				TransData t = online(d.createByteArray());
				if (t == null) return fail(EMVL2.ERROR_PARAM);
				out.writeByteArray(t.toBinary());
				return 0;
			}
			case 0x28:
				return write(out, trans);
			case 0x0d:
				try {
					for (Map.Entry<String, byte[]> e : parse(d.createByteArray())) tags.put(e.getKey(), e.getValue());
					return 0;
				} catch (RuntimeException e) {
					return fail(EMVL2.ERROR_TLV_FMT);
				}
			case 0x0e: // getData
			case 0x0f: // getAppData: what was read from the card
			case 0x2d: { // getDataFromCard: GET DATA
				String tag = BytesUtil.bytes2HexString(d.createByteArray());
				byte[] value = cmd == 0x2d ? cardData(app).get(tag) : cmd == 0x0f ? cardTags.get(tag) : lookup(tag);
				if (value == null) return fail(EMVL2.ERROR_NOSUCHDATA);
				out.writeByteArray(tlv(tag, value));
				return 0;
			}
			case 0x30: {
				byte[] value;
				try {
					value = find(d.createByteArray(), BytesUtil.bytes2HexString(d.createByteArray()));
				} catch (RuntimeException e) {
					return fail(EMVL2.ERROR_TLV_FMT);
				}
				if (value == null) return fail(EMVL2.ERROR_NOSUCHDATA);
				out.writeByteArray(value);
				return 0;
			}
			case 0x2e: { // getVISAEMVTag: format 0 gives TLVs, any other the values alone
				List<String> list = d.createStringArrayList();
				boolean tlv = d.readInt() == 0;
				ByteArrayOutputStream data = new ByteArrayOutputStream();
				for (String tag : list) {
					byte[] value = lookup(tag.toUpperCase());
					if (value != null) data.writeBytes(tlv ? tlv(tag.toUpperCase(), value) : value);
				}
				out.writeByteArray(data.toByteArray());
				return 0;
			}
			case 0x2f:
				if (trans == null) return fail(EMVL2.ERROR_NOSUCHDATA);
				out.writeByteArray(new byte[] {3, (byte) cvr, 0, 0});
				return 0;
			case 0x29:
				out.writeByteArray(bcd(app.balance, 6));
				return 0;
			case 0x27: {
				int n = rnd.nextInt();
				tags.put("9F37", new byte[] {(byte) (n >> 24), (byte) (n >> 16), (byte) (n >> 8), (byte) n});
				out.writeInt(n);
				return 0;
			}
			case 0x3f: // getErrorCode: mode 0, the kernel's last error
				if (d.readInt() != 0) return fail(EMVL2.ERROR_PARAM);
				out.writeByteArray(new byte[] {(byte) lastError});
				return 0;
			case 0x42: // no online offline-data-authentication here
				return 0;

			// card logs and quick-pass records
			case 0x34: {
				if (card.isEmpty()) return fail(EMVL2.ERROR_CARDTIMEOUT);
				logApp = null;
				List<CardLogInfo> logs = new ArrayList<>();
				for (CardApp a : card) {
					if (terminalAid(a) == null) continue;
					if (logApp == null) logApp = a;
					logs.add(struct(new CardLogInfo(), "aid", a.aid, "aidLen", a.aid.length, "appLabel", gbk(a.label),
							"logSfi", LOG_SFI, "logNum", LOG_MAX));
				}
				if (logApp == null) return fail(EMVL2.ERROR_NOLIST);
				writeList(out, logs);
				return 0;
			}
			case 0x35:
				if (logApp == null) return fail(EMVL2.ERROR_NOLIST);
				out.writeByteArray(BytesUtil.hexString2Bytes(LOG_FORMAT));
				return 0;
			case 0x36: {
				int no = d.readInt();
				if (logApp == null || d.readInt() != LOG_SFI) return fail(EMVL2.ERROR_PARAM);
				if (no < 1 || no > logApp.log.size()) return fail(EMVL2.ERROR_READ_LAST);
				out.writeByteArray(logApp.log.get(no - 1));
				return 0;
			}
			case 0x39: {
				long oldest = System.currentTimeMillis() - qpassSaveTime * 1000L;
				if (qpassSaveTime > 0) qpassRecords.removeIf(e -> e.getKey() < oldest);
				int no = d.readInt();
				if (no < 0 || no >= qpassRecords.size()) return fail(EMVL2.ERROR_NOSUCHDATA);
				out.writeByteArray(qpassRecords.get(no).getValue());
				return 0;
			}

			// the contactless kernels: PayPass (100+), Discover (200+), JCB (300+), Amex (400+)
			case 102:
			case 201:
			case 301:
			case 401:
				return choose(0) ? 0 : fail(EMVL2.ERROR_NOLIST);
			case 202:
				if (d.readInt() != 0) tvr[3] |= 0x80; // over the floor limit, then as the other GPOs
			case 103:
			case 302:
			case 402:
				gpo();
				return 0;
			case 104:
				return EMVL2.PAYPASS_MOD_MCHIP;
			case 203:
			case 303:
				return EMVL2.JCB_TRANMODE_EMV;
			case 105:
			case 204:
			case 304:
			case 403:
				return readRecords(service, pkg);
			case 106: // PayPass mag-stripe tracks
				out.writeByteArray(gbk("B" + app.pan + "^/^" + app.expiry.substring(0, 4) + "201"));
				out.writeByteArray(gbk(app.track2));
				return 0;
			case 107:
				gac(d.readInt(), true);
				paypassOutcome(service, pkg);
				return 0;
			case 108:
				return write(out, trans == null ? null : paypassResult());
			case 109: // no torn transaction is ever kept
				return 0;
			case 205: { // Discover cardholder verification: online PIN over the contactless CVM limit
				boolean pin = amount() > num(aidInfo, "rfCVMLimit");
				cvm = pin ? EMVL2.CVM_ONLINE_PIN : 0;
				tags.put("9F34", pin ? new byte[] {2, 0, 0} : new byte[] {0x1F, 0, 2});
				return 0;
			}
			case 206:
				restrict();
				return 0;
			case 207:
				gac(EMVL2.AARESULT_TC, true);
				return 0;
			case 208:
			case 306: {
				TransData t = online(d.createByteArray());
				if (t == null) return fail(EMVL2.ERROR_PARAM);
				return cmd == 208 ? 0 : jcbResult(t);
			}
			case 305:
				return jcbResult(gac(d.readInt(), true));
			case 404:
				gac(EMVL2.AARESULT_TC, true);
				return 0;
			case 0x3d: // getqVSDCCVM, amexGetCVMResult: the last contactless transaction's CVM
			case 405:
				return rfCvm < 0 ? fail(EMVL2.ERROR_NOSUCHDATA) : rfCvm;
			case 406:
				return write(out, trans == null ? null : struct(new AmexRespData(), "transMode", EMVL2.AMEX_TRANSMODE_XPM_EMV,
						"status", pick(EMVL2.AMEX_STATUS_APPROVED, EMVL2.AMEX_STATUS_ONLINE, EMVL2.AMEX_STATUS_DECLINE),
						"cvm", clCvm()));

			// the one-shot qPBOC run
			case 0xff01:
			case 0xff03:
				startQpboc(service, new Qpboc(pkg, handle, cmd == 0xff03, d));
				return 0;
			case 0xff02: // abortQPBOC: 1 when a run was stopped
				if (qpboc == null) return 0;
				main.removeCallbacks(qpboc);
				qpboc = null;
				return 1;
			case 0xff04: // qFailRedo: runs the failed run again
				if (failedQpboc == null) return fail(EMVL2.ERROR_FAILED);
				startQpboc(service, failedQpboc);
				failedQpboc = null;
				return 0;

			// diagnostics
			case 0x32:
				out.writeByteArray(gbk(String.format("STAND-IN EMV L2 kernel %d, v1.0", d.readInt())));
				return 0;
			case 0x33:
				out.writeByteArray(gbk(log.toString()));
				return 0;
			case 0x24: { // the EMV device's serial number: the interface device serial number loaded
				byte[] sn = tags.get("9F1E");
				if (sn == null) return fail(EMVL2.ERROR_NOSUCHDATA);
				out.writeByteArray(sn);
				return 0;
			}
			default:
				return fail(EMVL2.ERROR_PARAM);
		}
	}

	private int fail(int status) {
		lastError = status;
		return status;
	}

	/**
	 * Starts a transaction: what the last one left is cleared, then the candidates are the loaded
	 * AIDs that the card carries.
	 */
	private int select() {
		candidates.clear();
		cardTags.clear();
		app = null;
		trans = null;
		cvm = 0;
		cvr = 0x80;
		tags.put("95", tvr = new byte[5]);
		tags.put("9B", tsi = new byte[2]);
		if (card.isEmpty()) return fail(EMVL2.ERROR_CARDTIMEOUT);
		for (CardApp a : card) {
			if (terminalAid(a) != null) candidates.add(a);
		}
		return candidates.isEmpty() ? fail(EMVL2.ERROR_NOLIST) : 0;
	}

	private boolean choose(int no) {
		if (no < 0 || no >= candidates.size()) return false;
		app = candidates.get(no);
		aidInfo = terminalAid(app);
		return true;
	}

	/** the loaded AID that selects the card's application: the same, or its start when partial selection is on */
	private AIDInfo terminalAid(CardApp a) {
		for (AIDInfo info : aids) {
			boolean partial = num(info, "partSelect") != 0 && (config == null || num(config, "supportPartialAID") != 0);
			if (matches(a.aid, info.getAid(), partial)) return info;
		}
		return null;
	}

	private static boolean matches(byte[] cardAid, byte[] aid, boolean partial) {
		return Arrays.equals(cardAid, aid) || partial && cardAid.length > aid.length
				&& Arrays.equals(cardAid, 0, aid.length, aid, 0, aid.length);
	}

	private AIDInfo findAid(byte[] aid) {
		for (AIDInfo info : aids) {
			if (Arrays.equals(info.getAid(), aid)) return info;
		}
		return null;
	}

	private PublicKeyInfo findKey(byte[] rid, int index) {
		for (PublicKeyInfo key : caKeys) {
			if (Arrays.equals(key.getRid(), rid) && key.getIndex() == index) return key;
		}
		return null;
	}

	private static boolean isCert(CertificateInfo c, byte[] rid, int index, byte[] sn) {
		return Arrays.equals((byte[]) get(c, "rid"), rid) && num(c, "index") == index && Arrays.equals((byte[]) get(c, "certSn"), sn);
	}

	private static int kernelId(CardApp a) {
		int i = Arrays.asList("A000000004", "A000000003", "A000000025", "A000000065", "A000000152", "A000000333")
				.indexOf(BytesUtil.bytes2HexString(Arrays.copyOf(a.aid, 5)));
		return i < 0 ? 0 : i + 2;
	}

	private void writeCandidates(Parcel out) {
		List<CandidateAppInfo> list = new ArrayList<>();
		for (CardApp a : candidates) list.add(candidate(a, list.size() + 1));
		writeList(out, list);
	}

	private static CandidateAppInfo candidate(CardApp a, int priority) {
		return struct(new CandidateAppInfo(), "aid", a.aid, "aidLen", a.aid.length, "appLabel", gbk(a.label),
				"preferredName", gbk(a.label), "priority", priority);
	}

	/** GET PROCESSING OPTIONS: the card counts the transaction; the terminal makes its unpredictable number */
	private void gpo() {
		app.atc++;
		tags.put("9F37", random(4));
		tags.put("9F36", new byte[] {(byte) (app.atc >> 8), (byte) app.atc});
	}

	/**
	 * Reads the card's records, after telling the app (SHOW_PAN) so that it can choose the read
	 * record option: with option 1 nothing read is kept.
	 */
	private int readRecords(DeviceService service, String pkg) {
		service.sendEvent(pkg, EVENT_CALLBACK, 0, p -> p.writeInt(5));
		cardTags.clear();
		if (readRecordOption != 0) return 0;
		cardTags.put("50", gbk(app.label));
		cardTags.put("5A", bcd(app.pan));
		cardTags.put("5F24", bcd(app.expiry));
		cardTags.put("57", bcd(app.track2.replace('=', 'D')));
		cardTags.put("5F34", new byte[] {1});
		cardTags.put("8F", new byte[] {(byte) app.capkIndex});
		cardTags.put("9F4D", new byte[] {LOG_SFI, LOG_MAX});
		return 0;
	}

	/** what GET DATA reads from the card */
	private static Map<String, byte[]> cardData(CardApp a) {
		Map<String, byte[]> data = new HashMap<>();
		data.put("9F36", new byte[] {(byte) (a.atc >> 8), (byte) a.atc});
		data.put("9F17", new byte[] {(byte) a.pinTries});
		data.put("9F79", bcd(a.balance, 6));
		data.put("9F4F", BytesUtil.hexString2Bytes(LOG_FORMAT));
		return data;
	}

	private byte[] lookup(String tag) {
		return tags.containsKey(tag) ? tags.get(tag) : cardTags.get(tag);
	}

	/** offline data authentication: the CA key that the card names is loaded and its certificate isn't revoked */
	private int oda() {
		// Only the CA key's presence and the revocation list are checked in this stub. An EMV
		// kernel also uses that key to recover the issuer certificate and verify the card's signed
		// data, and fails authentication when a signature does not verify.
		tsi[0] |= 0x80;
		byte[] rid = Arrays.copyOf(app.aid, 5);
		if (findKey(rid, app.capkIndex) == null) {
			tvr[0] |= 0x80;
			return fail(EMVL2.ERROR_GET_CAPK);
		}
		for (CertificateInfo c : revoked) {
			if (isCert(c, rid, app.capkIndex, app.certSn)) {
				tvr[0] |= 0x08;
				return fail(EMVL2.ERROR_ISSPK_REC);
			}
		}
		return 0;
	}

	/** processing restrictions: bit 2 when the card has expired on the transaction date */
	private int restrict() {
		// Only the expiry date is checked here. EMV processing restrictions also compare the
		// application version numbers, apply the application usage control and check the effective
		// date.
		byte[] date = tags.get("9A");
		String today = date != null ? BytesUtil.bytes2HexString(date) : new SimpleDateFormat("yyMMdd").format(new Date());
		if (app.expiry.compareTo(today) >= 0) return 0;
		tvr[1] |= 0x40;
		return 0x04;
	}

	/**
	 * Cardholder verification for the CVM in the command. For an offline PIN the kernel raises
	 * VERIFY_OFFLINE_PIN (the card's PIN tries, a fresh random, the CA key) and waits for the app's
	 * answer while this request is still pending.
	 */
	private int cardholder(DeviceService service, String pkg, Parcel d, Parcel out) {
		d.readInt(); // the flag
		int command = d.readInt();
		byte[] data = d.dataAvail() > 0 ? d.createByteArray() : null;
		byte[] result;
		int status = 0;
		if (command == EMVL2.CVM_ONLINE_PIN) {
			if (data != null) tags.put("99", data);
			result = new byte[] {0x02, 0, 0};
		} else if (command == EMVL2.CVM_PBOC_CERT) {
			result = new byte[] {0x20, 0, 0};
		} else if (command == EMVL2.CVM_OFFLINE_PIN) {
			PublicKeyInfo key = findKey(Arrays.copyOf(app.aid, 5), app.capkIndex);
			byte[] random = random(8);
			pinWait = pkg;
			pinAnswer = null;
			service.sendEvent(pkg, EVENT_CALLBACK, 0, p -> {
				p.writeInt(4);
				p.writeInt(app.pinTries);
				p.writeByteArray(random);
				p.writeByteArray(key == null ? new byte[0] : key.toBinary());
			});
			pinWait = null;
			int sw = pinAnswer == null || pinAnswer[0] != 0 ? 0 : pinAnswer[1];
			cvr |= 0x04;
			if (sw == 0x9000) {
				result = new byte[] {(byte) (key == null ? 0x01 : 0x04), 0, 0x02};
			} else {
				result = new byte[] {(byte) (key == null ? 0x01 : 0x04), 0, 0x01};
				cvr |= 0x02;
				tvr[2] |= 0x80;
				status = EMVL2.AARESULT_PIN_VERIFYERR;
				if ((sw & 0xFFF0) == 0x63C0) {
					app.pinTries = sw & 0x0F;
					if (app.pinTries > 0) status = EMVL2.AARESULT_PIN_TRYAGAIN;
					else tvr[2] |= 0x20;
				}
			}
		} else {
			return fail(EMVL2.ERROR_PARAM);
		}
		cvm = command;
		tsi[0] |= 0x40;
		tags.put("9F34", result);
		out.writeByteArray(result);
		return status == 0 ? 0 : fail(status);
	}

	/**
	 * Terminal risk management: the floor limit (bit 0), random selection (bit 1) and, when asked,
	 * the blacklist: the kernel raises BLACK_CALLBACK and takes the app's match while this request
	 * is still pending.
	 */
	private int riskManage(DeviceService service, String pkg, boolean black, long lastAmount, Parcel out) {
		long amount = amount(), floor = num(aidInfo, "floorLimit");
		long[] rs = randSelection != null ? randSelection
				: new long[] {num(aidInfo, "threshold"), num(aidInfo, "targetPercent"), num(aidInfo, "maxTargetPercent")};
		int bits = 0;
		tsi[0] |= 0x08;
		// Only the floor limit, random selection and the exception file are covered here. EMV
		// terminal risk management also does velocity checking against the card's consecutive
		// offline limits.
		if (amount + lastAmount > floor) {
			bits |= 0x01;
			tvr[3] |= 0x80;
		} else {
			long percent = amount < rs[0] ? rs[1] : rs[1] + (rs[2] - rs[1]) * (amount - rs[0]) / Math.max(1, floor - rs[0]);
			if (1 + rnd.nextInt(99) <= percent) {
				bits |= 0x02;
				tvr[3] |= 0x10;
			}
		}
		if (black) {
			blackMatch = 0;
			service.sendEvent(pkg, EVENT_CALLBACK, 0, p -> {
				p.writeInt(3);
				p.writeByteArray(bcd(app.pan));
				p.writeByteArray(new byte[] {1});
			});
			if (blackMatch != 0) tvr[0] |= 0x10;
		}
		out.writeInt(bits);
		return 0;
	}

	/**
	 * GENERATE AC: the type that {@link #firstAc} decides, never less strict than the type asked
	 * for; a contactless one keeps its CVM.
	 */
	private TransData gac(int requested, boolean contactless) {
		int type = firstAc(tvr, amount(), num(aidInfo, contactless ? "rfFloorLimit" : "floorLimit"),
				(byte[]) get(aidInfo, "tacDenial"), (byte[]) get(aidInfo, "tacOnline"));
		if (rank(requested) > rank(type)) type = requested;
		cvr |= (type == EMVL2.AARESULT_TC ? 1 : type == EMVL2.AARESULT_ARQC ? 2 : 0) << 4;
		tsi[0] |= 0x20;
		TransData t = cryptogram(type, new byte[0]);
		if (contactless) rfCvm = clCvm();
		return t;
	}

	/**
	 * The first GENERATE AC's type (EMVL2.AARESULT_*): AAC when the TVR meets the denial action
	 * code; ARQC over the floor limit or when the TVR meets the online action code; else TC.
	 */
	static int firstAc(byte[] tvr, long amount, long floorLimit, byte[] tacDenial, byte[] tacOnline) {
		// Only the terminal's denial and online action codes count here. EMV terminal action
		// analysis also applies the card's issuer action codes, and the default codes when the
		// terminal cannot go online.
		if (hits(tvr, tacDenial)) return EMVL2.AARESULT_AAC;
		boolean online = amount > floorLimit || (tvr[3] & 0x80) != 0 || hits(tvr, tacOnline);
		return online ? EMVL2.AARESULT_ARQC : EMVL2.AARESULT_TC;
	}

	/**
	 * The issuer's answer: scripts run (71/72), issuer authentication (91), then the second
	 * GENERATE AC: TC when the authorisation response code (8A) is "00"; null unless the first gave
	 * an ARQC.
	 */
	private TransData online(byte[] issuer) {
		if (trans == null || trans.getACType() != EMVL2.AARESULT_ARQC) return null;
		ByteArrayOutputStream scripts = new ByteArrayOutputStream();
		for (Map.Entry<String, byte[]> e : parse(issuer)) {
			if (e.getKey().equals("91")) tsi[0] |= 0x10;
			if (!e.getKey().equals("71") && !e.getKey().equals("72")) continue;
			byte[] id = find(e.getValue(), "9F18");
			scripts.write(0x20);
			scripts.writeBytes(id != null ? id : new byte[4]);
			tsi[0] |= 0x04;
		}
		byte[] arc = find(issuer, "8A");
		int type = arc != null && Arrays.equals(arc, gbk("00")) ? EMVL2.AARESULT_TC : EMVL2.AARESULT_AAC;
		if (arc != null) tags.put("8A", arc);
		cvr = cvr & 0x3F | (type == EMVL2.AARESULT_TC ? 0x40 : 0);
		return cryptogram(type, scripts.toByteArray());
	}

	private static int rank(int type) {
		return type == EMVL2.AARESULT_AAC ? 2 : type == EMVL2.AARESULT_ARQC ? 1 : 0;
	}

	/** the TVR meets the action code; none: never */
	private static boolean hits(byte[] tvr, byte[] actionCode) {
		for (int i = 0; actionCode != null && i < Math.min(5, actionCode.length); i++) {
			if ((tvr[i] & actionCode[i]) != 0) return true;
		}
		return false;
	}

	/** the card's cryptogram over the PAN, the amount, the ATC and the unpredictable number; a TC goes in the card's log */
	private TransData cryptogram(int type, byte[] scripts) {
		int cid = type == EMVL2.AARESULT_TC ? 0x40 : type == EMVL2.AARESULT_ARQC ? 0x80 : 0;
		byte[] atc = {(byte) (app.atc >> 8), (byte) app.atc}, crypt;
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			for (byte[] part : new byte[][] {bcd(app.pan), bcd(amount(), 6), atc, lookup("9F37"), {(byte) cid}}) {
				if (part != null) md.update(part);
			}
			crypt = Arrays.copyOf(md.digest(), 8);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
		tags.put("9F27", new byte[] {(byte) cid});
		tags.put("9F26", crypt);
		if (type == EMVL2.AARESULT_TC) log(app);
		return trans = struct(new TransData(), "acType", type, "cvm", cvm, "cid", cid, "appCrypt", crypt, "atc", atc,
				"tvr", tvr, "tsi", tsi, "scriptResultLen", scripts.length, "scriptResult", scripts);
	}

	private void log(CardApp a) {
		ByteArrayOutputStream record = new ByteArrayOutputStream();
		byte[] format = BytesUtil.hexString2Bytes(LOG_FORMAT);
		for (int i = 0; i < format.length; ) {
			int start = i;
			if ((format[i++] & 0x1F) == 0x1F) i++;
			byte[] value = lookup(BytesUtil.bytes2HexString(Arrays.copyOfRange(format, start, i))), field = new byte[format[i++]];
			if (value != null) {
				int n = Math.min(field.length, value.length);
				System.arraycopy(value, value.length - n, field, field.length - n, n);
			}
			record.writeBytes(field);
		}
		a.log.add(0, record.toByteArray());
		if (a.log.size() > LOG_MAX) a.log.remove(LOG_MAX);
	}

	/** a contactless outcome in a kernel's own codes, from the last cryptogram type */
	private int pick(int tc, int arqc, int aac) {
		return trans.getACType() == EMVL2.AARESULT_TC ? tc : trans.getACType() == EMVL2.AARESULT_ARQC ? arqc : aac;
	}

	private int clCvm() {
		return clCvm(amount(), num(aidInfo, "rfCVMLimit"), trans.getACType() == EMVL2.AARESULT_ARQC);
	}

	/** over the contactless CVM limit: an online PIN when going online, else a signature (PayPass/Amex codes) */
	private static int clCvm(long amount, long cvmLimit, boolean online) {
		if (amount <= cvmLimit) return EMVL2.PAYPASS_CVM_NOCVM;
		return online ? EMVL2.PAYPASS_CVM_ONLINEPIN : EMVL2.PAYPASS_CVM_SIGN;
	}

	/** the PayPass outcome of the last GENERATE AC */
	private PayPassRespData paypassResult() {
		return struct(new PayPassRespData(), "transMode", EMVL2.PAYPASS_MOD_MCHIP,
				"result", pick(EMVL2.PAYPASS_RESULT_APPROVED, EMVL2.PAYPASS_RESULT_ONLINEREQ, EMVL2.PAYPASS_RESULT_DECLINED),
				"cvm", clCvm());
	}

	/**
	 * PayPass tells the app what its GENERATE AC came to (PaypassEventHandler): event 1 the user
	 * interface request (message, status, hold time, language, value qualifier, amount, currency)
	 * and event 2 the outcome parameter set (status, start, online response data, CVM, flags,
	 * alternate interface, field off, removal timeout), the PAYPASS_RESULT_* and PAYPASS_CVM_*
	 * codes in the high nibbles.
	 */
	private void paypassOutcome(DeviceService service, String pkg) {
		PayPassRespData result = paypassResult();
		ByteArrayOutputStream ui = new ByteArrayOutputStream();
		ui.write(pick(result.getCVM() == EMVL2.PAYPASS_CVM_SIGN ? EMVKernel.EMV_MSGID_APPROVED_SIGN : EMVKernel.EMV_MSGID_APPROVED,
				EMVKernel.EMV_MSGID_AUTH_WAIT, EMVKernel.EMV_MSGID_DECLINED));
		ui.write(0); // not ready: the card is done with
		ui.writeBytes(new byte[3 + 8]); // no hold time, no language preference
		ui.write(0x10); // the value is the amount
		ui.writeBytes(bcd(amount(), 6));
		ui.writeBytes(tags.getOrDefault("5F2A", new byte[2]));
		byte[] outcome = {(byte) (result.getResult() << 4), (byte) 0xF0, (byte) 0xF0, (byte) (result.getCVM() << 4),
				(byte) 0x80, (byte) 0xF0, (byte) 0xFF, 0};
		service.sendEvent(pkg, EVENT_CALLBACK, 0, p -> {
			p.writeInt(1);
			p.writeByteArray(ui.toByteArray());
		});
		service.sendEvent(pkg, EVENT_CALLBACK, 0, p -> {
			p.writeInt(2);
			p.writeByteArray(outcome);
		});
	}

	private int jcbResult(TransData t) {
		boolean over = amount() > num(aidInfo, "rfCVMLimit");
		int type = t.getACType();
		return type == EMVL2.AARESULT_TC ? (over ? EMVL2.JCB_TRANRESULT_APPROVED_SIGN : EMVL2.JCB_TRANRESULT_APPROVED)
				: type == EMVL2.AARESULT_ARQC ? (over ? EMVL2.JCB_TRANRESULT_ONLINE_PIN : EMVL2.JCB_TRANRESULT_ONLINE)
				: EMVL2.JCB_TRANRESULT_DECLINE;
	}

	/** the amount, authorised (9F02) */
	private long amount() {
		byte[] amount = tags.get("9F02");
		return amount == null ? 0 : Long.parseLong(BytesUtil.bytes2HexString(amount));
	}

	/**
	 * What startQPBOC sent.
	 */
	static final class Qpboc {
		final String pkg;
		final int handle;
		final TerminalFixData fix;
		final List<? extends BinaryData> params;
		final long amount;
		final boolean ec;
		final byte[] terminalCap;
		final String deviceName;

		Qpboc(String pkg, int handle, boolean v2, Parcel d) {
			this.pkg = pkg;
			this.handle = handle;
			d.createByteArray(); // the server name
			d.readInt(); // transaction type
			d.readInt(); // kernel kind
			d.readInt(); // log mode
			fix = read(d, new TerminalFixData());
			params = v2 ? EmvRequestExecutor.getList(d, EMVL2.QPBOCDataV2.AppParam.class)
					: EmvRequestExecutor.getList(d, EMVL2.QPBOCData.AppParam.class);
			EmvRequestExecutor.getList(d, PublicKeyInfo.class);
			amount = v2 ? digits(d.createByteArray()) : d.readInt();
			d.readInt(); // processing code
			d.createByteArray(); // merchant id, terminal id, merchant name
			d.createByteArray();
			d.createByteArray();
			d.readInt(); // terminal transaction category code
			d.readInt(); // risk management check flag
			ec = d.readInt() == 1;
			terminalCap = d.createByteArray();
			deviceName = StringUtil.fromGBK(d.createByteArray());
		}
	}

	/** the run goes on after the request has returned, as on a terminal: the card is searched then */
	private void startQpboc(DeviceService service, Qpboc q) {
		qpboc = () -> {
			qpboc = null;
			finishQpboc(service, q);
		};
		main.post(qpboc);
	}

	/**
	 * No card: the search error. Else the first application parameter whose AID the card carries:
	 * TC within its contactless floor limit (spending the electronic cash), ARQC above; AAC when no
	 * loaded AID matches.
	 */
	private void finishQpboc(DeviceService service, Qpboc q) {
		if (card.isEmpty()) {
			failedQpboc = q;
			service.sendEvent(q.pkg, EVENT_QPBOC, q.handle, p -> {
				p.writeInt(1); // error
				p.writeInt(1); // while searching the card
				p.writeInt(EMVL2.ERROR_CARDTIMEOUT);
				p.writeInt(0); // no card driver
				p.writeString(q.deviceName);
			});
			return;
		}
		for (int i = 0; i < q.params.size(); i++) {
			BinaryData param = q.params.get(i);
			byte[] aid = Arrays.copyOf((byte[]) get(param, "aid"), (int) Math.min(16, num(param, "aidLen")));
			for (CardApp a : card) {
				if (matches(a.aid, aid, num(param, "partSelect") != 0)) {
					qpbocResult(service, q, i, a, param);
					return;
				}
			}
		}
		service.sendEvent(q.pkg, EVENT_QPBOC, q.handle, p -> {
			p.writeInt(2);
			p.writeInt(EMVL2.QPBOC_AAC);
		});
	}

	private void qpbocResult(DeviceService service, Qpboc q, int index, CardApp a, BinaryData param) {
		boolean tc = q.amount <= limit(param, "rfFloorLmt");
		rfCvm = clCvm(q.amount, limit(param, "rfCVMLimt"), !tc);
		if (tc && q.ec) a.balance -= q.amount;
		a.atc++;
		Date now = new Date();
		tags.put("9F02", bcd(q.amount, 6));
		tags.put("9A", BytesUtil.hexString2Bytes(new SimpleDateFormat("yyMMdd").format(now)));
		tags.put("9F21", BytesUtil.hexString2Bytes(new SimpleDateFormat("HHmmss").format(now)));
		tags.put("5F2A", (byte[]) get(q.fix, "currencyCode"));
		tags.put("9C", new byte[1]);
		if (tc) log(a);
		if (qpassSaveNum > 0) {
			ByteArrayOutputStream record = new ByteArrayOutputStream();
			record.writeBytes(tlv("5A", bcd(a.pan)));
			record.writeBytes(tlv("9F02", bcd(q.amount, 6)));
			record.writeBytes(tlv("9F27", new byte[] {(byte) (tc ? 0x40 : 0x80)}));
			qpassRecords.add(0, new SimpleEntry<>(now.getTime(), record.toByteArray()));
			if (qpassRecords.size() > qpassSaveNum) qpassRecords.remove(qpassSaveNum);
		}
		service.sendEvent(q.pkg, EVENT_QPBOC, q.handle, p -> {
			p.writeInt(2);
			p.writeInt(tc ? EMVL2.QPBOC_TC : EMVL2.QPBOC_ARQC);
			p.writeInt((int) (now.getTime() / 1000));
			p.writeInt(index);
			p.writeString(a.pan);
			p.writeString("01");
			p.writeString(a.expiry);
			p.writeString(a.track2);
			p.writeString(String.format("%012d", a.balance));
			p.writeByteArray(candidate(a, 1).toBinary());
			p.writeByteArray(q.terminalCap);
			p.writeString(q.deviceName);
			p.writeString(BytesUtil.bytes2HexString((byte[]) get(q.fix, "currencyCode")));
			p.writeString(BytesUtil.bytes2HexString((byte[]) get(q.fix, "referCurrencyCode")));
		});
	}

	/** a limit of an application parameter: an int, or ASCII digits in the V2 layout */
	private static long limit(BinaryData param, String name) {
		Object limit = get(param, name);
		return limit instanceof byte[] ? digits((byte[]) limit) : (Integer) limit;
	}

	// TLV, BCD and the structs

	static List<Map.Entry<String, byte[]>> parse(byte[] data) {
		List<Map.Entry<String, byte[]>> list = new ArrayList<>();
		for (int i = 0; i < data.length; ) {
			int start = i;
			if ((data[i++] & 0x1F) == 0x1F) {
				while ((data[i++] & 0x80) != 0) ;
			}
			String tag = BytesUtil.bytes2HexString(Arrays.copyOfRange(data, start, i));
			int len = data[i++] & 0xFF;
			if (len > 0x80) {
				int n = len & 0x7F;
				len = 0;
				while (n-- > 0) len = len << 8 | data[i++] & 0xFF;
			}
			if (i + len > data.length) throw new IllegalArgumentException("TLV past its end");
			list.add(new SimpleEntry<>(tag, Arrays.copyOfRange(data, i, i + len)));
			i += len;
		}
		return list;
	}

	/** the value of the tag, searched into constructed tags */
	static byte[] find(byte[] data, String tag) {
		for (Map.Entry<String, byte[]> e : parse(data)) {
			if (e.getKey().equals(tag)) return e.getValue();
			if ((Integer.parseInt(e.getKey().substring(0, 2), 16) & 0x20) != 0) {
				byte[] value = find(e.getValue(), tag);
				if (value != null) return value;
			}
		}
		return null;
	}

	static byte[] tlv(String tag, byte[] value) {
		return new TLVList().add(new TLV(tag, value)).toBinary();
	}

	static byte[] tlvs(Map<String, byte[]> tags) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (Map.Entry<String, byte[]> e : tags.entrySet()) out.writeBytes(tlv(e.getKey(), e.getValue()));
		return out.toByteArray();
	}

	/** digits as packed BCD, padded with F */
	static byte[] bcd(String digits) {
		return BytesUtil.hexString2Bytes(digits.length() % 2 == 0 ? digits : digits + "F");
	}

	static byte[] bcd(long value, int bytes) {
		return bcd(String.format("%0" + 2 * bytes + "d", value));
	}

	/** a number written as ASCII digits up to a NUL; none: 0 */
	static long digits(byte[] text) {
		String s = StringUtil.fromGBK(text);
		return s == null || s.isEmpty() ? 0 : Long.parseLong(s);
	}

	static byte[] gbk(String s) {
		return StringUtil.getGBK(s);
	}

	byte[] random(int n) {
		byte[] b = new byte[n];
		rnd.nextBytes(b);
		return b;
	}

	private static int write(Parcel out, BinaryData value) {
		if (value == null) return EMVL2.ERROR_NOSUCHDATA;
		out.writeByteArray(value.toBinary());
		return 0;
	}

	static void writeList(Parcel out, List<? extends BinaryData> list) {
		out.writeInt(list.size());
		for (BinaryData item : list) out.writeByteArray(item.toBinary());
	}

	private int byNo(Parcel out, List<? extends BinaryData> list, int no) {
		return write(out, no >= 0 && no < list.size() ? list.get(no) : null) == 0 ? 0 : fail(EMVL2.ERROR_NOSUCHDATA);
	}

	static <T extends BinaryData> T read(Parcel d, T value) {
		return decode(value, d.createByteArray());
	}

	/** the struct decoded from the bytes; no bytes: null */
	static <T extends BinaryData> T decode(T value, byte[] data) {
		if (data == null) return null;
		value.fromBinary(data);
		return value;
	}

	/** copies the struct's fields into the tags: bytes as they are, a byte as one byte, an int as an amount (n12) */
	static void putTags(Object struct, Map<String, byte[]> into, String... fieldTags) {
		for (int i = 0; i < fieldTags.length; i += 2) {
			Object v = get(struct, fieldTags[i]);
			into.put(fieldTags[i + 1], v instanceof byte[] ? ((byte[]) v).clone()
					: v instanceof Byte ? new byte[] {(Byte) v} : bcd((Integer) v, 6));
		}
	}

	static Object get(Object struct, String name) {
		try {
			Field f = struct.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return f.get(struct);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	static long num(Object struct, String name) {
		Object v = get(struct, name);
		return v instanceof Byte ? (Byte) v & 0xFF : v instanceof Boolean ? ((Boolean) v ? 1 : 0) : ((Number) v).longValue();
	}

	/**
	 * Sets the struct's fields by name: bytes are copied into an array field or give their first
	 * byte (none: 0) to a byte field; a number (null: 0) goes into a byte field.
	 */
	static <T> T struct(T struct, Object... nameValues) {
		try {
			for (int i = 0; i < nameValues.length; i += 2) {
				Field f = struct.getClass().getDeclaredField((String) nameValues[i]);
				f.setAccessible(true);
				Object v = nameValues[i + 1];
				if (f.getType() == byte[].class) {
					byte[] to = (byte[]) f.get(struct), from = (byte[]) v;
					System.arraycopy(from, 0, to, 0, Math.min(from.length, to.length));
				} else if (v instanceof byte[]) {
					f.setByte(struct, ((byte[]) v).length == 0 ? 0 : ((byte[]) v)[0]);
				} else {
					f.setByte(struct, v == null ? 0 : (byte) (int) (Integer) v);
				}
			}
			return struct;
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}
}
