package com.landicorp.android.eptapi.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeWriter;
import com.landicorp.android.eptapi.Terminal;
import com.landicorp.android.eptapi.device.Printer.Alignment;
import com.landicorp.android.eptapi.device.Printer.Format;
import com.landicorp.android.eptapi.service.RequestCode;
import com.landicorp.android.eptapi.utils.BmpUtil;
import com.landicorp.android.eptapi.utils.BytesBuffer;
import com.landicorp.android.eptapi.utils.OdCode;
import com.landicorp.android.eptapi.utils.QrCode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import terminal.DeviceService;
import terminal.PrinterDevice;

@RunWith(RobolectricTestRunner.class)
public class PrinterTest {
	/** a print whose doPrint is the given step; it keeps the end state */
	static class Print extends Printer.Progress {
		private final Printer.Step body;
		/**
		 * -1 means no end state yet; the tests wait until it turns non-negative.
		 */
		volatile int finished = -1;
		/**
		 * -1 until onFlushError reports a state.
		 */
		volatile int flushError = -1;

		Print(Printer.Step body) {
			this.body = body;
		}

		@Override
		public void doPrint(Printer printer) throws Exception {
			body.doPrint(printer);
		}

		@Override
		public void onFinish(int state) {
			finished = state;
		}

		@Override
		protected void onFlushError(int state) {
			flushError = state;
		}
	}

	@Test
	public void startPrintsTextFormatsBarcodesImagesAndPaperMoves() throws Exception {
		DeviceService service = Terminal.start();
		PrinterDevice device = service.device(PrinterDevice.class);
		// One 60-dot QR BMP feeds both the path and the stream overloads of printImage.
		File qr = File.createTempFile("code", ".bmp");
		assertTrue(new QrCode("123").convertToImage(qr.getPath(), 60));
		// One bit per row: row i has bit i set, so pixel (i, i) is black. For example, row 0 is 1
		// and row 7 is 128; the check below relies on this.
		byte[] diagonal = { 1, 2, 4, 8, 16, 32, 64, (byte) 128 };
		Print print = new Print(p -> {
			p.setFormat(Format.asc(Format.ASC_DOT24x12, Format.ASC_SC1x2));
			p.setStyle(Format.hz(Format.HZ_DOT24x24));
			p.setPrintFormat(1, 2);
			p.setGray(3);
			p.setScaleMode(Printer.ScaleMode.BASE16X8);
			p.setSpeedMode(Printer.SpeedMode.FASTMODE);
			p.setAutoTrunc(true);
			p.printText("Shop: ");
			p.startUnderline();
			p.printText("DEMO");
			p.endUnderline();
			p.println(" 商店");
			p.printText(Alignment.CENTER, "Total");
			p.println(48, "1.00");
			p.printMixText(Format.asc(Format.ASC_SC2x2), "BIG\n");
			p.printMixStyleLine(0, Alignment.RIGHT, Format.hz(Format.HZ_SC2x2), "谢谢");
			p.printBarCode("123456");
			p.printBarCode(Alignment.CENTER, "7890");
			p.printImage(10, 8, 8, diagonal);
			p.printImage(10, 8, 16, diagonal); // too little data for 16 rows: dropped
			p.printImage(0, qr.getPath());
			p.printImage(Alignment.RIGHT, new FileInputStream(qr));
			p.feedLine(2);
			p.feedPix(-8);
			p.setPageSpace(40);
			p.feedToNextMark();
			p.feedToPrevMark();
			p.cutPaper();
			p.autoCutPaper();
		});
		print.start();
		Terminal.idle();
		assertEquals(Printer.ERROR_NONE, print.finished);
		// Image 0 is the diagonal and image 1 is the QR printed from its path, so w is the QR
		// width as printed.
		int w = device.images.get(1).width;
		// The paper log in print order. Right alignment puts the image at 384 - w, 384 being the
		// paper width in dots.
		assertEquals(Arrays.asList("(format [4, 4, 0, 0, -1, -1, 0])", "(style [0, 0, 2, 0, -1, -1, 0])",
				"(print format 1 = 2)", "(gray 3)", "(scale mode 1)", "(speed 1)", "(auto trunc 1)",
				"Shop: <u>DEMO</u> 商店", "[center] Total", "[offset 48] 1.00", "{[0, 5, 0, 0, -1, -1, 0]}BIG",
				"[offset 0 right [0, 0, 0, 5, -1, -1, 0]] 谢谢", "[barcode width -1 height -1 column -1 line -1] 123456",
				"[barcode center width -1 height -1] 7890", "[image 8x8 at 10]", "[image " + w + "x" + w + " at 0]",
				"[image " + w + "x" + w + " at " + (384 - w) + "]", "(feed 2 lines)", "(feed back 8 dots)",
				"(page space 40)", "(feed to next mark)", "(feed back to previous mark)", "(cut)", "(auto cut)"),
				device.paper);
		for (int i = 0; i < 8; ++i) assertTrue(device.images.get(0).black(i, i) && !device.images.get(0).black(7 - i, i));
		// Both QR copies still decode, at offset 0 and at the right edge.
		assertEquals(Arrays.asList("0: 123", (384 - w) + ": 123"), read(device.images.subList(1, 3)));
		assertTrue(service.received.contains(RequestCode.PRINTER_START_PRINT));
		qr.delete();
	}

