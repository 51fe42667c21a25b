package com.landicorp.android.eptapi.example;

import com.landicorp.android.eptapi.Terminal;
import com.landicorp.android.eptapi.card.MifareDriver;
import com.landicorp.android.eptapi.card.RFCpuCardDriver;
import com.landicorp.android.eptapi.card.RFDriver;
import com.landicorp.android.eptapi.device.FelicaReader;
import com.landicorp.android.eptapi.device.FlashLight;
import com.landicorp.android.eptapi.device.NFCRFCardReader;
import com.landicorp.android.eptapi.device.RFCardReader;
import com.landicorp.android.eptapi.service.MasterController;
import com.landicorp.android.eptapi.utils.BytesBuffer;
import com.landicorp.android.eptapi.utils.BytesUtil;
import com.landicorp.android.eptapi.utils.IMEUtil;
import com.landicorp.android.eptapi.utils.PacketUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import terminal.ContactlessCards;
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
		contactless();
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

	private void contactless() throws Exception {
		ContactlessCards field = service.device(ContactlessCards.class);
		field.card = new ContactlessCards.Card(ContactlessCards.S50, BytesUtil.hexString2Bytes("11223344"));
		RFCardReader reader = RFCardReader.getInstance();
		reader.searchCardAndActivate(new RFCardReader.OnSearchAndActivateListener() {
			@Override
			public void onSuccess(RFDriver driver, byte[] data) {
				try {
					MifareDriver m1 = (MifareDriver) driver;
					BytesBuffer block = new BytesBuffer();
					int auth = m1.authSector(1, MifareDriver.KEY_A, BytesUtil.hexString2Bytes("FFFFFFFFFFFF"));
					int write = m1.writeBlock(4, BytesUtil.hexString2Bytes("640000009BFFFFFF6400000004FB04FB"));
					int inc = m1.increase(4, 50);
					int transfer = m1.transferRAM(4);
					int read = m1.readBlock(4, block);
					System.out.println("RF: Mifare " + driver.getDriverName() + " activated (" + BytesUtil.bytes2HexString(data)
							+ "), auth " + auth + ", write value 100 " + write + ", increase 50 " + inc + ", transfer "
							+ transfer + ", read " + read + ": " + BytesUtil.bytes2HexString(block.getData()));
				} catch (Exception e) {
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
		cpuCard.apps.add("2PAY.SYS.DDF01".getBytes());
		field.card = cpuCard;
		BytesBuffer out = new BytesBuffer();
		int activated = reader.activate("PRO", out);
		RFCpuCardDriver cpu = (RFCpuCardDriver) reader.getDriver("PRO");
		int exchanged = cpu.exchangeApdu(BytesUtil.hexString2Bytes("00A404000E325041592E5359532E4444463031"), out);
		System.out.println("RF: CPU card activate " + activated + ", SELECT PPSE " + exchanged + ": "
				+ BytesUtil.bytes2HexString(out.getData()));

		NFCRFCardReader nfc = NFCRFCardReader.getInstance("USERCARD");
		nfc.openDevice();
		int uid = nfc.getCardUid(out);
		System.out.println("NFC: UID " + uid + ": " + BytesUtil.bytes2HexString(out.getData()));
		nfc.closeDevice();

		field.card = new ContactlessCards.Card(ContactlessCards.FELICA, BytesUtil.hexString2Bytes("012E4CD1A2B3C4D5"));
		FelicaReader felica = FelicaReader.getInstance();
		felica.openDevice(FelicaReader.OM_MIFS_TYPEF);
		int polled = felica.felicaCommand(100, BytesUtil.hexString2Bytes("0600FFFF0000"), out);
		System.out.println("Felica: polling " + polled + ": " + BytesUtil.bytes2HexString(out.getData()));
		felica.closeDevice();
	}
}
