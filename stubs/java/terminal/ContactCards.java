package terminal;

import static com.landicorp.android.eptapi.service.RequestCode.*;

import android.os.Parcel;

import com.landicorp.android.eptapi.utils.BytesUtil;
import com.landicorp.android.eptapi.utils.StringUtil;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

/**
 * STAND-IN for the terminal's contact card reader: its slots (the user card slot "USERCARD", the
 * PSAM slots "SAM1CARD", ...) and the simulated cards that a run puts in them. A CPU card (a PSAM
 * is one too) answers each APDU from its application and its file; the memory cards (SLE4428/4442,
 * AT1604, AT1608, AT24Cxx) keep their bytes, PINs with error counters and protection, so that what
 * is written is read back and a wrong PIN counts down.
 * <p>
 * Each request starts with the slot's name (GBK bytes). An empty slot answers NOCARD, a card of
 * another kind than the request's block ERRTYPE, a card not powered up NOPOWER. A search answers at
 * once: the card found, or the timeout error when the slot is empty.
 */
public class ContactCards implements DeviceService.Device {
	static final int OK = 0, FAILED = 1, TIMEOUT = 0x8A, PARAM = 0x8B, OTHER = 0x8F, ERRTYPE = 0xC2,
			NOPOWER = 0xE3, NOVERIFY = 0xE7, NOCARD = 0xFB;
	private static final int SEARCH_EVENT = 0x401, EXCHANGE_EVENT = 0x402, POWERUP_EVENT = 0x403;
	/** the kind of card that each block of request codes talks to */
	private static final Map<Integer, Class<? extends Card>> KINDS = Map.of(0x300, CpuCard.class,
			0x310, Sim4428.class, 0x320, Sim4428.class, 0x330, At1604.class, 0x340, At24Cxx.class,
			INSERTCARD_AT1608_OFF, At1608.class);

	private final Map<String, Card> slots = new HashMap<>();

	/**
	 * Puts the card in the slot; null empties it.
	 */
	public void insert(String slot, Card card) {
		slots.put(slot, card);
	}

	@Override
	public boolean onRequest(DeviceService service, DeviceService.Request r) {
		if (r.code < INSERTCARD_SEARCH_CARD || r.code > INSERTCARD_READER_IOCTL) return false;
		Parcel in = r.data, out = r.reply;
		String slot = StringUtil.fromGBK(in.createByteArray());
		Card card = slots.get(slot);
		switch (r.code) {
			case INSERTCARD_SEARCH_CARD:
				service.postEvent(r.packageName, SEARCH_EVENT, r.handle, p -> {
					p.writeInt(card == null ? TIMEOUT : OK);
					p.writeString(slot);
				});
				return true;
			case INSERTCARD_STOP_SEARCH: // a search has already answered
				return true;
			case INSERTCARD_IS_CARD_IN:
				out.writeInt(card == null ? 0 : 1);
				return true;
			case INSERTCARD_HALT:
				if (card != null) card.powered = false;
				return true;
			case INSERTCARD_READER_IOCTL:
				ioctl(card, in.readInt(), in.createByteArray(), out);
				return true;
		}
		int base = r.code < 0x310 ? 0x300 : Math.min(r.code & ~0xF, INSERTCARD_AT1608_OFF);
		int op = r.code - base;
		boolean powerUp = base == 0x300 ? op == 5 || op == 8 : op == 1;
		int state = card == null ? NOCARD : !KINDS.get(base).isInstance(card) ? ERRTYPE
				: card.powered || powerUp ? OK : NOPOWER;
		if (base == 0x300) {
			cpu(service, r, slot, state == OK ? (CpuCard) card : null, state);
		} else if (state != OK) {
			out.writeInt(state);
		} else {
			MemoryCard memoryCard = (MemoryCard) card;
			card.powered = op != 2; // any other request finds it powered, or powers it up
			if (op == 1) memoryCard.powerUp(in, out);
			else if (op == 2) out.writeInt(OK);
			else memoryCard.answer(op, in, out);
		}
		return true;
	}

