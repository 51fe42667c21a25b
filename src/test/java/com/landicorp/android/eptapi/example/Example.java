/*
 * Exercises the terminal API inside a Robolectric test. It starts the device service, loads the
 * simulated devices with cards, an ID card and scanner data, and calls the public API as an app
 * would. Each return code is printed next to the state the device objects recorded. The one test
 * method calls one helper per device area in a fixed order; helpers that need a device object
 * fetch it with service.device. Many results come from one long string expression, and Java
 * evaluates its operands left to right, so the calls in it run in the order written.
 */
package com.landicorp.android.eptapi.example;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.landicorp.android.eptapi.Terminal;
import com.landicorp.android.eptapi.card.At1604Driver;
import com.landicorp.android.eptapi.card.At1608Driver;
import com.landicorp.android.eptapi.card.At24CxxDriver;
import com.landicorp.android.eptapi.card.InsertCpuCardDriver;
import com.landicorp.android.eptapi.card.MifareDriver;
import com.landicorp.android.eptapi.card.PSamCard;
import com.landicorp.android.eptapi.card.RFCpuCardDriver;
import com.landicorp.android.eptapi.card.RFDriver;
import com.landicorp.android.eptapi.card.Sim4428Driver;
import com.landicorp.android.eptapi.card.data.ApduComm;
import com.landicorp.android.eptapi.card.data.ApduResp;
import com.landicorp.android.eptapi.device.FelicaReader;
import com.landicorp.android.eptapi.device.Fiscal;
import com.landicorp.android.eptapi.device.FlashLight;
import com.landicorp.android.eptapi.device.IDCardReader;
import com.landicorp.android.eptapi.device.InnerScanner;
import com.landicorp.android.eptapi.device.InsertCardReader;
import com.landicorp.android.eptapi.device.Modem;
import com.landicorp.android.eptapi.device.NFCRFCardReader;
import com.landicorp.android.eptapi.device.Printer;
import com.landicorp.android.eptapi.device.RFCardReader;
import com.landicorp.android.eptapi.emv.EMVL2;
import com.landicorp.android.eptapi.emv.data.AIDInfo;
import com.landicorp.android.eptapi.emv.data.CandidateAppInfo;
import com.landicorp.android.eptapi.emv.data.CardLogInfo;
import com.landicorp.android.eptapi.emv.data.CardTypeInfo;
import com.landicorp.android.eptapi.emv.data.PayPassRespData;
import com.landicorp.android.eptapi.emv.data.PublicKeyInfo;
import com.landicorp.android.eptapi.emv.data.StartAppData;
import com.landicorp.android.eptapi.emv.data.TerminalFixData;
import com.landicorp.android.eptapi.emv.data.TransData;
import com.landicorp.android.eptapi.pinpad.Pinpad;
import com.landicorp.android.eptapi.emv.Cards;
import com.landicorp.android.eptapi.emv.kernel.EMVEventHandler;
import com.landicorp.android.eptapi.emv.kernel.EMVKernel;
import com.landicorp.android.eptapi.emv.process.EMVL2Process;
import com.landicorp.android.eptapi.emv.process.data.CAPKey;
import com.landicorp.android.eptapi.emv.process.data.CVMData;
import com.landicorp.android.eptapi.emv.process.data.CandidateAIDInfo;
import com.landicorp.android.eptapi.emv.process.data.DisplayMessage;
import com.landicorp.android.eptapi.emv.process.data.FinalSelectData;
import com.landicorp.android.eptapi.emv.process.data.ICCLog;
import com.landicorp.android.eptapi.emv.process.data.RecordData;
import com.landicorp.android.eptapi.emv.process.data.StartEmvParameter;
import com.landicorp.android.eptapi.emv.process.data.TransactionData;
import com.landicorp.android.eptapi.emv.process.data.VerifyOfflinePinResult;
import com.landicorp.android.eptapi.exception.RequestException;
import com.landicorp.android.eptapi.service.ClientManager;
import com.landicorp.android.eptapi.service.MasterController;
import com.landicorp.android.eptapi.utils.BmpUtil;
import com.landicorp.android.eptapi.utils.BooleanBuffer;
import com.landicorp.android.eptapi.utils.BytesBuffer;
import com.landicorp.android.eptapi.utils.BytesUtil;
import com.landicorp.android.eptapi.utils.CustomConfigsUtil;
import com.landicorp.android.eptapi.utils.IMEUtil;
import com.landicorp.android.eptapi.utils.IntegerBuffer;
import com.landicorp.android.eptapi.utils.OdCode;
import com.landicorp.android.eptapi.utils.PacketUtil;
import com.landicorp.android.eptapi.utils.QrCode;
import com.landicorp.android.eptapi.utils.StringUtil;
import com.landicorp.android.eptapi.utils.SystemInfomation;

import com.landicorp.pinpad.KapId;
import com.landicorp.pinpad.PinpadInfo;
import com.landicorp.pinpad.TusnInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.imageio.ImageIO;

import terminal.ContactCards;
import terminal.ContactlessCards;
import terminal.DeviceService;
import terminal.EmvL2Kernel;
import terminal.EmvProcessKernel;
import terminal.IdCardReaderDevice;
import terminal.PrinterDevice;
import terminal.ScannerDevice;
import terminal.SystemDevices;