	@Test
	public void flushSendsWhatIsWrittenAndReportsAnErrorStatus() throws Exception {
		DeviceService service = Terminal.start();
		PrinterDevice device = service.device(PrinterDevice.class);
		// The first flush succeeds with paper present. The second returns false with the paper
		// out, and "lost" never reaches the paper.
		boolean[] flushed = new boolean[2];
		Print print = new Print(null) {
			@Override
			public void doPrint(Printer p) throws Exception {
				p.println("first");
				flushed[0] = flush(p);
				device.paperOut = true; // the paper runs out
				p.println("lost");
				flushed[1] = flush(p);
				p.println("after");
			}
		};
		// In flush mode the flush blocks the print thread, so this loop has to drive the service
		// and call resume().
		print.start(true);
		// At most 500 rounds of 10 ms.
		for (int i = 0; i < 500 && print.finished < 0; ++i) {
			Terminal.idle();
			// resume() ends the waiting flush, and the print goes on to "after".
			if (print.flushError >= 0) { // the paper is put back
				device.paperOut = false;
				print.resume();
			}
			Thread.sleep(10);
		}
		assertEquals(Printer.ERROR_PAPERENDED, print.flushError);
		assertTrue(flushed[0]);
		assertFalse(flushed[1]);
		assertEquals(Printer.ERROR_NONE, print.finished);
		assertEquals(Arrays.asList("first", "after"), device.paper);
		assertTrue(service.received.contains(RequestCode.PRINTER_GET_STATUS));
	}

	@Test
	public void aResumeFromTheErrorCallbackItselfEndsTheWait() throws Exception {
		PrinterDevice device = Terminal.start().device(PrinterDevice.class);
		List<Boolean> flushed = Collections.synchronizedList(new ArrayList<>());
		Print print = new Print(null) {
			@Override
			public void doPrint(Printer p) throws Exception {
				device.paperOut = true;
				p.println("lost");
				flushed.add(flush(p));
				device.paperOut = false;
				p.println("printed");
			}

			@Override
			protected void onFlushError(int state) {
				resume(); // the paper is put back at once
			}
		};
		// Callbacks run on the IPC thread, so onFlushError can call resume() while a flush is
		// waiting.
		print.setCallbackRunOnIPCThread();
		print.start(); // the flush waits on this thread
		waitFor(() -> print.finished >= 0);
		// Reset so that the second wait sees the end of the second run, not the first.
		print.finished = -1;
		print.start(true); // the flush waits in the print thread
		waitFor(() -> print.finished >= 0);
		// Both flushes return false even though resume() came from inside the callback. "lost" is
		// dropped both times.
		assertEquals(Arrays.asList(false, false), flushed);
		assertEquals(Arrays.asList("printed", "printed"), device.paper);
	}