	private static void cpu(DeviceService service, DeviceService.Request r, String slot, CpuCard cpu, int state) {
		Parcel in = r.data, out = r.reply;
		switch (r.code) {
			case INSERTCARD_CPU_POWERUP:
			case INSERTCARD_CPU_POWERUP_SYNC: { // the mode and voltage: any the reader knows will do
				if (cpu != null) cpu.powerUp();
				Consumer<Parcel> answer = p -> {
					p.writeInt(state);
					if (state != OK) return;
					p.writeInt(cpu.protocol());
					p.writeByteArray(cpu.atr);
				};
				if (r.code == INSERTCARD_CPU_POWERUP_SYNC) answer.accept(out);
				else service.postEvent(r.packageName, POWERUP_EVENT, r.handle, p -> {
					p.writeString(slot);
					answer.accept(p);
				});
				return;
			}
			case INSERTCARD_CPU_POWERDOWN:
				if (cpu != null) cpu.powered = false;
				out.writeInt(state);
				return;
		}
		boolean struct = r.code == INSERTCARD_CPU_INCOMING_APDU || r.code == INSERTCARD_CPU_OUTGOING_APDU;
		byte[] command = in.createByteArray();
		byte[] response = cpu == null ? null : cpu.transmit(struct ? fromApduComm(command) : command);
		switch (r.code) {
			case INSERTCARD_CPU_EXCHANGE_APDU:
			case INSERTCARD_CPU_EXCHANGE_APDU_EXTEND:
				service.postEvent(r.packageName, EXCHANGE_EVENT, r.handle, p -> {
					p.writeString(slot);
					p.writeInt(state);
					p.writeByteArray(response);
				});
				return;
			case INSERTCARD_CPU_INCOMING_APDU:
			case INSERTCARD_CPU_OUTGOING_APDU:
				out.writeInt(state);
				if (response == null) return;
				out.writeByteArray(toApduResp(response));
				if (r.code == INSERTCARD_CPU_OUTGOING_APDU) {
					out.writeByteArray(Arrays.copyOf(response, response.length - 2));
				}
				return;
			default: // the synchronous exchanges and the SAM command
				out.writeInt(state);
				out.writeByteArray(response);
		}
	}

	/**
	 * The C-APDU in an ApduComm's bytes: CLA INS P1 P2 at 0, Lc (a little-endian short) at 4, the
	 * data from 6, Le (a short) at 518.
	 */
	private static byte[] fromApduComm(byte[] comm) {
		ByteBuffer b = ByteBuffer.wrap(comm).order(ByteOrder.LITTLE_ENDIAN);
		int lc = b.getShort(4), le = b.getShort(518);
		ByteArrayOutputStream apdu = new ByteArrayOutputStream();
		apdu.write(comm, 0, 4);
		if (lc > 0) {
			apdu.write(lc);
			apdu.write(comm, 6, lc);
		}
		if (le > 0) apdu.write(le);
		return apdu.toByteArray();
	}

	/**
	 * An ApduResp's bytes: the data's length (a little-endian short), the data in 512 bytes, SW1, SW2.
	 */
	private static byte[] toApduResp(byte[] response) {
		int n = response.length - 2;
		ByteBuffer b = ByteBuffer.allocate(516).order(ByteOrder.LITTLE_ENDIAN);
		b.putShort((short) n).put(response, 0, n);
		return b.put(514, response[n]).put(515, response[n + 1]).array();
	}

	/**
	 * The reader's commands that set what a memory card answers to reset; the answer carries the
	 * ATR now in force.
	 */
	private static void ioctl(Card card, int cmd, byte[] data, Parcel out) {
		int ret = card == null ? NOCARD : card instanceof CpuCard ? ERRTYPE : OK;
		if (ret == OK) {
			switch (cmd) {
				case 0x1101: case 0x1201: case 0x1301: case 0x1401: case 0x1501: // set the ATR
					card.atr = data;
					break;
				case 0x1102: // SLE4428: no ATR
					card.atr = new byte[0];
					break;
				case 0x1103: // SLE4428: its own ATR
					card.atr = card.ownAtr;
					break;
				default:
					ret = PARAM;
			}
		}
		out.writeInt(ret);
		out.writeByteArray(ret == OK ? card.atr : null);
	}

	/**
	 * @return the data, then SW1 SW2
	 */
	private static byte[] sw(int sw, byte... data) {
		byte[] response = Arrays.copyOf(data, data.length + 2);
		response[data.length] = (byte) (sw >> 8);
		response[data.length + 1] = (byte) sw;
		return response;
	}

	private static boolean fits(int address, int length, int limit) {
		return address >= 0 && length >= 0 && address + length <= limit;
	}

	/**
	 * A card: its answer to reset and whether it is powered.
	 */
	public abstract static class Card {
		final byte[] ownAtr;
		byte[] atr;
		boolean powered;

