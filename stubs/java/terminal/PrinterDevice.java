package terminal;

import android.os.Parcel;

import com.landicorp.android.eptapi.device.Printer;
import com.landicorp.android.eptapi.service.RequestCode;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * STAND-IN for the terminal's thermal printer, as the device service drives it. It reads the
 * command stream as Printer writes it (0x101 at once, 0x103 in chunks: begin, continue, end),
 * keeps what came out on the paper, answers the status (0x102) and the printer's facts (0x104),
 * and ends a print with event 0x201 carrying the end status, or the out-of-paper status when the
 * run has taken the paper out (then nothing is printed).
 */
public class PrinterDevice implements DeviceService.Device {
	private static final int EVENT_PRINT = 0x201;
	private static final int CMD_BEGIN = 0x0B, CMD_END = 0x0E;
	private static final int FACT_BACK = 0x1100, FACT_WIDTH = 0x1200, FACT_BM = 0x1300, FACT_CUTTER = 0x1400;
	private static final int VALID = 0x5400, INVALID = 0x5401;
	private static final Charset GB18030 = Charset.forName("GB18030");
	private static final String[] ALIGN = { "left", "center", "right" };

	/** what came out, in order: text lines, images, paper moves and the settings given */
	public final List<String> paper = new ArrayList<>();
	/** the images printed, with their dots */
	public final List<Image> images = new ArrayList<>();
	public boolean paperOut;
	public int width = 384;
	public boolean blackMark, back, cutter;
	private final StringBuilder line = new StringBuilder();

	/**
	 * An image as it came out: {@code offset} dots from the left edge.
	 */
	public static final class Image {
		public final int offset, width, height;
		private final boolean[] dots;

		Image(int offset, int width, int height) {
			this.offset = offset;
			this.width = width;
			this.height = height;
			dots = new boolean[width * height];
		}

		public boolean black(int x, int y) {
			return dots[y * width + x];
		}
	}

	@Override
	public synchronized boolean onRequest(DeviceService service, DeviceService.Request r) {
		switch (r.code) {
			case RequestCode.PRINTER_START_PRINT: {
				r.data.readInt(); // the mode
				int end = print(r.data);
				if (r.handle != 0) post(service, r, end); // a flush sends no listener: no end yet
				return true;
			}
			case RequestCode.PRINTER_CACHE_PRINT: {
				int cmd = r.data.readInt();
				if (cmd == CMD_END) {
					post(service, r, paperOut ? Printer.ERROR_PAPERENDED : endLine());
					return true;
				}
				if (cmd == CMD_BEGIN) r.data.readInt(); // the mode
				if (!paperOut) steps(r.data);
				r.reply.writeInt(0);
				return true;
			}
			case RequestCode.PRINTER_GET_STATUS:
				r.reply.writeInt(paperOut ? Printer.ERROR_PAPERENDED : Printer.ERROR_NONE);
				return true;
			case RequestCode.PRINTER_GET_FORMAT: {
				int type = r.data.readInt();
				boolean fact = type == FACT_BACK ? back : type == FACT_BM ? blackMark : cutter;
				r.reply.writeInt(type >= FACT_BACK && type <= FACT_CUTTER ? 0 : -1);
				r.reply.writeInt(type == FACT_WIDTH ? width : fact ? VALID : INVALID);
				return true;
			}
			default:
				return false;
		}
	}

	private void post(DeviceService service, DeviceService.Request r, int end) {
		service.postEvent(r.packageName, EVENT_PRINT, r.handle, p -> p.writeInt(end));
	}

	/**
	 * @return the status the print ends with
	 */
	private int print(Parcel data) {
		if (paperOut) return Printer.ERROR_PAPERENDED;
		steps(data);
		return endLine();
	}

