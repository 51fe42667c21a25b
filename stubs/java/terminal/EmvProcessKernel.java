package terminal;

import static com.landicorp.android.eptapi.emv.kernel.EMVKernel.*;

import android.os.Parcel;

import com.landicorp.android.eptapi.emv.EMVL2;
import com.landicorp.android.eptapi.emv.data.EMVConfig;
import com.landicorp.android.eptapi.emv.process.data.BaseParameter;
import com.landicorp.android.eptapi.emv.process.data.CAPKey;
import com.landicorp.android.eptapi.emv.process.data.CVMData;
import com.landicorp.android.eptapi.emv.process.data.CandidateAIDInfo;
import com.landicorp.android.eptapi.emv.process.data.ECCLog;
import com.landicorp.android.eptapi.emv.process.data.FinalSelectData;
import com.landicorp.android.eptapi.emv.process.data.ICCLog;
import com.landicorp.android.eptapi.emv.process.data.PBOCParameter;
import com.landicorp.android.eptapi.emv.process.data.RecCert;
import com.landicorp.android.eptapi.emv.process.data.RecordData;
import com.landicorp.android.eptapi.emv.process.data.SMCAPKey;
import com.landicorp.android.eptapi.emv.process.data.StartEmvParameter;
import com.landicorp.android.eptapi.emv.process.data.TransactionData;
import com.landicorp.android.eptapi.emv.process.data.VISAParameter;
import com.landicorp.android.eptapi.service.RequestCode;
import com.landicorp.android.eptapi.utils.BytesUtil;
import com.landicorp.android.eptapi.utils.CStruct;
import com.landicorp.android.eptapi.utils.StringUtil;
import com.landicorp.android.eptapi.utils.TLV;
import com.landicorp.android.eptapi.utils.TLVList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.function.Consumer;
import java.util.zip.CRC32;

/**
 * STAND-IN for the terminal's EMV process kernel, the one that EMVKernel and EMVL2Process drive
 * with the commands inside request 0xFF0003 and that reports a transaction as event 0x602.
 * <p>
 * It keeps what the app loads (AIDs, CA keys, SM CA keys, CA index lists, revoked issuer
 * certificates, DOLs, TLVs, options) and answers the queries from them. A started transaction
 * runs one event at a time, each waiting for the app's signal: WAIT_CARD, then (driver set)
 * APP_SELECTION when more than one loaded AID is on the card, FINAL_SELECT, READ_RECORD,
 * VERIFY_OFFLINE_PIN when the card's CVM is offline PIN, CARD_HOLDER_VERIFY, ONLINE_PROCESS when
 * the first GENERATE AC asks for it (ARQC), and END_PROCESS. The app's signals carry BER-TLVs in
 * both start modes: 4F picks the application, 99 is the online PIN block, 8A "00" approves, and
 * 9F79 sets the card's electronic cash balance.
 * <p>
 * The cards are simulated here: {@link #insertCards} and {@link #rfCards} hold, by device name,
 * the applications of the card in that reader. The library's structs are read and filled by their
 * field names, as the kernel reads and writes the C structs.
 */
public class EmvProcessKernel implements DeviceService.Device {
	public static final String VERSION = "EMV process kernel stand-in 1.0";

	private static final int SIGNALIN = 0x0B, SIGNALINTLV = 0x18;
	private static final int WAIT_CARD = 1, APP_SELECTION = 2, FINAL_SELECT = 3, READ_RECORD = 4,
			CARD_HOLDER_VERIFY = 5, ONLINE_PROCESS = 6, END_PROCESS = 8, SEND_OUT = 9, OBTAIN = 0x0A,
			VERIFY_OFFLINE_PIN = 0x0B, TRANSFER_EMV = 0x0C;
	private static final byte[] NONE = new byte[0];

	/**
	 * One application of a simulated card: its data objects by tag (e.g. 5A, 57, 5F24, 8F CA
	 * index, 9F17 PIN tries, 9F36 ATC, 9F79 electronic cash balance) and its logs.
	 */
	public static class App {
		public final String aid;
		public final String label;
		public final int priority;
		public final Map<String, byte[]> data = new HashMap<>();
		/** The card's CVM: one of EMV_CVMFLAG_* */
		public int cvm = EMV_CVMFLAG_ONLINEPIN;
		/** The serial number in the issuer's public key certificate */
		public byte[] issuerCertSn = new byte[3];
		public final List<ICCLog> iccLogs = new ArrayList<>();
		public final List<ECCLog> eccLogs = new ArrayList<>();