		Card(String atr) {
			this.atr = ownAtr = BytesUtil.hexString2Bytes(atr);
		}
	}

	/**
	 * A CPU card (a PSAM, or a contactless card's chip, too): one application, selected by its AID,
	 * with one binary file that READ BINARY and UPDATE BINARY reach.
	 */
	public static class CpuCard extends Card {
		private final byte[] aid;
		private final byte[] file;
		private boolean selected;

		public CpuCard(String atr, String aid, int fileSize) {
			super(atr);
			this.aid = BytesUtil.hexString2Bytes(aid);
			file = new byte[fileSize];
		}

		void powerUp() {
			powered = true;
			selected = false;
		}

		/**
		 * @return the protocol that TD1 of the ATR names; T=0 without TD1
		 */
		int protocol() {
			int t0 = atr[1] & 0xFF;
			return (t0 & 0x80) == 0 ? 0 : atr[2 + Integer.bitCount(t0 & 0x70)] & 0x0F;
		}

		/**
		 * @return the answer to a short C-APDU: the data, then SW1 SW2
		 */
		byte[] transmit(byte[] apdu) {
			int lc = apdu != null && apdu.length > 5 ? apdu[4] & 0xFF : 0;
			if (apdu == null || apdu.length < 4 || apdu.length < 5 + lc && lc > 0) return sw(0x6700);
			if (apdu[0] != 0) return sw(0x6E00);
			byte[] data = lc > 0 ? Arrays.copyOfRange(apdu, 5, 5 + lc) : new byte[0];
			int le = apdu.length == 5 ? apdu[4] & 0xFF : apdu.length > 5 + lc ? apdu[5 + lc] & 0xFF : 0;
			int offset = (apdu[2] & 0xFF) << 8 | apdu[3] & 0xFF;
			int ins = apdu[1] & 0xFF;
			if (ins == 0xA4) { // SELECT by name: the FCI names the application
				selected = Arrays.equals(data, aid);
				return selected ? sw(0x9000, EmvL2Kernel.tlv("6F", EmvL2Kernel.tlv("84", aid))) : sw(0x6A82);
			}
			if (ins != 0xB0 && ins != 0xD6) return sw(0x6D00);
			if (!selected) return sw(0x6986);
			int length = ins == 0xD6 ? lc : le == 0 ? Math.min(256, file.length - offset) : le;
			if (!fits(offset, length, file.length)) return sw(0x6B00);
			if (ins == 0xB0) return sw(0x9000, Arrays.copyOfRange(file, offset, offset + length));
			System.arraycopy(data, 0, file, offset, length);
			return sw(0x9000);
		}
	}

	/**
	 * A PIN and its error counter: a wrong PIN counts down, the right one while tries are left
	 * fills the counter again; at 0 it is locked.
	 */
	public static final class Pin {
		byte[] value;
		final int tries;
		int left;
		boolean verified;

		public Pin(String value, int tries) {
			this(BytesUtil.hexString2Bytes(value), tries);
		}

		Pin(byte[] value, int tries) {
			this.value = value;
			this.tries = left = tries;
		}

		boolean present(byte[] given) {
			verified = left > 0 && Arrays.equals(given, value);
			left = verified ? tries : Math.max(0, left - 1);
			return verified;
		}

		/**
		 * Takes a new PIN if this one is verified.
		 */
		int change(byte[] value) {
			if (!verified) return NOVERIFY;
			this.value = value;
			return OK;
		}
	}

	/**
	 * A memory card: its bytes and its PINs by number; a power-up clears their verification and
	 * answers the ATR.
	 */
	public abstract static class MemoryCard extends Card {
		final byte[] memory;
		final Map<Integer, Pin> keys = new HashMap<>();

		MemoryCard(String atr, int size) {
			super(atr);
			memory = new byte[size];
		}

		void powerUp(Parcel in, Parcel out) {
			for (Pin key : keys.values()) key.verified = false;
			out.writeInt(OK);
			out.writeByteArray(atr);
		}

		/**
		 * Answers the request of its kind's block at that offset, on the powered card.
		 */
		abstract void answer(int op, Parcel in, Parcel out);

		/**
		 * Answers a read of (address, length) within [base, base + limit).
		 */
		void read(Parcel in, Parcel out, int base, int limit) {
			int address = in.readInt(), length = in.readInt();
			boolean fits = fits(address, length, limit);
			out.writeInt(fits ? OK : PARAM);
			if (fits) out.writeByteArray(Arrays.copyOfRange(memory, base + address, base + address + length));
		}

