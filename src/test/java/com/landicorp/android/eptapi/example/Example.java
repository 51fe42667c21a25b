package com.landicorp.android.eptapi.example;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.landicorp.android.eptapi.Terminal;
import com.landicorp.android.eptapi.card.InsertCpuCardDriver;
import com.landicorp.android.eptapi.device.Fiscal;
import com.landicorp.android.eptapi.device.FlashLight;
import com.landicorp.android.eptapi.device.IDCardReader;
import com.landicorp.android.eptapi.device.InnerScanner;
import com.landicorp.android.eptapi.device.Modem;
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
import com.landicorp.android.eptapi.service.ClientManager;
import com.landicorp.android.eptapi.service.MasterController;
import com.landicorp.android.eptapi.utils.BmpUtil;
import com.landicorp.android.eptapi.utils.BytesBuffer;
import com.landicorp.android.eptapi.utils.BytesUtil;
import com.landicorp.android.eptapi.utils.CustomConfigsUtil;
import com.landicorp.android.eptapi.utils.IMEUtil;
import com.landicorp.android.eptapi.utils.IntegerBuffer;
import com.landicorp.android.eptapi.utils.OdCode;
import com.landicorp.android.eptapi.utils.PacketUtil;
import com.landicorp.android.eptapi.utils.StringUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import terminal.DeviceService;
import terminal.EmvProcessKernel;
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
		nativeLibrary();
		idCardScannerFiscal();
		emv();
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

	/**
	 * A card with a debit and a credit application in the contact slot: an EMVKernel transaction
	 * in TLV mode that picks the credit one (offline PIN), then an EMVL2Process one in struct mode.
	 */
	private void emv() throws Exception {
		service.device(EmvProcessKernel.class).insertCards.put("USERCARD", Cards.pboc());
		final EMVKernel kernel = EMVKernel.getInstance();
		kernel.initEMV();
		kernel.manageAID(EMVKernel.EMV_FLAG_ADD, EMVKernel.EMV_KERNELID_PBOC, "A000000333", 1);
		kernel.setCAPubKey(Cards.caKey());
		kernel.setTLV(0, "9F1A", "0156");
		StringBuilder version = new StringBuilder(), crc = new StringBuilder();
		kernel.getKernelVersion(version);
		kernel.getCheckSum(0, crc);
		System.out.println("EMV kernel: " + version + ", CA keys CRC " + crc);
		final StringBuilder flow = new StringBuilder("EMV kernel transaction:");
		kernel.startEMV(Cards.START, null, new EMVEventHandler() {
			public void onWaitCard(int flag) {
				flow.append(" wait card (mode ").append(flag).append(')');
				kernel.signalInDriver(new InsertCpuCardDriver());
			}
			public void onAppSelection(boolean reselect, List<CandidateAIDInfo> candidates, byte[] aid) {
				flow.append(", ").append(candidates.size()).append(" applications");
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
				kernel.signalInNext("8A023030" + "9F7906000000008000");
			}
			public void onSendOut(int ins, byte[] data) {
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
		BytesBuffer balance = new BytesBuffer();
		kernel.getBalance(balance);
		List<ICCLog> logs = new ArrayList<ICCLog>();
		kernel.getICCLog(Cards.CREDIT, logs);
		System.out.println(flow + "; balance " + BytesUtil.bytes2HexString(balance.getData()) + ", card log: "
				+ BytesUtil.bytes2HexString(logs.get(0).getAmount()) + " at " + logs.get(0).getMerchantName());
		kernel.release();

		final StringBuilder steps = new StringBuilder("EMVL2Process transaction:");
		final EMVL2Process[] process = new EMVL2Process[1];
		process[0] = new EMVL2Process(RuntimeEnvironment.getApplication(), new InsertCpuCardDriver(), new EMVL2Process.EMVL2ProcessHandler() {
			public void onWaitCard(int status) {
				steps.append(" wait card");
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
				process[0].next(() -> BytesUtil.hexString2Bytes("8A023035"));
			}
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
		StartEmvParameter start = new StartEmvParameter();
		start.setAmount(BytesUtil.hexString2Bytes("000000002500"));
		process[0].start(start);
		Terminal.idle();
		TransactionData data = new TransactionData();
		process[0].getTransactionData(data);
		System.out.println(steps + "; amount " + BytesUtil.bytes2HexString(data.getAmount()) + ", TVR "
				+ BytesUtil.bytes2HexString(data.getTVR()) + ", sequence " + BytesUtil.bytes2HexString(data.getSerialNo()));
	}
}