		public App(String aid, String label, int priority) {
			this.aid = aid;
			this.label = label;
			this.priority = priority;
		}

		public App with(String tag, String hexValue) {
			data.put(tag, BytesUtil.hexString2Bytes(hexValue));
			return this;
		}
	}

	private static class Aid {
		final boolean partSelect;
		final int kernelId;
		final Map<String, byte[]> tlvs;

		Aid(boolean partSelect, int kernelId, Map<String, byte[]> tlvs) {
			this.partSelect = partSelect;
			this.kernelId = kernelId;
			this.tlvs = tlvs;
		}
	}

	/** A transaction, kept after it ends so that its data can still be read. */
	private static class Run {
		String owner;
		final int mode;
		int cardType;
		String device;
		boolean running = true;
		int step;
		Consumer<Parcel> pending;
		List<App> card;
		List<App> candidates;
		App app;
		int acType = EMV_ACTION_AAC;
		final byte[] tvr = new byte[5];
		final byte[] tsi = new byte[2];
		final Map<String, byte[]> tlv = new HashMap<>();

		Run(String owner, int mode, int cardType, String device) {
			this.owner = owner;
			this.mode = mode;
			this.cardType = cardType;
			this.device = device;
		}
	}

	/** Contact cards by slot name */
	public final Map<String, List<App>> insertCards = new HashMap<>();
	/** Contactless cards by reader name */
	public final Map<String, List<App>> rfCards = new HashMap<>();

	private final Map<String, Aid> aids = new LinkedHashMap<>();
	private final Map<String, CAPKey> caKeys = new TreeMap<>();
	private final Map<String, SMCAPKey> smKeys = new TreeMap<>();
	private final Map<String, byte[]> caIndexes = new HashMap<>();
	private final Map<String, RecCert> revoked = new TreeMap<>();
	private final Map<Integer, byte[]> dols = new HashMap<>();
	private final Map<String, byte[]> tlvs = new HashMap<>();
	public final Map<Integer, String> options = new HashMap<>();
	public int debugMode = DEBUG_MODE_CLOSE;
	public int readCardMode = EMVConfig.READ_CARD_MODE_INSERT | EMVConfig.READ_CARD_MODE_RF;
	public boolean optimization;
	public int pbocFlag;
	/** What the kernel logged while the debug mode was not DEBUG_MODE_CLOSE */
	public final StringBuilder log = new StringBuilder();
	private final Random random = new Random();
	private int serialNo;
	private Run run;

	@Override
	public boolean onRequest(DeviceService service, DeviceService.Request r) {
		if (r.code != RequestCode.EMVL2_PROCESS_DO_INTERFACE) return false;
		EmvL2Kernel.reply(r, out -> command(service, r.packageName, r.data.readInt(), r.data, out));
		return true;
	}

