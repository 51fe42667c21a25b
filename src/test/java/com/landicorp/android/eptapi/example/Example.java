package com.landicorp.android.eptapi.example;

import com.landicorp.android.eptapi.Terminal;
import com.landicorp.android.eptapi.card.InsertCpuCardDriver;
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
import com.landicorp.android.eptapi.device.FlashLight;
import com.landicorp.android.eptapi.service.MasterController;
import com.landicorp.android.eptapi.utils.BytesBuffer;
import com.landicorp.android.eptapi.utils.BytesUtil;
import com.landicorp.android.eptapi.utils.IMEUtil;
import com.landicorp.android.eptapi.utils.PacketUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import terminal.DeviceService;
import terminal.EmvProcessKernel;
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
		emv();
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
