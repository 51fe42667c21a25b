package com.landicorp.android.eptapi.example;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.landicorp.android.eptapi.Terminal;
import com.landicorp.android.eptapi.card.At1604Driver;
import com.landicorp.android.eptapi.card.At1608Driver;
import com.landicorp.android.eptapi.card.At24CxxDriver;
import com.landicorp.android.eptapi.card.InsertCpuCardDriver;
import com.landicorp.android.eptapi.card.PSamCard;
import com.landicorp.android.eptapi.card.Sim4428Driver;
import com.landicorp.android.eptapi.card.data.ApduComm;
import com.landicorp.android.eptapi.card.data.ApduResp;
import com.landicorp.android.eptapi.device.Fiscal;
import com.landicorp.android.eptapi.device.FlashLight;
import com.landicorp.android.eptapi.device.IDCardReader;
import com.landicorp.android.eptapi.device.InnerScanner;
import com.landicorp.android.eptapi.device.InsertCardReader;
import com.landicorp.android.eptapi.service.ClientManager;
import com.landicorp.android.eptapi.service.MasterController;
import com.landicorp.android.eptapi.utils.BooleanBuffer;
import com.landicorp.android.eptapi.utils.BytesBuffer;
import com.landicorp.android.eptapi.utils.BytesUtil;
import com.landicorp.android.eptapi.utils.CustomConfigsUtil;
import com.landicorp.android.eptapi.utils.IMEUtil;
import com.landicorp.android.eptapi.utils.IntegerBuffer;
import com.landicorp.android.eptapi.utils.PacketUtil;
import com.landicorp.android.eptapi.utils.StringUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import terminal.ContactCards;
import terminal.DeviceService;
import terminal.IdCardReaderDevice;
import terminal.ScannerDevice;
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
		idCardScannerFiscal();
		contactCards();
		session();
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

	private void idCardScannerFiscal() throws Exception {
		IdCardReaderDevice idDevice = service.device(IdCardReaderDevice.class);
		byte[] photo = new byte[2 + 102 * 126];
		photo[0] = 102;
		photo[1] = 126;
		for (int i = 2; i < photo.length; i++) photo[i] = (byte) (i % 251);
		idDevice.card = new IdCardReaderDevice.Card(photo, "张三", "1", "01", "19900102", "北京市东城区长安街1号",
				"110101199001021234", "北京市公安局东城分局", "20200305", "20400305");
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
		Bitmap bitmap = BitmapFactory.decodeByteArray(info.getPicture(), 0, info.getPicture().length);
		System.out.println("ID card: " + info.getName() + ", " + info.getSex() + ", " + info.getNation() + ", born "
				+ info.getBirthday() + ", " + info.getAddress() + ", " + info.getIdCode() + ", issued by "
				+ info.getDepartment() + " " + info.getSignDate() + "-" + info.getExpiredDate() + ", photo "
				+ bitmap.getWidth() + "x" + bitmap.getHeight() + ", fingerprint " + info.hasFingerPrint());
		BytesBuffer buffer = new BytesBuffer();
		System.out.print("ID card reader: status " + reader.checkStatus() + ", select " + reader.selectCard(buffer)
				+ " (uid " + BytesUtil.bytes2HexString(buffer.getData()) + "), version " + reader.getControlVersion(buffer)
				+ " (" + StringUtil.fromGBK(buffer.getData()) + "), control data " + reader.readControlData(buffer)
				+ " (" + buffer.getData().length + " bytes)");
		reader.doFinal();
		System.out.println(", reset " + reader.reset() + ", cold reset " + reader.coldReset() + ", parameter "
				+ reader.setParameter(IDCardReader.PARAM_RXWAIT_A, 5));

		ScannerDevice scannerDevice = service.device(ScannerDevice.class);
		scannerDevice.queue(StringUtil.getGBK("条码 6901234567892"));
		scannerDevice.queue(new byte[]{(byte) 0xFF, 0x01});
		final InnerScanner scanner = InnerScanner.getInstance();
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
		for (int i = 0; i < 3; i++) {
			scanner.start(5);
			Terminal.idle();
		}
		scanner.stop();
		scanner.stopListen();

		Fiscal fiscal = Fiscal.getInstance();
		IntegerBuffer power = new IntegerBuffer();
		System.out.print("fiscal: open unpowered " + fiscal.openDevice(1000) + ", power on " + fiscal.powerOn()
				+ ", state " + fiscal.getPowerState(power) + " (" + power.getData() + "), open " + fiscal.openDevice(1000));
		System.out.print(", write " + fiscal.writeData(StringUtil.getGBK("Z-REPORT")) + ", read " + fiscal.readData(2, buffer)
				+ " (" + StringUtil.fromGBK(buffer.getData()) + ")");
		System.out.println(", write-read " + fiscal.writeRead(StringUtil.getGBK("#1"), 16, buffer) + " ("
				+ StringUtil.fromGBK(buffer.getData()) + "), close " + fiscal.closeDevice() + ", power off "
				+ fiscal.powerOff() + ", state " + fiscal.getPowerState(power) + " (" + power.getData() + ")");
	}

	private void session() throws Exception {
		CustomConfigsUtil configs = new CustomConfigsUtil();
		configs.setKeyvalue("merchant", "Demo shop");
		System.out.println("custom config: merchant = " + configs.loadKeyvalue("merchant"));
		MasterController mc = MasterController.getInstance();
		mc.logout();
		System.out.println("logout: logged in " + ClientManager.instance().isLogin(mc.getDefaultAppName())
				+ ", flash light open " + FlashLight.getInstance().open());
		mc.login(RuntimeEnvironment.getApplication());
		Terminal.idle();
		System.out.println("login again: logged in " + ClientManager.instance().isLogin(mc.getDefaultAppName())
				+ ", flash light open " + FlashLight.getInstance().open());
	}

	private void contactCards() throws Exception {
		ContactCards slots = service.device(ContactCards.class);
		InsertCardReader reader = InsertCardReader.getInstance();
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
		reader.searchCard(search);
		Terminal.idle();
		slots.insert("USERCARD", new ContactCards.CpuCard("3BE800008131804543504355", "A000000333", 32));
		slots.insert("SAM1CARD", new ContactCards.CpuCard("3B6800000073C84013009000", "D156000001", 8));
		reader.searchCard(search);
		Terminal.idle();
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
		int ret = cpu.exchangeApdu(BytesUtil.hexString2Bytes("00A4040005A000000333"), response);
		System.out.print("CPU card: SELECT " + ret + " " + BytesUtil.bytes2HexString(response.getData()));
		cpu.exchangeApdu(BytesUtil.hexString2Bytes("00D6000004CAFEBABE"), response);
		System.out.println(", UPDATE BINARY " + BytesUtil.bytes2HexString(response.getData()));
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
		ApduComm read = new ApduComm();
		read.setIns((byte) 0xB0);
		read.setLe((short) 2);
		ApduResp resp = new ApduResp();
		ret = cpu.outgoingApdu(read, resp, response);
		System.out.println("CPU card: outgoing APDU " + ret + ", data " + BytesUtil.bytes2HexString(resp.getDataOut())
				+ ", SW " + String.format("%02X%02X", resp.getSw1(), resp.getSw2()) + "; power down " + cpu.powerdown());
		PSamCard psam = PSamCard.getCard(1);
		IntegerBuffer value = new IntegerBuffer();
		psam.powerup(response, value);
		ret = psam.exchangeSAMCmd(BytesUtil.hexString2Bytes("00A4040005D156000001"), response);
		System.out.println("PSAM " + psam.getDeviceName() + ": SELECT " + ret + " " + BytesUtil.bytes2HexString(response.getData()));

		slots.insert("USERCARD", new ContactCards.Sim4428("A2131091", 256, "FFFFFF", 3));
		Sim4428Driver sim = (Sim4428Driver) reader.getDriver("INSERT_SIM4428");
		sim.powerUp(Sim4428Driver.VOL_5, response);
		System.out.print("SLE4428: ATR " + BytesUtil.bytes2HexString(response.getData()) + ", wrong PIN " + sim.verify(new byte[3], value));
		System.out.print(" (tries left " + value.getData() + "), PIN " + sim.verify(BytesUtil.hexString2Bytes("FFFFFF"), value));
		System.out.print(" (tries left " + value.getData() + "), write and protect " + sim.write(Sim4428Driver.MODE_DISENABLE, 0x40, "PAN".getBytes()));
		BooleanBuffer changeable = new BooleanBuffer();
		sim.readStatus(0x40, changeable);
		sim.read(0x40, 3, response);
		System.out.println(", read back \"" + new String(response.getData()) + "\", changeable " + changeable.getData());

		slots.insert("USERCARD", new ContactCards.At1604("3B021604", At1604Driver.CARDTYPE_UNAVERAGE1604_CARD, 512, "A1A2A3A4A5A6"));
		At1604Driver at1604 = (At1604Driver) reader.getDriver("INSERT_AT1604");
		at1604.powerUp(At1604Driver.VOL_5, response);
		System.out.print("AT1604: write before the PIN " + at1604.write(0, new byte[]{1}) + ", PIN "
				+ at1604.verify(At1604Driver.KEYTYPE_1604_SC, BytesUtil.hexString2Bytes("A1A2A3A4A5A6"), value));
		System.out.print(", write " + at1604.write(0x10, "1604".getBytes()) + ", read ");
		at1604.read(0x10, 4, response);
		System.out.println("\"" + new String(response.getData()) + "\", blow the fuse " + at1604.blow(At1604Driver.BLOW_TEST));

		slots.insert("USERCARD", new ContactCards.At1608("3B021608", "111111", "222222", "333333"));
		At1608Driver at1608 = (At1608Driver) reader.getDriver("INSERT_AT1608");
		at1608.powerUp(At1608Driver.VOL_5, response);
		at1608.verify(At1608Driver.FLAG_SCVERFIY, BytesUtil.hexString2Bytes("333333"), value);
		At1608Driver.GcCalculator calculator = (scode, nc) -> {
			byte[] gc = nc.clone();
			for (int i = 0; i < gc.length; ++i) gc[i] ^= scode[i % scode.length];
			return gc;
		};
		byte[] nc = BytesUtil.hexString2Bytes("0011223344556677");
		byte[] scode = "code".getBytes();
		System.out.print("AT1608: write auth info " + at1608.writeAuthInfo(4, nc, calculator.onCalculate(scode, nc)));
		System.out.print(", authentication with a wrong code " + at1608.authentication("nope".getBytes(), calculator, value));
		System.out.print(" (attempts left " + value.getData() + "), with the right one " + at1608.authentication(scode, calculator, value));
		System.out.print(" (attempts left " + value.getData() + "), blow a fuse " + at1608.writeFuse());
		at1608.readFuse(value);
		System.out.println(", fuses " + Integer.toBinaryString(value.getData()));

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