	private int command(DeviceService s, String pkg, int code, Parcel d, Parcel out) {
		switch (code) {
			case 0x01: // initial: the debug mode, then the config when given
				debugMode = d.readInt();
				if (d.dataAvail() > 0) readCardMode = (Byte) EmvL2Kernel.get(EmvL2Kernel.read(d, new EMVConfig()), "readCardMode");
				if (running() && run.owner.equals(pkg)) out.writeInt(run.mode);
				return 0;
			case 0x1A:
				debugMode = d.readInt();
				return 0;
			case 0x02:
				EmvL2Kernel.putTags(EmvL2Kernel.read(d, new BaseParameter()), tlvs, "termType", "9F35", "termCap", "9F33",
						"termCapAd", "9F40", "countryCode", "9F1A", "currencyCode", "5F2A", "currencyExp", "5F36");
				return 0;
			case 0x03: {
				PBOCParameter p = EmvL2Kernel.read(d, new PBOCParameter());
				pbocFlag = (Byte) EmvL2Kernel.get(p, "flag") & 0xFF;
				EmvL2Kernel.putTags(p, tlvs, "ecSupport", "9F7A", "ecLimit", "9F7B");
				return 0;
			}
			case 0x04:
				EmvL2Kernel.putTags(EmvL2Kernel.read(d, new VISAParameter()), tlvs, "ttq", "9F66", "transLimit", "DF8124",
						"cvmLimit", "DF8126", "floorLimit", "DF8123");
				return 0;
			case 0x05: { // manage AID: action, AID, partial selection, kernel id
				int action = d.readInt();
				String aid = hex(d.createByteArray());
				return manage(aids, action, aid, new Aid(d.readInt() != 0, d.readInt(), new HashMap<>()));
			}
			case 0x6A: { // manage AID ex: action, AID, kernel id, TLVs
				int action = d.readInt();
				String aid = hex(d.createByteArray());
				byte[] kernelId = d.createByteArray();
				Map<String, byte[]> aidTlvs = parse(d.createByteArray());
				return manage(aids, action, aid, new Aid(Arrays.equals(aidTlvs.get("DF01"), new byte[] {1}),
						kernelId == null || kernelId.length == 0 ? 0 : kernelId[0], aidTlvs));
			}
			case 0x06: { // CA index list of a RID: null deletes it
				String rid = hex(d.createByteArray());
				byte[] indexes = d.createByteArray();
				if (indexes == null) caIndexes.remove(rid);
				else caIndexes.put(rid, indexes);
				return 0;
			}
			case 0x07:
				return manageKey(caKeys, EMV_FLAG_ADD, EmvL2Kernel.read(d, new CAPKey()), d);
			case 0x67:
				return manageKey(caKeys, d.readInt(), EmvL2Kernel.read(d, new CAPKey()), d);
			case 0x08:
				return manageKey(smKeys, EMV_FLAG_ADD, EmvL2Kernel.read(d, new SMCAPKey()), d);
			case 0x68:
				return manageKey(smKeys, d.readInt(), EmvL2Kernel.read(d, new SMCAPKey()), d);
			case 0x09: {
				int action = d.readInt();
				RecCert cert = EmvL2Kernel.read(d, new RecCert());
				return manage(revoked, action, cert == null ? null : hex(cert.toBinary()), cert);
			}
			case 0x0A: { // DOL: type, action (1 set, 2 get), the DOL
				int type = d.readInt();
				if (d.readInt() == 1) {
					dols.put(type, d.dataAvail() > 0 ? d.createByteArray() : null);
					return 0;
				}
				if (dols.get(type) == null) return 1;
				out.writeByteArray(dols.get(type));
				return 0;
			}
			case 0x12: { // set TLV: kernel id, tag, value
				d.readInt();
				String tag = hex(d.createByteArray());
				setTlvs(Collections.singletonMap(tag, d.createByteArray()));
				return 0;
			}
			case 0x13:
				d.readInt();
				setTlvs(parse(d.createByteArray()));
				return 0;
			case 0x14: {
				byte[] value = (run != null ? run.tlv : tlvs).get(hex(d.createByteArray()));
				if (value == null) return 1;
				out.writeByteArray(value);
				return 0;
			}
			case 0x11:
				out.writeByteArray(StringUtil.getGBK(VERSION));
				return 0;
			case 0x15:
				out.writeString(log.toString());
				return 0;
			case 0x6B:
				return checkSum(d.readInt(), out);
			case 0x6C: {
				int key = d.readInt();
				String value = StringUtil.fromGBK(d.createByteArray());
				boolean valid = key == OPTION_ENABLE_BEEPER ? "0".equals(value) || "1".equals(value)
						: key == OPTION_BEEPER_FREQUENCY && value != null && value.matches("\\d{1,5}")
						&& Integer.parseInt(value) >= 1 && Integer.parseInt(value) <= 50000;
				if (!valid) return 1;
				options.put(key, value);
				return 0;
			}
			case 0x66:
				optimization = d.readInt() == 1;
				out.writeInt(1);
				return 0;
			case 0x69:
				out.writeByteArray(preProcess(parse(d.createByteArray())));
				return 0;
			case SIGNALIN:
			case SIGNALINTLV:
				return signal(s, pkg, code, d);
			case 0x16: // card driver: type, device name, flag
				if (!running()) return 1;
				run.cardType = d.readInt();
				run.device = StringUtil.fromGBK(d.createByteArray());
				if (run.step == WAIT_CARD) selectCard(s);
				return 0;
			case 0x17: // offline PIN result: the result, SW1SW2
				if (!running() || run.step != VERIFY_OFFLINE_PIN) return 1;
				pinVerified(s, d.readInt(), d.readInt());
				return 0;
			case 0x19: // the kernel lets the card go
				if (run != null) run.card = null;
				if (run != null) run.app = null;
				return 0;
			case 0x0C:
				if (run == null) return 1;
				out.writeByteArray(transactionData().toBinary());
				return 0;
			case 0x0D:
			case 0x0E: { // balance, or GET DATA of the tag P1P2
				String tag = code == 0x0D ? "9F79" : String.format("%02X%02X", d.readInt(), d.readInt());
				byte[] value = run == null || run.app == null ? null : run.app.data.get(tag);
				if (value == null) return code == 0x0D ? 1 : EMV_RESULT_APDU_STATUS_ERROR;
				out.writeByteArray(value);
				return 0;
			}
			case 0x0F:
			case 0x10: { // the card's logs of an application
				String aid = hex(d.createByteArray());
				for (App app : run == null || run.card == null ? new ArrayList<App>() : run.card) {
					if (!app.aid.equals(aid)) continue;
					EmvL2Kernel.writeList(out, code == 0x0F ? app.iccLogs : app.eccLogs);
					return 0;
				}
				return EMV_RESULT_NOAPP;
			}
			case 0x65: // transfer the running transaction to another app
				if (!running()) return 1;
				run.owner = StringUtil.fromGBK(d.createByteArray());
				post(s, TRANSFER_EMV, p -> p.writeInt(run.mode));
				s.postEvent(run.owner, 0x602, 0, run.pending);
				return 0;
			default:
				return 1;
		}
	}

