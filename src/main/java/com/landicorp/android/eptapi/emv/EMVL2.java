/*
 * A client for a remote EMV level-2 kernel. Each public method packs its arguments into an Android
 * Parcel and sends them under one shared request code, with a per-operation sub-code. Most methods
 * return the status from execute and copy any reply into holder objects the caller passes in.
 * Instances are cached one per package name. Kernel events (PayPass messages, blacklist matches,
 * offline PIN prompts, PAN display) reach a single EMVL2EventListener, which dispatches to
 * whichever handlers are set. A QPBOC run is started with a QPBOCData or QPBOCDataV2 bundle and
 * ends asynchronously in a QPBOCProcessListener.
 */
package com.landicorp.android.eptapi.emv;

import android.os.Parcel;

import com.landicorp.android.eptapi.card.RFCpuCardDriver;
import com.landicorp.android.eptapi.device.factory.CardDriverFactory;
import com.landicorp.android.eptapi.emv.data.AIDInfo;
import com.landicorp.android.eptapi.emv.data.AmexRespData;
import com.landicorp.android.eptapi.emv.data.AppInitData;
import com.landicorp.android.eptapi.emv.data.CandidateAppInfo;
import com.landicorp.android.eptapi.emv.data.CardLogInfo;
import com.landicorp.android.eptapi.emv.data.CardTypeInfo;
import com.landicorp.android.eptapi.emv.data.CertificateInfo;
import com.landicorp.android.eptapi.emv.data.GMPublicKeyInfo;
import com.landicorp.android.eptapi.emv.data.PayPassRespData;
import com.landicorp.android.eptapi.emv.data.PublicKeyInfo;
import com.landicorp.android.eptapi.emv.data.StartAppData;
import com.landicorp.android.eptapi.emv.data.TerminalConfiguration;
import com.landicorp.android.eptapi.emv.data.TerminalFixData;
import com.landicorp.android.eptapi.emv.data.TransData;
import com.landicorp.android.eptapi.emv.process.data.VerifyOfflinePinResult;
import com.landicorp.android.eptapi.listener.RemoteListener;
import com.landicorp.android.eptapi.log.Logger;
import com.landicorp.android.eptapi.service.MasterController;
import com.landicorp.android.eptapi.service.RequestCode;
import com.landicorp.android.eptapi.utils.BinaryData;
import com.landicorp.android.eptapi.utils.BytesBuffer;
import com.landicorp.android.eptapi.utils.BytesUtil;
import com.landicorp.android.eptapi.utils.CStruct;
import com.landicorp.android.eptapi.utils.IntegerBuffer;
import com.landicorp.android.eptapi.utils.PausableHandler;
import com.landicorp.android.eptapi.utils.Precondition;
import com.landicorp.android.eptapi.utils.StringUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class EMVL2 {
	/**
	 * Shared by all instances. Only the event listener writes through it, to trace blacklist and
	 * offline PIN events.
	 */
	static final Logger logger = Logger.getLogger(EMVL2.class);
	
	/**
	 * Status values that callers compare with the int returned by the request methods. ERROR_NONE
	 * is 0, the same value that startQPBOC treats as an accepted request.
	 */
	public static final int ERROR_NONE = 0;
	public static final int ERROR_FAILED = 0x8F;
	public static final int ERROR_PARAM = 0x8B;
	
	public static final int CVM_ONLINE_PIN = 0x01;
	public static final int CVM_OFFLINE_PIN = 0x02;
	public static final int CVM_PBOC_CERT = 0x05;
	
	public static final int AARESULT_TC = 0x00;
	public static final int AARESULT_AAC = 0x01;
	public static final int AARESULT_ARQC = 0x02;
	public static final int AARESULT_AAR = 0x03;
	public static final int AARESULT_ARQC_TO_AAC = 0x04;
	
	public static final int ERROR_FCI_FMT = 0x30;
	public static final int ERROR_TAG = 0x32;
	public static final int ERROR_NUM_EXCEED = 0x33;
	public static final int ERROR_NOVALUE = 0x34;
	public static final int ERROR_NOSUCHDATA = 0x35;
	public static final int ERROR_TAGLEN = 0x36;
	public static final int ERROR_NOLIST = 0x40;
	public static final int ERROR_PART_SLT_FLG = 0x42;
	public static final int ERROR_CARD_BLOCKED = 0x43;
	public static final int ERROR_APP_BLOCKED = 0x44;
	public static final int ERROR_READ_AD = 0x45;
	public static final int ERROR_SWDIFF = 0xE7;
	public static final int ERROR_SW6985 = 0x46;
	public static final int ERROR_PADDING = 0x47;
	public static final int ERROR_TLV_FMT = 0x48;
	public static final int ERROR_GPO_SW = 0x49;
	public static final int ERROR_READ_LAST = 0x71;
	public static final int ERROR_DATA_MISSING = 0x4A;
	public static final int ERROR_GET_CAPK = 0x4B;
	public static final int ERROR_ISSPK_REC = 0x4C;
	public static final int ERROR_ICCPK_SSD_REC = 0x4D;
	public static final int ERROR_INTERAUTH = 0x4E;
	public static final int ERROR_GET_SDD = 0x4F;
	public static final int ERROR_SDD_REC = 0x50;
	public static final int ERROR_CID_INCONSISTENT = 0x51;
	public static final int ERROR_SPECIAL_PROC = 0x52;
	
	public static final int AARESULT_PIN_TRYAGAIN = 0x53;
	public static final int AARESULT_PIN_CHALLENGEERR = 0x54;
	public static final int AARESULT_PIN_VERIFYERR = 0x55;
	
	public static final int ERROR_MUST_USE_AIDLST =	0x74;
	public static final int ERROR_INTERNATION_CARD =	0xD1;
	public static final int ERROR_DDAVER = 0xD2;
	public static final int ERROR_DELAY =	0xD3;
	public static final int ERROR_CARDTIMEOUT = 0xD4;
	public static final int ERROR_USCARD = 0xD5;
	public static final int ERROR_DATA_DUP = 0xE7;

	
	/**
	 * Size limits published for callers. The methods of this class pass lists and keys on as given
	 * and do not compare them with these numbers.
	 */
	public static final int MAX_MODULUS_LEN = 248;
	
	public static final int ISS_SCRPT_RSLT_MAX = 60;
	public static final int MAX_PKFILE_NUM = 18;
	public static final int MAX_CERT_FILE = 100;
	
	public static final int AID_LIST_MAX_NUM = 128;
	public static final int CAND_LIST_MAX_NUM = 16;
	
	/**
	 * Outcome values for contactless QPBOC processing. These values sit in 0x60 to 0x63, apart
	 * from the AARESULT values, so the two sets cannot be confused.
	 */
	public static final int QPBOC_TC = 0x61;
	public static final int QPBOC_AAC = 0x60;
	public static final int QPBOC_ARQC = 0x62;
	public static final int QPBOC_CONT = 0x63;

	public static final int QPBOC_TXN_SALE = 1;
	public static final int QPBOC_TXN_QUERY  = 2;
	
	public static final int MSD_READ = 0x65;
	public static final int MSD_NOREAD = 0x66;
	public static final int WAVE2_OFFLINE = 0x67;
	public static final int WAVE2_ONLINE = 0x68;
	public static final int ERROR_DATE_OUT = 0xEE;
	
	public static final int AARESULT_AAC_FILL = 0x21;
	public static final int AARESULT_ARQC_FILL = 0x22;	
	
	/**
	 * Option identifiers. setKernelOption forwards an option and a value as two ints, unchanged.
	 */
	public static final int KERNOPT_TRAN_RESTORE = 1;
	public static final int KERNOPT_PIN_BYPASS = 2;
	public static final int KERNOPT_CHK_KEYIDX = 4;
	public static final int KERNOPT_LOAD_LOG = 5;
	public static final int KERNOPT_DATE_CEN = 6;
	public static final int KERNOPT_AUTO_QPASS = 7;
	public static final int KERNOPT_LOG_FILE = 8;
	public static final int KERNOPT_SND_APPOUT = 11;
	public static final int KERNOPT_DZIP_AID_SELE = 17;
	public static final int KERNOPT_APPROVAL = 20;
	public static final int KERNOPT_SET_CID = 22;
	public static final int KERNOPT_NEW_OFFPIN = 23;
	public static final int KERNOPT_LOG = 52;
	public static final int KERNOPT_LOGCAT = 53;
	
	/**
	 * paypass 卡的类型。一般是磁条卡或非接触IC卡
	 */
	public static final int PAYPASS_MOD_MCHIP = 0x01;
	public static final int PAYPASS_MOD_MAG = 0x00;
	
	public static final int PAYPASS_RESULT_APPROVED = 0x01;
	public static final int PAYPASS_RESULT_DECLINED = 0x02;
	public static final int PAYPASS_RESULT_ONLINEREQ = 0x03;
	public static final int PAYPASS_RESULT_ENDAPP = 0x04;
	public static final int PAYPASS_RESULT_SELENEXT = 0x05;
	public static final int PAYPASS_RESULT_TRYOTHER = 0x06;
	public static final int PAYPASS_RESULT_TRYAGAIN = 0x07;
	
	public static final int PAYPASS_CVM_NOCVM = 0x00;
	public static final int PAYPASS_CVM_SIGN = 0x01;
	public static final int PAYPASS_CVM_ONLINEPIN = 0x02;
	public static final int PAYPASS_CVM_CONFCODE = 0x03;
	
	public static final int JCB_TRANMODE_UNDEFINE = 0x00;
	public static final int JCB_TRANMODE_EMV = 0x01;
	public static final int JCB_TRANMODE_MAG = 0x02;
	public static final int JCB_TRANMODE_LEGACY = 0x03;

	public static final int JCB_TRANRESULT_DECLINE = 0x00;
	public static final int JCB_TRANRESULT_APPROVED = 0x01;
	public static final int JCB_TRANRESULT_APPROVED_SIGN = 0x02;
	public static final int JCB_TRANRESULT_ONLINE = 0x03;
	public static final int JCB_TRANRESULT_ONLINE_TWOPRE = 0x04;	
	public static final int JCB_TRANRESULT_ONLINE_HOLD = 0x05;	
	public static final int JCB_TRANRESULT_ONLINE_PIN = 0x06;
	public static final int JCB_TRANRESULT_TEMINATE = 0x07;
	
	public static final int JCB_CVM_NOCVM = 0x00;
	public static final int JCB_CVM_SIGN = 0x01;
	public static final int JCB_CVM_ONLINEPIN = 0x02;
	public static final int JCB_CVM_CONFIRM = 0x03;
	public static final int JCB_CVM_NOT_APPLICAPLE = 0x04;
	
	public static final int AMEX_CVM_SIGN = 0x01;
	public static final int AMEX_CVM_ONLINEPIN = 0x02;
	
	public static final int AMEX_STATUS_DECLINE = 0x00;
	public static final int AMEX_STATUS_APPROVED = 0x01;
	public static final int AMEX_STATUS_ONLINE = 0x02;	
	public static final int AMEX_STATUS_TERMINATE = 0x04;	
	public static final int AMEX_STATUS_TRY_OTHER = 0x06;
	public static final int AMEX_STATUS_NOT_ALLOWED = 0x09;
	public static final int AMEX_STATUS_REQ_USE_OTHER = 0x0D;
	public static final int AMEX_STATUS_TRY_AGAIN = 0xE2;
	
	public static final int AMEX_TRANSMODE_XP2_MS = 0x00;
	public static final int AMEX_TRANSMODE_XP2_EMV = 0x01;
	public static final int AMEX_TRANSMODE_XPM_MS = 0x02;
	public static final int AMEX_TRANSMODE_XPM_EMV = 0x03;	
	
	/**
	 * Every RequestExecutor passes this single code to its superclass. The operation itself is
	 * chosen by the sub-code handed to execute, so the constants below are the real dispatch keys.
	 */
	private static final int REQUEST_CODE = RequestCode.EMVL2_DO_INTERFACE;
	
	/**
	 * Sub-codes for the base EMV operations, 0x01 through 0x44. Each public method hands its own
	 * one to execute. toCodeName maps each back to its constant name, so keep the two in step when
	 * adding one.
	 */
	private static final int EMVL2_INIT_TERM_FIX_DATA = 0x01;
	private static final int EMVL2_INIT_CARD_APP_INFO = 0x02;
	private static final int EMVL2_START_APP_SELECTION = 0x03;
	private static final int EMVL2_SET_ACCOUNT_TYPE = 0x04;
	private static final int EMVL2_START_APPLICATION = 0x05;
	private static final int EMVL2_READ_APP_DATA = 0x06;
	private static final int EMVL2_OFFLINE_DATA_AUTH = 0x07;
	private static final int EMVL2_TERMINAL_RISK_MANAGE = 0x08;
	private static final int EMVL2_PROCESS_RESTRICT = 0x09;
	private static final int EMVL2_ACTION_ANALYSIS = 0x0a;
	private static final int EMVL2_ONLINE_DATA_PROCESS = 0x0b;
	private static final int EMVL2_SET_MCK_CONFIG = 0x0c;
	private static final int EMVL2_SET_DATA = 0x0d;
	private static final int EMVL2_GET_DATA = 0x0e;
	private static final int EMVL2_APP_DATA = 0x0f;
	private static final int EMVL2_SET_RAND_SELECTION_DATA = 0x11;
	private static final int EMVL2_SET_CERT_SN = 0x12;
	private static final int EMVL2_DEL_ALL_CA_PKEY_CERT_SN = 0x13;
	private static final int EMVL2_DEL_CA_PKEY = 0x14;
	private static final int EMVL2_DEL_ALL_TERMINAL_AID_LIST = 0x15;
	private static final int EMVL2_DEL_AID = 0x16;
	private static final int EMVL2_SET_TERM_AID_LIST = 0x17;
	private static final int EMVL2_SET_AID_LIST_ITEM = 0x18;
	private static final int EMVL2_GET_AID_LIST_AID_NUM = 0x19;
	private static final int EMVL2_GET_ALL_AID_INFO = 0x1a;
	private static final int EMVL2_DEL_ALL_CA_PKEY = 0x1b;
	private static final int EMVL2_GET_AID_BY_NO = 0x1c;
	private static final int EMVL2_DEL_CA_PKEY_BY_RID_INDEX = 0x1d;
	private static final int EMVL2_SET_CA_PKEY = 0x1e;
	private static final int EMVL2_CHANGE_CA_PKEY_EXPDATE = 0x1f;
	private static final int EMVL2_GET_CA_PKEY_NUM = 0x20;
	private static final int EMVL2_GET_CA_PKEY_BY_RID_INDEX = 0x21;
	private static final int EMVL2_GET_CA_PKEY_INFO = 0x22;
	private static final int EMVL2_GET_CA_PKEY_INFO_BY_NO = 0x23;
	private static final int EMVL2_GET_EMV_DEVICE_SN = 0x24;
	private static final int EMVL2_SET_DEBUG_SHOW = 0x25;
	private static final int EMVL2_SET_KERN_KIND = 0x26;
	private static final int EMVL2_GET_RAND_NUM = 0x27;
	private static final int EMVL2_GET_TRANS_DATA = 0x28;
	private static final int EMVL2_GET_EC_BALANCE = 0x29;
	private static final int EMVL2_CARD_HOLDER_VALIDATE = 0x2a;
	private static final int EMVL2_FINAL_SELECT = 0x2b;
	private static final int EMVL2_GET_PROC_OPTION = 0x2c;
	private static final int EMVL2_GET_DATA_FROM_CARD = 0x2d;
	private static final int EMVL2_GET_VISA_EMV_TAG = 0x2e;
	private static final int EMVL2_GET_CVR = 0x2f;
	private static final int EMVL2_GET_VALUE_FROM_TLV = 0x30;
	private static final int EMVL2_SET_KERNEL_OPTION = 0x31;
	private static final int EMVL2_GET_KERNEL_VERSION = 0x32;
	private static final int EMVL2_GET_KERNEL_LOG = 0x33;
	private static final int EMVL2_CARD_LOG_APP_SELECT = 0x34;
	private static final int EMVL2_GET_CARD_LOG_FORMAT = 0x35;
	private static final int EMVL2_GET_CARD_RECORD = 0x36;
	private static final int EMVL2_SET_QPASS_SAVE_NUM = 0x37;
	private static final int EMVL2_SET_QPASS_SAVE_TIME = 0x38;
	private static final int EMVL2_GET_QPASS_FILE_REC = 0x39;
	private static final int EMVL2_DEL_ALL_CA_PKEY_GM = 0x3a;
	private static final int EMVL2_SET_CA_PKEY_GM = 0x3b;
	private static final int EMVL2_GET_PROC_OPTION_BASE = 0x3c;
	private static final int EMVL2_GET_QVSDC_CVM =0x3d;
	private static final int EMVL2_SET_BLACK_MATCH_RESULT =0x3e;
	private static final int EMVL2_GET_ERROR_CODE = 0x3f;
	private static final int EMVL2_SET_VERIFY_OFFLINE_PIN_RESULT = 0x40;
	private static final int EMVL2_SET_READ_RECORD_OPTION = 0x41;
	private static final int EMVL2_IS_SUPPORT_ONLINE_ODA = 0x42;
	private static final int EMVL2_SET_DEV_HANDLE = 0x43;
	private static final int EMVL2_SET_DEFAULT_KID = 0x44;
	
	/**
	 * Brand-specific sub-codes are kept in separate hundreds: PayPass from 101, Discover from 201,
	 * JCB from 301 and Amex from 401. For example, EMVL2_JCB_GAC_PROCESS is 300 + 5 = 305, which
	 * cannot clash with the 0x01 to 0x44 base range.
	 */
	private static final int EMVL2_PAYPASS_OFFSET = 100;
	private static final int EMVL2_PAYPASS_APP_SELECT = EMVL2_PAYPASS_OFFSET + 1;
	private static final int EMVL2_PAYPASS_FINAL_SELECT = EMVL2_PAYPASS_OFFSET + 2;
	private static final int EMVL2_PAYPASS_GPO_PROCESS = EMVL2_PAYPASS_OFFSET + 3;
	private static final int EMVL2_PAYPASS_GET_TRANS_MODE = EMVL2_PAYPASS_OFFSET + 4;
	private static final int EMVL2_PAYPASS_READ_APP_DATA = EMVL2_PAYPASS_OFFSET + 5;
	private static final int EMVL2_PAYPASS_COMP_CRYPT_CHECK_SUM_PPMAG = EMVL2_PAYPASS_OFFSET + 6;
	private static final int EMVL2_PAYPASS_GAC_PROCESS = EMVL2_PAYPASS_OFFSET + 7;
	private static final int EMVL2_PAYPASS_GET_TRANS_RESULT = EMVL2_PAYPASS_OFFSET + 8;
	private static final int EMVL2_PAYPASS_CLEAR_TORN = EMVL2_PAYPASS_OFFSET + 9;
	
	private static final int EMVL2_DISCOVER_OFFSET = 200;
	private static final int EMVL2_DISCOVER_FINAL_SELECT = EMVL2_DISCOVER_OFFSET + 1;
	private static final int EMVL2_DISCOVER_GPO_PROCESS = EMVL2_DISCOVER_OFFSET + 2;
	private static final int EMVL2_DISCOVER_GET_TRANS_MODE = EMVL2_DISCOVER_OFFSET + 3;
	private static final int EMVL2_DISCOVER_READ_APP_DATA = EMVL2_DISCOVER_OFFSET + 4;
	private static final int EMVL2_DISCOVER_CVM_PROC = EMVL2_DISCOVER_OFFSET + 5;
	private static final int EMVL2_DISCOVER_PROCESS_RESTRICT = EMVL2_DISCOVER_OFFSET + 6;
	private static final int EMVL2_DISCOVER_TERM_ACTION_ANALYSIS = EMVL2_DISCOVER_OFFSET + 7;
	private static final int EMVL2_DISCOVER_ISS_CMD_PROC = EMVL2_DISCOVER_OFFSET + 8;
	private static final int EMVL2_DISCOVER_OFFLINE_AUTH = EMVL2_DISCOVER_OFFSET + 9;
	
	private static final int EMVL2_JCB_OFFSET = 300;
	private static final int EMVL2_JCB_FINAL_SELECT = EMVL2_JCB_OFFSET + 1;
	private static final int EMVL2_JCB_GPO_PROCESS = EMVL2_JCB_OFFSET + 2;
	private static final int EMVL2_JCB_GET_TRANS_MODE = EMVL2_JCB_OFFSET + 3;
	private static final int EMVL2_JCB_READ_APP_DATA = EMVL2_JCB_OFFSET + 4;
	private static final int EMVL2_JCB_GAC_PROCESS = EMVL2_JCB_OFFSET + 5;
	private static final int EMVL2_JCB_ONLINE_DATA_PROCESS = EMVL2_JCB_OFFSET + 6;
		
	private static final int EMVL2_AMEX_OFFSET = 400;
	private static final int EMVL2_AMEX_FINAL_SELECT = EMVL2_AMEX_OFFSET + 1;
	private static final int EMVL2_AMEX_INIT_APP = EMVL2_AMEX_OFFSET + 2;
	private static final int EMVL2_AMEX_READ_APP_DATA = EMVL2_AMEX_OFFSET + 3;
	private static final int EMVL2_AMEX_GAC_PROCESS = EMVL2_AMEX_OFFSET + 4;
	private static final int EMVL2_AMEX_GET_CVM_RESULT = EMVL2_AMEX_OFFSET + 5;
	private static final int EMVL2_AMEX_GET_TRANS_RESULT = EMVL2_AMEX_OFFSET + 6;
	
	/**
	 * Whole-transaction sub-codes start at 0xff00, well above every other group. For example,
	 * EMVL2_TXN_QPBOC_V2 is 0xff00 + 3 = 0xff03, or 65283.
	 */
	private static final int EMVL2_TXN_OFFSET = 0xff00;
	private static final int EMVL2_TXN_QPBOC = EMVL2_TXN_OFFSET + 1;
	private static final int EMVL2_TXN_QPBOC_ABORT = EMVL2_TXN_OFFSET + 2;
	private static final int EMVL2_TXN_QPBOC_V2 = EMVL2_TXN_OFFSET + 3;
	private static final int EMVL2_TXN_QPBOC_FAIL_REDO = EMVL2_TXN_OFFSET + 4;
	
	
	/**
	 * Cache of one EMVL2 per package name. getInstance fills it, and removeInstance is the only
	 * place that drops an entry.
	 */
	private static Map<String, EMVL2> sInstances = new ConcurrentHashMap<String, EMVL2>();
	/**
	 * Resolves the package name from MasterController's default app name. Repeated calls return
	 * the same object for as long as that default name stays the same.
	 */
	public static EMVL2 getInstance() {
		return getInstance(MasterController.getInstance().getDefaultAppName());
	}
	public static EMVL2 getInstance(String packageName) {
		// The whole check-then-put runs under the map's lock. Two threads asking for the same new
		// package therefore get the same instance, never two that each install their own listener.
		synchronized(sInstances) {
			if(sInstances.containsKey(packageName)) {
				return sInstances.get(packageName);
			}
			EMVL2 emv = new EMVL2();
			// The package name scopes every request and listener registration this instance makes.
			// It is set before the instance is published in the map.
			emv.packageName = packageName;
			sInstances.put(packageName, emv);
			return emv;
		}
	}
	/**
	 * After removal, the next getInstance for this package builds a fresh instance with no
	 * handlers and no listener.
	 */
	private static void removeInstance(String packageName) {
		synchronized(sInstances) {
			if(sInstances.containsKey(packageName)) {
				sInstances.remove(packageName);
			}
		}
	}
	private String packageName = null;
	private EMVL2() {}
	
	/**
	 * 在您需要处理脱机PIN输入时，才需调用此方法
	 * @param handler 您的自定义的脱机PIN处理器
	 */
	public void setVerifyOfflinePinHandler(VerifyOfflinePinHandler handler) {
		verifyOfflinePinHandler = handler;
		// Each handler setter ends by reinstalling the listener. The listener reads the four
		// handler fields only when an event arrives, so one listener serves them all and a handler
		// set later is seen at once.
		installEventListener();
	}
	/**
	 * 在您需要设置 EMV-冻结卡内事件，才需调用此方法
	 * @param handler 您的自定义的冻结卡处理器
	 */
	public void setBlackEventHandler(BlackEventHandler handler) {
		blackHandler = handler;
		installEventListener();
	}
	/**
	 * 在您需要显示读记录中PAN事件时
	 * @param handler 您的自定义的显示读记录中PAN事件处理器
	 */
	public void setShowPanEventHandler(ShowPanEventHandler handler) {
		showPanEventHandler = handler;
		installEventListener();
	}
	/**
	 * 当您需要参与Paypass处理过程时，才需调用此方法
	 * @param handler 您的自定义的事件处理器
	 */
	public void setPaypassEventHandler(PaypassEventHandler handler) {
		paypassHandler = handler;
		installEventListener();
	}
	/**
	 * Uninstalls any previous listener before installing a new one, so that this instance never
	 * has two EMVL2EventListener objects registered for its package at the same time.
	 */
	private void installEventListener() {
		if(eventListener != null) {
			MasterController.getInstance().uninstallListener(packageName, eventListener);
		}
		eventListener = new EMVL2EventListener();
		MasterController.getInstance().installListener(packageName, eventListener);
	}
	/**
	 * 清除所有 EMV 事件监听器
	 */
	public void clearEMVEventListener() {
		// The handlers are cleared first. An event still queued to the old listener then finds
		// null handlers and is ignored. Setting any handler again installs a new listener.
		paypassHandler = null;
		verifyOfflinePinHandler = null;
		blackHandler = null;
		showPanEventHandler = null;
		if(eventListener != null) {
			MasterController.getInstance().uninstallListener(packageName, eventListener);
			eventListener = null;
		}
	}
	
	/**
	 * 初始化终端固定数据
	 * @param data				终端固定参数数据
	 * @return
	 */
	public int initTerminalFixData(final TerminalFixData data){
		// The null check runs before the executor is built, so a missing argument fails in the
		// caller's thread and nothing is sent.
		Precondition.checkNotNull(data);
		// Each operation uses the same pattern. An anonymous RequestExecutor writes the request
		// body in makeRequestData and reads the reply in handleResponseData, and execute sends it
		// under the given sub-code and returns the status int.
		RequestExecutor executer = new RequestExecutor(packageName){
			@Override
			public void makeRequestData(Parcel request){
				// Writes the whole TerminalFixData through the inherited parcelBinaryData helper.
				// The reply carries nothing this method reads, so only the status matters.
				parcelBinaryData(request, data);
			}
			@Override
			public void handleResponseData(Parcel resp) {
			}
		};
		return executer.execute(EMVL2_INIT_TERM_FIX_DATA);
	}
	
	/**
	 * 初始化电子现金参数数据
	 * @param data			电子现金参数数据
	 * @return
	 */
	public int initApplicationInfo(final AppInitData data) {
		Precondition.checkNotNull(data);
		RequestExecutor executer = new RequestExecutor(packageName){
			@Override
			public void makeRequestData(Parcel request){
				// Same shape as initTerminalFixData: the AppInitData object is the whole request
				// body, under a different sub-code.
				parcelBinaryData(request, data);
			}
			@Override
			public void handleResponseData(Parcel resp) {
			}
		};
		return executer.execute(EMVL2_INIT_CARD_APP_INFO);
	}
	
	/**
	 * 输入参数包括 CardTypeInfo 指定操作的卡
	 * @param info
	 * @return
	 */
	public int startAppSelection(final CardTypeInfo info,
			final int selectionType, final List<CandidateAppInfo> infoList) {
		Precondition.checkNotNull(info);
		Precondition.checkNotNull(infoList);
		RequestExecutor executer = new RequestExecutor(packageName){
			@Override
			public void makeRequestData(Parcel request){
				// The field order forms the wire layout, because a Parcel is read back in write
				// order: protocol, card type, selection type, then an optional GBK device name.
				// With a null name, only the three ints are sent.
				request.writeInt(info.getProtocol());
				request.writeInt(info.getCardType());
				request.writeInt(selectionType);
				if(info.getDeviceName()!= null) {
					request.writeByteArray(StringUtil.getGBK(info.getDeviceName()));
				}
			}
			@Override
			public void handleResponseData(Parcel resp) {
				// The reply is decoded by the inherited getList into the caller's infoList. The
				// list object itself is kept, so the caller reads the candidates from the
				// reference it passed in.
				getList(resp, CandidateAppInfo.class, infoList);
			}
		};
		return executer.execute(EMVL2_START_APP_SELECTION);
	}
	
	
	
	/**
	 * 设置账户类型
	 * @param accountType		账户类型
	 * @return
	 */
	public int setAccountType(final int accountType) {
		RequestExecutor executer = new RequestExecutor(packageName){
			@Override
			public void makeRequestData(Parcel request){
				// The account type goes through as a plain int. No range is checked on this side.
				request.writeInt(accountType);
			}
			@Override
			public void handleResponseData(Parcel resp) {
			}
		};
		return executer.execute(EMVL2_SET_ACCOUNT_TYPE);
	}
	/**
	 * 输入参数：<br>
	 * @param aidNo				应用索引
	 * @param appData			启动应用时输入的信息
	 * @param infoList		    输出的候选应用信息
	 * @return
	 */
	public int startApplication(final int aidNo,
			final StartAppData appData, final List<CandidateAppInfo> infoList) {
		Precondition.checkNotNull(appData);
		Precondition.checkNotNull(infoList);
		RequestExecutor executer = new RequestExecutor(packageName){
			@Override
			public void makeRequestData(Parcel request){
				// The application index is written before the StartAppData bytes. The reply is
				// decoded into the same candidate list type that startAppSelection fills.
				request.writeInt(aidNo);
				parcelBinaryData(request, appData);
			}
			@Override
			public void handleResponseData(Parcel resp) {
				getList(resp, CandidateAppInfo.class, infoList);
			}
		};
		return executer.execute(EMVL2_START_APPLICATION);
	}
	/**
	 * 读应用数据。
	 * @param data				应用数据缓冲区
	 * @return
	 */
	public int readAppData(final BytesBuffer data){
		Precondition.checkNotNull(data);
		RequestExecutor executer = new RequestExecutor(packageName){
			@Override
			public void makeRequestData(Parcel request){
				
			}
			@Override
			public void handleResponseData(Parcel resp) {
				// The reply array replaces the buffer's content rather than adding to it. Any
				// earlier data in the BytesBuffer is lost.
				data.setData(resp.createByteArray());
			}
		};
		return executer .execute(EMVL2_READ_APP_DATA);
	}
	
	/**
	 * 脱机数据认证
	 * @return
	 */
	public int offlineDataAuth(){
		RequestExecutor executer = new RequestExecutor(packageName){
			@Override
			public void makeRequestData(Parcel request){
			}
			@Override
			public void handleResponseData(Parcel resp) {
			}
		};
		// Sends an empty body. The result of offline data authentication is only the returned
		// status.
		return executer .execute(EMVL2_OFFLINE_DATA_AUTH);
	}
	
	/**
	 * 终端风险管理
	 * @param isBlackCard   是否黑名单判断
	 * @param lastPanAmount 上次同卡交易金额
	 * @param result        处理结果
	 * @return
	 */
	public int terminalRiskManage(final boolean isBlackCard, final int lastPanAmount, final RiskResult result) {
		Precondition.checkNotNull(result);
		RequestExecutor executer = new RequestExecutor(packageName){
			@Override
			public void makeRequestData(Parcel request){
				// The boolean is sent as an int, 1 or 0, followed by the amount of the previous
				// transaction with the same card.
				request.writeInt(isBlackCard? 1: 0);
				request.writeInt(lastPanAmount);
			}
			@Override
			public void handleResponseData(Parcel resp) {
				// Only the low byte of the reply int is kept. For example, a reply of 0x105 is
				// stored as 0x05, which sets bits 0 and 2, so isExceedAmountLimit and
				// isFrequentnessCheckFail are true and isRandomFail is false.
				result.setData((byte)resp.readInt());
			}
		};
		return executer.execute(EMVL2_TERMINAL_RISK_MANAGE);
	}
	public int processRestrict(final ProcessRestrict result) {
		Precondition.checkNotNull(result);
		RequestExecutor executer = new RequestExecutor(packageName){
			@Override
			public void makeRequestData(Parcel request){
			}
			@Override
			public void handleResponseData(Parcel resp) {
				// Same truncation as terminalRiskManage. The low byte becomes the bit set that the
				// ProcessRestrict getters test.
				result.setData((byte)resp.readInt());
			}
		};
		return executer.execute(EMVL2_PROCESS_RESTRICT);
	}
	
	
	/**
	 * 终端行为分析请求
	 * @param command		请求命令
	 * @param data			返回数据
	 * @return
	 */
	public int actionAnalysis(final int command, final TransData data) {
		Precondition.checkNotNull(data);
		RequestExecutor executor = new RequestExecutor(packageName) {
			@Override
			public void makeRequestData(Parcel request){
				// The command value is sent unchanged. The reply is decoded into the caller's
				// TransData by the inherited readBinaryDataFromParcel.
				request.writeInt(command);
			}
			@Override
			public void handleResponseData(Parcel resp) {
				readBinaryDataFromParcel(resp, data);
			}
		};
		return executor.execute(EMVL2_ACTION_ANALYSIS);
	}
	/**
	 * 联机数据处理
	 * @param issData			后台返回的数据
	 * @param data				返回的交易数据
	 * @return
	 */
	public int onlineDataProcess(final byte[] issData, final TransData data) {
		Precondition.checkNotNull(data);
		RequestExecutor executer = new RequestExecutor(packageName){
			@Override
			public void makeRequestData(Parcel request){
				// A null issData is still written. Parcel encodes a null array as length -1, so
				// the kernel receives an absent array rather than an empty one.
				request.writeByteArray(issData);
			}
			@Override
			public void handleResponseData(Parcel resp) {
				readBinaryDataFromParcel(resp, data);
			}
		};
		return executer .execute(EMVL2_ONLINE_DATA_PROCESS);
	}
	
	/**
	 * 此函数用于进行 EMV 内核的参数配置。在一个完整的 EMV 交易处理过程中，该函数可以反复调用，且允许在交易的任何一步调用。一般情况下，该函数会在以
	 * 下两种情况下被调用：初始化运行环境时和应用选择后需要修改某些参数的值。
	 * @param config	终端设置
	 * @return
	 */
	public int setMCKConfig(final TerminalConfiguration config) {
		Precondition.checkNotNull(config);
		RequestExecutor executer = new RequestExecutor(packageName){
			@Override
			public void makeRequestData(Parcel request){
				// Can be sent at any stage, as the Javadoc says. Nothing in this class tracks
				// transaction state, so the order of calls is enforced, if at all, by the kernel.
				parcelBinaryData(request, config);
			}
			@Override
			public void handleResponseData(Parcel resp) {
			}
		};
		return executer.execute(EMVL2_SET_MCK_CONFIG);
	}
	
	/**
	 * 将 TLV 格式数据写入内核
	 * @param tlvData
	 * @return
	 */
	public int setData(final byte[] tlvData) {
		RequestExecutor executer = new RequestExecutor(packageName){
			@Override
			public void makeRequestData(Parcel request){
				// The TLV bytes go through unchanged, and no check is made here. A null array is
				// encoded by Parcel as an absent array.
				request.writeByteArray(tlvData);
			}
			@Override
			public void handleResponseData(Parcel resp) {
			}
		};
		return executer .execute(EMVL2_SET_DATA);
	}
	
	/**
	 * 获取指定的数据
	 * @param tagName			要获取的tag名称，以十六进制字符串形式给出
	 * @param data				存放tag的tlv格式数据
	 * @return
	 */
	public int getData(final String tagName, final BytesBuffer data) {/*gettag值。*/
		Precondition.checkNotNull(tagName);
		Precondition.checkNotNull(data);
		RequestExecutor executer = new RequestExecutor(packageName){
			@Override
			public void makeRequestData(Parcel request){
				// The tag is given as hex text and converted to raw bytes by
				// BytesUtil.hexString2Bytes before sending. The reply bytes then replace the
				// content of the data buffer.
				request.writeByteArray(BytesUtil.hexString2Bytes(tagName));
			}
			@Override
			public void handleResponseData(Parcel resp) {
				data.setData(resp.createByteArray());
			}
		};
		return executer .execute(EMVL2_GET_DATA);
	}
	/**
	 * 获得指定应用数据
	 * @param tagName		要获取的tag名称，以十六进制字符串形式给出
	 * @param data			存放 tag 的 tlv 格式数据
	 * @return
	 */
	public int getAppData(final String tagName, final BytesBuffer data){
		Precondition.checkNotNull(tagName);
		Precondition.checkNotNull(data);
		RequestExecutor executer = new RequestExecutor(packageName){
			@Override
			public void makeRequestData(Parcel request){
				// Same request and reply layout as getData, under EMVL2_APP_DATA instead of
				// EMVL2_GET_DATA.
				request.writeByteArray(BytesUtil.hexString2Bytes(tagName));
			}
			@Override
			public void handleResponseData(Parcel resp) {
				data.setData(resp.createByteArray());
			}
		};
		return executer .execute(EMVL2_APP_DATA);
	}
	
	/**
	 * 设置随机选择数据。
	 * @param lmt
	 * @param percent
	 * @param maxPercent
	 * @return
	 */
	@Deprecated
	public int setRandSelectionData(final int lmt, final int percent, final int maxPercent){
		RequestExecutor executer = new RequestExecutor(packageName){
			@Override
			public void makeRequestData(Parcel request){
				// The deprecated overload writes three 32-bit ints under the same sub-code that
				// the long overload uses. The two overloads therefore produce bodies of different
				// sizes for one operation.
				request.writeInt(lmt);
				request.writeInt(percent);
				request.writeInt(maxPercent);
			}
			@Override
			public void handleResponseData(Parcel resp) {
			}
		};
		return executer .execute(EMVL2_SET_RAND_SELECTION_DATA);
	}
	/**
	 * 设置随机选择数据
	 * @param lmt				限制
	 * @param percent			百分比
	 * @param maxPercent		最大百分比
	 * @return
	 */
	public int setRandSelectionData(final long lmt, final long percent, final long maxPercent){
		RequestExecutor executer = new RequestExecutor(packageName){
			@Override
			public void makeRequestData(Parcel request){
				// Three 64-bit longs, in the order limit, percent, maximum percent.
				request.writeLong(lmt);
				request.writeLong(percent);
				request.writeLong(maxPercent);
			}
			@Override
			public void handleResponseData(Parcel resp) {
			}
		};
		return executer .execute(EMVL2_SET_RAND_SELECTION_DATA);
	}
	
	/**
	 * 设置认证中心证书序列号
	 * @param info		证书信息
	 * @return
	 */
	public int setCertSn(final List<CertificateInfo> info){
		Precondition.checkNotNull(info);
		RequestExecutor executer = new RequestExecutor(packageName){
			@Override
			public void makeRequestData(Parcel request){
				// The whole certificate list is written by the inherited parcelList helper. An
				// empty list is still sent.
				parcelList(request, info);
			}
			@Override
			public void handleResponseData(Parcel resp) {
			}
		};
		return executer .execute(EMVL2_SET_CERT_SN);
	}
	
	/**
	 * 删除全部认证中心证书序列号
	 */
	public void delAllCAPKeyCertSn(){
		// The status of the deletion is discarded, because this method returns void.
		simpleRequest(EMVL2_DEL_ALL_CA_PKEY_CERT_SN);
	}

	
	/**
	 * 根据 RID、公钥索引、证书序列号删除一条证书序列号信息。
	 * @param certSn
	 * @param rid
	 * @param index
	 * @return
	 */
	public int delCAPKeyCertSn(final byte[] certSn,final byte[] rid,
			final int index) {
		RequestExecutor executer = new RequestExecutor(packageName){
			@Override
			public void makeRequestData(Parcel request){
				// Removes a single certificate serial-number entry, using the EMVL2_DEL_CA_PKEY
				// sub-code. The order is serial number, RID, then index.
				request.writeByteArray(certSn);
				request.writeByteArray(rid);
				request.writeInt(index);
			}
			@Override
			public void handleResponseData(Parcel resp) {
			}
		};
		return executer.execute(EMVL2_DEL_CA_PKEY);
	}
	/**
	 * 删除全部终端支持的 AID 列表。
	 */
	public void delAllTerminalAIDList(){
		// Returns void, so the caller cannot see whether the deletion succeeded.
		simpleRequest(EMVL2_DEL_ALL_TERMINAL_AID_LIST);
	}
	

	/**
	 * 删除指定 AID 参数集，通过 AID 选择该 AID 参数集。
	 * @param aid
	 * @return
	 */
	public int delAID(final byte[] aid) {
		RequestExecutor executer = new RequestExecutor(packageName){
			@Override
			public void makeRequestData(Parcel request){
				// The AID bytes alone select the parameter set to delete.
				request.writeByteArray(aid);
			}
			@Override
			public void handleResponseData(Parcel resp) {
			}
		};
		return executer.execute(EMVL2_DEL_AID);
	}
	
	
	/**
	 * 设置 EMV 内核的应用选择列表
	 * @param aidList
	 * @return
	 */
	public int setTermAIDList(final List<AIDInfo> aidList) {
		Precondition.checkNotNull(aidList);
		RequestExecutor executer = new RequestExecutor(packageName){
			@Override
			public void makeRequestData(Parcel request){
				// The list is sent as given, through parcelList. No count is checked on this side.
				parcelList(request, aidList);
			}
			@Override
			public void handleResponseData(Parcel resp) {
			}
		};
		return executer.execute(EMVL2_SET_TERM_AID_LIST);
	}
	/**
	 * 设置 AID 列表配置
	 * @param aid				AID 参数集
	 * @param flag				参数信息
	 * @return
	 */
	public int setAidListItem(final byte[] aid, final int flag) {
		RequestExecutor executer = new RequestExecutor(packageName){
			@Override
			public void makeRequestData(Parcel request){
				// An AID followed by a flag int. The meaning of the flag is left to the kernel.
				request.writeByteArray(aid);
				request.writeInt(flag);
			}
			@Override
			public void handleResponseData(Parcel resp) {
			}
		};
		return executer.execute(EMVL2_SET_AID_LIST_ITEM);
	}
	/**
	 * 获取 EMV 内核的 AID 列表的数量
	 * @return
	 */
	public int getAidNum(){
		// The AID count is the status value itself. A caller cannot tell a count from an error
		// code using only this return.
		return simpleRequest(EMVL2_GET_AID_LIST_AID_NUM);
	}
	/**
	 * 获取 EMV 内核的全部 AID 信息
	 * @param aidList 存放AID信息
	 * @return
	 */
	public int getAllAidInfo(final List<AIDInfo> aidList) {
		Precondition.checkNotNull(aidList);
		RequestExecutor executer = new RequestExecutor(packageName){
			@Override
			public void makeRequestData(Parcel request){
			}
			@Override
			public void handleResponseData(Parcel resp) {
				// The list is filled only when the reply has unread bytes. With an empty reply,
				// aidList keeps whatever it already held.
				if(resp.dataAvail() > 0) {
					getList(resp, AIDInfo.class, aidList);
				}
			}
		};
		return executer.execute(EMVL2_GET_ALL_AID_INFO);
	}
	/**
	 * 获取指定 AID 参数信息
	 * @param no					AID 序列号
	 * @param aidInfo				AID 参数信息
	 * @return
	 */
	public int getAidByNo(final int no, final AIDInfo aidInfo){
		Precondition.checkNotNull(aidInfo);
		RequestExecutor executer = new RequestExecutor(packageName){
			@Override
			public void makeRequestData(Parcel request){
				// The index is sent, and aidInfo is overwritten only when the reply carries data.
				// Otherwise it keeps its old fields.
				request.writeInt(no);
			}
			@Override
			public void handleResponseData(Parcel resp) {
				if(resp.dataAvail() > 0) {
					readBinaryDataFromParcel(resp, aidInfo);
				}
				
			}
		};
		return executer.execute(EMVL2_GET_AID_BY_NO);
	}

	/**
	 * 删除所有 CA 公钥
	 */
	public void delAllCAPKey(){
		// The status is dropped here. delAllCAPKeyGM below does the same for the GM key store,
		// under its own sub-code.
		simpleRequest(EMVL2_DEL_ALL_CA_PKEY);
	}
	/**
	 * 删除所有 CA 公钥(国密算法用)
	 */
	public void delAllCAPKeyGM(){
		simpleRequest(EMVL2_DEL_ALL_CA_PKEY_GM);
	}	
	
	/**
	 * 根据 RID、公钥索引号删除一个已配置的 CA 公钥
	 * @param rid	RID信息
	 * @param index 公钥索引号
	 * @return
	 */
	public int delCAPKeyByRidIndex(final byte[] rid, final int index){
		RequestExecutor executer = new RequestExecutor(packageName){
			@Override
			public void makeRequestData(Parcel request){
				// The RID bytes, then the key index as an int. The same layout is reused by
				// getCAPKeyByRidIndex.
				request.writeByteArray(rid);
				request.writeInt(index);
			}
			@Override
			public void handleResponseData(Parcel resp) {
			}
		};
		return executer.execute(EMVL2_DEL_CA_PKEY_BY_RID_INDEX);
	}

	/**
	 * 添加一个 CA 公钥信息
	 * @param info	 CA公钥信息
	 * @return
	 */
	public int setCAPKey(final PublicKeyInfo info){
		Precondition.checkNotNull(info);
		RequestExecutor executer = new RequestExecutor(packageName){
			@Override
			public void makeRequestData(Parcel request){
				// The whole PublicKeyInfo is sent as binary data. setCAPKeyGM does the same for
				// GMPublicKeyInfo under EMVL2_SET_CA_PKEY_GM.
				parcelBinaryData(request, info);
			}
			@Override
			public void handleResponseData(Parcel resp) {
			}
		};
		return executer.execute(EMVL2_SET_CA_PKEY);
	}
	/**
	 * 添加一个 CA 公钥信息(国密算法用) 
	 * @param info	 CA公钥信息
	 * @return
	 */
	public int setCAPKeyGM(final GMPublicKeyInfo info){
		Precondition.checkNotNull(info);
		RequestExecutor executer = new RequestExecutor(packageName){
			@Override
			public void makeRequestData(Parcel request){
				parcelBinaryData(request, info);
			}
			@Override
			public void handleResponseData(Parcel resp) {
			}
		};
		return executer.execute(EMVL2_SET_CA_PKEY_GM);
	}	
	
	/**
	 * 获取Cardholder Verify Mode
	 * @param reqType	Requested Verify Mode
	 * @return
	 */
	public int getqVSDCCVM(final int reqType)
	{
		// Nothing is read from the reply. The CVM outcome comes back only as the returned int.
		RequestExecutor executer = new RequestExecutor(packageName){
			@Override
			public void makeRequestData(Parcel request){
				request.writeInt(reqType);
			}
			@Override
			public void handleResponseData(Parcel resp) {
			}
		};
		return executer.execute(EMVL2_GET_QVSDC_CVM);
	}	
	
	/**
	 * 黑名单匹配 
	 * @param match
	 */
	public void setBlackMatchResult(final int match){
		// The status of execute is discarded, because this method returns void.
		RequestExecutor executer = new RequestExecutor(packageName){
			@Override
			public void makeRequestData(Parcel request){
				request.writeInt(match);
			}
			
			@Override
			public void handleResponseData(Parcel resp) {
			}
		};
		executer.execute(EMVL2_SET_BLACK_MATCH_RESULT);
	}	
	
	/**
	 * 脱机PIN输入结果
	 * @param result
	 */
	void setVerifyOfflinePinResult(final VerifyOfflinePinResult result) {
		// Called by the event listener right after the offline PIN handler returns. The result
		// object writes itself into the request.
		Precondition.checkNotNull(result);
		RequestExecutor executer = new RequestExecutor(packageName){
			@Override
			public void makeRequestData(Parcel request) {
				result.writeToParcel(request);
			}
			@Override
			public void handleResponseData(Parcel resp) {
			}
		};
		executer.execute(EMVL2_SET_VERIFY_OFFLINE_PIN_RESULT);
	}
	
	/**
	 * 设置是否读记录显示PAN
	 * @param option
	 * @note <br>ReadRecordOption
	 *       <br>0(default): Read and Display record including PAN in kernel(and record will be saved)
     *       <br>1        : Read but not display record and not saved
	 */
	public void setReadRecordOption(final int option) {
		// Also sent with option 0 by the event listener whenever a PAN-display event arrives and
		// no ShowPanEventHandler is set.
		new RequestExecutor(packageName) {
			@Override
			public void makeRequestData(Parcel data) {
				data.writeInt(option);
			}
			@Override
			public void handleResponseData(Parcel resp) {
			}
		}.execute(EMVL2_SET_READ_RECORD_OPTION);
	}
	/**
	 * 测试是否支持在线 ODA
	 * @return
	 * @note <br>1：支持<br>
	 *       <br>0：不支持	   
	 */
	public int isSupportOnlineODA(){
		// The answer is the status value itself: 1 or 0, as the Javadoc describes.
		return simpleRequest(EMVL2_IS_SUPPORT_ONLINE_ODA);
	}	
	/**
	 * 设置设备名称、卡协议、卡类型
	 * @param info	设备信息
	 * @return
	 */
	public int setDeviceHandle(final CardTypeInfo info){
		Precondition.checkNotNull(info);
		RequestExecutor executer = new RequestExecutor(packageName){
			@Override
			public void makeRequestData(Parcel request){
				// Same layout as startAppSelection, but without the selection-type int: protocol,
				// card type, then an optional GBK device name.
				request.writeInt(info.getProtocol());
				request.writeInt(info.getCardType());
				if(info.getDeviceName()!= null) {
					request.writeByteArray(StringUtil.getGBK(
						info.getDeviceName()));
				}
			}
			@Override
			public void handleResponseData(Parcel resp) {
			}
		};
		return executer.execute(EMVL2_SET_DEV_HANDLE);
	}	
	
	/**
	 * 设置默认 KID
	 * @param kid		kid
	 * @param aid		AID信息
	 * @return
	 */
	public int setDefaultKid(final int kid,final byte[] aid){
		RequestExecutor executer = new RequestExecutor(packageName){
			@Override
			public void makeRequestData(Parcel request){
				// The kid int comes before the AID bytes. A null AID is encoded by Parcel as an
				// absent array.
				request.writeInt(kid);
				request.writeByteArray(aid);
			}
			@Override
			public void handleResponseData(Parcel resp) {
			}
		};
		return executer.execute(EMVL2_SET_DEFAULT_KID);
	}			
	
	/**
	 * 获取详细的错误代码
	 * @param mode			错误类型
	 * @param errCode		接收错误代码的存储区域	
	 * @return
	 */
	public int getErrorCode(final int mode, final BytesBuffer errCode){
		Precondition.checkNotNull(errCode);
		RequestExecutor executer = new RequestExecutor(packageName){
			@Override
			public void makeRequestData(Parcel request){
				request.writeInt(mode);
			}
			@Override
			public void handleResponseData(Parcel resp) {
				// errCode is overwritten only when the reply carries bytes. Otherwise it keeps its
				// previous content.
				if(resp.dataAvail() > 0) {
					errCode.setData(resp.createByteArray());
				}
				
			}
		};
		return executer.execute(EMVL2_GET_ERROR_CODE);
	}
	/**
	 * 用于更新 CA 公钥的过期日期。
	 * @param rid			RID 信息
	 * @param index			公钥索引号
	 * @param expDate		新的过期日期
	 * @return
	 */
	public int changeCAPKeyExpDate(final byte[] rid,final int index,final byte[] expDate){
		RequestExecutor executer = new RequestExecutor(packageName){
			@Override
			public void makeRequestData(Parcel request){
				// The RID, the index, then the new expiry bytes. The expiry is sent as raw bytes,
				// not parsed here.
				request.writeByteArray(rid);
				request.writeInt(index);
				request.writeByteArray(expDate);
			}
			@Override
			public void handleResponseData(Parcel resp) {
			}
		};
		return executer.execute(EMVL2_CHANGE_CA_PKEY_EXPDATE);
	}

	/**
	 * 查询当前内核已配置的公钥数量。
	 * @return
	 */
	public int getCAPKeyNum(){
		// The key count is returned as the status value, just as getAidNum returns the AID count.
		return simpleRequest(EMVL2_GET_CA_PKEY_NUM);
	}
	public int getCAPKeyByRidIndex(final byte[] rid,final int index,final PublicKeyInfo publicKeyInfo){
		Precondition.checkNotNull(publicKeyInfo);
		RequestExecutor executer = new RequestExecutor(packageName){
			@Override
			public void makeRequestData(Parcel request){
				request.writeByteArray(rid);
				request.writeInt(index);
			}
			@Override
			public void handleResponseData(Parcel resp) {
				// publicKeyInfo is filled only when the reply has data. If no key matches and the
				// reply is empty, the object is left untouched.
				if(resp.dataAvail() > 0) {
					readBinaryDataFromParcel(resp, publicKeyInfo);
				}
				
			}
		};
		return executer.execute(EMVL2_GET_CA_PKEY_BY_RID_INDEX);
	}

	/**
	 * 查询当前内核已配置的所有 CA 公钥信息。
	 * @param num				序号
	 * @param publicKeyInfo		CA公钥信息
	 * @return
	 */
	public int getCAPKeyInfo(final int num,final List<PublicKeyInfo> publicKeyInfo){
		Precondition.checkNotNull(publicKeyInfo);
		RequestExecutor executer = new RequestExecutor(packageName){
			@Override
			public void makeRequestData(Parcel request){
				// num is sent as the only argument, and the reply is decoded into the caller's
				// list by getList.
				request.writeInt(num);
			}
			@Override
			public void handleResponseData(Parcel resp) {
				getList(resp, PublicKeyInfo.class, publicKeyInfo);
			}
		};
		return executer.execute(EMVL2_GET_CA_PKEY_INFO);
	}
	public int getCAPKeyInfoByNo(final int no,final PublicKeyInfo publicKeyInfo){
		Precondition.checkNotNull(publicKeyInfo);
		RequestExecutor executer = new RequestExecutor(packageName){
			@Override
			public void makeRequestData(Parcel request){
				request.writeInt(no);
			}
			@Override
			public void handleResponseData(Parcel resp) {
				// Same guard as getCAPKeyByRidIndex: an empty reply leaves publicKeyInfo
				// unchanged.
				if(resp.dataAvail() > 0) {
					readBinaryDataFromParcel(resp, publicKeyInfo);
				}
				
			}
		};
		return executer.execute(EMVL2_GET_CA_PKEY_INFO_BY_NO);
	}
	public int getEMVDeviceSn(final StringBuffer sn) {
		Precondition.checkNotNull(sn);
		RequestExecutor executer = new RequestExecutor(packageName){
			@Override
			public void makeRequestData(Parcel request){
			}
			@Override
			public void handleResponseData(Parcel resp) {
				// The buffer is cleared before the GBK-decoded serial number is appended, so
				// earlier content never stays in front of it.
				sn.setLength(0);
				sn.append(StringUtil.fromGBK(resp.createByteArray()));
			}
		};
		return executer.execute(EMVL2_GET_EMV_DEVICE_SN);
	}
	public int setDebugShow(final int flag) {
		RequestExecutor executer = new RequestExecutor(packageName){
			@Override
			public void makeRequestData(Parcel request){
				request.writeInt(flag);
			}
			@Override
			public void handleResponseData(Parcel resp) {
			}
		};
		// The flag is passed through unchanged, and the status is returned.
		return executer .execute(EMVL2_SET_DEBUG_SHOW);
	}
	public void setKernKind(final int kind) {
		RequestExecutor executer = new RequestExecutor(packageName){
			@Override
			public void makeRequestData(Parcel request){
				request.writeInt(kind);
			}
			@Override
			public void handleResponseData(Parcel resp) {
			}
		};
		// The status is dropped. QPBOCData carries its own kernKind, which startQPBOC sends
		// separately.
		executer.execute(EMVL2_SET_KERN_KIND);
	}
	public int getRandNum(final IntegerBuffer buffer) {
		Precondition.checkNotNull(buffer);
		RequestExecutor executer = new RequestExecutor(packageName){
			@Override
			public void makeRequestData(Parcel request){
			}
			@Override
			public void handleResponseData(Parcel resp) {
				// The random number comes back as one int in the reply and is placed in the
				// caller's IntegerBuffer.
				buffer.setData(resp.readInt());
			}
		};
		return executer.execute(EMVL2_GET_RAND_NUM);
	}

	public int getTransactionData(final TransData data) {
		Precondition.checkNotNull(data);
		RequestExecutor executer = new RequestExecutor(packageName){
			@Override
			public void makeRequestData(Parcel request){
			}
			@Override
			public void handleResponseData(Parcel resp) {
				// An empty request. The reply is decoded into the caller's TransData.
				readBinaryDataFromParcel(resp, data);
			}
		};
		return executer.execute(EMVL2_GET_TRANS_DATA);
	}
	public int getECBalance(final BytesBuffer balance) {
		Precondition.checkNotNull(balance);
		RequestExecutor executer = new RequestExecutor(packageName){
			@Override
			public void makeRequestData(Parcel request){
			}
			@Override
			public void handleResponseData(Parcel resp) {
				// The balance arrives as raw bytes and is stored as they are. No decoding happens
				// here.
				balance.setData(resp.createByteArray());
			}
		};
		return executer.execute(EMVL2_GET_EC_BALANCE);
	}
	public int cardHolderValidate(final int flag, final int command, final BytesBuffer data) {
		RequestExecutor executer = new RequestExecutor(packageName){
			@Override
			public void makeRequestData(Parcel request){
				request.writeInt(flag);
				request.writeInt(command);
				// data is optional and works both ways. If data or its content is null, only flag
				// and command are sent. If data is non-null, the reply bytes are stored into it
				// even when nothing was sent from it.
				if(data != null && data.getData() != null) {
					request.writeByteArray(data.getData());
				}
			}
			@Override
			public void handleResponseData(Parcel resp) {
				if(data != null) {
					data.setData(resp.createByteArray());
				}
			}
		};
		return executer.execute(EMVL2_CARD_HOLDER_VALIDATE);
	}	

	public int finalSelect(final int aidNo, final List<CandidateAppInfo> infoList, final BytesBuffer dol) {
		Precondition.checkNotNull(infoList);
		Precondition.checkNotNull(dol);
		RequestExecutor executer = new RequestExecutor(packageName){
			@Override
			public void makeRequestData(Parcel request){
				request.writeInt(aidNo);
			}
			@Override
			public void handleResponseData(Parcel resp) {
				// The reply holds the candidate list followed by the DOL bytes, so getList must
				// run before the DOL is read.
				getList(resp, CandidateAppInfo.class, infoList);
				if(dol != null) {
					dol.setData(resp.createByteArray());
				}
			}
		};
		return executer.execute(EMVL2_FINAL_SELECT);
	}
	public int getProcOptionBase(final int aidNo, final List<CandidateAppInfo> infoList){
		Precondition.checkNotNull(infoList);
		RequestExecutor executer = new RequestExecutor(packageName){
			@Override
			public void makeRequestData(Parcel request){
				// Sends only the application index. Unlike getProcOption, it sends no
				// StartAppData.
				request.writeInt(aidNo);
			}
			@Override
			public void handleResponseData(Parcel resp) {
				getList(resp, CandidateAppInfo.class, infoList);
			}
		};
		return executer.execute(EMVL2_GET_PROC_OPTION_BASE);
	}
	public int getProcOption(final int aidNo, final StartAppData appData, final List<CandidateAppInfo> infoList) {
		Precondition.checkNotNull(appData);
		Precondition.checkNotNull(infoList);
		RequestExecutor executer = new RequestExecutor(packageName){
			@Override
			public void makeRequestData(Parcel request){
				// The index first, then the StartAppData bytes. This matches the order that
				// startApplication uses.
				request.writeInt(aidNo);
				parcelBinaryData(request, appData);
			}
			@Override
			public void handleResponseData(Parcel resp) {
				getList(resp, CandidateAppInfo.class, infoList);
			}
		};
		return executer.execute(EMVL2_GET_PROC_OPTION);
	}
	public int getDataFromCard(final String tagName, final BytesBuffer data) {/*gettag值。*/
		Precondition.checkNotNull(tagName);
		Precondition.checkNotNull(data);
		RequestExecutor executer = new RequestExecutor(packageName){
			@Override
			public void makeRequestData(Parcel request){
				// Same request layout as getData, but under EMVL2_GET_DATA_FROM_CARD.
				request.writeByteArray(BytesUtil.hexString2Bytes(tagName));
			}
			@Override
			public void handleResponseData(Parcel resp) {
				data.setData(resp.createByteArray());
			}
		};
		return executer.execute(EMVL2_GET_DATA_FROM_CARD);
	}
	public int getVISAEMVTag(final List<String> tagList, final int format, final BytesBuffer data) {
		Precondition.checkNotNull(tagList);
		Precondition.checkNotNull(data);
		RequestExecutor executer = new RequestExecutor(packageName){
			@Override
			public void makeRequestData(Parcel request){
				// The tag strings go through the inherited parcelStringList, then the format int.
				// The reply bytes replace data's content.
				parcelStringList(request, tagList);
				request.writeInt(format);
			}
			@Override
			public void handleResponseData(Parcel resp) {
				data.setData(resp.createByteArray());
			}
		};
		return executer.execute(EMVL2_GET_VISA_EMV_TAG);
	}
	public int getCVR(final BytesBuffer data) {
		Precondition.checkNotNull(data);
		RequestExecutor executer = new RequestExecutor(packageName){
			@Override
			public void makeRequestData(Parcel request){
				
			}
			@Override
			public void handleResponseData(Parcel resp) {
				// No request arguments. The reply bytes are stored in data.
				data.setData(resp.createByteArray());
			}
		};
		return executer.execute(EMVL2_GET_CVR);
	}

	public int getValueFromTLV(final byte[] tlvData, final String tagName, final BytesBuffer value) {
		Precondition.checkNotNull(value);
		RequestExecutor executer = new RequestExecutor(packageName){
			@Override
			public void makeRequestData(Parcel request){
				// The TLV block comes first, then the tag converted from hex text. The value found
				// is stored in value.
				request.writeByteArray(tlvData);
				request.writeByteArray(BytesUtil.hexString2Bytes(tagName));
			}
			@Override
			public void handleResponseData(Parcel resp) {
				value.setData(resp.createByteArray());
			}
		};
		return executer.execute(EMVL2_GET_VALUE_FROM_TLV);
	}

	public int setKernelOption(final int option, final int value) {
		RequestExecutor executer = new RequestExecutor(packageName){
			@Override
			public void makeRequestData(Parcel request){
				// The option id and then its value, both as ints, for example KERNOPT_PIN_BYPASS
				// (2) with a chosen value.
				request.writeInt(option);
				request.writeInt(value);
			}
			@Override
			public void handleResponseData(Parcel resp) {
			}
		};
		return executer.execute(EMVL2_SET_KERNEL_OPTION);
	}

	/**
	 * 获取内核的版本号
	 * @param type 内核类型
	 * @return 内核版本号
	 */
	public String getKernelVersion(final int type) {
		// The version is gathered into a local buffer, and the status of execute is discarded. The
		// method returns null whenever no text was appended, or the text was empty.
		final StringBuffer version = new StringBuffer();
		RequestExecutor executer = new RequestExecutor(packageName){
			@Override
			public void makeRequestData(Parcel request){
				request.writeInt(type);
			}
			@Override
			public void handleResponseData(Parcel resp) {
				version.append(StringUtil.fromGBK(resp.createByteArray()));
			}
		};
		executer.execute(EMVL2_GET_KERNEL_VERSION);
		return version.length() == 0? null: version.toString();
	}
	public String getKernelLog() {
		final StringBuffer log = new StringBuffer();
		RequestExecutor executer = new RequestExecutor(packageName){
			@Override
			public void makeRequestData(Parcel request){
				// A fixed 0 is the only argument sent. As with the version, an empty result
				// becomes null.
				request.writeInt(0);
			}
			@Override
			public void handleResponseData(Parcel resp) {
				log.append(StringUtil.fromGBK(resp.createByteArray()));
			}
		};
		executer.execute(EMVL2_GET_KERNEL_LOG);
		return log.length() == 0? null: log.toString();
	}
	public int startCardLogAppSelection(final CardTypeInfo cardTypeInfo, final int selectionType,
			final List<CardLogInfo> infoList) {
		Precondition.checkNotNull(cardTypeInfo);
		Precondition.checkNotNull(infoList);
		RequestExecutor executer = new RequestExecutor(packageName){
			@Override
			public void makeRequestData(Parcel request){
				// Same leading layout as startAppSelection. The CardLogInfo list is filled only
				// when the reply has data.
				request.writeInt(cardTypeInfo.getProtocol());
				request.writeInt(cardTypeInfo.getCardType());
				request.writeInt(selectionType);
				if(cardTypeInfo.getDeviceName()!= null) {
					request.writeByteArray(StringUtil.getGBK(
							cardTypeInfo.getDeviceName()));
				}
			}
			@Override
			public void handleResponseData(Parcel resp) {
				if(resp.dataAvail() > 0) {
					getList(resp, CardLogInfo.class, infoList);
				}
			}
		};
		return executer.execute(EMVL2_CARD_LOG_APP_SELECT);
	}

	public int getCardLogFormat(final BytesBuffer formatData) {
		Precondition.checkNotNull(formatData);
		RequestExecutor executer = new RequestExecutor(packageName){
			@Override
			public void makeRequestData(Parcel request){
			}
			@Override
			public void handleResponseData(Parcel resp) {
				// The log format bytes replace the content of formatData.
				formatData.setData(resp.createByteArray());
			}
		};
		return executer.execute(EMVL2_GET_CARD_LOG_FORMAT);
	}

	public int getRecordData(final int recordNo, final int sfi, final BytesBuffer record) {
		Precondition.checkNotNull(record);
		RequestExecutor executer = new RequestExecutor(packageName){
			@Override
			public void makeRequestData(Parcel request){
				// The record number comes before the SFI. The record bytes replace record's
				// content.
				request.writeInt(recordNo);
				request.writeInt(sfi);
			}
			@Override
			public void handleResponseData(Parcel resp) {
				record.setData(resp.createByteArray());
			}
		};
		return executer.execute(EMVL2_GET_CARD_RECORD);
	}

	public int setQuickPassSaveNum(final int num) {
		RequestExecutor executer = new RequestExecutor(packageName){
			@Override
			public void makeRequestData(Parcel request){
				// The count is sent as an int. setQuickPassSaveTime below sends a wait time in
				// seconds the same way.
				request.writeInt(num);
			}
			@Override
			public void handleResponseData(Parcel resp) {
			}
		};
		return executer.execute(EMVL2_SET_QPASS_SAVE_NUM);
	}

	public int setQuickPassSaveTime(final int waitSec) {
		RequestExecutor executer = new RequestExecutor(packageName){
			@Override
			public void makeRequestData(Parcel request){
				request.writeInt(waitSec);
			}
			@Override
			public void handleResponseData(Parcel resp) {
			}
		};
		return executer.execute(EMVL2_SET_QPASS_SAVE_TIME);
	}

	public int getQuickPassFileRec(final int flag, final BytesBuffer record) {
		Precondition.checkNotNull(record);
		RequestExecutor executer = new RequestExecutor(packageName){
			@Override
			public void makeRequestData(Parcel request){
				// The flag selects what to fetch. The reply bytes are stored in record.
				request.writeInt(flag);
			}
			@Override
			public void handleResponseData(Parcel resp) {
				record.setData(resp.createByteArray());
			}
		};
		return executer.execute(EMVL2_GET_QPASS_FILE_REC);
	}
	
	public int epAppSelect(final CardTypeInfo info, final KernID kernId, final List<CandidateAppInfo> infoList) {
		Precondition.checkNotNull(info);
		Precondition.checkNotNull(kernId);
		Precondition.checkNotNull(infoList);
		RequestExecutor executer = new RequestExecutor(packageName){
			@Override
			public void makeRequestData(Parcel request){
				// Same layout as setDeviceHandle. The reply begins with the kernel id, which
				// becomes kernId's value and selects a KernID name, followed by the candidate
				// list.
				request.writeInt(info.getProtocol());
				request.writeInt(info.getCardType());
				if(info.getDeviceName()!= null) {
					request.writeByteArray(StringUtil.getGBK(info.getDeviceName()));
				}
			}
			@Override
			public void handleResponseData(Parcel resp) {
				// If the reply is empty, both kernId and infoList are left as they were.
				if(resp.dataAvail() > 0) {
					kernId.setValue(resp.readInt());
					getList(resp, CandidateAppInfo.class, infoList);
				}
			}
		};
		return executer.execute(EMVL2_PAYPASS_APP_SELECT);
	}
	/**
	 * These PayPass steps send no body and read no reply. Each result is only the status of its
	 * sub-code, from 102 to 105.
	 */
	public int epFinalSelect() {
		return simpleRequest(EMVL2_PAYPASS_FINAL_SELECT);
	}
	public int epGPOProcess() {
		return simpleRequest(EMVL2_PAYPASS_GPO_PROCESS);
	}
	public int epGetTransMode() {
		return simpleRequest(EMVL2_PAYPASS_GET_TRANS_MODE);
	}
	public int epReadAppData() {
		return simpleRequest(EMVL2_PAYPASS_READ_APP_DATA);
	}
	public int epCompCryptCheckSumPPMag(final BytesBuffer track1, final BytesBuffer track2) {
		Precondition.checkNotNull(track1);
		Precondition.checkNotNull(track2);
		RequestExecutor executer = new RequestExecutor(packageName){
			@Override
			public void makeRequestData(Parcel request){
			}
			@Override
			public void handleResponseData(Parcel resp) {
				// Two byte arrays are read in order, track 1 then track 2. Both are skipped
				// together when the reply is empty.
				if(resp.dataAvail() > 0) {
					track1.setData(resp.createByteArray());
					track2.setData(resp.createByteArray());
				}
			}
		};
		return executer.execute(EMVL2_PAYPASS_COMP_CRYPT_CHECK_SUM_PPMAG);
	}
	public int epGACProcess(final int cmd) {
		RequestExecutor executer = new RequestExecutor(packageName){
			@Override
			public void makeRequestData(Parcel request){
				// cmd is passed unchanged under sub-code 107. epClearTorn below does the same with
				// its flag under 109.
				request.writeInt(cmd);
			}
			@Override
			public void handleResponseData(Parcel resp) {
			}
		};
		return executer.execute(EMVL2_PAYPASS_GAC_PROCESS);
	}
	public int epGetTransResult(final PayPassRespData ppResult) {
		Precondition.checkNotNull(ppResult);
		RequestExecutor executer = new RequestExecutor(packageName){
			@Override
			public void makeRequestData(Parcel request){
			}
			@Override
			public void handleResponseData(Parcel resp) {
				// ppResult is decoded only when the reply carries data.
				if(resp.dataAvail() > 0) {
					readBinaryDataFromParcel(resp, ppResult);
				}
			}
		};
		return executer.execute(EMVL2_PAYPASS_GET_TRANS_RESULT);
	}
	public int epClearTorn(final int cFlag) {
		RequestExecutor executer = new RequestExecutor(packageName){
			@Override
			public void makeRequestData(Parcel request){
				request.writeInt(cFlag);
			}
			@Override
			public void handleResponseData(Parcel resp) {
			}
		};
		return executer.execute(EMVL2_PAYPASS_CLEAR_TORN);
	}
	
	/**
	 * The Discover steps mostly send nothing and return only a status, under sub-codes 201 to 209.
	 */
	public int dpFinalSelect(){
		return simpleRequest(EMVL2_DISCOVER_FINAL_SELECT);
	}	
	
	public int dpGPOProcess(final int cOverFloor){
		RequestExecutor executer = new RequestExecutor(packageName){
			@Override
			public void makeRequestData(Parcel request){
				// The single int is sent as the only argument, under sub-code 202.
				request.writeInt(cOverFloor);
			}
			@Override
			public void handleResponseData(Parcel resp) {
			}
		};
		return executer.execute(EMVL2_DISCOVER_GPO_PROCESS);
	}	
	
	public int dpGetTransMode(){
		return simpleRequest(EMVL2_DISCOVER_GET_TRANS_MODE);
	}	
			
	public int dpReadAppData(){
		return simpleRequest(EMVL2_DISCOVER_READ_APP_DATA);
	}	
				
	public int dpCVMProcess(){
		return simpleRequest(EMVL2_DISCOVER_CVM_PROC);
	}	
	
	public int dpProcessRestrict(){
		return simpleRequest(EMVL2_DISCOVER_PROCESS_RESTRICT);
	}
	
	public int dpTermActionAnalysis(){
		return simpleRequest(EMVL2_DISCOVER_TERM_ACTION_ANALYSIS);
	}	
	
	public int dpIssCmdProcess(final byte[] issData){
		RequestExecutor executer = new RequestExecutor(packageName){
			@Override
			public void makeRequestData(Parcel request){
				// The issuer data is passed as raw bytes, under sub-code 208.
				request.writeByteArray(issData);
			}
			@Override
			public void handleResponseData(Parcel resp) {
			}
		};
		return executer.execute(EMVL2_DISCOVER_ISS_CMD_PROC);
	}	
	
	public int dpOfflineAuth(){
		return simpleRequest(EMVL2_DISCOVER_OFFLINE_AUTH);
	}
	
	/**
	 * The JCB steps follow the same pattern, under sub-codes 301 to 306. Only GAC processing and
	 * online data processing send an argument.
	 */
	public int jcbFinalSelect() {
		return simpleRequest(EMVL2_JCB_FINAL_SELECT);
	}
	public int jcbGPOProcess() {
		return simpleRequest(EMVL2_JCB_GPO_PROCESS);
	}
	public int jcbGetTransMode() {
		return simpleRequest(EMVL2_JCB_GET_TRANS_MODE);
	}
	public int jcbReadAppData() {
		return simpleRequest(EMVL2_JCB_READ_APP_DATA);
	}
	public int jcbGACProcess(final int cmd) {
		RequestExecutor executer = new RequestExecutor(packageName){
			@Override
			public void makeRequestData(Parcel request){
				request.writeInt(cmd);
			}
			@Override
			public void handleResponseData(Parcel resp) {
			}
		};
		return executer.execute(EMVL2_JCB_GAC_PROCESS);
	}

	
	public int jcbOnlineDataProcess(final byte[] issData) {
		RequestExecutor executer = new RequestExecutor(packageName){
			@Override
			public void makeRequestData(Parcel request){
				request.writeByteArray(issData);
			}
			@Override
			public void handleResponseData(Parcel resp) {
			}
		};
		return executer.execute(EMVL2_JCB_ONLINE_DATA_PROCESS);
	}

	/**
	 * The Amex steps use sub-codes 401 to 406. amexGetCVMResult returns the CVM outcome as its
	 * status value.
	 */
	public int amexFinalSelect() {
		return simpleRequest(EMVL2_AMEX_FINAL_SELECT);
	}
	public int amexInitApp() {
		return simpleRequest(EMVL2_AMEX_INIT_APP);
	}
	public int amexReadAppData() {
		return simpleRequest(EMVL2_AMEX_READ_APP_DATA);
	}
	public int amexGACProcess(final int preAgain) {
		// Built and executed in one expression. The preAgain int is the only argument.
		return new RequestExecutor(packageName) {
			@Override
			public void makeRequestData(Parcel data) {
				data.writeInt(preAgain);
			}
			@Override
			public void handleResponseData(Parcel resp) {
			}
		}.execute(EMVL2_AMEX_GAC_PROCESS);
	}
	public int amexGetCVMResult() {
		return simpleRequest(EMVL2_AMEX_GET_CVM_RESULT);
	}
	public int amexGetTransResult(final AmexRespData transResult) {
		Precondition.checkNotNull(transResult);
		RequestExecutor executer = new RequestExecutor(packageName){
			@Override
			public void makeRequestData(Parcel request){
			}
			@Override
			public void handleResponseData(Parcel resp) {
				// transResult is filled only when the reply has data.
				if(resp.dataAvail() > 0) {
					readBinaryDataFromParcel(resp, transResult);
				}
			}
		};
		return executer.execute(EMVL2_AMEX_GET_TRANS_RESULT);
	}
	/**
	 * Shared helper for operations that have no arguments and no reply payload. It returns
	 * whatever status execute gives for the sub-code.
	 */
	private int simpleRequest(int code) {
		return new RequestExecutor(packageName) {
			@Override
			public void makeRequestData(Parcel data) {
			}
			@Override
			public void handleResponseData(Parcel resp) {
			}
		}.execute(code);
	}
	/**
	 * Holds one status byte that the kernel sent back. Subclasses name its bits.
	 */
	public static class ByteSymbol {
		private byte data;
		public void setData(byte data) {
			this.data = data;
		}
		public boolean hasMask(byte mask) {
			// True only when every bit of mask is set in data. Both bytes are widened to int with
			// sign extension first. For example, mask 0xE0 against data 0xE3 gives true, and
			// against 0x60 gives false.
			return (mask & data) == mask;
		}
		public boolean hasBit(int index)
		{
			// Tests one bit counted from 0. For example, index 2 builds mask 4, so data 0x05 gives
			// true.
			int mask = 1 << index;
			return (mask & data) != 0;
		}
	}
	/**
	 * Bits 0 to 2 carry the individual risk checks.
	 */
	public static class RiskResult extends ByteSymbol {
		
		public boolean isExceedAmountLimit() {
			return hasBit(0);
		}
		public boolean isRandomFail() {
			return hasBit(1);
		}
		public boolean isFrequentnessCheckFail() {
			return hasBit(2);
		}
		public boolean isSuccess() {
			// False only when bits 5, 6 and 7 are all set. For example, 0xE1 is not success, while
			// 0x41 is, even though bit 6 is set.
			return !hasMask((byte)0xe0);
		}
	}
	/**
	 * Bits 0 to 2 are the version, usage and date checks. isSuccess uses the same 0xE0 rule as
	 * RiskResult.
	 */
	public static class ProcessRestrict extends ByteSymbol {
		public boolean isVersionCheckFail() {
			return hasBit(0);
		}
		public boolean isAppUsageCheckFail() {
			return hasBit(1);
		}
		public boolean isDateCheckFail() {
			return hasBit(2);
		}
		public boolean isSuccess() {
			return !hasMask((byte)0xe0);
		}
	}
	/**
	 * A kernel id as reported by epAppSelect. toString gives a name for ids 2 to 7, and "Unknown"
	 * for any other id.
	 */
	public static class KernID {
		private int kernId;
		public void setValue(int id) {
			this.kernId = id;
		}
		public int getValue() {
			return kernId;
		}
		@Override
		public String toString() {
			switch(kernId) {
			case 2:  return "Mastercard";
			case 3:  return "Visa";
			case 4:  return "AME";
			case 5:  return "JCB";
			case 6:  return "Discover";
			case 7:  return "UnionPay";
			default: return "Unknown";
			}
		}
	}
	/**
	 * The full parameter set for one QPBOC run. It is built up through setters and adders, and
	 * serialised in one pass by writeToParcel when startQPBOC sends it.
	 */
	public static class QPBOCData {
		private int txnType;
		private int kernKind;
		private int logMode;
		private int amount;
		private int terminalTransactionCategoryCode;
		private int riskManageCheckFlag;
		private int procCode;
		/**
		 * supportEC starts as true and deviceName starts as "USERCARD", so a caller who never sets
		 * them still sends those values.
		 */
		private boolean supportEC = true;
		private byte[] terminalCap;
		private List<PublicKeyInfo> allKeyInfo = new ArrayList<PublicKeyInfo>();
		private List<AppParam> allAppParams = new ArrayList<AppParam>();
		private TerminalFixData tmFixData;
		private String merId;
		private String terId;
		private String merName;
		private String deviceName = "USERCARD";
		private boolean supportGM;
		private List<GMPublicKeyInfo> gmPublicKey = new ArrayList<GMPublicKeyInfo>();
		private boolean forceRflimitCheck;
		/**
		 * The write order below is the wire layout the kernel reads, so any new field must be
		 * appended at the end. tmFixData has no default, so setTerminalFixData must be called
		 * before startQPBOC.
		 */
		void writeToParcel(Parcel data) {
			data.writeInt(txnType);
			data.writeInt(kernKind);
			data.writeInt(logMode);
			data.writeByteArray(tmFixData.toBinary());
			// The application parameters are written through an overridable hook, so that
			// QPBOCDataV2 can substitute its own list at this same position.
			writeAppParamsToParcel(data);
			// Each key is written as a count followed by one binary blob per key. With no keys,
			// only the count 0 is written.
			data.writeInt(allKeyInfo.size());
			for(int i=0; i<allKeyInfo.size(); i++) {
				data.writeByteArray(allKeyInfo.get(i).toBinary());
			}
			// The amount also goes through a hook. The base class writes an int here, and V2
			// writes a 12-digit GBK string instead.
			writeAmountToParcel(data);
			data.writeInt(procCode);
			byte[] empty = new byte[0];
			// Null merchant and terminal fields become empty arrays rather than null, so the
			// kernel always gets a present array at these positions.
			data.writeByteArray(merId == null? empty: StringUtil.getGBK(merId));
			data.writeByteArray(terId == null? empty: StringUtil.getGBK(terId));
			data.writeByteArray(merName == null? empty: StringUtil.getGBK(merName));
			data.writeInt(terminalTransactionCategoryCode);
			data.writeInt(riskManageCheckFlag);
			data.writeInt(supportEC? 1: 0);
			// terminalCap has no default. If it is unset, Parcel writes a null array marker here.
			data.writeByteArray(terminalCap);
			data.writeByteArray(StringUtil.getGBK(deviceName));
			data.writeInt(supportGM? 1: 0);
			writeGMPublicKeyToParcel(data);
			data.writeInt(forceRflimitCheck? 1: 0);
		}
		/**
		 * The base amount is an int in minor units. For example, 1234 is sent as the int 1234.
		 */
		void writeAmountToParcel(Parcel data) {
			data.writeInt(amount);
		}
		/**
		 * The count of application parameters is written first, then each AppParam's binary form.
		 */
		void writeAppParamsToParcel(Parcel data) {
			data.writeInt(allAppParams.size());
			for(int i=0; i<allAppParams.size(); i++) {
				data.writeByteArray(allAppParams.get(i).toBinary());
			}
		}
		/**
		 * Same count-then-blobs layout as the RSA keys, applied to the GM keys.
		 */
		void writeGMPublicKeyToParcel(Parcel data) {
			data.writeInt(gmPublicKey.size());
			for(GMPublicKeyInfo pubKey: gmPublicKey) {
				data.writeByteArray(pubKey.toBinary());
			}
		}
		public void setKernKind(int kernKind) {
			this.kernKind = kernKind;
		}
		public void setLogMode(int logMode) {
			this.logMode = logMode;
		}
		public void setAmount(int amount) {
			this.amount = amount;
		}
		public void setTerminalTransactionCategoryCode(
				int terminalTransactionCategoryCode) {
			this.terminalTransactionCategoryCode = terminalTransactionCategoryCode;
		}
		public void setRiskManageCheckFlag(int riskManageCheckFlag) {
			this.riskManageCheckFlag = riskManageCheckFlag;
		}
		public void setProcCode(int procCode) {
			this.procCode = procCode;
		}
		public void setSupportEC(boolean supportEC) {
			this.supportEC = supportEC;
		}
		public void setTerminalCap(byte[] terminalCap) {
			this.terminalCap = terminalCap;
		}
		public void addKeyInfo(PublicKeyInfo keyInfo) {
			this.allKeyInfo.add(keyInfo);
		}
		public void addAppParam(AppParam appParam) {
			this.allAppParams.add(appParam);
		}
		public void setTerminalFixData(TerminalFixData tmFixData) {
			this.tmFixData = tmFixData;
		}
		public void setMerchantId(String merchantId) {
			this.merId = merchantId;
		}
		public void setTerminalId(String terminalId) {
			this.terId = terminalId;
		}
		public void setMerchantName(String merchantName) {
			this.merName = merchantName;
		}
		
		public void setDeviceName(String deviceName) {
			this.deviceName = deviceName;
		}
		
		public void setSupportGM(boolean supportGM) {
			this.supportGM = supportGM;
		}
		
		public void addPublicKeyGM(GMPublicKeyInfo keyInfo) {
			gmPublicKey.add(keyInfo);
		}
		
		public void setForceRflimitCheck(boolean forceCheck) {
			this.forceRflimitCheck = forceCheck;
		}
		
		/**
		 * A fixed-layout record for one application's parameters. Array fields have fixed sizes,
		 * and the actual lengths of the AID and DOLs are kept in separate int fields.
		 */
		public static class AppParam extends CStruct{
			private byte[] aid = new byte[16];
			private int    aidLen;
			private byte   partSelect;
			private byte[] ddol = new byte[252];
			private int    ddolLen;
			private byte[] tdol = new byte[252];
			private int    tdolLen;
			private byte   tmType;
			private byte   tmCap;
			private byte[] tmCapAd = new byte[3];
			private byte[] appVerNo = new byte[2];
			private int    lmt;
			private byte[] percent = new byte[3];
			private byte[] maxPercent = new byte[3];
			private byte[] tac_Denial = new byte[5];
			private byte[] tac_Online = new byte[5];
			private byte[] tac_Default = new byte[5];
			private int    floorLmt;
			private byte   ecflag;
			private int    ecLimt;
			private int    rfFloorLmt;
			private int    rfLimt;
			private int    rfCVMLimt;
			private byte   forceOnline;
			private byte[] flag9F66 = new byte[4];
			/**
			 * Returns every field name to CStruct in declaration order. A field left out of this
			 * list is not named to CStruct, so keep it in step with the declarations.
			 */
			@Override
			protected String[] getDeclaredMemberNames() {
				return new String[] {
						"aid","aidLen",
						"partSelect",
						"ddol","ddolLen",
						"tdol","tdolLen",
						"tmType","tmCap","tmCapAd",
						"appVerNo",
						"lmt","percent","maxPercent",
					    "tac_Denial","tac_Online","tac_Default",	
					    "floorLmt",
					    "ecflag",
					    "ecLimt",
					    "rfFloorLmt","rfLimt","rfCVMLimt",
					    "forceOnline", "flag9F66"
				};
			}		
			/**
			 * Copies the AID into the 16-byte field and records the caller's array length. A
			 * 7-byte AID therefore gives an aidLen of 7, with the remaining bytes untouched.
			 */
			public void setAid(byte[] aid) {
				setBytes(this.aid, aid);
				this.aidLen = aid.length;
			}			
			public void setPartSelect(byte partSelect) {
				this.partSelect = partSelect;
			}			
			public void setDdol(byte[] ddol) {
				// The DOL goes into a 252-byte field, and ddolLen records the caller's length.
				// setTdol does the same for the TDOL.
				setBytes(this.ddol, ddol);
				this.ddolLen = ddol.length;
			}			
			public void setTdol(byte[] tdol) {
				setBytes(this.tdol, tdol);
				this.tdolLen = tdol.length;
			}			
			public void setTmType(byte tmType) {
				this.tmType = tmType;
			}			
			public void setTmCap(byte tmCap) {
				this.tmCap = tmCap;
			}
			/**
			 * Fixed-length fields such as these have no separate length. setBytes copies into the
			 * existing array, so the field keeps its declared size.
			 */
			public void setTmCapAd(byte[] tmCapAd) {
				setBytes(this.tmCapAd, tmCapAd);
			}
			public void setAppVerNo(byte[] appVerNo) {
				setBytes(this.appVerNo, appVerNo);
			}
			public void setLmt(int lmt) {
				this.lmt = lmt;
			}

			public void setPercent(byte[] percent) {
				setBytes(this.percent, percent);
			}
			public void setMaxPercent(byte[] maxPercent) {
				setBytes(this.maxPercent, maxPercent);
			}
			public void setTac_Denial(byte[] tac_Denial) {
				setBytes(this.tac_Denial, tac_Denial);
			}
			public void setTac_Online(byte[] tac_Online) {
				setBytes(this.tac_Online, tac_Online);
			}
			public void setTac_Default(byte[] tac_Default) {
				setBytes(this.tac_Default, tac_Default);
			}
			public void setFloorLmt(int floorLmt) {
				this.floorLmt = floorLmt;
			}
			public void setEcflag(byte ecflag) {
				this.ecflag = ecflag;
			}
			public void setEcLimt(int ecLimt) {
				this.ecLimt = ecLimt;
			}
			public void setRfFloorLmt(int rfFloorLmt) {
				this.rfFloorLmt = rfFloorLmt;
			}
			public void setRfLimt(int rfLimt) {
				this.rfLimt = rfLimt;
			}
			public void setRfCVMLimt(int rfCVMLimt) {
				this.rfCVMLimt = rfCVMLimt;
			}
			public void setForceOnline(boolean forceOnline) {
				// Stored as a byte: 1 for true and 0 for false.
				this.forceOnline = (byte) (forceOnline ? 0x01 : 0x00);
			}
			public void setFlagFor9F66(byte[] flag) {
				setBytes(this.flag9F66, flag);
			}
		}
	}
	/**
	 * A variant in which amounts are 12-digit text and the per-application limits are 13-byte
	 * arrays rather than ints. startQPBOC sends it under EMVL2_TXN_QPBOC_V2.
	 */
	public static class QPBOCDataV2 extends QPBOCData {
		/**
		 * Starts empty. If setAmount is never called, an empty string is written in the amount
		 * position.
		 */
		private String largeAmount = "";
		@Override
		public void setAmount(int amount) {
			// Converts the int into the text form. For example, 1234 becomes "000000001234". A
			// negative amount becomes "-00000001234", which the digit check then rejects.
			setAmount(String.format("%012d", amount));
		}
		public void setAmount(String amount) {
			// Accepts exactly twelve ASCII digits and throws IllegalArgumentException otherwise.
			// For example, "000000001234" passes, while "1234" fails on length and "00000000123A"
			// fails on the 'A'.
			if(amount.length() != 12) {
				throw new IllegalArgumentException("amount format error!");
			}
			for(int i=0; i<amount.length(); i++) {
				char ch = amount.charAt(i);
				if(ch < '0' || ch > '9') {
					throw new IllegalArgumentException("amount format error!");
				}
			}
			this.largeAmount = amount;
		}
		@Override
		void writeAmountToParcel(Parcel data) {
			// The amount is sent as GBK bytes of the 12-digit text, in the position where the base
			// class writes an int.
			data.writeByteArray(StringUtil.getGBK(largeAmount));
		}
		@Override
		void writeAppParamsToParcel(Parcel data) {
			data.writeInt(allAppParams.size());
			for(int i=0; i<allAppParams.size(); i++) {
				data.writeByteArray(allAppParams.get(i).toBinary());
			}
		}
		
		/**
		 * The list of V2 AppParam that this subclass's addAppParam fills and its
		 * writeAppParamsToParcel writes.
		 */
		private List<AppParam> allAppParams = new ArrayList<AppParam>();
		@Override
		@Deprecated
		public void addAppParam(QPBOCData.AppParam appParam) {
			// Passing a base-class AppParam to a V2 bundle throws IllegalAccessError, so V1 and V2
			// records cannot be mixed in one run.
			throw new IllegalAccessError("not support");
		}
		public void addAppParam(AppParam appParam) {
			this.allAppParams.add(appParam);
		}
		/**
		 * Same member names and order as the base AppParam. The amount-like fields are 13-byte
		 * arrays instead of ints.
		 */
		public static class AppParam extends CStruct{
			private byte[] aid = new byte[16];
			private int    aidLen;
			private byte   partSelect;
			private byte[] ddol = new byte[252];
			private int    ddolLen;
			private byte[] tdol = new byte[252];
			private int    tdolLen;
			private byte   tmType;
			private byte   tmCap;
			private byte[] tmCapAd = new byte[3];
			private byte[] appVerNo = new byte[2];

			/**
			 * A 13-byte limit set through setLmt. The floor, EC and contactless limits below use
			 * the same size.
			 */
			private byte[] lmt = new byte[13];
			private byte[] percent = new byte[3];
			private byte[] maxPercent = new byte[3];

			private byte[] tac_Denial = new byte[5];
			private byte[] tac_Online = new byte[5];
			private byte[] tac_Default = new byte[5];
			private byte[] floorLmt = new byte[13];

			private byte ecflag;
			private byte[] ecLimt = new byte[13];

			private byte[] rfFloorLmt = new byte[13];
			private byte[] rfLimt = new byte[13];
			private byte[] rfCVMLimt = new byte[13];

			private byte forceOnline;
			private byte[] flag9F66 = new byte[4];
			@Override
			protected String[] getDeclaredMemberNames() {
				return new String[] {
						"aid","aidLen",
						"partSelect",
						"ddol","ddolLen",
						"tdol","tdolLen",
						"tmType","tmCap","tmCapAd",
						"appVerNo",
						"lmt","percent","maxPercent",
					    "tac_Denial","tac_Online","tac_Default",	
					    "floorLmt",
					    "ecflag",
					    "ecLimt",
					    "rfFloorLmt","rfLimt","rfCVMLimt",
					    "forceOnline", "flag9F66"
				};
			}		
			public void setAid(byte[] aid) {
				setBytes(this.aid, aid);
				this.aidLen = aid.length;
			}			
			public void setPartSelect(byte partSelect) {
				this.partSelect = partSelect;
			}			
			public void setDdol(byte[] ddol) {
				setBytes(this.ddol, ddol);
				this.ddolLen = ddol.length;
			}			
			public void setTdol(byte[] tdol) {
				setBytes(this.tdol, tdol);
				this.tdolLen = tdol.length;
			}			
			public void setTmType(byte tmType) {
				this.tmType = tmType;
			}			
			public void setTmCap(byte tmCap) {
				this.tmCap = tmCap;
			}
			public void setTmCapAd(byte[] tmCapAd) {
				setBytes(this.tmCapAd, tmCapAd);
			}
			public void setAppVerNo(byte[] appVerNo) {
				setBytes(this.appVerNo, appVerNo);
			}
			public void setLmt(byte[] lmt) {
				setBytes(this.lmt, lmt);
			}

			public void setPercent(byte[] percent) {
				setBytes(this.percent, percent);
			}
			public void setMaxPercent(byte[] maxPercent) {
				setBytes(this.maxPercent, maxPercent);
			}
			public void setTac_Denial(byte[] tac_Denial) {
				setBytes(this.tac_Denial, tac_Denial);
			}
			public void setTac_Online(byte[] tac_Online) {
				setBytes(this.tac_Online, tac_Online);
			}
			public void setTac_Default(byte[] tac_Default) {
				setBytes(this.tac_Default, tac_Default);
			}
			public void setFloorLmt(byte[] floorLmt) {
				setBytes(this.floorLmt, floorLmt);
			}
			public void setEcflag(byte ecflag) {
				this.ecflag = ecflag;
			}
			public void setEcLimt(byte[] ecLimt) {
				setBytes(this.ecLimt, ecLimt);
			}
			public void setRfFloorLmt(byte[] rfFloorLmt) {
				setBytes(this.rfFloorLmt, rfFloorLmt);
			}
			public void setRfLimt(byte[] rfLimt) {
				setBytes(this.rfLimt, rfLimt);
			}
			public void setRfCVMLimt(byte[] rfCVMLimt) {
				setBytes(this.rfCVMLimt, rfCVMLimt);
			}
			public void setForceOnline(boolean forceOnline) {
				this.forceOnline = (byte) (forceOnline ? 0x01 : 0x00);
			}
			public void setFlagFor9F66(byte[] flag) {
				setBytes(this.flag9F66, flag);
			}
		}
	}
	
	/**
	 * The card data delivered with onFinish. onResult fills it from the kernel's reply through
	 * package-private setters.
	 */
	public static class QPBOCResultData {
		private Date dateTime;
		private String balance;
		private String pan;
		private String cardSn;
		private String track2;
		private String expiredDate;
		private int appIndex;
		private byte[] terminalCap;
		private String deviceName;
		private CandidateAppInfo candidateAppInfo;
		private String currency;
		private String secCurrency;
		public Date getDateTime() {
			return dateTime;
		}
		void setDateTime(Date dateTime) {
			this.dateTime = dateTime;
		}
		public String getPan() {
			return pan;
		}
		void setPan(String pan) {
			this.pan = pan;
		}
		public String getCardSn() {
			return cardSn;
		}
		void setCardSn(String cardSn) {
			this.cardSn = cardSn;
		}
		public String getTrack2() {
			return track2;
		}
		void setTrack2(String track2) {
			this.track2 = track2;
		}
		public String getExpiredDate() {
			return expiredDate;
		}
		void setExpiredDate(String expiredDate) {
			this.expiredDate = expiredDate;
		}
		public String getBalance() {
			return balance;
		}
		void setBalance(String balance) {
			this.balance = balance;
		}
		public int getAppIndex() {
			return appIndex;
		}
		void setAppIndex(int index) {
			this.appIndex = index;
		}
		public CandidateAppInfo getCandidateAppInfo() {
			return candidateAppInfo;
		}
		void setCandidateAppInfo(CandidateAppInfo candidateAppInfo) {
			this.candidateAppInfo = candidateAppInfo;
		}
		public String getCurrency() {
			return currency;
		}
		public void setCurrency(String currency) {
			this.currency = currency;
		}
		public String getSecondCurrency()
		{
			return secCurrency;
		}
		public void setSecondCurrency(String secCurrency)
		{
			this.secCurrency = secCurrency;
		}
		public byte[] getTerminalCap() {
			return terminalCap;
		}

		void setTerminalCap(byte[] terminalCap) {
			this.terminalCap = terminalCap;
		}
		public String getDeviceName() {
			return deviceName;
		}

		public void setDeviceName(String deviceName) {
			this.deviceName = deviceName;
		}
	}
	/**
	 * A one-shot receiver for a QPBOC run under event id 1537. It removes itself when the first
	 * error or result arrives, and turns the reply into a single abstract callback.
	 */
	public static abstract class QPBOCProcessListener extends RemoteListener {
		/**
		 * The first int of each event selects error or result. The next int of an error event says
		 * which stage failed, using the PROCESS_ values.
		 */
		private static final int RESP_ERROR = 0x01;
		private static final int RESP_RESULT = 0x02;
		private static final int PROCESS_SEARCH_CARD = 0x01;
		private static final int PROCESS_ACTIVATE_CARD = 0x02;
		private static final int PROCESS_INIT_TXN = 0x03;
		private static final int PROCESS_SELECT_APP = 0x04;
		private static final int PROCESS_START_APP = 0x05;
		private static final int PROCESS_START_APP_PART2 = 0x06;
		private static final int PROCESS_READ_APP_DATA = 0x07;
		private static final int PROCESS_OFFLINE_AUTH = 0x08;
		
		/**
		 * Extended error codes for the QPBOC run, from 0xff01 to 0xff0d. For example,
		 * EXTEND_ERR_NO_APP is 0xff00 + 3 = 0xff03.
		 */
		private static final int EXTEND_ERR_OFFSET = 0xff00;
		public static final int EXTEND_ERR_NOT_CPU_CARD = EXTEND_ERR_OFFSET + 0x01;
		public static final int EXTEND_ERR_NO_AMOUNT = EXTEND_ERR_OFFSET + 0x02;
		public static final int EXTEND_ERR_NO_APP = EXTEND_ERR_OFFSET + 0x03;
		public static final int EXTEND_ERR_AMOUNT_EXCEED_ON_RFLIMIT_CHECK 
		                                    = EXTEND_ERR_OFFSET + 0x04;
		public static final int EXTEND_ERR_NOT_ECCARD = EXTEND_ERR_OFFSET + 0x05;
		public static final int EXTEND_ERR_UNSUPPORT_ECCARD
		                                      = EXTEND_ERR_OFFSET + 0x06;
		public static final int EXTEND_ERR_AMOUNT_EXCEED_ON_PURELYEC 
		                                    = EXTEND_ERR_OFFSET + 0x07;
		public static final int EXTEND_ERR_SET_PARAM_ERROR = EXTEND_ERR_OFFSET + 0x08;
		public static final int EXTEND_ERR_BALANCE_INSUFFICIENT 
		                                      = EXTEND_ERR_OFFSET + 0x09;
		public static final int EXTEND_ERR_DATA_AUTH_FAIL = EXTEND_ERR_OFFSET + 0x0a;
		public static final int EXTEND_ERR_QPBOC_ERROR =    EXTEND_ERR_OFFSET + 0x0b;
		public static final int EXTEND_ERR_LOAD_CAPKEY_FAIL = EXTEND_ERR_OFFSET + 0x0c;
		public static final int EXTEND_ERR_PURELYEC_REJECT = EXTEND_ERR_OFFSET + 0x0d;
		
		/**
		 * Sent as the first request field by startQPBOC, as bytes from String.getBytes.
		 */
		private static final String SERVER_NAME = "QPBOC_SERV_CLIENT";
		private String packageName;
		public QPBOCProcessListener() {
			super();
		}
		public QPBOCProcessListener(PausableHandler handler) {
			super(handler);
		}
		/**
		 * Called by startQPBOC before the listener is installed. Its body is currently empty.
		 */
		private void prepare() {
		}
		@Override
		public void setPackageName(String clientPkgName) {
			packageName = clientPkgName;
		}
		@Override
		public String getPackageName() {
			return packageName;
		}
		@Override
		public int getEventId() {
			// Must equal the id that abortQPBOC passes to uninstallListeners, which is also 1537.
			return 1537;
		}
		@Override
		protected void onListened(Parcel data) {
			int responseType = data.readInt();
			switch(responseType) {
			case RESP_ERROR:
				// The listener is uninstalled before the callback runs. A callback that starts a
				// new run with this same listener therefore has its new registration left in
				// place. A response type other than 1 or 2 leaves the listener installed and does
				// nothing.
				MasterController.getInstance().uninstallListener(packageName, this);
				onError(data);
				break;
			case RESP_RESULT:
				MasterController.getInstance().uninstallListener(packageName, this);
				onResult(data);
				break;
			}
		}
		private void onError(Parcel data) {
			int processFlag = data.readInt();
			int errorCode = data.readInt();
			int cardDriverType = data.readInt();
			String deviceName = "USERCARD";
			// The device name is optional at the end of the error event. Without it, "USERCARD" is
			// used, matching QPBOCData's default.
			if(data.dataAvail() > 0) {
				deviceName = data.readString();
			}
			RFCpuCardDriver cardDriver = null;
			
			// Type 2 gets a "CPU" driver and type 3 a "PRO" driver. Any other type passes a null
			// driver to the failure callback.
			if(cardDriverType == 2) {
				cardDriver = (RFCpuCardDriver)CardDriverFactory.getInstance(packageName).createRFCardDriver(
					deviceName, "CPU");
			}else if(cardDriverType == 3) {
				cardDriver = (RFCpuCardDriver)CardDriverFactory.getInstance(packageName).createRFCardDriver(
					deviceName, "PRO");
			}
			// The stage selects the callback, and both start-application stages share
			// onAppStartFail. An unknown stage invokes no callback, even though the listener has
			// already been removed.
			switch(processFlag) {
			case PROCESS_SEARCH_CARD:
				onCardPassFail(errorCode, cardDriver);
				break;
			case PROCESS_ACTIVATE_CARD:
				onActivateFail(errorCode, cardDriver);
				break;
			case PROCESS_INIT_TXN:
				onTransactionInitFail(errorCode, cardDriver);
				break;
			case PROCESS_SELECT_APP:
				onAppSelectFail(errorCode, cardDriver);
				break;
			case PROCESS_READ_APP_DATA:
				onAppDataReadFail(errorCode, cardDriver);
				break;
			case PROCESS_START_APP:
			case PROCESS_START_APP_PART2:
				onAppStartFail(errorCode, cardDriver);
				break;
			case PROCESS_OFFLINE_AUTH:
				onOfflineAuthFail(errorCode, cardDriver);
				break;
			}
		}
		private void onResult(Parcel data) {
			int resultCode = data.readInt();
			// If only the result code is present, onFinish gets a null result. Otherwise the
			// fields are read in a fixed order that must match the kernel's layout.
			if(data.dataAvail() > 0) {
				QPBOCResultData result = new EMVL2.QPBOCResultData();
				// The kernel sends seconds. Multiplying by 1000L widens to long first, so 1
				// becomes 1000 ms and large values do not overflow int.
				result.setDateTime(new Date(data.readInt()*1000L));
				result.setAppIndex(data.readInt());
				result.setPan(data.readString());
				result.setCardSn(data.readString());
				result.setExpiredDate(data.readString());
				result.setTrack2(data.readString());
				result.setBalance(data.readString());
				CandidateAppInfo info = new CandidateAppInfo();
				info.fromBinary(data.createByteArray());
				result.setCandidateAppInfo(info);
				result.setTerminalCap(data.createByteArray());
				String deviceName = "USERCARD";
				// The device name, and then the two currencies, are read only if bytes remain.
				// This keeps shorter replies readable: the name defaults to "USERCARD", and the
				// currencies stay null.
				if(data.dataAvail() > 0) {
					deviceName = data.readString();
				}
				result.setDeviceName(deviceName);
				
				if(data.dataAvail() > 0) {
					result.setCurrency(data.readString());	
					result.setSecondCurrency(data.readString());				
				}			
				
 				onFinish(resultCode, result);
			}else {
				onFinish(resultCode, null);
			}
		}
		/**
		 * 寻卡失败
		 * @param errorCode
		 */
		public abstract void onCardPassFail(int errorCode, RFCpuCardDriver driver);
		/**
		 * 激活卡失败
		 * @param errorCode
		 */
		public abstract void onActivateFail(int errorCode, RFCpuCardDriver driver);
		/**
		 * 初始化交易失败
		 * @param errorCode
		 */
		public abstract void onTransactionInitFail(int errorCode, RFCpuCardDriver driver);
		/**
		 * 应用选择失败
		 * @param errorCode
		 */
		public abstract void onAppSelectFail(int errorCode, RFCpuCardDriver driver);
		/**
		 * 启动应用失败
		 * @param errorCode
		 */
		public abstract void onAppStartFail(int errorCode, RFCpuCardDriver driver);
		/**
		 * 读取应用数据失败
		 * @param errorCode
		 */
		public abstract void onAppDataReadFail(int errorCode, RFCpuCardDriver driver);
		/**
		 * 脱机认证失败
		 */
		public abstract void onOfflineAuthFail(int errorCode, RFCpuCardDriver driver);
		/**
		 * 结束交易
		 * @param resultData
		 */
		public abstract void onFinish(int errorCode, QPBOCResultData resultData);
	}
	
	
	
	/**
	 * The listener is installed before the request is sent, so a result that arrives immediately
	 * after execute is not lost. The outcome arrives through the listener's onError or onFinish; a
	 * refused request uninstalls the listener and reports its code through onFinish.
	 */
	public void startQPBOC(final QPBOCData qPBOCdata, final QPBOCProcessListener listener) {
		Precondition.checkNotNull(qPBOCdata);
		Precondition.checkNotNull(listener);
		// The package is set and the listener installed before anything is sent, so onListened can
		// uninstall itself using the right package name.
		listener.prepare();
		listener.setPackageName(packageName);
		MasterController.getInstance().installListener(packageName, listener);
		RequestExecutor executer = new RequestExecutor(packageName){
			@Override
			public void makeRequestData(Parcel request){
				// The server name goes first, followed by the serialised bundle. The bundle's
				// class alone decides between the V1 and V2 sub-code.
				request.writeByteArray(QPBOCProcessListener.SERVER_NAME.getBytes());
				qPBOCdata.writeToParcel(request);
			}
			@Override
			public void handleResponseData(Parcel resp) {
			}
		};
		int ret = executer.execute(qPBOCdata instanceof QPBOCDataV2? EMVL2.EMVL2_TXN_QPBOC_V2: EMVL2.EMVL2_TXN_QPBOC);
		if (ret != 0) {
			MasterController.getInstance().uninstallListener(packageName, listener);
			listener.onFinish(ret, null);
		}
	}
	public boolean abortQPBOC() {
		// Only a status of exactly 1 counts as aborted. Then every listener for event 1537 in this
		// package is removed, and no QPBOCProcessListener callback fires. Any other status leaves
		// the run's listener installed.
		if(simpleRequest(EMVL2.EMVL2_TXN_QPBOC_ABORT) == 1) {
			// 1537 is the event id of QPBOCProcessListener
			MasterController.getInstance().uninstallListeners(packageName, 1537);
			return true;
		}
		return false;
	}
	public int qFailRedo(){
		// Sends the retry sub-code 0xff04 with no body and returns its status.
		return simpleRequest(EMVL2.EMVL2_TXN_QPBOC_FAIL_REDO);
	}

	/**
	 * An inner, non-static class, so each executor belongs to an EMVL2 instance. All executors use
	 * REQUEST_CODE and differ only in the sub-code passed to execute.
	 */
	abstract class RequestExecutor extends EmvRequestExecutor{
		public RequestExecutor(String packageName){
			super(packageName, REQUEST_CODE);
		}
		@Override
		protected String toCodeName(int code) {
			// Maps a sub-code back to its constant name, for example 0xff01 to "EMVL2_TXN_QPBOC".
			// An unlisted code falls through to its decimal text, so 999 gives "999".
			switch(code) {
			case EMVL2_INIT_TERM_FIX_DATA: return "EMVL2_INIT_TERM_FIX_DATA";
			case EMVL2_INIT_CARD_APP_INFO: return "EMVL2_INIT_CARD_APP_INFO";
			case EMVL2_START_APP_SELECTION: return "EMVL2_START_APP_SELECTION";
			case EMVL2_SET_ACCOUNT_TYPE: return "EMVL2_SET_ACCOUNT_TYPE";
			case EMVL2_START_APPLICATION: return "EMVL2_START_APPLICATION";
			case EMVL2_READ_APP_DATA: return "EMVL2_READ_APP_DATA";
			case EMVL2_OFFLINE_DATA_AUTH: return "EMVL2_OFFLINE_DATA_AUTH";
			case EMVL2_TERMINAL_RISK_MANAGE: return "EMVL2_TERMINAL_RISK_MANAGE";
			case EMVL2_PROCESS_RESTRICT: return "EMVL2_PROCESS_RESTRICT";
			case EMVL2_ACTION_ANALYSIS: return "EMVL2_ACTION_ANALYSIS";
			case EMVL2_ONLINE_DATA_PROCESS: return "EMVL2_ONLINE_DATA_PROCESS";
			case EMVL2_SET_MCK_CONFIG: return "EMVL2_SET_MCK_CONFIG";
			case EMVL2_SET_DATA: return "EMVL2_SET_DATA";
			case EMVL2_GET_DATA: return "EMVL2_GET_DATA";
			case EMVL2_APP_DATA: return "EMVL2_APP_DATA";
			case EMVL2_SET_RAND_SELECTION_DATA: return "EMVL2_SET_RAND_SELECTION_DATA";
			case EMVL2_SET_CERT_SN: return "EMVL2_SET_CERT_SN";
			case EMVL2_DEL_ALL_CA_PKEY_CERT_SN: return "EMVL2_DEL_ALL_CA_PKEY_CERT_SN";
			case EMVL2_DEL_CA_PKEY: return "EMVL2_DEL_CA_PKEY";
			case EMVL2_DEL_ALL_TERMINAL_AID_LIST: return "EMVL2_DEL_ALL_TERMINAL_AID_LIST";
			case EMVL2_DEL_AID: return "EMVL2_DEL_AID";
			case EMVL2_SET_TERM_AID_LIST: return "EMVL2_SET_TERM_AID_LIST";
			case EMVL2_SET_AID_LIST_ITEM: return "EMVL2_SET_AID_LIST_ITEM";
			case EMVL2_GET_AID_LIST_AID_NUM: return "EMVL2_GET_AID_LIST_AID_NUM";
			case EMVL2_GET_ALL_AID_INFO: return "EMVL2_GET_ALL_AID_INFO";
			case EMVL2_DEL_ALL_CA_PKEY: return "EMVL2_DEL_ALL_CA_PKEY";
			case EMVL2_GET_AID_BY_NO: return "EMVL2_GET_AID_BY_NO";
			case EMVL2_DEL_CA_PKEY_BY_RID_INDEX: return "EMVL2_DEL_CA_PKEY_BY_RID_INDEX";
			case EMVL2_SET_CA_PKEY: return "EMVL2_SET_CA_PKEY";
			case EMVL2_CHANGE_CA_PKEY_EXPDATE: return "EMVL2_CHANGE_CA_PKEY_EXPDATE";
			case EMVL2_GET_CA_PKEY_NUM: return "EMVL2_GET_CA_PKEY_NUM";
			case EMVL2_GET_CA_PKEY_BY_RID_INDEX: return "EMVL2_GET_CA_PKEY_BY_RID_INDEX";
			case EMVL2_GET_CA_PKEY_INFO: return "EMVL2_GET_CA_PKEY_INFO";
			case EMVL2_GET_CA_PKEY_INFO_BY_NO: return "EMVL2_GET_CA_PKEY_INFO_BY_NO";
			case EMVL2_GET_EMV_DEVICE_SN: return "EMVL2_GET_EMV_DEVICE_SN";
			case EMVL2_SET_DEBUG_SHOW: return "EMVL2_SET_DEBUG_SHOW";
			case EMVL2_SET_KERN_KIND: return "EMVL2_SET_KERN_KIND";
			case EMVL2_GET_RAND_NUM: return "EMVL2_GET_RAND_NUM";
			case EMVL2_GET_TRANS_DATA: return "EMVL2_GET_TRANS_DATA";
			case EMVL2_GET_EC_BALANCE: return "EMVL2_GET_EC_BALANCE";
			case EMVL2_CARD_HOLDER_VALIDATE: return "EMVL2_CARD_HOLDER_VALIDATE";
			case EMVL2_FINAL_SELECT: return "EMVL2_FINAL_SELECT";
			case EMVL2_GET_PROC_OPTION: return "EMVL2_GET_PROC_OPTION";
			case EMVL2_GET_DATA_FROM_CARD: return "EMVL2_GET_DATA_FROM_CARD";
			case EMVL2_GET_VISA_EMV_TAG: return "EMVL2_GET_VISA_EMV_TAG";
			case EMVL2_GET_CVR: return "EMVL2_GET_CVR";
			case EMVL2_GET_VALUE_FROM_TLV: return "EMVL2_GET_VALUE_FROM_TLV";
			case EMVL2_SET_KERNEL_OPTION: return "EMVL2_SET_KERNEL_OPTION";
			case EMVL2_GET_KERNEL_VERSION: return "EMVL2_GET_KERNEL_VERSION";
			case EMVL2_GET_KERNEL_LOG: return "EMVL2_GET_KERNEL_LOG";
			case EMVL2_CARD_LOG_APP_SELECT: return "EMVL2_CARD_LOG_APP_SELECT";
			case EMVL2_GET_CARD_LOG_FORMAT: return "EMVL2_GET_CARD_LOG_FORMAT";
			case EMVL2_GET_CARD_RECORD: return "EMVL2_GET_CARD_RECORD";
			case EMVL2_SET_QPASS_SAVE_NUM: return "EMVL2_SET_QPASS_SAVE_NUM";
			case EMVL2_SET_QPASS_SAVE_TIME: return "EMVL2_SET_QPASS_SAVE_TIME";
			case EMVL2_GET_QPASS_FILE_REC: return "EMVL2_GET_QPASS_FILE_REC";
			case EMVL2_DEL_ALL_CA_PKEY_GM: return "EMVL2_DEL_ALL_CA_PKEY_GM";
			case EMVL2_SET_CA_PKEY_GM: return "EMVL2_SET_CA_PKEY_GM";
			case EMVL2_GET_PROC_OPTION_BASE: return "EMVL2_GET_PROC_OPTION_BASE";
			case EMVL2_GET_QVSDC_CVM: return "EMVL2_GET_QVSDC_CVM";
			case EMVL2_SET_BLACK_MATCH_RESULT: return "EMVL2_SET_BLACK_MATCH_RESULT";
			case EMVL2_GET_ERROR_CODE: return "EMVL2_GET_ERROR_CODE";
			case EMVL2_SET_VERIFY_OFFLINE_PIN_RESULT: return "EMVL2_SET_VERIFY_OFFLINE_PIN_RESULT";
			case EMVL2_SET_READ_RECORD_OPTION: return "EMVL2_SET_READ_RECORD_OPTION";
			case EMVL2_IS_SUPPORT_ONLINE_ODA: return "EMVL2_IS_SUPPORT_ONLINE_ODA";
			case EMVL2_SET_DEV_HANDLE: return "EMVL2_SET_DEV_HANDLE";
			case EMVL2_SET_DEFAULT_KID: return "EMVL2_SET_DEFAULT_KID";
			case EMVL2_PAYPASS_APP_SELECT: return "EMVL2_PAYPASS_APP_SELECT";
			case EMVL2_PAYPASS_FINAL_SELECT: return "EMVL2_PAYPASS_FINAL_SELECT";
			case EMVL2_PAYPASS_GPO_PROCESS: return "EMVL2_PAYPASS_GPO_PROCESS";
			case EMVL2_PAYPASS_GET_TRANS_MODE: return "EMVL2_PAYPASS_GET_TRANS_MODE";
			case EMVL2_PAYPASS_READ_APP_DATA: return "EMVL2_PAYPASS_READ_APP_DATA";
			case EMVL2_PAYPASS_COMP_CRYPT_CHECK_SUM_PPMAG: return "EMVL2_PAYPASS_COMP_CRYPT_CHECK_SUM_PPMAG";
			case EMVL2_PAYPASS_GAC_PROCESS: return "EMVL2_PAYPASS_GAC_PROCESS";
			case EMVL2_PAYPASS_GET_TRANS_RESULT: return "EMVL2_PAYPASS_GET_TRANS_RESULT";
			case EMVL2_PAYPASS_CLEAR_TORN: return "EMVL2_PAYPASS_CLEAR_TORN";
			case EMVL2_DISCOVER_FINAL_SELECT: return "EMVL2_DISCOVER_FINAL_SELECT";
			case EMVL2_DISCOVER_GPO_PROCESS: return "EMVL2_DISCOVER_GPO_PROCESS";
			case EMVL2_DISCOVER_GET_TRANS_MODE: return "EMVL2_DISCOVER_GET_TRANS_MODE";
			case EMVL2_DISCOVER_READ_APP_DATA: return "EMVL2_DISCOVER_READ_APP_DATA";
			case EMVL2_DISCOVER_CVM_PROC: return "EMVL2_DISCOVER_CVM_PROC";
			case EMVL2_DISCOVER_PROCESS_RESTRICT: return "EMVL2_DISCOVER_PROCESS_RESTRICT";
			case EMVL2_DISCOVER_TERM_ACTION_ANALYSIS: return "EMVL2_DISCOVER_TERM_ACTION_ANALYSIS";
			case EMVL2_DISCOVER_ISS_CMD_PROC: return "EMVL2_DISCOVER_ISS_CMD_PROC";
			case EMVL2_DISCOVER_OFFLINE_AUTH: return "EMVL2_DISCOVER_OFFLINE_AUTH";
			case EMVL2_JCB_FINAL_SELECT: return "EMVL2_JCB_FINAL_SELECT";
			case EMVL2_JCB_GPO_PROCESS: return "EMVL2_JCB_GPO_PROCESS";
			case EMVL2_JCB_GET_TRANS_MODE: return "EMVL2_JCB_GET_TRANS_MODE";
			case EMVL2_JCB_READ_APP_DATA: return "EMVL2_JCB_READ_APP_DATA";
			case EMVL2_JCB_GAC_PROCESS: return "EMVL2_JCB_GAC_PROCESS";
			case EMVL2_JCB_ONLINE_DATA_PROCESS: return "EMVL2_JCB_ONLINE_DATA_PROCESS";
			case EMVL2_AMEX_FINAL_SELECT: return "EMVL2_AMEX_FINAL_SELECT";
			case EMVL2_AMEX_INIT_APP: return "EMVL2_AMEX_INIT_APP";
			case EMVL2_AMEX_READ_APP_DATA: return "EMVL2_AMEX_READ_APP_DATA";
			case EMVL2_AMEX_GAC_PROCESS: return "EMVL2_AMEX_GAC_PROCESS";
			case EMVL2_AMEX_GET_CVM_RESULT: return "EMVL2_AMEX_GET_CVM_RESULT";
			case EMVL2_AMEX_GET_TRANS_RESULT: return "EMVL2_AMEX_GET_TRANS_RESULT";
			case EMVL2_TXN_QPBOC: return "EMVL2_TXN_QPBOC";
			case EMVL2_TXN_QPBOC_ABORT: return "EMVL2_TXN_QPBOC_ABORT";
			case EMVL2_TXN_QPBOC_V2: return "EMVL2_TXN_QPBOC_V2";
			case EMVL2_TXN_QPBOC_FAIL_REDO: return "EMVL2_TXN_QPBOC_FAIL_REDO";
			}
			return Integer.toString(code);
		}
	}
	/**
	 * Paypass 事件处理器
	 */
	public static interface PaypassEventHandler {
		/**
		 * paypass处理过程中的事件
		 * @param urid
		 */
		void onProcessMsg(BytesBuffer urid);
		/**
		 * paypass处理完成后的事件
		 * @param urid
		 */
		void onProcessOut(BytesBuffer urid);
	}
	/*黑名单*/
	public interface BlackEventHandler {
		/**
		 * Gets the PAN and serial number as hex text, converted from the raw bytes in the event.
		 */
		void onBlackCallback(String pan, String sn);		
	}	
	/*脱机PIN输入交互过程*/
	public interface VerifyOfflinePinHandler {
		/**
		 * result must be filled before returning. It is sent back to the kernel as soon as this
		 * call ends.
		 */
		void onVerifyOfflinePin(int flag, byte[] random, PublicKeyInfo key, VerifyOfflinePinResult result);			
	}
	/*交易过程中返回pan*/
	public interface ShowPanEventHandler{
		/**
		 * When this handler is set, the listener sends no read-record option itself.
		 */
		void onShowPanInReadRecord();
	}	
	/**
	 * One listener per EMVL2 instance, under event id 1539. The first int of each event selects
	 * one of five handlers. An unknown event id is ignored.
	 */
	private class EMVL2EventListener extends RemoteListener {
		static final int EVENT_PAYPASS_PROCESS_MSG = 1;
		static final int EVENT_PAYPASS_PROCESS_OUT = 2;
		static final int EVENT_BLACK_CALLBACK = 3;
		static final int EVENT_VERIFY_OFFLINE_PIN = 4;
		static final int EVENT_SHOW_PAN_IN_READ_RECORD = 5;
		public EMVL2EventListener(){
			super();
			// Marked with setRunOnIPCThread before MasterController installs it.
			setRunOnIPCThread();
		}
		@Override
		public int getEventId() {
			return 1539;
		}
		@Override
		protected void onListened(Parcel data) {
			final int event = data.readInt();
			switch(event){
			case EVENT_PAYPASS_PROCESS_MSG:
				onPaypassProcessMsgEvent(data);
				break;       
			case EVENT_PAYPASS_PROCESS_OUT:
				onPaypassProcessOutEvent(data);
				break;
			case EVENT_BLACK_CALLBACK:
				onBlackMatchCallbackEvent(data);
				break;
			case EVENT_VERIFY_OFFLINE_PIN:
				onVerifyOfflinePinEvent(data);
				break;
			case EVENT_SHOW_PAN_IN_READ_RECORD:
				onShowPanInReadRecord(data);
				break;
			}
		}
		private void onPaypassProcessMsgEvent(Parcel data) {
			// An event is passed to the handler only when a handler is set and the event carries
			// bytes. Otherwise it is dropped.
			if(paypassHandler != null && data.dataAvail() > 0) {
				BytesBuffer urid = new BytesBuffer();
				urid.setData(data.createByteArray());
				paypassHandler.onProcessMsg(urid);
			}
		}
		private void onPaypassProcessOutEvent(Parcel data) {
			if(paypassHandler != null && data.dataAvail() > 0) {
				BytesBuffer urid = new BytesBuffer();
				urid.setData(data.createByteArray());
				paypassHandler.onProcessOut(urid);
			}
		}
		private void onBlackMatchCallbackEvent(Parcel data) {
			if(blackHandler != null) {
				// Two byte arrays are read in order, PAN then serial number, and each is turned
				// into hex text. With no handler set, the arrays are not read at all.
				String pan = BytesUtil.bytes2HexString(data.createByteArray());
				String sn = BytesUtil.bytes2HexString(data.createByteArray());
				logger.debug("/// onBlackCallback | sn = " + sn);
				blackHandler.onBlackCallback(pan, sn);
			}
		}
		private void onVerifyOfflinePinEvent(Parcel data) {
			if(verifyOfflinePinHandler != null) {
				// A fresh result object is created for each event. The handler fills it, and
				// setVerifyOfflinePinResult then sends it back under its own sub-code.
				VerifyOfflinePinResult result = new VerifyOfflinePinResult();
				int flag = data.readInt();
				byte[] random = data.createByteArray();
				// An empty key array yields a null key. An empty random array is passed to the
				// handler as null, so the handler should check both.
				PublicKeyInfo key = load(data, new PublicKeyInfo());
				logger.debug("/// onVerifyOfflinePin | flag = " + flag);
				if(random != null && key != null) {
					logger.debug("/// onVerifyOfflinePin | random = " + BytesUtil.bytes2HexString(random));
					logger.debug("/// onVerifyOfflinePin | Rid: " + key.getRid()
					                                  + ", index: " + key.getIndex()
					                                  + ",  modLen: " + key.getModLen()
					                                  + ", expLen: " + (0xff & key.getExpLen()));
				}
				verifyOfflinePinHandler.onVerifyOfflinePin(flag, random == null || random.length == 0? null: random, key, result);
				setVerifyOfflinePinResult(result);
			}			
		}
		private void onShowPanInReadRecord(Parcel data) {
			logger.debug("/// onShowPanInReadRecord");
			if(showPanEventHandler != null) {
				showPanEventHandler.onShowPanInReadRecord();
			} else {
				// With no handler, option 0 is answered at once, so reading continues without the
				// caller having to take part.
				setReadRecordOption(0);
			}			
		}		
		/**
		 * Reads one byte array and decodes it into b. An empty array returns null rather than a
		 * blank object.
		 */
		private <T extends BinaryData> T load(final Parcel data, final T b) {
			final byte[] d = data.createByteArray();
			if(d.length == 0) {
				return null;
			}
			b.fromBinary(d);
			return b;
		}
		@Override
		public void onCrash() {
			// On a crash, this listener is removed from the package. The handler fields stay set,
			// so a later handler setter installs a new listener.
			MasterController.getInstance().uninstallListener(packageName, this);
		}
	}
	/**
	 * Set through the public setters and read by EMVL2EventListener when an event arrives.
	 * clearEMVEventListener resets all four to null.
	 */
	private PaypassEventHandler paypassHandler;
	private BlackEventHandler blackHandler;
	private VerifyOfflinePinHandler verifyOfflinePinHandler;
	private ShowPanEventHandler showPanEventHandler;
	/**
	 * The currently registered listener, or null. installEventListener uses it to uninstall the
	 * previous listener before registering a new one.
	 */
	private EMVL2EventListener eventListener;
}