		int write(int base, int limit, int address, byte[] data) {
			if (!fits(address, data.length, limit)) return PARAM;
			System.arraycopy(data, 0, memory, base + address, data.length);
			return OK;
		}

		/**
		 * Answers a verify (op 3), a key change (4) or an error count (5) of that key; a wrong
		 * PIN answers wrongCode.
		 */
		void key(int op, Pin key, Parcel in, Parcel out, int wrongCode) {
			if (key == null) {
				out.writeInt(PARAM);
			} else if (op == 4) {
				out.writeInt(key.change(in.createByteArray()));
			} else {
				out.writeInt(op == 5 || key.present(in.createByteArray()) ? OK : wrongCode);
				out.writeInt(key.left);
			}
		}
	}

	/**
	 * An SLE4428/4442 card: bytes with a protection bit each and one PIN. A write with mode 1
	 * (MODE_DISENABLE) protects what it wrote; a lock protects every byte.
	 */
	public static class Sim4428 extends MemoryCard {
		private final boolean[] protect;

		public Sim4428(String atr, int size, String pin, int tries) {
			super(atr, size);
			protect = new boolean[size];
			keys.put(0, new Pin(pin, tries));
		}

		@Override
		void answer(int op, Parcel in, Parcel out) {
			Pin pin = keys.get(0);
			switch (op) {
				case 3:
				case 4:
				case 5: // 68 for a wrong PIN
					key(op, pin, in, out, 68);
					break;
				case 6: // lock
					if (pin.verified) Arrays.fill(protect, true);
					out.writeInt(pin.verified ? OK : NOVERIFY);
					break;
				case 7:
					read(in, out, 0, memory.length);
					break;
				case 8: {
					int mode = in.readInt(), address = in.readInt();
					byte[] data = in.createByteArray();
					int ret = !pin.verified ? NOVERIFY : !fits(address, data.length, memory.length) ? PARAM : OK;
					for (int i = 0; ret == OK && i < data.length; ++i) {
						if (protect[address + i]) ret = FAILED;
					}
					if (ret == OK) write(0, memory.length, address, data);
					if (ret == OK && mode == 1) Arrays.fill(protect, address, address + data.length, true);
					out.writeInt(ret);
					break;
				}
				case 9: { // read status: 1 while the byte can be changed
					int address = in.readInt();
					boolean fits = fits(address, 1, memory.length);
					out.writeInt(fits ? OK : PARAM);
					out.writeInt(fits && !protect[address] ? 1 : 0);
					break;
				}
				case 10: { // check data: the byte at the address is the one given
					int address = in.readInt(), value = in.readInt();
					out.writeInt(fits(address, 1, memory.length) && (memory[address] & 0xFF) == value ? OK : FAILED);
					break;
				}
				default:
					out.writeInt(PARAM);
			}
		}
	}

	/**
	 * An AT1604 card of one card type: bytes and its keys by key number, the security code (0)
	 * first; writing, changing a key and blowing the fuse need the security code or that key
	 * verified.
	 */
	public static class At1604 extends MemoryCard {
		private final int type;

		public At1604(String atr, int type, int size, String securityCode) {
			super(atr, size);
			this.type = type;
			keys.put(0, new Pin(securityCode, 8));
		}

		@Override
		void answer(int op, Parcel in, Parcel out) {
			Pin sc = keys.get(0);
			if (op == 6) {
				read(in, out, 0, memory.length);
				return;
			}
			if (op == 7) {
				int address = in.readInt();
				byte[] data = in.createByteArray();
				out.writeInt(sc.verified ? write(0, memory.length, address, data) : NOVERIFY);
				return;
			}
			// the others carry the card type first
			if (in.readInt() != type) {
				out.writeInt(ERRTYPE);
				return;
			}
			int mode = op == 9 ? in.readInt() : 0;
			if (op <= 5) {
				key(op, keys.get(in.readInt()), in, out, FAILED);
			} else if (op == 8) { // set card type: this card's
				out.writeInt(OK);
			} else if (op == 9 && (mode == 0x40 || mode == 0x80)) { // blow the fuse: test or standard mode
				out.writeInt(sc.verified ? OK : NOVERIFY);
			} else {
				out.writeInt(PARAM);
			}
		}
	}