	private boolean running() {
		return run != null && run.running;
	}

	/**
	 * In a transaction, TLVs are set for that transaction; else in the terminal's store, and in the
	 * ended transaction's data too, which a get reads.
	 */
	private void setTlvs(Map<String, byte[]> values) {
		if (!running()) tlvs.putAll(values);
		if (run != null) run.tlv.putAll(values);
	}

	/**
	 * Adds, deletes or clears an entry; clearing with an id clears the entries of its RID.
	 */
	private static <V> int manage(Map<String, V> store, int action, String id, V value) {
		switch (action) {
			case EMV_FLAG_ADD:
				if (id == null) return 1;
				store.put(id, value);
				return 0;
			case EMV_FLAG_DELETE:
				return id == null || store.remove(id) == null ? 1 : 0;
			case EMV_FLAG_CLEAR:
				store.keySet().removeIf(k -> id == null || k.startsWith(id.substring(0, Math.min(10, id.length()))));
				return 0;
			default:
				return 1;
		}
	}

	/**
	 * A CA key command: the key, then an optional group (RID and index) that names the key's place.
	 */
	private static <K extends CStruct> int manageKey(Map<String, K> keys, int action, K key, Parcel d) {
		String id = d.dataAvail() > 0 ? hex(d.createByteArray()) + String.format("%02X", d.readInt() & 0xFF)
				: key == null ? null : hex((byte[]) EmvL2Kernel.get(key, "rid")) + String.format("%02X", (Byte) EmvL2Kernel.get(key, "index"));
		return manage(keys, action, id, key);
	}

	/**
	 * A CRC32 over the CA keys (type 0) or the AIDs (type 1), in hex.
	 */
	private int checkSum(int type, Parcel out) {
		CRC32 crc = new CRC32();
		if (type == 0) {
			for (CStruct key : caKeys.values()) crc.update(key.toBinary());
			for (CStruct key : smKeys.values()) crc.update(key.toBinary());
		} else if (type == 1) {
			for (Map.Entry<String, Aid> e : aids.entrySet()) {
				crc.update(BytesUtil.hexString2Bytes(e.getKey()));
				crc.update(e.getValue().kernelId);
				crc.update(e.getValue().partSelect ? 1 : 0);
			}
		} else {
			return 1;
		}
		out.writeString(String.format("%08X", crc.getValue()));
		return 0;
	}