/**
 * What an app does with the library, run against the device service stand-in; it prints what
 * came back. Start it with {@code mvn -q test -Dtest=Example}.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
	/**
	 * Device service returned by Terminal.start; helpers fetch typed device objects from it with
	 * device(Class) and read the state those objects record, such as the printed paper, the
	 * light's on flag or the clock offset.
	 */
	private DeviceService service;

	@Test
	public void run() throws Exception {
		// Assigned before any helper runs, since each helper that touches a device object
		// dereferences this field.
		service = Terminal.start();
		System.out.println("login: app " + MasterController.getInstance().getDefaultAppName() + " connected");
		// The helpers run in this order; session logs out and back in, so only pinpadAndSystemInfo
		// runs after that fresh login.
		system();
		printer();
		emv();
		nativeLibrary();
		contactless();
		idCardScannerFiscal();
		emvProcess();
		contactCards();
		session();
		pinpadAndSystemInfo();
	}

	private void system() throws Exception {
		SystemDevices devices = service.device(SystemDevices.class);
		FlashLight light = FlashLight.getInstance();
		// The string is built left to right, so devices.lightOn is read after open and again after
		// close, and devices.brightness after setBrightness(80); each bracket shows the device
		// state right after the call before it.
		System.out.println("flash light: open " + light.open() + " (on: " + devices.lightOn + "), brightness "
				+ light.setBrightness(80) + " (" + devices.brightness + "), close " + light.close()
				+ " (on: " + devices.lightOn + ")");
		List<byte[]> packet = new ArrayList<byte[]>();
		// pack returns a status and adds the packed byte arrays to packet; the unpack below reads
		// only packet.get(0), so at least one entry must be there.
		int packed = PacketUtil.pack("<req><amount>100</amount></req>", packet);
		StringBuilder xml = new StringBuilder();
		// The unpacked text is appended to xml, which is printed after unpack's return code.
		int unpacked = PacketUtil.unpack(packet.get(0), "<resp/>", null, xml);
		System.out.println("packet: pack " + packed + " (" + packet.get(0).length + " bytes), unpack " + unpacked + ": " + xml);
		IMEUtil.useGoogleIME();
		// googleIME is read between the two switches, so the output shows the device flag after
		// each call.
		System.out.print("IME: google " + devices.googleIME);
		IMEUtil.useDefaultIME();
		System.out.println(", then default (google " + devices.googleIME + ")");
	}

	private void printer() throws Exception {
		PrinterDevice device = service.device(PrinterDevice.class);
		Printer printer = Printer.getInstance();
		// getStatus is called twice: once for the code itself and once to pass to
		// getErrorDescription for its text.
		System.out.println("printer: status " + printer.getStatus() + " (" + Printer.getErrorDescription(printer.getStatus())
				+ "), width " + printer.getValidWidth() + ", black mark " + printer.isSupportBM() + ", back "
				+ printer.isSupportBack() + ", cutter " + printer.isSupportCutter());
		// One slot per print job below holds its onFinish state; -1 marks a job whose onFinish has
		// not run, and the polling loop further down relies on that.
		final int[] end = { -1, -1, -1 };
		// One-element array so the anonymous job can hand flush's boolean back to this method.
		final boolean[] flushed = new boolean[1];
		int[] logo = new int[96 * 24]; // red and yellow squares
		// Builds a 96x24 ARGB image of 12x12 squares: x = i % 96 and y = i / 96, and the colour
		// depends on whether x/12 + y/12 is even. For i = 13 (x 13, y 0) the sum is 1, so the
		// pixel takes the second colour; for i = 1152 (x 0, y 12) the sum is also 1.
		for (int i = 0; i < logo.length; ++i) logo[i] = (i % 96 / 12 + i / 96 / 12) % 2 == 0 ? 0xFFE02020 : 0xFFFFE040;
		final BytesBuffer colourLogo = new BytesBuffer();
		// Converts the pixels to BMP bytes in colourLogo; those same bytes feed both the
		// monochrome and the colour image calls in the job.
		BmpUtil.convertPixel2RGB(logo, 96, 24, colourLogo);
		// The first job is started with start(); its onFinish stores the final state in end[0].
		new Printer.Progress() {
			public void doPrint(Printer p) throws Exception {
				p.setFormat(Printer.Format.asc(Printer.Format.ASC_DOT24x12, Printer.Format.ASC_SC1x2));
				p.printText(Printer.Alignment.CENTER, "DEMO SHOP 演示商店");
				p.setGray(3);
				p.printText("Item: ");
				p.startUnderline();
				p.printText("coffee");
				p.endUnderline();
				p.println(48, "12.50");
				p.printMixText(Printer.Format.asc(Printer.Format.ASC_SC2x2), "TOTAL 12.50\n");
				p.printBarCode(Printer.Alignment.CENTER, "20261212001");
				p.printQrCode(Printer.Alignment.CENTER, new QrCode("A1"), 60);
				p.printBarCode(Printer.Alignment.CENTER, new OdCode("ORDER-42"), 2, 300, 40);
				p.printMonochromeBmp(0, Printer.Factor.BMP2X2, colourLogo.getData());
				p.printImageNew(Printer.Alignment.RIGHT, colourLogo.getData());
				p.feedLine(2);
				p.cutPaper();
			}

			public void onFinish(int state) {
				end[0] = state;
			}
		}.start();
		// end[0] is read only in the summary print below, and stays -1 if onFinish has not run by
		// then.
		Terminal.idle();
		// Started with start(true) rather than start(); its onFinish writes end[1].
		new Printer.Progress() {
			public void doPrint(Printer p) throws Exception {
				p.println("flush mode: part 1");
				// flush is called in the middle of the job, between its two lines, and its result
				// is kept for the summary.
				flushed[0] = flush(p);
				p.println("flush mode: part 2");
			}

			public void onFinish(int state) {
				end[1] = state;
			}
		}.start(true);
		// Waits until end[1] leaves -1, for at most 500 rounds of idle plus a 10 ms sleep, so
		// about 5 s of sleeping; if onFinish never runs, the loop still ends and -1 is printed.
		for (int i = 0; i < 500 && end[1] < 0; ++i) {
			Terminal.idle();
			Thread.sleep(10);
		}
		// The third job is run through execute() instead of start, and its onFinish writes end[2].
		new Printer.Progress() {
			public void doPrint(Printer p) throws Exception {
				p.println("from the cache");
				p.feedPix(24);
			}

			public void onFinish(int state) {
				end[2] = state;
			}
		}.execute();
		Terminal.idle();
		System.out.println("printer: start -> onFinish(" + end[0] + "), start(true) flush " + flushed[0] + " -> onFinish("
				+ end[1] + "), execute -> onFinish(" + end[2] + "); the paper:");
		// device.paper holds the text lines the printer device object recorded, printed in order.
		for (String line : device.paper) System.out.println("  | " + line);
		System.out.println("printer: the small images (the QR code, the logo), every other dot:");
		// Renders each recorded image as text, two pixel rows per character. It samples every
		// second column and rows y and y + 2, stepping y by 4, and picks a full block when both
		// are black, an upper half block for the top only, a lower half block for the bottom only
		// and a space for neither. Images wider than 96 dots fail the loop test at once and print
		// nothing. The y + 2 < height test keeps the lower sample inside the image; for a height
		// of 24, y runs 0, 4, 8, 12, 16, 20.
		for (PrinterDevice.Image image : device.images) {
			for (int y = 0; image.width <= 96 && y + 2 < image.height; y += 4) {
				StringBuilder row = new StringBuilder("  |   ");
				for (int x = 0; x < image.width; x += 2) {
					row.append(image.black(x, y) ? (image.black(x, y + 2) ? '█' : '▀') : (image.black(x, y + 2) ? '▄' : ' '));
				}
				System.out.println(row);
			}
		}
	}

	private void emv() {
		EMVL2 emv = EMVL2.getInstance();
		TerminalFixData fix = new TerminalFixData();
		fix.setCountryCode(BytesUtil.hexString2Bytes("0156"));
		fix.setCurrencyCode(BytesUtil.hexString2Bytes("0156"));
		fix.setIfdSerialNumber("TERM0001");
		AIDInfo aid = new AIDInfo();
		aid.setAid(BytesUtil.hexString2Bytes("A000000333"));
		aid.setPartSelect(true);
		aid.setFloorLimit(10000);
		aid.setRfFloorLimit(10000);
		PublicKeyInfo key = new PublicKeyInfo();
		key.setRid(BytesUtil.hexString2Bytes("A000000333"));
		key.setIndex(1);
		key.setModulus(new byte[128]);
		key.setExponent(new byte[] {3});
		// The setup calls run in the order written: fix data, the AID list and getAidNum, then the
		// CA key and getCAPKeyNum, so each count is read right after the list it reports on was
		// set.
		System.out.println("EMV setup: fix data " + emv.initTerminalFixData(fix) + ", AIDs " + emv.setTermAIDList(Arrays.asList(aid)) + " (" + emv.getAidNum() + "), CA key "
				+ emv.setCAPKey(key) + " (" + emv.getCAPKeyNum() + "), device sn " + emv.getEMVDeviceSn(new StringBuffer()));
		// The card application is added after the terminal setup and before any transaction step
		// below.
		service.device(EmvL2Kernel.class).card.add(new EmvL2Kernel.CardApp("A000000333010101", "UnionPay", "6225880123456789", "301231", 50000));

		// Registered before cardHolderValidate runs with CVM_OFFLINE_PIN; the handler prints what
		// it was given and sets 0x9000, the ISO 7816 success status word, in the result object
		// instead of returning a value.
		emv.setVerifyOfflinePinHandler((flag, random, k, result) -> {
			System.out.println("  offline PIN asked: tries " + flag + ", random " + BytesUtil.bytes2HexString(random) + ", CA key " + k.getIndex());
			result.setSw1Sw2(0x9000);
		});
		// list is filled by startAppSelection and passed again to getProcOption; buffer is shared
		// by readAppData, cardHolderValidate, getData and getRecordData, so each print reads it
		// right after the call that filled it.
		List<CandidateAppInfo> list = new ArrayList<CandidateAppInfo>();
		BytesBuffer buffer = new BytesBuffer();
		TransData trans = new TransData();
		StartAppData data = new StartAppData();
		data.setAmount(20000);
		// Runs before the print so list is filled when list.get(0) is read there; an empty list
		// would throw IndexOutOfBoundsException.
		int selected = emv.startAppSelection(new CardTypeInfo(0, 0, "USERCARD"), 0, list);
		// The contact flow runs inside one expression in this order: GPO with the amount in data,
		// read, offline data authentication, cardholder verification, terminal risk management,
		// then action analysis, which writes the cryptogram type into trans.
		System.out.println("EMV contact: select " + selected + " " + list.get(0).getAppLabel() + ", GPO " + emv.getProcOption(0, data, list)
				+ ", read " + emv.readAppData(buffer) + ", ODA " + emv.offlineDataAuth() + ", offline PIN "
				+ emv.cardHolderValidate(0, EMVL2.CVM_OFFLINE_PIN, buffer) + ", risk " + emv.terminalRiskManage(false, 0, new EMVL2.RiskResult())
				+ ", analysis " + emv.actionAnalysis(EMVL2.AARESULT_TC, trans) + ": AC type " + trans.getACType());
		// The online response goes to onlineDataProcess with the same trans, so the AC type
		// printed next can differ from the one after action analysis.
		int online = emv.onlineDataProcess(BytesUtil.hexString2Bytes("8A023030"), trans);
		// Reads EMV tag 9F26, the application cryptogram, into buffer after the online step.
		emv.getData("9F26", buffer);
		System.out.println("EMV online: " + online + ": AC type " + trans.getACType() + ", 9F26 " + BytesUtil.bytes2HexString(buffer.getData()));
		List<CardLogInfo> logs = new ArrayList<CardLogInfo>();
		// Fills logs; the next line takes the log SFI from logs.get(0) and reads record 1 under
		// it.
		emv.startCardLogAppSelection(new CardTypeInfo(0, 0, "USERCARD"), 0, logs);
		emv.getRecordData(1, logs.get(0).getLogSfi(), buffer);
		System.out.println("EMV card log: record 1 " + BytesUtil.bytes2HexString(buffer.getData()));

		// kernel is filled by epAppSelect and printed through its toString; paypass is filled by
		// epGetTransResult and read with getResult later in the same expression.
		EMVL2.KernID kernel = new EMVL2.KernID();
		PayPassRespData paypass = new PayPassRespData();
		emv.setData(BytesUtil.hexString2Bytes("9F0206000000001000"));
		emv.setDebugShow(1);
		// Tag data is set and debug output turned on before the entry-point steps, which run as
		// written: application selection, final select, GPO, GAC with AARESULT_TC, then the
		// result.
		System.out.println("EMV contactless: entry point " + emv.epAppSelect(new CardTypeInfo(0, 0, "RF"), kernel, list) + " (" + kernel
				+ "), final select " + emv.epFinalSelect() + ", GPO " + emv.epGPOProcess() + ", GAC " + emv.epGACProcess(EMVL2.AARESULT_TC) + ", result " + emv.epGetTransResult(paypass)
				+ ": " + paypass.getResult());

		// The qPBOC run reuses fix from the contact setup and gets one application parameter for
		// the same AID.
		EMVL2.QPBOCData qpboc = new EMVL2.QPBOCData();
		qpboc.setTerminalFixData(fix);
		qpboc.setAmount(1500);
		EMVL2.QPBOCData.AppParam param = new EMVL2.QPBOCData.AppParam();
		param.setAid(BytesUtil.hexString2Bytes("A000000333"));
		param.setPartSelect((byte) 1);
		param.setRfFloorLmt(10000);
		qpboc.addAppParam(param);
		// Only onCardPassFail and onFinish print; the other failure callbacks are empty, so a
		// failure at those steps leaves no line in the output.
		emv.startQPBOC(qpboc, new EMVL2.QPBOCProcessListener() {
			public void onCardPassFail(int errorCode, RFCpuCardDriver driver) { System.out.println("qPBOC: no card " + errorCode); }
			public void onActivateFail(int errorCode, RFCpuCardDriver driver) { }
			public void onTransactionInitFail(int errorCode, RFCpuCardDriver driver) { }
			public void onAppSelectFail(int errorCode, RFCpuCardDriver driver) { }
			public void onAppStartFail(int errorCode, RFCpuCardDriver driver) { }
			public void onAppDataReadFail(int errorCode, RFCpuCardDriver driver) { }
			public void onOfflineAuthFail(int errorCode, RFCpuCardDriver driver) { }
			public void onFinish(int code, EMVL2.QPBOCResultData result) {
				// code is shown in hexadecimal through Integer.toHexString.
				System.out.println("qPBOC: result 0x" + Integer.toHexString(code) + ", PAN " + result.getPan() + ", track 2 "
						+ result.getTrack2() + ", balance " + result.getBalance());
			}
		});
		Terminal.idle();
		// The kernel log text follows a newline and gets no line end added after it.
		System.out.print("EMV kernel " + emv.getKernelVersion(0) + ", log:\n" + emv.getKernelLog());
	}

	private void nativeLibrary() throws Exception {
		Modem modem = Modem.getInstance();
		// open, initDial and dial run in that order; the println further down finishes this output
		// line.
		System.out.print("modem: open " + modem.open() + ", init " + modem.initDial(Modem.BPS_2400, Modem.PAR_NO, Modem.DBS_8DBS)
				+ ", dial " + modem.dial("88001234"));
		BytesBuffer info = new BytesBuffer();
		// getLineStatus writes text into info, printed as a string; the later call passes null for
		// the buffer, and only its return code is printed.
		int line = modem.getLineStatus(info);
		int wrote = modem.write(3000, "PING 42".getBytes());
		byte[] in = new byte[32];
		// read fills in at most 32 bytes from offset 0 and returns the count; new String(in, 0,
		// read) prints only that many.
		int read = modem.read(3000, in, 0, in.length);
		// dialOff runs before the second getLineStatus, so the last code is the line state after
		// hanging up.
		System.out.println(", line " + line + " (" + new String(info.getData()) + "), wrote " + wrote + ", read back " + read
				+ " \"" + new String(in, 0, read) + "\", hang up " + modem.dialOff() + ", line " + modem.getLineStatus(null));
		modem.close();
		BytesBuffer bmp = new BytesBuffer();
		// A 2x2 image from four ARGB pixels in row order; made is the return code and the BMP
		// bytes go into bmp.
		int made = BmpUtil.convertPixel2RGB(new int[] {0xFFFF0000, 0xFFFFFF00, 0xFF0000FF, 0xFFFFFFFF}, 2, 2, bmp);
		// square is passed as both inputs to concatBmp, whose result goes back into bmp.
		byte[] square = bmp.getData();
		int joined = BmpUtil.concatBmp(square, square, 1, bmp);
		// The stacked image in bmp is both input and output here; the bytes read afterwards are
		// the binarized BMP.
		int binarized = BmpUtil.binarizeBmpFile(bmp.getData(), bmp);
		// Decoded with ImageIO to show the pixels: getRGB gives -1 for opaque white 0xFFFFFFFF,
		// shown as '.', and any other colour as '#', with a space after each row that trim drops
		// at the end.
		BufferedImage mono = ImageIO.read(new java.io.ByteArrayInputStream(bmp.getData()));
		StringBuilder rows = new StringBuilder();
		for (int y = 0; y < mono.getHeight(); y++) {
			for (int x = 0; x < mono.getWidth(); x++) rows.append(mono.getRGB(x, y) == -1 ? '.' : '#');
			rows.append(' ');
		}
		// Byte 28 of a BMP file is the bits-per-pixel field: the 14-byte file header plus 14 bytes
		// into the info header, printed as the bit depth.
		System.out.println("BMP: 2x2 from pixels " + made + " (" + square.length + " bytes), stacked " + joined + ", binarized "
				+ binarized + " (" + bmp.getData().length + " bytes, " + bmp.getData()[28] + " bit): " + rows.toString().trim());
		// covertToBmpFile writes to a path, so the barcode goes through a temporary file that is
		// deleted at the end of the method.
		File file = File.createTempFile("barcode", ".bmp");
		boolean drawn = new OdCode("EPT-0042").covertToBmpFile(file.getPath(), 2, 280, 24);
		BufferedImage code = ImageIO.read(file);
		StringBuilder bars = new StringBuilder();
		// Samples row y = 12 at every second column: white (-1) becomes a space and any other
		// colour a bar.
		for (int x = 0; x < code.getWidth(); x += 2) bars.append(code.getRGB(x, 12) == -1 ? ' ' : '|');
		System.out.println("barcode \"EPT-0042\": drawn " + drawn + ", " + code.getWidth() + "x" + code.getHeight() + " 1-bit BMP, "
				+ file.length() + " bytes: [" + bars + "]");
		file.delete();
	}

	private void contactless() throws Exception {
		ContactlessCards field = service.device(ContactlessCards.class);
		// The field holds one card at a time; an S50 card is placed there before the search, and
		// onSuccess casts its driver to MifareDriver.
		field.card = new ContactlessCards.Card(ContactlessCards.S50, BytesUtil.hexString2Bytes("11223344"));
		RFCardReader reader = RFCardReader.getInstance();
		reader.searchCardAndActivate(new RFCardReader.OnSearchAndActivateListener() {
			@Override
			public void onSuccess(RFDriver driver, byte[] data) {
				try {
					// The cast throws ClassCastException if the field held another card type; that
					// and any API exception are wrapped below.
					MifareDriver m1 = (MifareDriver) driver;
					BytesBuffer block = new BytesBuffer();
					// Sector 1 is authenticated with key A before block 4 is written, increased by
					// 50, transferred and read back, in that order.
					int auth = m1.authSector(1, MifareDriver.KEY_A, BytesUtil.hexString2Bytes("FFFFFFFFFFFF"));
					int write = m1.writeBlock(4, BytesUtil.hexString2Bytes("640000009BFFFFFF6400000004FB04FB"));
					int inc = m1.increase(4, 50);
					int transfer = m1.transferRAM(4);
					int read = m1.readBlock(4, block);
					System.out.println("RF: Mifare " + driver.getDriverName() + " activated (" + BytesUtil.bytes2HexString(data)
							+ "), auth " + auth + ", write value 100 " + write + ", increase 50 " + inc + ", transfer "
							+ transfer + ", read " + read + ": " + BytesUtil.bytes2HexString(block.getData()));
				} catch (Exception e) {
					// onSuccess declares no checked exceptions, so failures are rethrown
					// unchecked.
					throw new IllegalStateException(e);
				}
			}

			@Override
			public void onSearchFail(int errCode) {
				System.out.println("RF: search failed " + errCode);
			}

			@Override
			public void onActivateFail(int errCode) {
				System.out.println("RF: activation failed " + errCode);
			}
		});
		Terminal.idle();

		ContactlessCards.Card cpuCard = new ContactlessCards.Card(ContactlessCards.PRO, BytesUtil.hexString2Bytes("A1B2C3D4"));
		cpuCard.chip = new ContactCards.CpuCard("", BytesUtil.bytes2HexString("2PAY.SYS.DDF01".getBytes()), 0);
		// Replaces the Mifare card in the field before activate is called.
		field.card = cpuCard;
		// out is reused for activate, the APDU response, the NFC UID and the Felica reply; each
		// print reads it right after the call that wrote it.
		BytesBuffer out = new BytesBuffer();
		int activated = reader.activate("PRO", out);
		// getDriver is asked for the same "PRO" name that was passed to activate, and the result
		// is cast to RFCpuCardDriver.
		RFCpuCardDriver cpu = (RFCpuCardDriver) reader.getDriver("PRO");
		int exchanged = cpu.exchangeApdu(BytesUtil.hexString2Bytes("00A404000E325041592E5359532E4444463031"), out);
		System.out.println("RF: CPU card activate " + activated + ", SELECT PPSE " + exchanged + ": "
				+ BytesUtil.bytes2HexString(out.getData()));

		NFCRFCardReader nfc = NFCRFCardReader.getInstance("USERCARD");
		// openDevice and closeDevice bracket the UID read.
		nfc.openDevice();
		int uid = nfc.getCardUid(out);
		System.out.println("NFC: UID " + uid + ": " + BytesUtil.bytes2HexString(out.getData()));
		nfc.closeDevice();

		// The Felica card replaces the CPU card before the reader is opened in OM_MIFS_TYPEF mode.
		field.card = new ContactlessCards.Card(ContactlessCards.FELICA, BytesUtil.hexString2Bytes("012E4CD1A2B3C4D5"));
		FelicaReader felica = FelicaReader.getInstance();
		felica.openDevice(FelicaReader.OM_MIFS_TYPEF);
		int polled = felica.felicaCommand(100, BytesUtil.hexString2Bytes("0600FFFF0000"), out);
		System.out.println("Felica: polling " + polled + ": " + BytesUtil.bytes2HexString(out.getData()));
		felica.closeDevice();
	}

	private void idCardScannerFiscal() throws Exception {
		IdCardReaderDevice idDevice = service.device(IdCardReaderDevice.class);
		// Two size bytes, 102 and 126, then 102 * 126 = 12852 filler bytes; each filler byte is i
		// % 251, so index 253 holds 2.
		byte[] photo = new byte[2 + 102 * 126];
		photo[0] = 102;
		photo[1] = 126;
		for (int i = 2; i < photo.length; i++) photo[i] = (byte) (i % 251);
		idDevice.card = new IdCardReaderDevice.Card(photo, "张三", "1", "01", "19900102", "北京市东城区长安街1号",
				"110101199001021234", "北京市公安局东城分局", "20200305", "20400305");
		// uid is set on the card after construction; the buffer filled by selectCard below is
		// printed as the uid.
		idDevice.card.uid = new byte[]{0x12, 0x34, 0x56, 0x78, (byte) 0x9A, (byte) 0xBC, (byte) 0xDE, (byte) 0xF0};
		final IDCardReader reader = IDCardReader.getInstance();
		reader.searchCard(new IDCardReader.OnSearchListener() {
			@Override
			public void onCardPass(byte[] cardData) {
				System.out.println("ID card: found, " + cardData.length + " bytes of card data");
			}

			@Override
			public void onFail(int errorCode) {
				System.out.println("ID card: search failed " + errorCode);
			}
		});
		Terminal.idle();
		IDCardReader.IDCardInfo info = reader.readCardInfo();
		// decodeByteArray returns null for bytes it can't decode, and the print dereferences
		// bitmap, so that case would throw NullPointerException.
		Bitmap bitmap = BitmapFactory.decodeByteArray(info.getPicture(), 0, info.getPicture().length);
		System.out.println("ID card: " + info.getName() + ", " + info.getSex() + ", " + info.getNation() + ", born "
				+ info.getBirthday() + ", " + info.getAddress() + ", " + info.getIdCode() + ", issued by "
				+ info.getDepartment() + " " + info.getSignDate() + "-" + info.getExpiredDate() + ", photo "
				+ bitmap.getWidth() + "x" + bitmap.getHeight() + ", fingerprint " + info.hasFingerPrint());
		BytesBuffer buffer = new BytesBuffer();
		// buffer is shared by selectCard, getControlVersion and readControlData; the version text
		// is decoded from GBK with StringUtil.fromGBK.
		System.out.print("ID card reader: status " + reader.checkStatus() + ", select " + reader.selectCard(buffer)
				+ " (uid " + BytesUtil.bytes2HexString(buffer.getData()) + "), version " + reader.getControlVersion(buffer)
				+ " (" + StringUtil.fromGBK(buffer.getData()) + "), control data " + reader.readControlData(buffer)
				+ " (" + buffer.getData().length + " bytes)");
		// doFinal comes between the control-data read and the resets; the next println finishes
		// the output line.
		reader.doFinal();
		System.out.println(", reset " + reader.reset() + ", cold reset " + reader.coldReset() + ", parameter "
				+ reader.setParameter(IDCardReader.PARAM_RXWAIT_A, 5));

		ScannerDevice scannerDevice = service.device(ScannerDevice.class);
		// Two payloads are queued: GBK text and two raw bytes; Scan also implements
		// UnknownDataSupportable, which adds onScanUnknownData for byte data.
		scannerDevice.queue(StringUtil.getGBK("条码 6901234567892"));
		scannerDevice.queue(new byte[]{(byte) 0xFF, 0x01});
		final InnerScanner scanner = InnerScanner.getInstance();
		// A local class rather than an anonymous one, since it implements two interfaces at once.
		class Scan implements InnerScanner.OnScanListener, InnerScanner.UnknownDataSupportable {
			public void onCrash() {
				System.out.println("scanner: crashed");
			}

			public void onScanSuccess(String qrData) {
				System.out.println("scanner: read \"" + qrData + "\"");
			}

			public void onScanFail(int erroCode) {
				System.out.println("scanner: failed " + erroCode);
			}

			public void onScanUnknownData(byte[] data) {
				System.out.println("scanner: read bytes " + Arrays.toString(data));
			}
		}
		scanner.setOnScanListener(new Scan());
		System.out.println("scanner: device " + scanner.setDevice("INNER", 0) + ", parameter "
				+ scanner.setParameter(new byte[]{0x01, 0x02}));
		// Runs one more scan than there are queued payloads; each start(5) is followed by idle.
		for (int i = 0; i < 3; i++) {
			scanner.start(5);
			Terminal.idle();
		}
		// stop and then stopListen, after the last round.
		scanner.stop();
		scanner.stopListen();

		Fiscal fiscal = Fiscal.getInstance();
		IntegerBuffer power = new IntegerBuffer();
		// openDevice is called before powerOn and again after it; getPowerState writes into power,
		// which is read right after it in the same expression.
		System.out.print("fiscal: open unpowered " + fiscal.openDevice(1000) + ", power on " + fiscal.powerOn()
				+ ", state " + fiscal.getPowerState(power) + " (" + power.getData() + "), open " + fiscal.openDevice(1000));
		// buffer, reused from the ID card reader, receives readData's bytes, printed decoded from
		// GBK.
		System.out.print(", write " + fiscal.writeData(StringUtil.getGBK("Z-REPORT")) + ", read " + fiscal.readData(2, buffer)
				+ " (" + StringUtil.fromGBK(buffer.getData()) + ")");
		// writeRead reads into the same buffer; closeDevice and powerOff follow, and the second
		// getPowerState refills power before it is read.
		System.out.println(", write-read " + fiscal.writeRead(StringUtil.getGBK("#1"), 16, buffer) + " ("
				+ StringUtil.fromGBK(buffer.getData()) + "), close " + fiscal.closeDevice() + ", power off "
				+ fiscal.powerOff() + ", state " + fiscal.getPowerState(power) + " (" + power.getData() + ")");
	}

	private void session() throws Exception {
		// Writes a key and reads it straight back through the same CustomConfigsUtil instance.
		CustomConfigsUtil configs = new CustomConfigsUtil();
		configs.setKeyvalue("merchant", "Demo shop");
		System.out.println("custom config: merchant = " + configs.loadKeyvalue("merchant"));
		MasterController mc = MasterController.getInstance();
		// After logout, useDefaultIME serves as a test request: if it throws RequestException, the
		// message replaces "sent" in the output.
		mc.logout();
		String request = "sent";
		try {
			IMEUtil.useDefaultIME();
		} catch (RequestException e) {
			request = "refused: " + e.getMessage();
		}
		System.out.println("logout: logged in " + ClientManager.instance().isLogin(mc.getDefaultAppName()) + ", a request " + request);
		// Logs in again with the Robolectric application, then idles before isLogin and a flash
		// light call show the session state.
		mc.login(RuntimeEnvironment.getApplication());
		Terminal.idle();
		System.out.println("login again: logged in " + ClientManager.instance().isLogin(mc.getDefaultAppName())
				+ ", flash light open " + FlashLight.getInstance().open());
	}

	private void pinpadAndSystemInfo() {
		Pinpad pinpad = new Pinpad(1, Pinpad.DEVICE_IPP);
		PinpadInfo info = new PinpadInfo();
		// open, reset, beep, display, setPinpadSerialNum and getPinpadInfo run in that order, so
		// info is filled before its mName and mSerialNum are read.
		System.out.println("pinpad: open " + pinpad.open() + ", reset " + pinpad.reset() + ", beep " + pinpad.beep(100)
				+ ", display " + pinpad.display(0, "PIN please") + ", serial " + pinpad.setPinpadSerialNum("SN0001".getBytes())
				+ ", info " + pinpad.getPinpadInfo(info) + ": " + info.mName + " " + new String(info.mSerialNum)
				+ ", pinpads " + Pinpad.getAllPinpadsInfo().length + ", random " + BytesUtil.bytes2HexString(pinpad.getRandom()));
		// These bytes serve as the main key, as the plaintext of the encrypted PIN key and as the
		// MAC key below.
		byte[] mainKey = BytesUtil.hexString2Bytes("0123456789ABCDEFFEDCBA9876543210");
		// format runs first, then the main key goes to slot 1 and its KCV is read. The PIN key
		// loaded under slot 1 as key 2 is mainKey encrypted by encryptData(1, ...), and the MAC
		// key goes in plaintext to slot 3. calcKCV(9) asks for an id that nothing above loaded,
		// and getLastError is evaluated right after it.
		System.out.println("pinpad keys: format " + pinpad.format() + ", main key " + pinpad.loadMainKey(1, mainKey)
				+ " (KCV " + BytesUtil.bytes2HexString(pinpad.calcKCV(1)) + "), PIN key under it "
				+ pinpad.loadWorkKey(1, Pinpad.KEYTYPE_PIN_KEY, 2, pinpad.encryptData(1, mainKey))
				+ ", MAC key " + pinpad.loadPlainTextKey(3, Pinpad.KEYTYPE_MAC_KEY, mainKey) + ", key ids "
				+ Arrays.toString(pinpad.getExistentKeyIdsInKeySystem((byte) 20, 10)) + ", area ids "
				+ pinpad.getExistentKapIds(10).length + ", missing key " + pinpad.calcKCV(9) + " (error 0x"
				+ Integer.toHexString(pinpad.getLastError()) + ")");
		// 24 bytes, three 8-byte blocks, encrypted and decrypted with key 3, the MAC key, and
		// MACed with it.
		byte[] data = "Now is the time for all ".getBytes();
		byte[] enc = pinpad.encryptData(3, data);
		// calcMAC gets MM_ALG_ISO9797 shifted left 8 bits as its mode argument, with key 3 and the
		// plain data.
		System.out.println("pinpad data: encrypted " + BytesUtil.bytes2HexString(enc) + ", decrypted \""
				+ new String(pinpad.decryptData(3, enc)) + "\", X9.19 MAC "
				+ BytesUtil.bytes2HexString(pinpad.calcMAC(Pinpad.MM_ALG_ISO9797 << 8, 3, data)));
		pinpad.setPinLengthLimit(new byte[] {0, 4, 5, 6});
		// Each key press prints its length through onInput; onConfirm prints the PIN block bytes
		// as a string, or "none" when isNoPin.
		pinpad.setOnPinInputListener(new Pinpad.OnPinInputListener() {
			public void onInput(int len, int keyCode) {
				System.out.print(" *" + len);
			}

			public void onConfirm(byte[] pinBlock, boolean isNoPin) {
				System.out.println(" -> PIN block " + (isNoPin ? "none" : new String(pinBlock)));
			}

			public void onCancel() {
				System.out.println(" -> cancelled");
			}

			public void onError(int errorCode) {
				System.out.println(" -> error 0x" + Integer.toHexString(errorCode));
			}
		});
		System.out.print("pinpad online PIN 1234 for card 4012345678909:");
		// The 2 is the key id given to loadWorkKey for the PIN key; the PAN block comes from
		// makePanBlock.
		pinpad.inputOnlinePin(Pinpad.makePanBlock("4012345678909"), 2);
		// Four digits and then KEY_ENTER are fed through sendKey; idle follows before close.
		for (char key : "1234".toCharArray()) pinpad.sendKey(key);
		pinpad.sendKey(Pinpad.KEY_ENTER);
		Terminal.idle();
		pinpad.close();
		// A second pinpad built with the DUKPT key system; it is formatted before the initial key,
		// KSN, increase and current KSN calls, which run in that order.
		Pinpad dukpt = new Pinpad.Builder(2).keySystem(Pinpad.KS_DUKPT).build();
		dukpt.open();
		dukpt.format();
		System.out.println("pinpad DUKPT: initial key " + dukpt.loadMainKey(1, BytesUtil.hexString2Bytes("6AC292FAA1315B4D858AB3A3D7D5933A"))
				+ ", KSN " + dukpt.initDukptIkKsn(1, BytesUtil.hexString2Bytes("FFFF9876543210E00000")) + ", increased "
				+ dukpt.increaseDukptKsn(1) + ": " + BytesUtil.bytes2HexString(dukpt.getDukptCurKsn(1)));
		dukpt.close();
		// the terminal's identity, as the run sets it for the firmware's stand-ins
		System.setProperty("terminal.systemVersion", "7.1.2-V1");
		System.setProperty("terminal.serialNo", "S3ABC31.05XYZ01");
		System.setProperty("terminal.config", Integer.toString(SystemInfomation.EM_CID_PINPAD));
		// ro.epay.mode is an Android system property, so it is set through Robolectric's
		// ShadowSystemProperties and not System.setProperty.
		ShadowSystemProperties.override("ro.epay.mode", "1");
		// Opened in the key area given by KapId.GSK_ID's region id and KAP number; SM4 is chosen
		// before the MAC key is loaded in slot 0.
		Pinpad gsk = new Pinpad(KapId.GSK_ID.mRegionId, KapId.GSK_ID.mKapNum, Pinpad.DEVICE_IPP);
		gsk.open();
		gsk.setKeyAlgorithm(Pinpad.KA_SM4);
		gsk.loadPlainTextKey(0, Pinpad.KEYTYPE_MAC_KEY, mainKey);
		// getTUSN takes key slot 0 and a random byte string; the result's mTusn and mMac are
		// printed.
		TusnInfo tusn = gsk.getTUSN(0, "random-1234".getBytes());
		// getLastError is evaluated right after loadRKISv2RemoteKey, so it reports that call.
		System.out.println("pinpad TUSN: " + tusn.mTusn + ", SM4 MAC " + BytesUtil.bytes2HexString(tusn.mMac)
				+ ", remote key load (a bank's scheme): " + gsk.loadRKISv2RemoteKey(0, 1, new byte[16]) + " (error 0x"
				+ Integer.toHexString(gsk.getLastError()) + ")");
		gsk.close();
		SystemInfomation.DeviceInfo device = SystemInfomation.getDeviceInfo();
		// setCurrentDateTime gets now plus 86_400_000 ms, one day. clockOffset, read afterwards,
		// is divided by 3_600_000 and rounded, so an offset of 86_400_050 ms prints 24 h; the few
		// ms between the two readings round away.
		System.out.println("system: version " + SystemInfomation.getSystemVersion() + ", serial " + device.getHardWareSn()
				+ " (type " + device.getTerminalType() + ", version " + device.getVersion() + ", number " + device.getSerialNo()
				+ "), pinpad module " + SystemInfomation.isModuleExist(SystemInfomation.EM_CID_PINPAD) + ", modem module "
				+ SystemInfomation.isModuleExist(SystemInfomation.EM_CID_MODEM) + ", mode " + SystemInfomation.getDeviceMode()
				+ ", TUSN " + SystemInfomation.getTUSN(0, "random-1234".getBytes()).mTusn + ", set time "
				+ SystemInfomation.setCurrentDateTime(new Date(System.currentTimeMillis() + 86_400_000L)) + " (clock ahead "
				+ Math.round(service.device(SystemDevices.class).clockOffset / 3_600_000.0) + " h)");
	}

	/**
	 * A card with a debit and a credit application in the contact slot: an EMVKernel transaction
	 * in TLV mode that picks the credit one (offline PIN), then an EMVL2Process one in struct mode.
	 */
	private void emvProcess() throws Exception {
		// The PBOC test card goes into the process-kernel device under "USERCARD" before the
		// kernel is set up.
		service.device(EmvProcessKernel.class).insertCards.put("USERCARD", Cards.pboc());
		final EMVKernel kernel = EMVKernel.getInstance();
		// initEMV comes before the AID, CA key and TLV setup; the version and CA key checksum are
		// read once that setup is done.
		kernel.initEMV();
		kernel.manageAID(EMVKernel.EMV_FLAG_ADD, EMVKernel.EMV_KERNELID_PBOC, "A000000333", 1);
		kernel.setCAPubKey(Cards.caKey());
		kernel.setTLV(0, "9F1A", "0156");
		StringBuilder version = new StringBuilder(), crc = new StringBuilder();
		kernel.getKernelVersion(version);
		kernel.getCheckSum(0, crc);
		System.out.println("EMV kernel: " + version + ", CA keys CRC " + crc);
		final StringBuilder flow = new StringBuilder("EMV kernel transaction:");
		// Each callback answers the kernel so it can move on: signalInDriver when a card is
		// wanted, signalInNext with data or null after the other steps; onVerifyOfflinePin returns
		// its result instead.
		kernel.startEMV(Cards.START, null, new EMVEventHandler() {
			public void onWaitCard(int flag) {
				flow.append(" wait card (mode ").append(flag).append(')');
				kernel.signalInDriver(new InsertCpuCardDriver());
			}
			public void onAppSelection(boolean reselect, List<CandidateAIDInfo> candidates, byte[] aid) {
				flow.append(", ").append(candidates.size()).append(" applications");
				// Picks the second candidate, so candidates needs at least two entries or get(1)
				// throws; the answer is the 4F08 prefix followed by the chosen AID in hex.
				kernel.signalInNext("4F08" + BytesUtil.bytes2HexString(candidates.get(1).getAid()));
			}
			public void onFinalSelect(FinalSelectData data) {
				flow.append(", selected ").append(data.getAppLabel());
				kernel.signalInNext(null);
			}
			public void onReadRecord(RecordData data) {
				flow.append(", PAN ").append(BytesUtil.bytes2HexString(data.getPan()));
				kernel.signalInNext(null);
			}
			public VerifyOfflinePinResult onVerifyOfflinePin(int tries, byte[] random, CAPKey key) {
				flow.append(", offline PIN (").append(tries).append(" tries) verified");
				VerifyOfflinePinResult result = new VerifyOfflinePinResult();
				result.setSw1Sw2(0x9000);
				return result;
			}
			public void onCardHolderVerify(CVMData cvm) {
				flow.append(", CVM ").append(cvm.getCVM());
				kernel.signalInNext(null);
			}
			public void onOnlineProcess(TransactionData data) {
				flow.append(", online (TVR ").append(BytesUtil.bytes2HexString(data.getTVR())).append(')');
				// The online response goes back as one hex string through signalInNext.
				kernel.signalInNext("8A023030" + "9F7906000000008000");
			}
			public void onSendOut(int ins, byte[] data) {
				// Reads data[0], so the data array must not be empty.
				flow.append(", display message ").append(data[0]);
			}
			public void onObtain(int ins, byte[] data) {
				flow.append(", obtained ").append(data.length).append(" bytes");
			}
			public void onEndProcess(int result, TransactionData data) {
				flow.append(", end ").append(result).append(" (decision ").append(data.getACType()).append(')');
			}
		});
		Terminal.idle();
		// Balance and card log are read after the transaction and before release; the log is read
		// for Cards.CREDIT, and logs.get(0) needs at least one record.
		BytesBuffer balance = new BytesBuffer();
		kernel.getBalance(balance);
		List<ICCLog> logs = new ArrayList<ICCLog>();
		kernel.getICCLog(Cards.CREDIT, logs);
		System.out.println(flow + "; balance " + BytesUtil.bytes2HexString(balance.getData()) + ", card log: "
				+ BytesUtil.bytes2HexString(logs.get(0).getAmount()) + " at " + logs.get(0).getMerchantName());
		kernel.release();

		final StringBuilder steps = new StringBuilder("EMVL2Process transaction:");
		// One-element holder: the callbacks call next on the process, but the anonymous handler
		// can't name a local that is still being assigned, so the array is filled once the
		// constructor returns.
		final EMVL2Process[] process = new EMVL2Process[1];
		process[0] = new EMVL2Process(RuntimeEnvironment.getApplication(), new InsertCpuCardDriver(), new EMVL2Process.EMVL2ProcessHandler() {
			public void onWaitCard(int status) {
				steps.append(" wait card");
				// next is overloaded; here it gets a card driver, and the other callbacks cast
				// null to EMVL2Process.StepResult to pick the other overload.
				process[0].next(new InsertCpuCardDriver());
			}
			public void onAppSelection(boolean confirmReq, List<CandidateAIDInfo> candidates, byte[] aidInfo) {
				steps.append(", default application ").append(BytesUtil.bytes2HexString(aidInfo));
				process[0].next((EMVL2Process.StepResult) null);
			}
			public void onFinalSelect(FinalSelectData data) {
				steps.append(", ").append(data.getAppLabel());
				process[0].next((EMVL2Process.StepResult) null);
			}
			public void onReadRecord(RecordData data) {
				process[0].next((EMVL2Process.StepResult) null);
			}
			public void onCardHolderVerify(CVMData cvmData) {
				steps.append(", CVM ").append(cvmData.getCVM());
				process[0].next((EMVL2Process.StepResult) null);
			}
			public void onOnlineProcess(TransactionData data) {
				steps.append(", online declined");
				// The StepResult is a lambda returning the online response bytes; the steps text
				// labels this answer declined.
				process[0].next(() -> BytesUtil.hexString2Bytes("8A023035"));
			}
			// This run prints nothing for display messages, send-out, obtain or offline PIN.
			public void onDisplayMessage(DisplayMessage message) {
			}
			public void onEndProcess(int result, TransactionData data) {
				steps.append(", end ").append(result).append(" (decision ").append(data.getACType()).append(')');
			}
			public void onSendOut(int channel, byte[] info) {
			}
			public void onObtain(int channel, byte[] oid) {
			}
			public void onVerifyOfflinePin(int mtd, byte[] aRandom, CAPKey key, VerifyOfflinePinResult result) {
			}
		});
		// The amount is set as raw bytes from a hex string before start.
		StartEmvParameter start = new StartEmvParameter();
		start.setAmount(BytesUtil.hexString2Bytes("000000002500"));
		process[0].start(start);
		Terminal.idle();
		TransactionData data = new TransactionData();
		// Read after idle: the amount, TVR and serial number come from the process's transaction
		// data.
		process[0].getTransactionData(data);
		System.out.println(steps + "; amount " + BytesUtil.bytes2HexString(data.getAmount()) + ", TVR "
				+ BytesUtil.bytes2HexString(data.getTVR()) + ", sequence " + BytesUtil.bytes2HexString(data.getSerialNo()));
	}

	private void contactCards() throws Exception {
		ContactCards slots = service.device(ContactCards.class);
		InsertCardReader reader = InsertCardReader.getInstance();
		// One listener serves both searches; it prints the device name on insertion and the error
		// code on failure.
		InsertCardReader.OnSearchListener search = new InsertCardReader.OnSearchListener() {
			@Override
			public void onCardInsert() {
				System.out.println("insert card: card in " + getDeviceName());
			}

			@Override
			public void onFail(int errcode) {
				System.out.println("insert card: search failed, " + errcode);
			}
		};
		// The first search runs before any card is inserted; the second runs after cards are
		// placed in the USERCARD and SAM1CARD slots.
		reader.searchCard(search);
		Terminal.idle();
		slots.insert("USERCARD", new ContactCards.CpuCard("3BE800008131804543504355", "A000000333", 32));
		slots.insert("SAM1CARD", new ContactCards.CpuCard("3B6800000073C84013009000", "D156000001", 8));
		reader.searchCard(search);
		Terminal.idle();
		// "INSERT_CPU" selects the CPU-card driver; the later names pick a driver for each
		// memory-card type, each fetched after the matching card is inserted in USERCARD.
		InsertCpuCardDriver cpu = (InsertCpuCardDriver) reader.getDriver("INSERT_CPU");
		cpu.powerup(new InsertCpuCardDriver.OnPowerupListener() {
			@Override
			public void onPowerup(int type, byte[] atr) {
				System.out.println("CPU card: powered up, T=" + type + ", ATR " + BytesUtil.bytes2HexString(atr));
			}

			@Override
			public void onFail(int errorCode) {
				System.out.println("CPU card: power-up failed, " + errorCode);
			}
		});
		Terminal.idle();
		BytesBuffer response = new BytesBuffer();
		// The SELECT command ends with the same bytes as the AID given to the USERCARD card,
		// A000000333.
		int ret = cpu.exchangeApdu(BytesUtil.hexString2Bytes("00A4040005A000000333"), response);
		System.out.print("CPU card: SELECT " + ret + " " + BytesUtil.bytes2HexString(response.getData()));
		// response is reused; each print reads it right after the exchange that filled it.
		cpu.exchangeApdu(BytesUtil.hexString2Bytes("00D6000004CAFEBABE"), response);
		System.out.println(", UPDATE BINARY " + BytesUtil.bytes2HexString(response.getData()));
		// The extended exchange reports through a listener instead of a buffer; idle follows
		// before the next step.
		cpu.exchangeApduExtend(BytesUtil.hexString2Bytes("00B0000004"), new InsertCpuCardDriver.OnExchangeListener() {
			@Override
			public void onSuccess(byte[] response) {
				System.out.println("CPU card: READ BINARY (extended, with a listener) " + BytesUtil.bytes2HexString(response));
			}

			@Override
			public void onFail(int errorCode) {
				System.out.println("CPU card: extended exchange failed, " + errorCode);
			}
		});
		Terminal.idle();
		// Only the instruction byte and an Le of 2 are set on the command.
		ApduComm read = new ApduComm();
		read.setIns((byte) 0xB0);
		read.setLe((short) 2);
		ApduResp resp = new ApduResp();
		ret = cpu.outgoingApdu(read, resp, response);
		// SW1 and SW2 print as two uppercase hex digits each; powerdown runs last in the
		// expression.
		System.out.println("CPU card: outgoing APDU " + ret + ", data " + BytesUtil.bytes2HexString(resp.getDataOut())
				+ ", SW " + String.format("%02X%02X", resp.getSw1(), resp.getSw2()) + "; power down " + cpu.powerdown());
		// PSAM card 1 is powered up with response and value as outputs; its SELECT uses the AID
		// given to the SAM1CARD card.
		PSamCard psam = PSamCard.getCard(1);
		IntegerBuffer value = new IntegerBuffer();
		psam.powerup(response, value);
		ret = psam.exchangeSAMCmd(BytesUtil.hexString2Bytes("00A4040005D156000001"), response);
		System.out.println("PSAM " + psam.getDeviceName() + ": SELECT " + ret + " " + BytesUtil.bytes2HexString(response.getData()));

		// Each memory-card block below first replaces the USERCARD card and then fetches the
		// matching driver by name.
		slots.insert("USERCARD", new ContactCards.Sim4428("A2131091", 256, "FFFFFF", 3));
		Sim4428Driver sim = (Sim4428Driver) reader.getDriver("INSERT_SIM4428");
		sim.powerUp(Sim4428Driver.VOL_5, response);
		// The first verify uses new byte[3], not the FFFFFF PIN the card was built with; value
		// holds the tries left, printed before the correct verify refills it.
		System.out.print("SLE4428: ATR " + BytesUtil.bytes2HexString(response.getData()) + ", wrong PIN " + sim.verify(new byte[3], value));
		System.out.print(" (tries left " + value.getData() + "), PIN " + sim.verify(BytesUtil.hexString2Bytes("FFFFFF"), value));
		// Writes at address 0x40 with MODE_DISENABLE; readStatus then fills changeable for that
		// address, and three bytes are read back.
		System.out.print(" (tries left " + value.getData() + "), write and protect " + sim.write(Sim4428Driver.MODE_DISENABLE, 0x40, "PAN".getBytes()));
		BooleanBuffer changeable = new BooleanBuffer();
		sim.readStatus(0x40, changeable);
		sim.read(0x40, 3, response);
		System.out.println(", read back \"" + new String(response.getData()) + "\", changeable " + changeable.getData());

		slots.insert("USERCARD", new ContactCards.At1604("3B021604", At1604Driver.CARDTYPE_UNAVERAGE1604_CARD, 512, "A1A2A3A4A5A6"));
		At1604Driver at1604 = (At1604Driver) reader.getDriver("INSERT_AT1604");
		at1604.powerUp(At1604Driver.VOL_5, response);
		// A write at 0 is tried before verify; verify gets the code the card was built with, and
		// then 4 bytes are written and read at 0x10 before blow with BLOW_TEST.
		System.out.print("AT1604: write before the PIN " + at1604.write(0, new byte[]{1}) + ", PIN "
				+ at1604.verify(At1604Driver.KEYTYPE_1604_SC, BytesUtil.hexString2Bytes("A1A2A3A4A5A6"), value));
		System.out.print(", write " + at1604.write(0x10, "1604".getBytes()) + ", read ");
		at1604.read(0x10, 4, response);
		System.out.println("\"" + new String(response.getData()) + "\", blow the fuse " + at1604.blow(At1604Driver.BLOW_TEST));

		slots.insert("USERCARD", new ContactCards.At1608("3B021608", "111111", "222222", "333333"));
		At1608Driver at1608 = (At1608Driver) reader.getDriver("INSERT_AT1608");
		at1608.powerUp(At1608Driver.VOL_5, response);
		at1608.verify(At1608Driver.FLAG_SCVERFIY, BytesUtil.hexString2Bytes("333333"), value);
		// XORs each byte of nc with scode, repeating scode cyclically, on a clone so nc itself is
		// unchanged. With scode "code", byte 4 of nc (0x44) is XORed with 'c' (0x63) again, giving
		// 0x27.
		At1608Driver.GcCalculator calculator = (scode, nc) -> {
			byte[] gc = nc.clone();
			for (int i = 0; i < gc.length; ++i) gc[i] ^= scode[i % scode.length];
			return gc;
		};
		byte[] nc = BytesUtil.hexString2Bytes("0011223344556677");
		byte[] scode = "code".getBytes();
		// The stored result is computed from scode; "nope" differs from "code" at two positions,
		// so the same calculator yields different bytes for it.
		System.out.print("AT1608: write auth info " + at1608.writeAuthInfo(4, nc, calculator.onCalculate(scode, nc)));
		System.out.print(", authentication with a wrong code " + at1608.authentication("nope".getBytes(), calculator, value));
		System.out.print(" (attempts left " + value.getData() + "), with the right one " + at1608.authentication(scode, calculator, value));
		System.out.print(" (attempts left " + value.getData() + "), blow a fuse " + at1608.writeFuse());
		// readFuse fills value, printed with Integer.toBinaryString.
		at1608.readFuse(value);
		System.out.println(", fuses " + Integer.toBinaryString(value.getData()));

		// A 256-byte card; the same 3-byte write at address 200 is tried with the first type and
		// again after setCardType(AT24C02), with the type change placed before powerDown and
		// powerUp.
		slots.insert("USERCARD", new ContactCards.At24Cxx(256));
		At24CxxDriver at24 = (At24CxxDriver) reader.getDriver("INSERT_AT24CXX");
		at24.powerUp();
		System.out.print("AT24C01: write at 200 " + at24.write(200, "24C".getBytes()));
		at24.setCardType(At24CxxDriver.CARDTYPE_CARDTYPE_AT24C02);
		at24.powerDown();
		at24.powerUp();
		System.out.print("; as AT24C02 after a power cycle: write at 200 " + at24.write(200, "24C".getBytes()) + ", read ");
		at24.read(200, 3, response);
		System.out.println("\"" + new String(response.getData()) + "\"");
	}
}
