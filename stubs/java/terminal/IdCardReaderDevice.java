package terminal;

import android.os.Parcel;

import com.landicorp.android.eptapi.device.IDCardReader;
import com.landicorp.android.eptapi.service.RequestCode;
import com.landicorp.android.eptapi.utils.StringUtil;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * STAND-IN for the terminal's ID-card reader (the SAMV module that reads second-generation ID
 * cards).
 * <p>
 * The run places a {@link Card} on the reader. The reader gives its record as: the text's and the
 * photo's lengths (two bytes each, most significant byte first), the holder's text in UTF-16LE in
 * fixed-width fields padded with spaces, the photo, then the fingerprint's length and the
 * fingerprint when the card has one. A card keeps its photo as its width and height (a byte each)
 * and a grey byte a pixel, rows from the top; 0x70D turns that into a 24-bit BMP. With no card on
 * the reader, search, read, select and status give the reader's error.
 * <p>
 * A search's result stays pending until the main looper runs; a stop search ends it with no
 * result. The module is always ready, so reset and cold reset succeed, and it keeps no read
 * buffer (each read reads the card on the reader), so do final has nothing to clear.
 */
public class IdCardReaderDevice implements DeviceService.Device {
	/** the text's fields in characters: name, sex, nation, birthday, address, number, issuer, dates */
	private static final int[] WIDTHS = {15, 1, 2, 8, 35, 18, 15, 8, 8};
	/** the text's length on a card, in characters */
	private static final int TEXT_CHARS = 128;

	/**
	 * An ID card: its holder's fields, its photo and, on some cards, a fingerprint.
	 */
	public static class Card {
		private final byte[] photo;
		private final String[] fields;
		/** null for a card without one */
		public byte[] fingerprint;
		/** the card's serial number, that select gives */
		public byte[] uid;

		/**
		 * @param fields name, sex code ("1"), nation code ("01"), birthday, address, number, issuer,
		 *               sign date and expiry date, as printed on the card
		 */
		public Card(byte[] photo, String... fields) {
			this.photo = photo;
			this.fields = fields;
		}
	}

	/** the card on the reader, null for none */
	public Card card;
	/** the module's hardware information */
	public byte[] version = StringUtil.getGBK("05.01-20240301-0001-SAMV");
	/** the module's security-algorithm control data */
	public byte[] controlData = {0x01, 0x00, 0x20, 0x24};

	@Override
	public boolean onRequest(DeviceService service, DeviceService.Request r) {
		if (r.code < RequestCode.IDCARD_SEARCHCARD || r.code > RequestCode.IDCARD_CONVERT_IMAGE) return false;
		String deviceName = StringUtil.fromGBK(r.data.createByteArray());
		Parcel reply = r.reply;
		switch (r.code) {
			case RequestCode.IDCARD_SEARCHCARD: {
				// The card is taken as the search starts, so one placed on the reader afterwards
				// is not found, unlike the real reader, which keeps searching until its timeout.
				byte[] record = card == null ? null : record(card);
				service.postEvent(this, 0, r.packageName, r.code, r.handle, event -> {
					event.writeString(deviceName);
					if (record == null) {
						event.writeInt(IDCardReader.OnSearchListener.ERROR_TIMEOUT);
					} else {
						event.writeInt(IDCardReader.ERROR_NONE);
						event.writeByteArray(record);
					}
				});
				reply.writeInt(0);
				return true;
			}
			case RequestCode.IDCARD_STOPSEARCH:
				service.cancelEvents(this);
				reply.writeInt(IDCardReader.ERROR_NONE);
				return true;
			case RequestCode.IDCARD_READ_FIX_MESSAGE:
				answer(reply, card == null ? null : record(card));
				return true;
			case RequestCode.IDCARD_SELECT_CARD:
				answer(reply, card == null ? null : card.uid);
				return true;
			case RequestCode.IDCARD_CHECK_STATUS:
				reply.writeInt(card == null ? IDCardReader.ERROR_FAIL : IDCardReader.ERROR_NONE);
				return true;
			case RequestCode.IDCARD_GET_CTL_VERSION:
				answer(reply, version);
				return true;
			case RequestCode.IDCARD_READ_CTL_DATA:
				answer(reply, controlData);
				return true;
			case RequestCode.IDCARD_CONVERT_IMAGE:
				answer(reply, bmp(r.data.createByteArray()));
				return true;
			case RequestCode.IDCARD_RESET:
			case RequestCode.IDCARD_COLD_RESET:
			case RequestCode.IDCARD_DOFINAL:
				reply.writeInt(IDCardReader.ERROR_NONE);
				return true;
			default:
				return false;
		}
	}

	/**
	 * Answers 0 and the bytes, or the reader's failure when there are none.
	 */
	private static void answer(Parcel reply, byte[] bytes) {
		if (bytes == null) {
			reply.writeInt(IDCardReader.ERROR_FAIL);
		} else {
			reply.writeInt(IDCardReader.ERROR_NONE);
			reply.writeByteArray(bytes);
		}
	}

	private static byte[] record(Card card) {
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < WIDTHS.length; i++) {
			text.append(String.format("%-" + WIDTHS[i] + "." + WIDTHS[i] + "s", card.fields[i]));
		}
		byte[] textBytes = String.format("%-" + TEXT_CHARS + "s", text).getBytes(StandardCharsets.UTF_16LE);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		writeLength(out, textBytes.length);
		writeLength(out, card.photo.length);
		out.write(textBytes, 0, textBytes.length);
		out.write(card.photo, 0, card.photo.length);
		if (card.fingerprint != null) {
			writeLength(out, card.fingerprint.length);
			out.write(card.fingerprint, 0, card.fingerprint.length);
		}
		return out.toByteArray();
	}

	/**
	 * Writes a length in two bytes, most significant first.
	 */
	private static void writeLength(ByteArrayOutputStream out, int length) {
		out.write(length >> 8);
		out.write(length);
	}

	/**
	 * @return the card's photo as a 24-bit BMP, null when the bytes are not a card's photo
	 */
	private static byte[] bmp(byte[] photo) {
		int width = photo == null || photo.length < 2 ? 0 : photo[0] & 0xFF;
		int height = width == 0 ? 0 : photo[1] & 0xFF;
		if (height == 0 || photo.length != 2 + width * height) return null;
		int row = (width * 3 + 3) & ~3;
		ByteBuffer bmp = ByteBuffer.allocate(54 + row * height).order(ByteOrder.LITTLE_ENDIAN);
		bmp.put((byte) 'B').put((byte) 'M').putInt(bmp.capacity()).putInt(0).putInt(54);
		bmp.putInt(40).putInt(width).putInt(height).putShort((short) 1).putShort((short) 24)
				.putInt(0).putInt(row * height).putInt(2835).putInt(2835).putInt(0).putInt(0);
		for (int y = height - 1; y >= 0; y--) {
			for (int x = 0; x < width; x++) {
				byte grey = photo[2 + y * width + x];
				bmp.put(grey).put(grey).put(grey);
			}
			bmp.position(bmp.position() + row - width * 3);
		}
		return bmp.array();
	}
}