	/**
	 * For each AID, its AID (9F06) and its pre-processing indicator (DF91816F) for the amount
	 * (9F02): 0x80 the contactless transaction limit is reached, 0x40 the CVM limit is reached,
	 * 0x20 the floor limit is exceeded. An AID's own limits come before the terminal's.
	 */
	private byte[] preProcess(Map<String, byte[]> in) {
		long amount = in.containsKey("9F02") ? Long.parseLong(hex(in.get("9F02"))) : 0;
		TLVList result = new TLVList();
		for (Map.Entry<String, Aid> e : aids.entrySet()) {
			Map<String, byte[]> own = e.getValue().tlvs;
			int indicator = (amount >= limit(own, "DF8124") ? 0x80 : 0) | (amount >= limit(own, "DF8126") ? 0x40 : 0)
					| (amount > limit(own, "DF8123") ? 0x20 : 0);
			result.add(new TLV("9F06", BytesUtil.hexString2Bytes(e.getKey())))
					.add(new TLV("DF91816F", new byte[] {(byte) indicator}));
		}
		return result.toBinary();
	}

	private long limit(Map<String, byte[]> own, String tag) {
		byte[] value = own.containsKey(tag) ? own.get(tag) : tlvs.get(tag);
		return value == null ? Long.MAX_VALUE : Long.parseLong(hex(value));
	}

	// ---- the transaction ----

	private int signal(DeviceService s, String pkg, int code, Parcel d) {
		int action = d.readInt();
		int cardType = action == EMV_SIGNAL_ACT ? d.readInt() : -1;
		String device = action == EMV_SIGNAL_ACT ? StringUtil.fromGBK(d.createByteArray()) : null;
		byte[] param = d.dataAvail() > 0 ? d.createByteArray() : null;
		if (action == EMV_SIGNAL_ACT) {
			if (running()) return EMV_RESULT_BUSY;
			run = new Run(pkg, code, cardType, device);
			run.tlv.putAll(tlvs);
			if (param != null && code == SIGNALIN) {
				EmvL2Kernel.putTags(EmvL2Kernel.decode(new StartEmvParameter(), param), run.tlv, "transType", "9C", "amount", "9F02",
						"otherAmount", "9F03", "transDate", "9A", "transTime", "9F21");
			} else if (param != null) {
				run.tlv.putAll(parse(param));
			}
			run.tlv.put("9F41", BytesUtil.hexString2Bytes(String.format("%08d", ++serialNo)));
			run.tlv.put("95", run.tvr);
			run.tlv.put("9B", run.tsi);
			step(s, WAIT_CARD, p -> p.writeInt(readCardMode));
			return 0;
		}
		if (!running()) return 1;
		if (action == EMV_SIGNAL_STOP) {
			end(s, EMV_RESULT_STOP);
			return 0;
		}
		if (action != EMV_SIGNAL_NEXT) return 1;
		Map<String, byte[]> in = param == null ? new HashMap<String, byte[]>() : parse(param);
		run.tlv.putAll(in);
		switch (run.step) {
			case WAIT_CARD:
				selectCard(s);
				break;
			case APP_SELECTION:
				choose(s, in.get("4F"));
				break;
			case FINAL_SELECT:
				readRecords(s);
				break;
			case READ_RECORD:
				if (run.app.cvm == EMV_CVMFLAG_OFFLINEPIN) {
					// The offline PIN challenge comes from a local random generator here, whereas
					// an EMV kernel asks the card for it with GET CHALLENGE before it enciphers
					// the PIN.
					byte[] challenge = new byte[8];
					random.nextBytes(challenge);
					CAPKey key = caKeys.get(caKeyId(run.app));
					step(s, VERIFY_OFFLINE_PIN, p -> {
						p.writeInt(value(run.app.data, "9F17"));
						// without the CA key the PIN can't be enciphered: a plaintext PIN needs no challenge
						p.writeByteArray(key == null ? null : challenge);
						p.writeByteArray(key == null ? NONE : key.toBinary());
					});
				} else {
					cardholderVerify(s);
				}
				break;
			case CARD_HOLDER_VERIFY:
				generateAc(s, in);
				break;
			case ONLINE_PROCESS:
				complete(s, in);
				break;
			default:
				return 1;
		}
		return 0;
	}