	@Test
	public void aFlushModeStartAbortsThePrintStillWaitingAndPrints() throws Exception {
		PrinterDevice device = Terminal.start().device(PrinterDevice.class);
		int[] runs = new int[1];
		Print print = new Print(null) {
			@Override
			public void doPrint(Printer p) throws Exception {
				p.println("run " + ++runs[0]);
				if (runs[0] == 1) {
					device.paperOut = true;
					flush(p); // waits for resume() or abort()
				}
			}
		};
		print.start(true);
		// Waits until the first run is blocked inside flush().
		waitFor(() -> print.flushError >= 0);
		device.paperOut = false;
		// Starting again while run 1 waits aborts it, so only "run 2" is printed.
		print.start(true);
		waitFor(() -> print.finished >= 0);
		assertEquals(Arrays.asList("run 2"), device.paper);
	}

	@Test
	public void executeSendsTheCacheInChunksAndAFlushModePrintFollows() throws Exception {
		DeviceService service = Terminal.start();
		PrinterDevice device = service.device(PrinterDevice.class);
		Print cached = new Print(p -> {
			p.println("receipt");
			// A 384-dot row is 48 bytes, so 6000 rows need 48 × 6000 = 288000 = 384 × 750 bytes.
			p.printImage(0, 384, 6000, new byte[384 * 750]);
			p.printImage(0, 384, 6000, new byte[384 * 750]);
		});
		cached.execute();
		Terminal.idle();
		assertEquals(Printer.ERROR_NONE, cached.finished);
		// The text and the two large images go to the service as three cache-print requests.
		assertEquals(3, Collections.frequency(service.received, RequestCode.PRINTER_CACHE_PRINT));
		assertEquals(Arrays.asList("receipt", "[image 384x6000 at 0]", "[image 384x6000 at 0]"), device.paper);
		// a flush-mode print on the same printer after execute() prints, not into the cache
		Print after = new Print(p -> p.println("after the cache"));
		after.start(true);
		waitFor(() -> after.finished >= 0);
		// Index 3 is the entry right after the three cached ones.
		assertEquals("after the cache", device.paper.get(3));
	}

	@Test
	public void printQrCodeCentredOrAtAPosition() throws Exception {
		PrinterDevice device = Terminal.start().device(PrinterDevice.class);
		Print print = new Print(p -> {
			p.printQrCode(Alignment.CENTER, new QrCode("付款 https://pay.example/1"), 120);
			p.printQrCode(8, new QrCode("A1"), 60);
			p.printQrCode(8, new QrCode(""), 60); // no code: nothing printed
		});
		print.start();
		Terminal.idle();
		// For example, a 120-dot-wide image would be centred at (384 - 120) / 2 = 132.
		int centred = (384 - device.images.get(0).width) / 2;
		assertEquals(Arrays.asList(centred + ": 付款 https://pay.example/1", "8: A1"), read(device.images));
	}

	@Test
	public void printBarCodeDrawnLocally() throws Exception {
		PrinterDevice device = Terminal.start().device(PrinterDevice.class);
		Print print = new Print(p -> {
			p.printBarCode(Alignment.RIGHT, new OdCode("DEMO-0042"), 2, 320, 80);
			p.printBarCode(16, new OdCode("123456"), 3, 240, 60);
			p.printBarCode(16, new OdCode("条码"), 2, 300, 60); // not Code 128 text: nothing printed
		});
		print.start();
		Terminal.idle();
		// Right alignment of a 320-dot barcode on 384 dots gives offset 64. The second barcode
		// keeps its given offset, 16.
		assertEquals(Arrays.asList("64: DEMO-0042", "16: 123456"), read(device.images));
		// The barcode keeps the height it was asked for.
		assertEquals(80, device.images.get(0).height);
	}

