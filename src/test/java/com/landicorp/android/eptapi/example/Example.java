package com.landicorp.android.eptapi.example;

import com.landicorp.android.eptapi.Terminal;
import com.landicorp.android.eptapi.card.RFCpuCardDriver;
import com.landicorp.android.eptapi.device.FlashLight;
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
import com.landicorp.android.eptapi.service.MasterController;
import com.landicorp.android.eptapi.utils.BytesBuffer;
import com.landicorp.android.eptapi.utils.BytesUtil;
import com.landicorp.android.eptapi.utils.IMEUtil;
import com.landicorp.android.eptapi.utils.PacketUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import terminal.DeviceService;
import terminal.EmvL2Kernel;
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
		System.out.println("EMV setup: fix data " + emv.initTerminalFixData(fix) + ", AIDs " + emv.setTermAIDList(Arrays.asList(aid)) + " (" + emv.getAidNum() + "), CA key "
				+ emv.setCAPKey(key) + " (" + emv.getCAPKeyNum() + "), device sn " + emv.getEMVDeviceSn(new StringBuffer()));
		service.device(EmvL2Kernel.class).card.add(new EmvL2Kernel.CardApp("A000000333010101", "UnionPay", "6225880123456789", "301231", 50000));

		emv.setVerifyOfflinePinHandler((flag, random, k, result) -> {
			System.out.println("  offline PIN asked: tries " + flag + ", random " + BytesUtil.bytes2HexString(random) + ", CA key " + k.getIndex());
			result.setSw1Sw2(0x9000);
		});
		List<CandidateAppInfo> list = new ArrayList<CandidateAppInfo>();
		BytesBuffer buffer = new BytesBuffer();
		TransData trans = new TransData();
		StartAppData data = new StartAppData();
		data.setAmount(20000);
		int selected = emv.startAppSelection(new CardTypeInfo(0, 0, "USERCARD"), 0, list);
		System.out.println("EMV contact: select " + selected + " " + list.get(0).getAppLabel() + ", GPO " + emv.getProcOption(0, data, list)
				+ ", read " + emv.readAppData(buffer) + ", ODA " + emv.offlineDataAuth() + ", offline PIN "
				+ emv.cardHolderValidate(0, EMVL2.CVM_OFFLINE_PIN, buffer) + ", risk " + emv.terminalRiskManage(false, 0, new EMVL2.RiskResult())
				+ ", analysis " + emv.actionAnalysis(EMVL2.AARESULT_TC, trans) + ": AC type " + trans.getACType());
		int online = emv.onlineDataProcess(BytesUtil.hexString2Bytes("8A023030"), trans);
		emv.getData("9F26", buffer);
		System.out.println("EMV online: " + online + ": AC type " + trans.getACType() + ", 9F26 " + BytesUtil.bytes2HexString(buffer.getData()));
		List<CardLogInfo> logs = new ArrayList<CardLogInfo>();
		emv.startCardLogAppSelection(new CardTypeInfo(0, 0, "USERCARD"), 0, logs);
		emv.getRecordData(1, logs.get(0).getLogSfi(), buffer);
		System.out.println("EMV card log: record 1 " + BytesUtil.bytes2HexString(buffer.getData()));

		EMVL2.KernID kernel = new EMVL2.KernID();
		PayPassRespData paypass = new PayPassRespData();
		emv.setData(BytesUtil.hexString2Bytes("9F0206000000001000"));
		emv.setDebugShow(1);
		System.out.println("EMV contactless: entry point " + emv.epAppSelect(new CardTypeInfo(0, 0, "RF"), kernel, list) + " (" + kernel
				+ "), final select " + emv.epFinalSelect() + ", GPO " + emv.epGPOProcess() + ", GAC " + emv.epGACProcess(EMVL2.AARESULT_TC) + ", result " + emv.epGetTransResult(paypass)
				+ ": " + paypass.getResult());

		EMVL2.QPBOCData qpboc = new EMVL2.QPBOCData();
		qpboc.setTerminalFixData(fix);
		qpboc.setAmount(1500);
		EMVL2.QPBOCData.AppParam param = new EMVL2.QPBOCData.AppParam();
		param.setAid(BytesUtil.hexString2Bytes("A000000333"));
		param.setPartSelect((byte) 1);
		param.setRfFloorLmt(10000);
		qpboc.addAppParam(param);
		emv.startQPBOC(qpboc, new EMVL2.QPBOCProcessListener() {
			public void onCardPassFail(int errorCode, RFCpuCardDriver driver) { System.out.println("qPBOC: no card " + errorCode); }
			public void onActivateFail(int errorCode, RFCpuCardDriver driver) { }
			public void onTransactionInitFail(int errorCode, RFCpuCardDriver driver) { }
			public void onAppSelectFail(int errorCode, RFCpuCardDriver driver) { }
			public void onAppStartFail(int errorCode, RFCpuCardDriver driver) { }
			public void onAppDataReadFail(int errorCode, RFCpuCardDriver driver) { }
			public void onOfflineAuthFail(int errorCode, RFCpuCardDriver driver) { }
			public void onFinish(int code, EMVL2.QPBOCResultData result) {
				System.out.println("qPBOC: result 0x" + Integer.toHexString(code) + ", PAN " + result.getPan() + ", track 2 "
						+ result.getTrack2() + ", balance " + result.getBalance());
			}
		});
		Terminal.idle();
		System.out.print("EMV kernel " + emv.getKernelVersion(0) + ", log:\n" + emv.getKernelLog());
	}
}