	private void selectCard(DeviceService s) {
		run.card = (run.cardType == 1 ? rfCards : insertCards).get(run.device);
		if (run.card == null) {
			end(s, EMV_RESULT_REPOWERICC);
			return;
		}
		run.candidates = new ArrayList<>();
		for (App app : run.card) {
			if (loaded(app) != null) run.candidates.add(app);
		}
		run.candidates.sort(Comparator.comparingInt(a -> a.priority == 0 ? 16 : a.priority));
		if (run.candidates.isEmpty()) {
			end(s, EMV_RESULT_NOAPP);
		} else if (run.candidates.size() == 1) {
			select(s, run.candidates.get(0));
		} else {
			offer(s, false);
		}
	}

	/** The loaded AID that the card's application matches, exactly or by partial selection */
	private Aid loaded(App app) {
		for (Map.Entry<String, Aid> e : aids.entrySet()) {
			if (app.aid.equals(e.getKey()) || e.getValue().partSelect && app.aid.startsWith(e.getKey())) return e.getValue();
		}
		return null;
	}

	/** APP_SELECTION: reselect flag, the candidates, the AID the kernel would choose */
	private void offer(DeviceService s, boolean reselect) {
		step(s, APP_SELECTION, p -> {
			p.writeInt(reselect ? 1 : 0);
			p.writeInt(run.candidates.size());
			for (App app : run.candidates) {
				p.writeByteArray(EmvL2Kernel.struct(new CandidateAIDInfo(), "aid", aid(app), "aidLen", aid(app).length,
						"appLabel", StringUtil.getGBK(app.label), "priority", app.priority, "kernelId", loaded(app).kernelId).toBinary());
			}
			p.writeByteArray(aid(run.candidates.get(0)));
		});
	}

	private void choose(DeviceService s, byte[] aid) {
		for (App app : run.candidates) {
			if (aid == null || Arrays.equals(aid(app), aid)) {
				select(s, app);
				return;
			}
		}
		offer(s, true);
	}

	private void select(DeviceService s, App app) {
		run.app = app;
		run.tlv.putAll(loaded(app).tlvs); // the AID's own parameters hold for its transaction
		run.tlv.put("4F", aid(app));
		run.tlv.put("50", StringUtil.getGBK(app.label));
		byte[] fci = new TLVList().add(new TLV("84", aid(app))).add(new TLV("50", StringUtil.getGBK(app.label)))
				.add(new TLV("87", new byte[] {(byte) app.priority})).toBinary();
		post(s, OBTAIN, p -> {
			p.writeInt(EMV_INS_APPSELECT_DATA);
			p.writeByteArray(fci);
		});
		FinalSelectData data = EmvL2Kernel.struct(new FinalSelectData(), "kernelId", loaded(app).kernelId, "aid", aid(app),
				"aidLen", aid(app).length, "appLabel", StringUtil.getGBK(app.label));
		step(s, FINAL_SELECT, p -> p.writeByteArray(data.toBinary()));
	}

