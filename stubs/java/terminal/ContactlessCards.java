package terminal;

import android.os.Parcel;

import com.landicorp.android.eptapi.service.RequestCode;
import com.landicorp.android.eptapi.utils.StringUtil;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * STAND-IN for the terminal's contactless devices: the RF card reader (search, activation,
 * contactless CPU cards, Mifare Classic), the NFC reader and the Felica reader, all sharing one
 * field where the run places a simulated {@link Card}.
 * <p>
 * A request that travelled with a listener is answered with an event to that listener; without
 * one, in the reply. Mifare works as the chip does: increase and decrease leave their result in
 * the card's transfer buffer, backup (the chip's restore) loads a value block into it, and
 * restore (the chip's transfer) writes it to a block.
 */
public class ContactlessCards implements DeviceService.Device {
	/** card types as the RF reader reports them */
	public static final int S50 = 0, S70 = 1, PRO = 2, TYPEB = 5, FELICA = 7;
	private static final int ERROR_AUTH = 4, ERROR_SERIAL = 7, ERROR_NOTAUTH = 8, ERROR_VALUE = 24, ERROR_TYPE = 25,
			ERROR_COMMAND = 0x88, ERROR_PARAM = 0x8B, ERROR_PROTOCOL = 0xA3, ERROR_TIMEOUT = 0xA7,
			ERROR_NOT_ACTIVE = 0xB3;
	/** the card types that each driver name activates */
	private static final Map<String, List<Integer>> DRIVERS = Map.of("S50", List.of(S50), "S70", List.of(S70),
			"RF_M1", List.of(S50, S70), "PRO", List.of(PRO), "CPU", List.of(TYPEB), "RF_CPU", List.of(PRO, TYPEB));
	/** the Felica card's manufacture parameters, sent with its IDm */
	private static final byte[] PMM = {0x01, 0x20, 0x22, 0x04, 0x27, 0x67, (byte) 0xFF, (byte) 0xFF};

	/**
	 * A contactless card.
	 */
	public static class Card {
		public final int type;
		/** the UID (4 bytes), or a Felica card's IDm (8 bytes) */
		public final byte[] uid;
		/** a Mifare card's blocks; each sector's last block holds key A, the access bits and key B */
		public final byte[][] blocks;
		/** a CPU card's chip, which answers its APDUs; null for a card without one */
		public ContactCards.CpuCard chip;
		boolean active;
		int authSector = -1;
		byte[] transfer;

		public Card(int type, byte[] uid) {
			this.type = type;
			this.uid = uid;
			blocks = new byte[type == S50 ? 64 : type == S70 ? 256 : 0][16];
			for (int s = 0; blocks.length > 0 && trailer(s) < blocks.length; s++) {
				byte[] t = blocks[trailer(s)];
				Arrays.fill(t, (byte) 0xFF);
				t[7] = 0x07;
				t[8] = (byte) 0x80;
				t[9] = 0x69;
			}
			if (blocks.length > 0) System.arraycopy(activation(this), 2, blocks[0], 0, 6);
		}
	}

	/** the card in the field, null for none */
	public Card card;
	/** what the app set: LEDs, parameters, power saving, open modes; by device and name */
	public final Map<String, Integer> settings = new HashMap<>();

	@Override
	public boolean onRequest(DeviceService service, DeviceService.Request r) {
		Parcel in = r.data;
		Card c = card;
		switch (r.code) {
			case RequestCode.RFREADER_OPEN_DEVICE:
				settings.put("RF open", in.readInt());
				return ok(r);
			case RequestCode.RFREADER_CLOSE_DEVICE:
				settings.remove("RF open");
				return ok(r);
			case RequestCode.RFREADER_IS_CARD_IN:
				r.reply.writeInt(c != null ? 1 : 0);
				return true;
			case RequestCode.RFREADER_LED_CTL: {
				int on = in.readInt();
				settings.put("RF led " + in.readInt(), on);
				return ok(r);
			}
			case RequestCode.RFREADER_SET_PARAM:
				settings.put("RF param " + in.readInt(), in.readInt());
				return ok(r);
			case RequestCode.RFREADER_POWER_SAVE_SET:
				settings.put("RF power save " + in.readInt(), in.readInt());
				return ok(r);
			case RequestCode.RFREADER_SET_TIME:
				settings.put("RF time", in.readInt());
				return ok(r);
			case RequestCode.RFREADER_POWER_SAVE_GET:
				r.reply.writeInt(0);
				r.reply.writeInt(settings.getOrDefault("RF power save " + in.readInt(), 0));
				return true;
			case RequestCode.RFREADER_POLL_CARD:
				r.reply.writeInt(c == null ? ERROR_TIMEOUT : 0);
				if (c != null) r.reply.writeInt(c.type);
				return true;
			case RequestCode.RFREADER_CMD_IOCTL:
			case RequestCode.RFREADER_CMD_IOCTL_ASYNC: {
				String dev = device(in);
				int cmd = in.readInt();
				byte[] out = cmd != 1 || c == null ? null : concat(new byte[]{(byte) c.type}, c.uid);
				int ret = cmd != 1 ? ERROR_COMMAND : c == null ? ERROR_TIMEOUT : 0;
				if (r.handle == 0) {
					r.reply.writeInt(ret);
					r.reply.writeByteArray(out);
					return true;
				}
				service.postEvent(r.packageName, 0x307, r.handle, p -> {
					p.writeInt(ret);
					p.writeInt(cmd);
					p.writeByteArray(out);
					p.writeString(dev);
				});
				return true;
			}
			case RequestCode.RFREADER_SEARCH_CARD:
				search(service, r, c);
				return true;
			case RequestCode.RFREADER_STOP_SEARCH: // a search has already answered
			case RequestCode.NFCRFREADER_STOP_POLL:
				return ok(r);
			case RequestCode.RFREADER_ACTIVATE_CARD_SYNC:
			case RequestCode.RFREADER_ACTIVATE_CARD: {
				String driver = StringUtil.fromGBK(in.createByteArray());
				String dev = device(in);
				int ret = c == null ? ERROR_TIMEOUT : !DRIVERS.containsKey(driver) ? ERROR_PARAM
						: !DRIVERS.get(driver).contains(c.type) ? ERROR_PROTOCOL : 0;
				if (ret == 0) activate(c);
				answer(service, r, 0x302, p -> {
					p.writeInt(ret);
					if (ret == 0 || r.handle == 0) p.writeByteArray(ret == 0 ? activation(c) : null);
					if (r.handle != 0) p.writeString(dev);
				});
				return true;
			}
			case RequestCode.RFREADER_DEACTIVATE_CARD:
			case RequestCode.RFREADER_HALT:
				if (c != null) {
					c.active = false;
					c.authSector = -1;
				}
				return ok(r);
			case RequestCode.RFREADER_CPU_EXCHANGE_APDU_SYNC:
			case RequestCode.RFREADER_CPU_EXCHANGE_APDU:
			case RequestCode.RFREADER_CARD_TRANSPARENT: {
				String dev = device(in);
				byte[] apdu = in.createByteArray();
				int ret = c == null ? ERROR_TIMEOUT : c.chip == null ? ERROR_TYPE : !c.active ? ERROR_NOT_ACTIVE : 0;
				byte[] resp = ret == 0 ? c.chip.transmit(apdu) : null;
				answer(service, r, 0x303, p -> {
					if (r.handle != 0) p.writeString(dev);
					p.writeInt(ret);
					p.writeByteArray(resp);
				});
				return true;
			}
			case RequestCode.RFREADER_M1_REQUEST:
			case RequestCode.RFREADER_M1_ANTI_COLL:
			case RequestCode.RFREADER_M1_SELECT: {
				long snr = r.code == RequestCode.RFREADER_M1_SELECT ? in.readLong() : 0;
				int ret = c == null ? ERROR_TIMEOUT : c.blocks.length == 0 ? ERROR_TYPE
						: r.code == RequestCode.RFREADER_M1_SELECT && snr != serial(c) ? ERROR_SERIAL : 0;
				r.reply.writeInt(ret);
				if (r.code == RequestCode.RFREADER_M1_ANTI_COLL) r.reply.writeLong(ret == 0 ? serial(c) : 0);
				else if (r.code == RequestCode.RFREADER_M1_SELECT) r.reply.writeInt(ret == 0 ? c.type + 1 : 0); // 1: S50, 2: S70
				else r.reply.writeInt(ret == 0 ? activation(c)[0] : 0); // the ATQA
				return true;
			}
			case RequestCode.RFREADER_M1_AUTH:
			case RequestCode.RFREADER_M1_READ:
			case RequestCode.RFREADER_M1_WRITE:
			case RequestCode.RFREADER_M1_BACKUP:
			case RequestCode.RFREADER_M1_RESTORE:
			case RequestCode.RFREADER_M1_INC:
			case RequestCode.RFREADER_M1_DEC:
				mifare(service, r, c);
				return true;
			case RequestCode.NFCRFREADER_OPEN_DEVICE:
				device(in);
				settings.put("NFC open", in.readInt());
				return ok(r);
			case RequestCode.FELICA_OPEN:
				device(in);
				settings.put("Felica open", in.readInt());
				return ok(r);
			case RequestCode.NFCRFREADER_CLOSE_DEVICE:
				settings.remove("NFC open");
				return ok(r);
			case RequestCode.FELICA_CLOSE:
				settings.remove("Felica open");
				return ok(r);
			case RequestCode.NFCRFREADER_POLL_CARD: {
				String dev = device(in);
				answer(service, r, 0x801, p -> {
					p.writeInt(c == null ? ERROR_TIMEOUT : 0);
					p.writeString(dev);
				});
				return true;
			}
			case RequestCode.NFCRFREADER_GET_UID:
				r.reply.writeInt(c == null ? ERROR_TIMEOUT : 0);
				if (c != null) r.reply.writeByteArray(c.uid);
				return true;
			case RequestCode.NFCRFREADER_TRANSPARENT: {
				device(in);
				byte[] cmd = in.createByteArray();
				int ret = c == null ? ERROR_TIMEOUT : c.chip == null ? ERROR_TYPE : 0;
				r.reply.writeInt(ret);
				if (ret == 0) r.reply.writeByteArray(c.chip.transmit(cmd));
				return true;
			}
			case RequestCode.NFCRFREADER_LED_CONTROL:
				device(in);
				settings.put("NFC led " + in.readInt(), in.readInt());
				return ok(r);
			case RequestCode.FELICA_SET_PARAM_CONFIG:
				device(in);
				settings.put("Felica param " + in.readInt(), in.readInt());
				return ok(r);
			case RequestCode.FELICA_COMMAND_SYNC:
			case RequestCode.FELICA_COMMAND_ASYNC: {
				String dev = device(in);
				in.readInt(); // the wait time
				byte[] resp = c == null || c.type != FELICA ? null : felica(c, in.createByteArray());
				answer(service, r, 0xA03, p -> {
					p.writeInt(resp == null ? ERROR_TIMEOUT : 0);
					p.writeByteArray(resp);
					if (r.handle != 0) p.writeString(dev);
				});
				return true;
			}
			default:
				return false;
		}
	}

	/**
	 * Search: the device name, then 0 and the poll mode; or, to activate too, the number of
	 * {card type, driver type} pairs, the pairs and the poll mode. The event goes to the
	 * listener's handle under both search event ids, so whichever kind of listener it is gets it.
	 */
	private void search(DeviceService service, DeviceService.Request r, Card c) {
		String dev = device(r.data);
		int pairs = r.data.readInt();
		int driver = -1;
		for (int i = 0; i < pairs; i++) {
			int cardType = r.data.readInt(), driverType = r.data.readInt();
			if (c != null && cardType == c.type && driver < 0) driver = driverType;
		}
		int found = driver;
		if (found >= 0) activate(c);
		for (int eventId : new int[]{0x301, 0x305}) {
			service.postEvent(r.packageName, eventId, r.handle, p -> {
				p.writeInt(c == null ? ERROR_TIMEOUT : 0);
				if (c == null) return;
				p.writeInt(c.type);
				p.writeString(dev);
				if (pairs == 0) return;
				p.writeInt(found < 0 ? ERROR_PROTOCOL : 0);
				p.writeInt(found < 0 ? c.type : found);
				p.writeByteArray(found < 0 ? null : activation(c));
			});
		}
	}

	/**
	 * Mifare: authentication (by sector or block, key A or B), then block reads, writes and
	 * value operations inside the authenticated sector.
	 */
	private void mifare(DeviceService service, DeviceService.Request r, Card c) {
		Parcel in = r.data;
		int kind = r.code == RequestCode.RFREADER_M1_AUTH ? in.readInt() : 2;
		int block = in.readInt();
		int ret = c == null ? ERROR_TIMEOUT : c.blocks.length == 0 ? ERROR_TYPE : 0;
		int sector = ret != 0 ? -1 : kind == 1 ? block : block < 128 ? block / 4 : 32 + (block - 128) / 16;
		if (ret == 0 && (block < 0 || trailer(sector) >= c.blocks.length)) ret = ERROR_PARAM;
		if (ret == 0 && r.code == RequestCode.RFREADER_M1_AUTH) {
			int keyType = in.readInt();
			byte[] key = in.createByteArray();
			byte[] t = c.blocks[trailer(sector)];
			int at = keyType == 1 ? 0 : 10;
			// A wrong key here only clears the authenticated sector and leaves the card active,
			// unlike a real Mifare Classic card, which drops out after a failed authentication and
			// must be selected again.
			c.authSector = keyType >= 1 && keyType <= 2 && Arrays.equals(key, Arrays.copyOfRange(t, at, at + 6)) ? sector : -1;
			ret = c.authSector < 0 ? ERROR_AUTH : 0;
		} else if (ret == 0 && sector != c.authSector) {
			ret = ERROR_NOTAUTH;
		} else if (ret == 0 && r.code == RequestCode.RFREADER_M1_WRITE) {
			byte[] data = in.createByteArray();
			if (data == null || data.length != 16) ret = ERROR_PARAM;
			else c.blocks[block] = data.clone();
		} else if (ret == 0 && r.code == RequestCode.RFREADER_M1_RESTORE) {
			if (c.transfer == null) ret = ERROR_VALUE;
			else c.blocks[block] = c.transfer.clone();
		} else if (ret == 0 && r.code != RequestCode.RFREADER_M1_READ) {
			byte[] b = c.blocks[block];
			int value = value(b);
			if (value(Arrays.copyOfRange(b, 8, 16)) != value || ~value(Arrays.copyOfRange(b, 4, 8)) != value) {
				ret = ERROR_VALUE;
			} else {
				int by = r.code == RequestCode.RFREADER_M1_INC ? in.readInt()
						: r.code == RequestCode.RFREADER_M1_DEC ? -in.readInt() : 0;
				c.transfer = b.clone();
				for (int i = 0; i < 12; i++) c.transfer[i] = (byte) (((i / 4 == 1 ? ~0 : 0) ^ (value + by)) >> (8 * (i % 4)));
			}
		}
		int result = ret;
		// A read of a sector trailer returns key A as stored, unlike a real Mifare Classic card,
		// which always reads key A back as zeros.
		byte[] read = ret == 0 && r.code == RequestCode.RFREADER_M1_READ ? c.blocks[block].clone() : null;
		answer(service, r, 0, p -> {
			p.writeInt(result);
			if (read != null) p.writeByteArray(read);
		});
	}

	/**
	 * A Felica card's answer: to Polling its IDm and PMm, to Request Response (for its own IDm)
	 * its mode; no answer otherwise.
	 */
	private static byte[] felica(Card c, byte[] cmd) {
		// Any Polling gets an answer here, whatever its system code, unlike a real Felica card,
		// which stays silent to a system code it does not hold.
		if (cmd != null && cmd.length >= 6 && cmd[1] == 0x00) {
			return concat(new byte[]{18, 0x01}, c.uid, PMM);
		}
		if (cmd != null && cmd.length >= 10 && cmd[1] == 0x04 && Arrays.equals(Arrays.copyOfRange(cmd, 2, 10), c.uid)) {
			return concat(new byte[]{11, 0x05}, c.uid, new byte[]{0});
		}
		return null;
	}

	/**
	 * What activation answers: ATQA, the UID with its check byte, and SAK.
	 */
	private static byte[] activation(Card c) {
		byte bcc = 0;
		for (int i = 0; i < 4; i++) bcc ^= c.uid[i];
		return concat(new byte[]{(byte) (c.type == S70 ? 0x02 : 0x04), 0}, Arrays.copyOf(c.uid, 4),
				new byte[]{bcc, (byte) (c.type == S50 ? 0x08 : c.type == S70 ? 0x18 : 0x20)});
	}

	/**
	 * Selects the card afresh: active, with no sector authenticated.
	 */
	private static void activate(Card c) {
		c.active = true;
		c.authSector = -1;
	}

	private void answer(DeviceService service, DeviceService.Request r, int eventId, Consumer<Parcel> payload) {
		if (r.handle == 0) payload.accept(r.reply);
		else service.postEvent(r.packageName, eventId, r.handle, payload);
	}

	private static boolean ok(DeviceService.Request r) {
		r.reply.writeInt(0);
		return true;
	}

	private static String device(Parcel in) {
		return StringUtil.fromGBK(in.createByteArray());
	}

	private static int trailer(int sector) {
		return sector < 32 ? sector * 4 + 3 : 128 + (sector - 32) * 16 + 15;
	}

	/** a little-endian int from the first four bytes */
	private static int value(byte[] b) {
		return (b[0] & 0xFF) | (b[1] & 0xFF) << 8 | (b[2] & 0xFF) << 16 | (b[3] & 0xFF) << 24;
	}

	private static long serial(Card c) {
		return Integer.reverseBytes(value(c.uid)) & 0xFFFFFFFFL;
	}

	private static byte[] concat(byte[]... parts) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] part : parts) out.write(part, 0, part.length);
		return out.toByteArray();
	}
}