	@Test
	public void printMonochromeBmpFromAPathOrConvertedBytes() throws Exception {
		PrinterDevice device = Terminal.start().device(PrinterDevice.class);
		File mono = File.createTempFile("mono", ".bmp");
		assertTrue(new QrCode("mono").convertToImage(mono.getPath(), 60));
		BitMatrix code = new QRCodeWriter().encode("colour", BarcodeFormat.QR_CODE, 60, 60);
		int[] argb = new int[60 * 60];
		// Dark modules on a light background in non-grey colours, so the conversion to one bit per
		// pixel is what gets tested.
		for (int i = 0; i < argb.length; ++i) argb[i] = code.get(i % 60, i / 60) ? 0xFF203080 : 0xFFFFE080;
		BytesBuffer colour = new BytesBuffer();
		assertEquals(0, BmpUtil.convertPixel2RGB(argb, 60, 60, colour));
		Print print = new Print(p -> {
			p.printMonochromeBmp(0, mono.getPath());
			p.printMonochromeBmp(10, Printer.Factor.BMP2X2, colour.getData());
			p.printImageNew(Alignment.CENTER, colour.getData());
			p.printMonochromeBmp(0, new byte[] { 'B', 'M' }); // not a BMP: nothing printed
			// Also not a BMP, so nothing is printed; the paper shows only three entries.
			p.printImageNew(Alignment.CENTER, new byte[] { 'B', 'M' });
		});
		print.start();
		Terminal.idle();
		// BMP2X2 doubles 60x60 to 120x120. The centred 60-dot image sits at (384 - 60) / 2 = 162.
		assertEquals(Arrays.asList("[bmp 60x60 at 0]", "[bmp 120x120 at 10]", "[image 60x60 at 162]"), device.paper);
		assertEquals(Arrays.asList("0: mono", "10: colour", "162: colour"), read(device.images));
		mono.delete();
	}

	@Test
	public void statusFactsAndAPrintWithoutPaper() throws Exception {
		PrinterDevice device = Terminal.start().device(PrinterDevice.class);
		device.width = 576;
		device.blackMark = true;
		device.cutter = true;
		Printer printer = Printer.getInstance("com.example.facts");
		assertEquals(576, printer.getValidWidth());
		assertTrue(printer.isSupportBM());
		assertFalse(printer.isSupportBack());
		assertTrue(printer.isSupportCutter());
		assertEquals(Printer.ERROR_NONE, printer.getStatus());
		device.paperOut = true;
		assertEquals(Printer.ERROR_PAPERENDED, printer.getStatus());
		assertEquals("缺纸，不能打印", Printer.getErrorDescription(Printer.ERROR_PAPERENDED));
		// A code with no description comes back as its hex text: 0xab gives "ab".
		assertEquals("ab", Printer.getErrorDescription(0xab));
		Print print = new Print(p -> p.println("no paper"));
		print.start();
		Terminal.idle();
		// A print started with no paper finishes with ERROR_PAPERENDED and prints nothing.
		assertEquals(Printer.ERROR_PAPERENDED, print.finished);
		assertTrue(device.paper.isEmpty());
		try {
			// Printer calls outside Progress.doPrint throw OnlySupportProgressException.
			Printer.getInstance().println("outside a print");
			fail();
		} catch (OnlySupportProgressException expected) {
		}
	}

	static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Waits at most 500 × 10 ms, about 5 s, then fails if the condition still does not hold.
		for (int i = 0; i < 500 && !done.getAsBoolean(); ++i) {
			Terminal.idle();
			Thread.sleep(10);
		}
		assertTrue(done.getAsBoolean());
	}

	/** reads the printed codes back, as a scanner would: "offset: text" each */
	static List<String> read(List<PrinterDevice.Image> images) throws Exception {
		List<String> codes = new ArrayList<>();
		for (PrinterDevice.Image image : images) {
			int[] argb = new int[image.width * image.height];
			for (int i = 0; i < argb.length; ++i) argb[i] = image.black(i % image.width, i / image.width) ? 0xFF000000 : 0xFFFFFFFF;
			// MultiFormatReader.decode throws if an image holds no readable code, so a missing or
			// damaged code fails the test.
			codes.add(image.offset + ": " + new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
					new RGBLuminanceSource(image.width, image.height, argb)))).getText());
		}
		return codes;
	}
}