	/**
	 * Reads the card's data, authenticates it offline (a CA key for its RID and index, the index
	 * allowed by the RID's index list, the issuer certificate not revoked) and checks the floor
	 * limit (9F1B).
	 */
	private void readRecords(DeviceService s) {
		App app = run.app;
		run.tlv.putAll(app.data);
		String id = caKeyId(app);
		boolean key = id != null && (caKeys.containsKey(id) || smKeys.containsKey(id));
		byte[] indexes = caIndexes.get(app.aid.substring(0, 10));
		if (key && indexes != null) key = hex(indexes).matches("(..)*" + id.substring(10) + ".*");
		if (!key) {
			run.tvr[0] |= 0x80; // offline data authentication was not performed
		} else {
			// Offline data authentication counts as performed once a CA key and an allowed index
			// are found, with no certificate or signature checked here, whereas an EMV kernel
			// recovers the issuer's public key from the card's certificate and verifies the card's
			// signed data before setting these bits.
			RecCert cert = new RecCert();
			cert.setRid(BytesUtil.hexString2Bytes(app.aid.substring(0, 10)));
			cert.setIndex(app.data.get("8F")[0]);
			cert.setCertSn(app.issuerCertSn);
			if (revoked.containsKey(hex(cert.toBinary()))) run.tvr[0] |= 0x40; // offline authentication failed
			run.tsi[0] |= 0x80; // offline data authentication was performed
		}
		byte[] floor = run.tlv.get("9F1B");
		if (floor != null && amount() > BytesUtil.bytesToInt(floor)) run.tvr[3] |= 0x80; // exceeds the floor limit
		run.tsi[0] |= 0x08; // terminal risk management was performed
		byte[] pan = app.data.getOrDefault("5A", NONE), track2 = app.data.getOrDefault("57", NONE);
		RecordData data = EmvL2Kernel.struct(new RecordData(), "pan", pan, "panLen", pan.length, "panSn", app.data.get("5F34"),
				"track2", track2, "track2Len", track2.length, "expireDate", app.data.getOrDefault("5F24", NONE),
				"holderName", app.data.getOrDefault("5F20", NONE));
		step(s, READ_RECORD, p -> p.writeByteArray(data.toBinary()));
	}

	private void pinVerified(DeviceService s, int result, int sw) {
		if (result != 0 || sw != 0x9000) run.tvr[2] |= 0x80; // cardholder verification was not successful
		if ((sw & 0xFFF0) == 0x63C0) {
			run.app.data.put("9F17", new byte[] {(byte) (sw & 0x0F)});
			if ((sw & 0x0F) == 0) run.tvr[2] |= 0x20; // PIN try limit exceeded
		}
		cardholderVerify(s);
	}

	private void cardholderVerify(DeviceService s) {
		run.tsi[0] |= 0x40; // cardholder verification was performed
		Map<String, byte[]> data = run.app.data;
		CVMData cvm = EmvL2Kernel.struct(new CVMData(), "cvm", run.app.cvm, "pinTimes", data.get("9F17"), "certType", data.get("9F62"),
				"certNo", data.getOrDefault("9F61", NONE));
		step(s, CARD_HOLDER_VERIFY, p -> p.writeByteArray(cvm.toBinary()));
	}

	/**
	 * The first GENERATE AC: the card counts the transaction in its ATC and decides as the level 2
	 * kernel does, over the floor limit (contactless DF8123, else 9F1B; none: 0) and the terminal
	 * action codes (denial DF918111, online DF918112). An ARQC goes online; a TC or an AAC ends.
	 */
	private void generateAc(DeviceService s, Map<String, byte[]> in) {
		if (run.app.cvm == EMV_CVMFLAG_ONLINEPIN) {
			run.tvr[2] |= in.containsKey("99") ? 0x04 : 0x08; // online PIN entered, or PIN not entered
		}
		int atc = value(run.app.data, "9F36") + 1;
		run.app.data.put("9F36", new byte[] {(byte) (atc >> 8), (byte) atc});
		run.tlv.put("9F36", run.app.data.get("9F36"));
		byte[] floor = run.tlv.get(run.cardType == 1 ? "DF8123" : "9F1B");
		long floorLimit = floor == null ? 0 : run.cardType == 1 ? Long.parseLong(hex(floor)) : BytesUtil.bytesToInt(floor);
		int ac = EmvL2Kernel.firstAc(run.tvr, amount(), floorLimit, run.tlv.get("DF918111"), run.tlv.get("DF918112"));
		run.acType = ac == EMVL2.AARESULT_TC ? EMV_ACTION_TC : ac == EMVL2.AARESULT_ARQC ? EMV_ACTION_ARQC : EMV_ACTION_AAC;
		if (run.acType != EMV_ACTION_ARQC) {
			decided(s, null);
			return;
		}
		TransactionData data = transactionData();
		step(s, ONLINE_PROCESS, p -> p.writeByteArray(data.toBinary()));
	}

