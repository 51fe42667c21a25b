package com.landicorp.android.eptapi.example;

import com.landicorp.android.eptapi.Terminal;
import com.landicorp.android.eptapi.device.FlashLight;
import com.landicorp.android.eptapi.device.Modem;
import com.landicorp.android.eptapi.service.MasterController;
import com.landicorp.android.eptapi.utils.BmpUtil;
import com.landicorp.android.eptapi.utils.BytesBuffer;
import com.landicorp.android.eptapi.utils.IMEUtil;
import com.landicorp.android.eptapi.utils.OdCode;
import com.landicorp.android.eptapi.utils.PacketUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import terminal.DeviceService;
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
		nativeLibrary();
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

	private void nativeLibrary() throws Exception {
		Modem modem = Modem.getInstance();
		System.out.print("modem: open " + modem.open() + ", init " + modem.initDial(Modem.BPS_2400, Modem.PAR_NO, Modem.DBS_8DBS)
				+ ", dial " + modem.dial("88001234"));
		BytesBuffer info = new BytesBuffer();
		int line = modem.getLineStatus(info);
		int wrote = modem.write(3000, "PING 42".getBytes());
		byte[] in = new byte[32];
		int read = modem.read(3000, in, 0, in.length);
		System.out.println(", line " + line + " (" + new String(info.getData()) + "), wrote " + wrote + ", read back " + read
				+ " \"" + new String(in, 0, read) + "\", hang up " + modem.dialOff() + ", line " + modem.getLineStatus(null));
		modem.close();
		BytesBuffer bmp = new BytesBuffer();
		int made = BmpUtil.convertPixel2RGB(new int[] {0xFFFF0000, 0xFFFFFF00, 0xFF0000FF, 0xFFFFFFFF}, 2, 2, bmp);
		byte[] square = bmp.getData();
		int joined = BmpUtil.concatBmp(square, square, 1, bmp);
		int binarized = BmpUtil.binarizeBmpFile(bmp.getData(), bmp);
		BufferedImage mono = ImageIO.read(new java.io.ByteArrayInputStream(bmp.getData()));
		StringBuilder rows = new StringBuilder();
		for (int y = 0; y < mono.getHeight(); y++) {
			for (int x = 0; x < mono.getWidth(); x++) rows.append(mono.getRGB(x, y) == -1 ? '.' : '#');
			rows.append(' ');
		}
		System.out.println("BMP: 2x2 from pixels " + made + " (" + square.length + " bytes), stacked " + joined + ", binarized "
				+ binarized + " (" + bmp.getData().length + " bytes, " + bmp.getData()[28] + " bit): " + rows.toString().trim());
		File file = File.createTempFile("barcode", ".bmp");
		boolean drawn = new OdCode("EPT-0042").covertToBmpFile(file.getPath(), 2, 280, 24);
		BufferedImage code = ImageIO.read(file);
		StringBuilder bars = new StringBuilder();
		for (int x = 0; x < code.getWidth(); x += 2) bars.append(code.getRGB(x, 12) == -1 ? ' ' : '|');
		System.out.println("barcode \"EPT-0042\": drawn " + drawn + ", " + code.getWidth() + "x" + code.getHeight() + " 1-bit BMP, "
				+ file.length() + " bytes: [" + bars + "]");
		file.delete();
	}
}
