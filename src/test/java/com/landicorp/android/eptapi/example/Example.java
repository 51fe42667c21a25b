package com.landicorp.android.eptapi.example;

import com.landicorp.android.eptapi.Terminal;
import com.landicorp.android.eptapi.device.FlashLight;
import com.landicorp.android.eptapi.device.Printer;
import com.landicorp.android.eptapi.service.MasterController;
import com.landicorp.android.eptapi.utils.IMEUtil;
import com.landicorp.android.eptapi.utils.PacketUtil;
import com.landicorp.android.eptapi.utils.QrCode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import terminal.DeviceService;
import terminal.PrinterDevice;
import terminal.SystemDevices;

/**
 * What an app does with the library, run against the device service stand-in; it prints what
 * came back. Start it with {@code mvn -q test -Dtest=Example}.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
	private DeviceService service;

	@Test
	public void run() throws Exception {
		service = Terminal.start();
		System.out.println("login: app " + MasterController.getInstance().getDefaultAppName() + " connected");
		system();
		printer();
	}

	private void system() throws Exception {
		SystemDevices devices = service.device(SystemDevices.class);
		FlashLight light = FlashLight.getInstance();
		System.out.println("flash light: open " + light.open() + " (on: " + devices.lightOn + "), brightness "
				+ light.setBrightness(80) + " (" + devices.brightness + "), close " + light.close()
				+ " (on: " + devices.lightOn + ")");
		List<byte[]> packet = new ArrayList<byte[]>();
		int packed = PacketUtil.pack("<req><amount>100</amount></req>", packet);
		StringBuilder xml = new StringBuilder();
		int unpacked = PacketUtil.unpack(packet.get(0), "<resp/>", null, xml);
		System.out.println("packet: pack " + packed + " (" + packet.get(0).length + " bytes), unpack " + unpacked + ": " + xml);
		IMEUtil.useGoogleIME();
		System.out.print("IME: google " + devices.googleIME);
		IMEUtil.useDefaultIME();
		System.out.println(", then default (google " + devices.googleIME + ")");
	}

	private void printer() throws Exception {
		PrinterDevice device = service.device(PrinterDevice.class);
		Printer printer = Printer.getInstance();
		System.out.println("printer: status " + printer.getStatus() + " (" + Printer.getErrorDescription(printer.getStatus())
				+ "), width " + printer.getValidWidth() + ", black mark " + printer.isSupportBM() + ", back "
				+ printer.isSupportBack() + ", cutter " + printer.isSupportCutter());
		final int[] end = { -1, -1, -1 };
		final boolean[] flushed = new boolean[1];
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
				p.feedLine(2);
				p.cutPaper();
			}

			public void onFinish(int state) {
				end[0] = state;
			}
		}.start();
		Terminal.idle();
		new Printer.Progress() {
			public void doPrint(Printer p) throws Exception {
				p.println("flush mode: part 1");
				flushed[0] = flush(p);
				p.println("flush mode: part 2");
			}

			public void onFinish(int state) {
				end[1] = state;
			}
		}.start(true);
		for (int i = 0; i < 500 && end[1] < 0; ++i) {
			Terminal.idle();
			Thread.sleep(10);
		}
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
		for (String line : device.paper) System.out.println("  | " + line);
		PrinterDevice.Image qr = device.images.get(0);
		for (int y = 0; y < qr.height; y += 4) {
			StringBuilder row = new StringBuilder("  |   ");
			for (int x = 0; x < qr.width; x += 2) row.append(qr.black(x, y) ? (qr.black(x, y + 2) ? '█' : '▀') : (qr.black(x, y + 2) ? '▄' : ' '));
			System.out.println(row);
		}
	}
}