	/** The issuer approves with 8A "00": the card accepts (TC), else declines (AAC). */
	private void complete(DeviceService s, Map<String, byte[]> in) {
		run.acType = Arrays.equals(in.get("8A"), "00".getBytes()) ? EMV_ACTION_TC : EMV_ACTION_AAC;
		decided(s, in.get("9F79"));
	}

	/**
	 * The card's last decision ends the transaction: a TC is logged on the card, which takes the
	 * new electronic cash balance when one is given.
	 */
	private void decided(DeviceService s, byte[] balance) {
		boolean approved = run.acType == EMV_ACTION_TC;
		if (approved) {
			run.app.iccLogs.add(EmvL2Kernel.struct(new ICCLog(), "amount", tag("9F02"), "transDate", tag("9A"), "transTime", tag("9F21"),
					"transType", run.tlv.get("9C"), "merchantName", tag("9F4E")));
			if (balance != null) {
				run.app.eccLogs.add(EmvL2Kernel.struct(new ECCLog(), "balanceBefore", run.app.data.getOrDefault("9F79", NONE),
						"balanceAfter", balance, "transDate", tag("9A"), "transTime", tag("9F21"), "merchantName", tag("9F4E")));
				run.app.data.put("9F79", balance);
			}
		}
		post(s, SEND_OUT, p -> {
			p.writeInt(EMV_INS_DISPLAY);
			p.writeByteArray(new byte[] {(byte) (approved ? EMV_MSGID_APPROVED : EMV_MSGID_DECLINED)});
		});
		end(s, EMV_RESULT_NORMAL);
	}

	private void end(DeviceService s, int result) {
		run.running = false;
		TransactionData data = transactionData();
		step(s, END_PROCESS, p -> {
			p.writeInt(result);
			p.writeByteArray(data.toBinary());
		});
	}

	private TransactionData transactionData() {
		byte[] aid = run.app == null ? NONE : aid(run.app);
		return EmvL2Kernel.struct(new TransactionData(), "acType", run.acType, "cvm", run.app == null ? 0 : run.app.cvm,
				"flowType", run.cardType == 1 ? EMV_FLOWTYPE_QPBOC : EMV_FLOWTYPE_EMV, "transType", run.tlv.get("9C"),
				"amount", tag("9F02"), "transDate", tag("9A"), "aid", aid, "aidLen", aid.length,
				"tvr", run.tvr, "tsi", run.tsi, "serialNo", tag("9F41"));
	}

	/** An event that the transaction waits on: it is the one a transfer sends again */
	private void step(DeviceService s, int type, Consumer<Parcel> payload) {
		run.step = type;
		run.pending = post(s, type, payload);
	}

	private Consumer<Parcel> post(DeviceService s, int type, Consumer<Parcel> payload) {
		if (debugMode != DEBUG_MODE_CLOSE) log.append(String.format("event %02X%n", type));
		Consumer<Parcel> event = p -> {
			p.writeInt(type);
			payload.accept(p);
		};
		s.postEvent(run.owner, 0x602, 0, event);
		return event;
	}

	// ---- helpers ----

	private byte[] tag(String tag) {
		return run.tlv.getOrDefault(tag, NONE);
	}

	private long amount() {
		return run.tlv.containsKey("9F02") ? Long.parseLong(hex(run.tlv.get("9F02"))) : 0;
	}

	private static int value(Map<String, byte[]> data, String tag) {
		return data.containsKey(tag) ? BytesUtil.bytesToInt(data.get(tag)) : 0;
	}

	private static byte[] aid(App app) {
		return BytesUtil.hexString2Bytes(app.aid);
	}

	/** RID and CA index (8F) of the card's application, in hex */
	private static String caKeyId(App app) {
		byte[] index = app.data.get("8F");
		return index == null ? null : app.aid.substring(0, 10) + hex(index);
	}

	private static String hex(byte[] data) {
		return data == null ? null : BytesUtil.bytes2HexString(data);
	}

	/** The BER-TLV data objects, by tag in hex */
	private static Map<String, byte[]> parse(byte[] data) {
		Map<String, byte[]> map = new LinkedHashMap<>();
		if (data != null) {
			for (Map.Entry<String, byte[]> e : EmvL2Kernel.parse(data)) map.put(e.getKey(), e.getValue());
		}
		return map;
	}
}