	private void steps(Parcel p) {
		while (p.dataAvail() > 0) {
			int id = p.readInt();
			switch (id) {
				case 1: set("format " + Arrays.toString(p.createByteArray())); break;
				case 2: text(p.createByteArray()); break;
				case 3: text(p.createByteArray()); endLine(); break;
				case 4: { int offset = p.readInt(); out("[offset " + offset + "] " + decode(p.createByteArray())); break; }
				case 5: line.append("{" + Arrays.toString(p.createByteArray()) + "}"); text(p.createByteArray()); break;
				case 6: out("[barcode width " + p.readInt() + " height " + p.readInt() + " column " + p.readInt() + " line " + p.readInt() + "] " + decode(p.createByteArray())); break;
				case 7: image(p.readInt(), p.readInt(), p.readInt(), p.createByteArray()); break;
				case 8: { boolean dots = p.readByte() == 0; boolean backward = p.readByte() == 0;
					out("(feed " + (backward ? "back " : "") + p.readInt() + (dots ? " dots)" : " lines)")); break; }
				case 9: set("gray " + p.readByte()); break;
				case 16: set("page space " + p.readInt()); break;
				case 17: set("auto trunc " + p.readByte()); break;
				case 18: set("lines allowed for lack " + p.readInt()); break;
				case 19: { String text = decode(p.createByteArray()); out("[" + ALIGN[p.readInt()] + "] " + text); break; }
				case 20: { String align = ALIGN[p.readInt()]; String code = decode(p.createByteArray());
					out("[barcode " + align + " width " + p.readInt() + " height " + p.readInt() + "] " + code); break; }
				case 21: set("scale mode " + p.readByte()); break;
				case 22: set("text line adjustment " + p.readByte()); break;
				case 23: out(p.readInt() == 0 ? "(feed to next mark)" : "(feed back to previous mark)"); break;
				case 24: set("speed " + p.readByte()); break;
				case 25: set("print format " + p.readInt() + " = " + p.readInt()); break;
				case 26: bmp(p.readInt(), p.readInt(), p.readInt(), p.createByteArray()); break;
				case 27: { String style = Arrays.toString(p.createByteArray()); int offset = p.readInt();
					out("[offset " + offset + " " + ALIGN[p.readInt()] + " " + style + "] " + decode(p.createByteArray())); break; }
				case 28: set("style " + Arrays.toString(p.createByteArray())); break;
				case 32: out("(cut)"); break;
				case 33: out("(auto cut)"); break;
				default: throw new IllegalArgumentException("unknown print step " + id);
			}
		}
	}

	/** text goes on the current line; a line feed ends it, 0x07 and 0x08 start and end underlining */
	private void text(byte[] data) {
		String[] parts = decode(data).replace("\u0007", "<u>").replace("\u0008", "</u>").split("\n", -1);
		for (int i = 0; i < parts.length; ++i) {
			if (i > 0) endLine();
			line.append(parts[i]);
		}
	}

	private static String decode(byte[] text) {
		return new String(text, GB18030);
	}

	private int endLine() {
		if (line.length() > 0) paper.add(line.toString());
		line.setLength(0);
		return Printer.ERROR_PRNEND;
	}

	/** a whole line, an image or a paper move: it follows what is on the current line */
	private void out(String entry) {
		endLine();
		paper.add(entry);
	}

	/** a setting: on the current line when text is pending there, else on its own */
	private void set(String entry) {
		if (line.length() > 0) line.append("(" + entry + ")");
		else paper.add("(" + entry + ")");
	}

	/** column bytes in 8-row bands, the top row in bit 0 */
	private void image(int offset, int w, int h, byte[] bands) {
		Image image = new Image(offset, w, h);
		for (int y = 0; y < h; ++y) {
			for (int x = 0; x < w; ++x) image.dots[y * w + x] = (bands[y / 8 * w + x] >> (y % 8) & 1) != 0;
		}
		add("image", image);
	}

	/** a 1-bit BMP (its bytes, or with {@code type} 1 its path), enlarged {@code factor} times */
	private void bmp(int offset, int type, int factor, byte[] data) {
		try {
			if (type == 1) data = Files.readAllBytes(Paths.get(decode(data)));
		} catch (IOException e) {
			out("[bmp unreadable] " + e.getMessage());
			return;
		}
		if (data.length < 62 || data[0] != 'B' || data[1] != 'M' || le(data, 28, 2) != 1) {
			out("[bmp unreadable] not a 1-bit BMP");
			return;
		}
		int pixels = le(data, 10, 4), w = le(data, 18, 4), h = le(data, 22, 4);
		int palette = 14 + le(data, 14, 4);
		boolean zeroBlack = (data[palette] & 0xFF) + (data[palette + 1] & 0xFF) + (data[palette + 2] & 0xFF) < 384;
		int stride = (w + 31) / 32 * 4;
		Image image = new Image(offset, w * factor, Math.abs(h) * factor);
		for (int y = 0; y < image.height; ++y) {
			int row = pixels + (h > 0 ? h - 1 - y / factor : y / factor) * stride;
			for (int x = 0; x < image.width; ++x) {
				int bit = data[row + x / factor / 8] >> (7 - x / factor % 8) & 1;
				image.dots[y * image.width + x] = (bit == 1) != zeroBlack;
			}
		}
		add("bmp", image);
	}

	private void add(String kind, Image image) {
		images.add(image);
		out("[" + kind + " " + image.width + "x" + image.height + " at " + image.offset + "]");
	}

	private static int le(byte[] data, int offset, int size) {
		int value = 0;
		for (int i = size - 1; i >= 0; --i) value = value << 8 | (data[offset + i] & 0xFF);
		return value;
	}
}