	/**
	 * An AT1608 card: eight user zones of 256 bytes (setUserZone picks one) with an access status
	 * each, its passwords by verify flag (0 write, 1 read, 2 the security code), three fuses and
	 * its authentication data: Nc and the secret Gc, whose attempts counter is AAC.
	 */
	public static class At1608 extends MemoryCard {
		private static final int ZONE = 256;
		private final int[] access = new int[8];
		private int zone;
		private int fuses = 0x07;
		private byte[] nc;
		private Pin gc;
		private boolean challenged;

		public At1608(String atr, String writeKey, String readKey, String securityCode) {
			super(atr, 8 * ZONE);
			keys.put(0, new Pin(writeKey, 8));
			keys.put(1, new Pin(readKey, 8));
			keys.put(2, new Pin(securityCode, 8));
		}

		@Override
		void answer(int op, Parcel in, Parcel out) {
			boolean sc = keys.get(2).verified;
			switch (op) {
				case 3:
				case 4:
				case 5: // 0x8F for a wrong password
					key(op, keys.get(in.readInt()), in, out, OTHER);
					break;
				case 6:
					if (keys.get(1).verified) read(in, out, zone * ZONE, ZONE);
					else out.writeInt(NOVERIFY);
					break;
				case 7: {
					int address = in.readInt();
					byte[] data = in.createByteArray();
					out.writeInt(keys.get(0).verified ? write(zone * ZONE, ZONE, address, data) : NOVERIFY);
					break;
				}
				case 8:
					out.writeInt(OK);
					out.writeInt(access[zone]);
					break;
				case 9:
					if (sc) access[zone] = in.readInt();
					out.writeInt(sc ? OK : NOVERIFY);
					break;
				case 10: {
					int sector = in.readInt();
					if (fits(sector, 1, access.length)) zone = sector;
					out.writeInt(fits(sector, 1, access.length) ? OK : PARAM);
					break;
				}
				case 11:
					out.writeInt(OK);
					out.writeInt(fuses);
					break;
				case 12: // blows the next fuse
					out.writeInt(!sc ? NOVERIFY : fuses == 0 ? FAILED : OK);
					if (sc) fuses &= fuses - 1;
					break;
				case 13: // authentication step 1: Nc, 0xDC before any authentication data
					challenged = gc != null;
					out.writeInt(challenged ? OK : 0xDC);
					out.writeByteArray(challenged ? nc : null);
					break;
				case 14: { // step 2: the app's Gc; 0xDA without step 1, 0xD6 with no attempts left
					byte[] given = in.createByteArray();
					int ret = !challenged ? 0xDA : gc.left == 0 ? 0xD6 : gc.present(given) ? OK : OTHER;
					challenged = false;
					out.writeInt(ret);
					out.writeInt(gc == null ? 0 : gc.left);
					break;
				}
				case 15: // read the authentication data: AAC, then Nc
					out.writeInt(gc == null ? 0xDB : OK);
					if (gc == null) break;
					out.writeInt(gc.left);
					out.writeByteArray(nc);
					break;
				case 16: // write it: AAC, Nc, Gc
					if (sc) {
						int aac = in.readInt();
						nc = in.createByteArray();
						gc = new Pin(in.createByteArray(), aac);
					}
					out.writeInt(sc ? OK : NOVERIFY);
					break;
				case 17: // I/O test
					out.writeInt(OK);
					break;
				default:
					out.writeInt(PARAM);
			}
		}
	}

	/**
	 * An AT24Cxx card: its bytes, of which the reader reaches as many as the model it was last
	 * given (at power-up or by setCardType) holds: 128 for AT24C01, doubling with each model.
	 */
	public static class At24Cxx extends MemoryCard {
		private int model;

		public At24Cxx(int size) {
			super("", size);
		}

		@Override
		void powerUp(Parcel in, Parcel out) {
			in.readInt(); // the voltage
			model = in.readInt();
			out.writeInt(OK);
		}

		@Override
		void answer(int op, Parcel in, Parcel out) {
			int capacity = Math.min(memory.length, 128 << model);
			if (op == 4) {
				read(in, out, 0, capacity);
			} else if (op == 5) {
				int address = in.readInt();
				out.writeInt(write(0, capacity, address, in.createByteArray()));
			} else if (op == 6) {
				model = in.readInt();
				out.writeInt(OK);
			} else {
				out.writeInt(PARAM);
			}
		}
	}
}
