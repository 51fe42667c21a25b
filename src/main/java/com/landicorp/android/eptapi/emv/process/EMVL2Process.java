package com.landicorp.android.eptapi.emv.process;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Parcel;
import android.text.TextUtils;

import com.landicorp.android.eptapi.card.CpuCardDriver;
import com.landicorp.android.eptapi.card.InsertDriver;
import com.landicorp.android.eptapi.card.RFDriver;
import com.landicorp.android.eptapi.emv.EmvRequestExecutor;
import com.landicorp.android.eptapi.emv.data.EMVConfig;
import com.landicorp.android.eptapi.emv.process.data.BaseParameter;
import com.landicorp.android.eptapi.emv.process.data.CAPKey;
import com.landicorp.android.eptapi.emv.process.data.CVMData;
import com.landicorp.android.eptapi.emv.process.data.CandidateAIDInfo;
import com.landicorp.android.eptapi.emv.process.data.DisplayMessage;
import com.landicorp.android.eptapi.emv.process.data.ECCLog;
import com.landicorp.android.eptapi.emv.process.data.FinalSelectData;
import com.landicorp.android.eptapi.emv.process.data.GroupParameter;
import com.landicorp.android.eptapi.emv.process.data.ICCLog;
import com.landicorp.android.eptapi.emv.process.data.PBOCParameter;
import com.landicorp.android.eptapi.emv.process.data.RecCert;
import com.landicorp.android.eptapi.emv.process.data.RecordData;
import com.landicorp.android.eptapi.emv.process.data.SMCAPKey;
import com.landicorp.android.eptapi.emv.process.data.StartEmvParameter;
import com.landicorp.android.eptapi.emv.process.data.TransactionData;
import com.landicorp.android.eptapi.emv.process.data.VISAParameter;
import com.landicorp.android.eptapi.emv.process.data.VerifyOfflinePinResult;
import com.landicorp.android.eptapi.listener.RemoteListener;
import com.landicorp.android.eptapi.log.Logger;
import com.landicorp.android.eptapi.service.MasterController;
import com.landicorp.android.eptapi.service.RequestCode;
import com.landicorp.android.eptapi.utils.BinaryData;
import com.landicorp.android.eptapi.utils.BooleanBuffer;
import com.landicorp.android.eptapi.utils.BytesBuffer;
import com.landicorp.android.eptapi.utils.BytesUtil;
import com.landicorp.android.eptapi.utils.PausableHandler;
import com.landicorp.android.eptapi.utils.Precondition;
import com.landicorp.android.eptapi.utils.StringUtil;
import com.landicorp.android.eptapi.utils.TLV;
import com.landicorp.android.eptapi.utils.TLVList;

import java.util.List;

/**
 * Provides a basic EMV flow process.
 */
public class EMVL2Process {

    final static Logger logger = Logger.getLogger(EMVL2Process.class);

    /**
     * no commands processed, waiting mode
     */
    protected static final int EMV_SIGNAL_ACT = 0x01;
    /**
     * waiting for data issued from external
     */
    protected static final int EMV_SIGNAL_NEXT = 0x02;
    /**
     * processing GPO (not used)
     */
    protected static final int EMV_SINGAL_ACT_GPO = 0x11;
    /**
     * EMV flow stop processing
     */
    protected static final int EMV_SIGNAL_STOP = 0xF0;

    protected static final int EMV_SIGNAL_CLEAN = 0xC0;

    public static final int EMV_KERNELID_EMV = 0;
    public static final int EMV_KERNELID_EMVCTLess = 1;
    public static final int EMV_KERNELID_MASTER = 2;
    public static final int EMV_KERNELID_VISA = 3;
    public static final int EMV_KERNELID_AMEX = 4;
    public static final int EMV_KERNELID_JCB = 5;
    public static final int EMV_KERNELID_DISCOVER = 6;
    public static final int EMV_KERNELID_PBOC = 7;
    public static final int EMV_KERNELID_NSICC = 0xDA;
    public static final int EMV_KERNELID_DEFINE = 0xDE;

    /** TT_EMV_CONFIG tag */
    public static final int EMV_CONFIG_C0 = 0xC0;
    public static final int EMV_CONFIG_C1 = 0xC1;
    public static final int EMV_CONFIG_C2 = 0xC2;
    public static final int EMV_CONFIG_C3 = 0xC3;
    public static final int EMV_CONFIG_C4 = 0xC4;
    public static final int EMV_CONFIG_C5 = 0xC5;
    public static final int EMV_CONFIG_C6 = 0xC6;

    /**
     * TT_FLOWTYPE values
     */
    public static final int EMV_FLOWTYPE_EMV = 0X01;
    public static final int EMV_FLOWTYPE_ECASH = 0X03;
    public static final int EMV_FLOWTYPE_QPBOC = 0X11;
    public static final int EMV_FLOWTYPE_PBOC_CTLESS = 0X12;
    public static final int EMV_FLOWTYPE_MSD = 0X13;
    public static final int EMV_FLOWTYPE_MSD_LEGACY = 0X14;
    public static final int EMV_FLOWTYPE_QVSDC = 0X21;
    public static final int EMV_FLOWTYPE_WAVE2 = 0X22;

    public static final int EMV_FLOWTYPE_M_CHIP = 0X31;
    public static final int EMV_FLOWTYPE_M_STRIPE = 0X32;

    public static final int EMV_FLOWTYPE_J_EMV = 0X33;
    public static final int EMV_FLOWTYPE_J_MAG = 0X34;
    public static final int EMV_FLOWTYPE_J_LEGACY = 0X35;

    public static final int EMV_FLOWTYPE_A_XP2_MS = 0X41;
    public static final int EMV_FLOWTYPE_A_XP2_EMV = 0X42;
    public static final int EMV_FLOWTYPE_A_XPM_MS = 0X43;
    public static final int EMV_FLOWTYPE_A_XPM_EMV = 0X44;

    public static final int EMV_FLOWTYPE_D_DPAS_MS = 0X51;
    public static final int EMV_FLOWTYPE_D_DPAS_EMV = 0X52;
    public static final int EMV_FLOWTYPE_D_ZIP = 0X53;
    /**
     * 普通商品
     */
    public static final int EMV_SERVETYPE_GOOD = 0x00;
    /**
     * 普通服务
     */
    public static final int EMV_SERVETYPE_SERVICE = 0x00;  //No distinction
    /**
     * 取现
     */
    public static final int EMV_SERVETYPE_CASH = 0x01;
    /**
     * 返现
     */
    public static final int EMV_SERVETYPE_CASHBACK = 0x09;
    /**
     * 退货
     */
    public static final int EMV_SERVETYPE_REFUND = 0x20;
    /**
     * no CVM required
     */
    public static final int EMV_CVMFLAG_NOCVM = 0x00;
    /**
     * CVM is performed offline pin
     */
    public static final int EMV_CVMFLAG_OFFLINEPIN = 0x01;
    /**
     * CVM is performed online pin
     */
    public static final int EMV_CVMFLAG_ONLINEPIN = 0x02;
    /**
     * CVM is performed signature
     */
    public static final int EMV_CVMFLAG_SIGNATURE = 0x03;
    /**
     * CVM Offline PIN+signature
     */
    public static final int EMV_CVMFLAG_OLPIN_SIGN = 0x04;
    /**
     * CVM is performed consumer device verification
     */
    public static final int EMV_CVMFLAG_CDV = 0x05;
    /**
     * CVM is performed cardholder certificate
     */
    public static final int EMV_CVMFLAG_CCV = 0x06;
    /**
     * CVM is performed as certificate
     */
    public static final int EMV_CVMFLAG_CERTIFICATE = 0x11;
    /**
     * CVM is performed ECash offline PIN
     */
    public static final int EMV_CVMFLAG_ECASHPIN = 0x21;
    /**
     * Enter EMV_ACTION_AAC to specify an offline decline.
     * 输入EMV_ACTION_AAC以指定脱机拒绝。
     */
    public static final int EMV_ACTION_AAC = 0;
    /**
     * Enter EMV_ACTION_TC to specify an offline approval.
     * 输入EMV_ACTION_TC指定脱机批准。
     */
    public static final int EMV_ACTION_TC = 1;
    /**
     * Enter EMV_ACTION_ARQC to specify an online approval.
     * 输入EMV_ACTION_ARQC指定在线审批。
     */
    public static final int EMV_ACTION_ARQC = 2;
    /**
     * add the configuration record
     * 新增配置
     */
    public static final int EMV_FLAG_ADD = 0x01;
    /**
     * delete the configuration record.
     * 删除配置
     */
    public static final int EMV_FLAG_DELETE = 0x02;
    /**
     * clear the configuration records for the defaulted BIN.
     * 清除默认的Bin的配置
     */
    public static final int EMV_FLAG_CLEAR = 0x03;


    /**
     * max length of AID
     */
    public static final int EMV_LEN_MAX_AID = 0x10;

    /////////////////////////////////////////////////////////////

    /**
     * 显示 no message, 执行金额输入
     */
    public static final int EMV_MSGID_AMOUNT = 31;
    public static final int EMV_MSGID_BALANCE = 2;
    public static final int EMV_MSGID_PROCESSING = 3;
    public static final int EMV_MSGID_PROCESS_ERROR = 4;
    public static final int EMV_MSGID_INSERT_CARD = 29;
    public static final int EMV_MSGID_SHOW_CARD = 6;
    public static final int EMV_MSGID_APPSELECT = 7;
    public static final int EMV_MSGID_APPSEL_AGAIN = 8;
    public static final int EMV_MSGID_READCARD_OK = 23;
    public static final int EMV_MSGID_TRY_AGAIN = 33;    // try again

    public static final int EMV_MSGID_APPROVED = 3;     // transaction approved
    public static final int EMV_MSGID_APPROVED_SIGN = 26;    // sign approved
    public static final int EMV_MSGID_DECLINED = 7;     // transaction decline
    public static final int EMV_MSGID_OTHER_CARD = 28;    // other interface
    public static final int EMV_MSGID_SEE_PHONE = 32;    // see phone

    public static final int EMV_MSGID_NOCARD = 16;
    public static final int EMV_MSGID_CARD_READ_OK = 23;    // card read ok
    public static final int EMV_MSGID_AUTH_WAIT = 27;
    public static final int EMV_MSGID_CLEAR_DISPLAY = 30;    // clear display

    /////////////////////////////////////////////////////////////

    public static final int EMV_MSGID_PCII = 0xf1;

    /**
     * card no response within specified time
     */
    public static final int EMV_L1_ERR_TIMEOUT = 0x01;    // timeout
    /**
     * 1.response count more than 255
     * 2.address transmission error
     * 3.response time error
     * 4.command header validate error
     */
    public static final int EMV_L1_ERR_TRANSMISSION = 0x02;    // transmission error
    /**
     * return status of IC command execution isn't 0x9000/0x6A84
     */
    public static final int EMV_L1_ERR_PROTOCOL = 0x03;    // invalid command
    public static final int EMV_L2_ERR_ICC_DATA_MISS = 0x01;    // IC data missing
    /**
     * Authentication failed
     */
    public static final int EMV_L2_ERR_CAM_FAILED = 0x02;    // IC authentication algorithm failure
    /**
     * ICC transaction status error
     */
    public static final int EMV_L2_ERR_ICC_STATUS = 0x03;    // ICC info invalid
    /**
     * ICC data format not meet EMV format requirements
     */
    public static final int EMV_L2_ERR_PARSING = 0x04;        // parsing error
    /**
     * ICC transaction amount exceeds the limit
     */
    public static final int EMV_L2_ERR_MAX_EXCEEDED = 0x05;    // max amount exceed limits
    /**
     * ICC data error
     */
    public static final int EMV_L2_ERR_ICC_DATA = 0x06;        // ICC data error
    /**
     * IC card not supports mag transaction
     */
    public static final int EMV_L2_ERR_MAG_NOT_SUP = 0x07;        // ICC not supports mag
    /**
     * Get PPSE response is 6A82 in EMV selected flow
     */
    public static final int EMV_L2_ERR_NO_PPSE = 0x08;        // no PPSE
    /**
     * 6A87 or others(PPSE response isn't 9000 or 6A82)
     */
    public static final int EMV_L2_ERR_PPSE_FAULT = 0x09;        // PPSE fault
    /**
     * Get AIDInfo error
     */
    public static final int EMV_L2_ERR_NO_CAND_AID = 0x0A;        // candidate AID missed
    /**
     * according to this status, merchants can modify relatived TLV data, for example 9F33,9F35..
     */
    public static final int EMV_L2_ERR_TERM_DATA = 0x0F;        // terminal data error

    /////////////////////////////////////////////////////////////


    /**
     * card timeout
     */
    public static final int EMV_L3_ERR_TIMEOUT = 0x01;        // time out
    /**
     * cancel operation, press cancel key
     */
    public static final int EMV_L3_ERR_STOP = 0x02;            // process stop
    /**
     * error amount
     */
    public static final int EMV_L3_ERR_AMOOUNT = 0x03;        // error amount

    /////////////////////////////////////////////////////////////

    /**
     * end transaction normal
     */
    public static final int EMV_RESULT_NORMAL = 0x0000;        // success
    /**
     * terminal busy, only one interface process allowed.
     */
    public static final int EMV_RESULT_BUSY = 0xEE01;        // terminal busy

    /**
     * EMV select failed
     */
    public static final int EMV_RESULT_NOAPP = 0xEE02;        // no app
    /**
     * 1.AIDList missing
     * 2.public key revoked.
     */
    public static final int EMV_RESULT_NOPUBKEY = 0xEE03;        // no public keys
    /**
     * Card expired.
     */
    public static final int EMV_RESULT_EXPIRY = 0xEE04;        // card expired

    /**
     * Flashing card
     */
    public static final int EMV_RESULT_FLASHCARD = 0xEE06;        // flash card
    /**
     * user request stop process
     */
    public static final int EMV_RESULT_STOP = 0xEE07;        // process is stopped
    /**
     * re-power up the ICC card
     */
    public static final int EMV_RESULT_REPOWERICC = 0xEE08;        // re-power up the ICC
    /**
     * user refuse service
     */
    public static final int EMV_RESULT_REFUSESERVICE = 0xEE09;        // refuse service
    public static final int EMV_RESULT_CARDLOCK = 0xEE0A;        // card locked
    /**
     * EMV application self lock
     */
    public static final int EMV_RESULT_APPLOCK = 0xEE0B;        // application locked
    public static final int EMV_RESULT_EXCEED_CTLMT = 0xEE0C;        // exceed contactless transaction limit
    public static final int EMV_RESULT_APDU_ERROR = 0xEE0D;        // APDU Error
    public static final int EMV_RESULT_APDU_STATUS_ERROR = 0xEE0E;        // APDU Status Error
    public static final int EMV_RESULT_ALL_FLASH_CARD = 0xEE0F;        // All Cards Flash

    /////////////////////////////////////////////////////////////

    /**
     * update torn record, tranx interrupt
     */
    public static final int EMV_INS_SET_TORN = 0xA1;
    public static final int EMV_INS_DEL_TORN = 0xD1;
    /**
     * display message
     */
    public static final int EMV_INS_DISPLAY = 0xA2;
    public static final int EMV_INS_TLVDATA = 0xA3;
    /**
     * shutdown RF
     */
    public static final int EMV_INS_CLOSERF = 0xA4;
    /**
     * card authentication fail and generetate a fialure log.
     */
    public static final int EMV_INS_DBLOG = 0xDB;

    public static final int EMV_INS_GET_TORN = 0xB1;

    public static final int EMV_INS_APPSELECT_DATA = 0xC1;

    /**
     * fail watermark
     */
    public static final int EMV_INS_SET_FAIL_WATER = 0xA5;
    public static final int EMV_INS_DEL_FAIL_WATER = 0xA6;

    public static final int EMV_INS_SEND_DISC = 0xE1;

    ////////////////////////////////////////////////////////////////////////////

    /**
     * 默认值，即进入SETLIST逻辑
     */
    public static final int EMV_FLAG_NORMAL = 0x00;

    /**
     * 应用选择之后使用
     */
    public static final int EMV_FLAG_SHOW_CARD_AGAIN = 0x01;

    public static final int EMV_FLAG_ISS_SCRIPT_UPDATE = 0x02;        // issuer script has register

    public static final int EMV_FLAG_EXECUTE_CDCVM = 0x03;

    /**
     * DOL type, DDOL
     */
    public static final int DOL_TYPE_DDOL = 0x01;
    /**
     * DOL type, TDOL
     */
    public static final int DOL_TYPE_TDOL = 0x02;
    /**
     * DOL type, UDOL
     */
    public static final int DOL_TYPE_UDOL = 0x03;
    /**
     * DOL action, set
     */
    public static final int DOL_ACTION_SET = 0x01;
    /**
     * DOL action, get
     */
    public static final int DOL_ACTION_GET = 0x02;

    ///////////////////Option//////////////////////////////////
    /**
     * Whether or not enable beeper, please refer to {@link #setEMVOption(int, String)}
     * 是否开启声音（默认开启），参考setEMVOption接口
     */
    public static final int OPTION_ENABLE_BEEPER= 0x11;

    /**
     * Set BEEPER frequency, please refer to {@link #setEMVOption(int, String)}
     */
    public static final int OPTION_BEEPER_FREQUENCY = 0x12;

    /**
     * req code
     */
    private static final int REQ_INITIAL = 0x01;
    private static final int REQ_SETPARAMBASE = 0x02;
    private static final int REQ_SETPARAMPBOC = 0x03;
    private static final int REQ_SETPARAMVISA = 0x04;
    private static final int REQ_MANAGEAID = 0x05;
    private static final int REQ_UPDATECAINDEXLIST = 0x06;
    private static final int REQ_SETCAPUBKEY = 0x07;
    private static final int REQ_SETCAPUBKEY_SM = 0x08;
    private static final int REQ_MANAGERECCERT = 0x09;
    private static final int REQ_MANAGEDOL = 0x0A;
    private static final int REQ_SIGNALIN = 0x0B;
    private static final int REQ_GETTRANSDATA = 0x0C;
    private static final int REQ_GETBALANCE = 0x0D;
    private static final int REQ_GETDATAAPDU = 0x0E;
    private static final int REQ_GETICCLOG = 0x0F;
    private static final int REQ_GETECCLOG = 0x10;
    private static final int REQ_KERNELVERSION = 0x11;

    private static final int REQ_SETTLV = 0x12;
    private static final int REQ_SETTLVLIST = 0x13;
    private static final int REQ_GETTLV = 0x14;
    private static final int REQ_GETLOG = 0x15;
    private static final int REQ_SETCARDDRIVER = 0x16;
    private static final int REQ_SETVERIFYOFFLINEPINRESULT = 0x17;
    private static final int REQ_SIGNALINTLV = 0x18;
    private static final int REQ_CLEARCARDDRIVER = 0x19;
    private static final int REQ_SWITCHDEBUG = 0x1A;

    private static final int REQ_TRANSFER = 0x65;
    private static final int REQ_SETEMVOPTIMIZATION = 0x66;
    private static final int REQ_MANAGECAPUBKEY = 0x67;
    private static final int REQ_MANAGESMCAPUBKEY = 0x68;
    private static final int REQ_PREPROCESS = 0x69;
    private static final int REQ_MANAGEAIDEX = 0x6A;
    private static final int REQ_GETCHECKSUM = 0x6B;
    private static final int REQ_SETEMVOPTION = 0x6C;

    private static final int CARD_TYPE_INSERT = 0;
    private static final int CARD_TYPE_RF = 1;

    /**
     * log level normal, 日志基本信息交易完成后上报
     */
    @Deprecated
    public static final int LOG_LEVEL_NORMAL = 0x01;
    public static final int LOG_LEVEL_AFTERTRANS = 1;
    @Deprecated
    public static final int LOG_LEVEL_DETAIL = 0x02;
    public static final int LOG_LEVEL_REALTIME = 2;
    /**
     * log level close, no logging
     * 不打印日志
     */
    public static final int LOG_LEVEL_CLOSE = 3;
    private static final int LOG_LEVEL_DEFAULT = LOG_LEVEL_NORMAL;

    private static final int ERROR_NONE = 0;
    private static final int ERROR_FAIL = 1;

    private static int logLevel = LOG_LEVEL_DEFAULT;

    private EMVL2ProcessHandler handler;
    private ProcessListener listener;

    private int startMode = -1;
    private String packageName;
    private CpuCardDriver<?> driver;

    private Context context;

    public EMVL2Process(Context context, CpuCardDriver<?> driver, EMVL2ProcessHandler handler) {
        this(context, driver, handler, null);
    }

    public EMVL2Process(Context context, CpuCardDriver<?> driver, EMVL2ProcessHandler handler, PausableHandler pausableHandler) {
        this(context, null, driver, handler, pausableHandler);
    }

    public EMVL2Process(Context context, String packageName, CpuCardDriver<?> driver, EMVL2ProcessHandler handler) {
        this(context, packageName, driver, handler, null);
    }

    public EMVL2Process(Context context, String packageName, CpuCardDriver<?> driver, EMVL2ProcessHandler handler, PausableHandler pausableHandler) {
        this(context, packageName, driver, handler, pausableHandler, null);
    }

    /**
     * <p>
     *     use {@link EMVConfig} define read card mode
     * <p/>
     */
    public EMVL2Process(Context context, String packageName, CpuCardDriver<?> driver, EMVL2ProcessHandler handler, PausableHandler pausableHandler,EMVConfig config) {
        Precondition.checkNotNull(handler);

        this.context = context;
        this.packageName = getPackageName(context, packageName);
        this.driver = driver;
        this.handler = handler;

        this.listener = pausableHandler == null ? new ProcessListener() : new ProcessListener(pausableHandler);
        listener.setPackageName(this.packageName);

        // Any listener left over under the same name for this event id is removed before
        // installing, so a rebuilt process never gets kernel events twice.
        MasterController.getInstance().uninstallListeners(this.packageName, listener.getEventId());
        MasterController.getInstance().installListener(this.packageName, listener);

        // initial() runs last, once the listener is installed. The kernel can then answer with a
        // stored start mode that overwrites startMode before any start() call.
        initial(config);
    }

    private String getPackageName(Context context) {
        if (context != null) {
            return context.getPackageName();
        }
        return MasterController.getInstance().getDefaultAppName();
    }

    private String getPackageName(Context context, String packageName) {
        if (!TextUtils.isEmpty(packageName)) {
            return packageName;
        }
        return getPackageName(context);
    }

    private int sendSignal(int reqCode, final int action, final byte[] param) {
        RequestExecutor executor = new RequestExecutor(packageName) {
            @Override
            public void makeRequestData(Parcel data) {
                data.writeInt(action);

                // Only the ACT (start) signal carries the card interface. Drivers that are neither
                // InsertDriver nor RFDriver, including null, send cardType -1 and an empty device
                // name rather than failing.
                if (action == EMV_SIGNAL_ACT) {
                    int cardType = -1;
                    String deviceName = "";
                    if (driver instanceof InsertDriver) {
                        cardType = CARD_TYPE_INSERT;
                        deviceName = ((InsertDriver) driver).getDeviceName();
                    } else if (driver instanceof RFDriver) {
                        cardType = CARD_TYPE_RF;
                        deviceName = ((RFDriver) driver).getDeviceName();
                    }
                    data.writeInt(cardType);
                    data.writeByteArray(StringUtil.getGBK(deviceName));
                }

                // With a null param nothing more is written, so the receiver has to tell "no
                // payload" by how much data remains, not by a null marker.
                if (param != null) {
                    data.writeByteArray(param);
                }
            }

            @Override
            public void handleResponseData(Parcel resp) {
            }

        };
        return executor.execute(reqCode);
    }

    /**
     * switch kernel debugging level
     */
    public void switchDebug(final int level) {
        RequestExecutor executor = new RequestExecutor(packageName) {
            @Override
            public void makeRequestData(Parcel data) {
                data.writeInt(level);
            }

            @Override
            public void handleResponseData(Parcel resp) {
            }

        };
        executor.execute(REQ_SWITCHDEBUG);
    }

    /**
     * log打印级别
     * @param level 日志级别
     * @see #LOG_LEVEL_NORMAL
     * @see #LOG_LEVEL_REALTIME
     * @see #LOG_LEVEL_CLOSE
     */
    public static void setLogLevel(int level) {
        logLevel = level;
    }

    public void setDriver(CpuCardDriver<?> driver) {
        this.driver = driver;
    }

    /**
     * release driver context
     */
    public int clearDriver() {
        RequestExecutor executor = new RequestExecutor(packageName) {
            @Override
            public void makeRequestData(Parcel data) {
            }

            @Override
            public void handleResponseData(Parcel resp) {
            }
        };
        int ret = executor.execute(REQ_CLEARCARDDRIVER);
        // The local driver reference is dropped only when the service reports success. On failure
        // the old driver stays in place for a retry.
        if(ret == ERROR_NONE){
            logger.debug("# clearDriver | clear driver!");
            this.driver = null;
        }
        return ret;
    }

    /**
     * 终端设置日志上报级别
     * @param emvConfig
     * @return
     */
    private int initial(final EMVConfig emvConfig) {
        RequestExecutor executor = new RequestExecutor(packageName) {
            @Override
            public void makeRequestData(Parcel data) {
                data.writeInt(logLevel);
                if(emvConfig != null){
                    data.writeByteArray(emvConfig.toBinary());
                }
            }

            @Override
            public void handleResponseData(Parcel resp) {
                // Older service responses may carry no start mode. In that case startMode keeps
                // its earlier value, -1 for a fresh instance.
                if (resp.dataAvail() > 0) {
                    startMode = resp.readInt();
                }
            }
        };
        return executor.execute(REQ_INITIAL);
    }

    /**
     * start emv process
     */
    public int start(StartEmvParameter parameter) {
        // Listener re-registration is repeated on every start, so a listener dropped by transfer()
        // or by another process is back before the kernel begins sending events.
        MasterController.getInstance().uninstallListeners(packageName, listener.getEventId());
        MasterController.getInstance().installListener(packageName, listener);
        // startMode records which start mode is active. next(byte[]) only accepts REQ_SIGNALIN,
        // nextWithTLV only accepts REQ_SIGNALINTLV, and next(driver) chooses its flag from it. It
        // must be set before the signal is sent so that callbacks arriving during the send see the
        // right mode.
        startMode = REQ_SIGNALIN;
        return sendSignal(REQ_SIGNALIN, EMV_SIGNAL_ACT, parameter.toBinary());
    }

    public int start(TLVList parameter) {
        MasterController.getInstance().uninstallListeners(packageName, listener.getEventId());
        MasterController.getInstance().installListener(packageName, listener);
        // TLV start mode. After this, next(StepResult) and next(byte[]) throw IllegalAccessError,
        // and the flow has to continue through nextWithTLV.
        startMode = REQ_SIGNALINTLV;
        return sendSignal(REQ_SIGNALINTLV, EMV_SIGNAL_ACT, parameter.toBinary());
    }

    private boolean checkPackageName(Context context,String packageName){
        if(context == null){
            return false;
        }
        if(packageName == null || "".equals(packageName)){
            return false;
        }
        try{
            context.getPackageManager().getApplicationInfo(packageName,
                    PackageManager.GET_UNINSTALLED_PACKAGES);
            return true;
        }catch(PackageManager.NameNotFoundException e){
            return false;
        }
    }

    public int transfer(final String transferToApp) throws PackageManager.NameNotFoundException {
        Precondition.checkNotEmpty(transferToApp);
        // A name that is non-empty but not installed is refused locally before any request. A null
        // context also fails here, because checkPackageName returns false without a context.
        if(!checkPackageName(context,transferToApp)) throw new PackageManager.NameNotFoundException("Not found application:"+transferToApp);

        RequestExecutor executor = new RequestExecutor(packageName) {
            @Override
            public void makeRequestData(Parcel data) {
                data.writeByteArray(StringUtil.getGBK(transferToApp));
            }

            @Override
            public void handleResponseData(Parcel resp) {
            }
        };
        int result = executor.execute(REQ_TRANSFER);
        // After a successful transfer this app stops receiving kernel events. Calling start()
        // installs the listener again.
        if (result == ERROR_NONE) {
            MasterController.getInstance().uninstallListener(packageName, listener);
        }
        return result;
    }

    /**
     * abort a transaction manually.
     *
     */
    public int abort() {
        // Abort always uses the TLV request code, whatever mode start() chose. Only the STOP
        // action matters here.
        return sendSignal(REQ_SIGNALINTLV, EMV_SIGNAL_STOP, null);
    }

    /**
     * 设置卡片驱动并继续流程，一般在寻卡成功（插卡或挥卡）后调用
     * @param driver 卡片驱动
     */
    public int next(CpuCardDriver<?> driver) {
        // The field is replaced before the request goes out, so it keeps the new driver even if
        // the request fails.
        this.driver = driver;
        RequestExecutor executor = new RequestExecutor(packageName) {
            @Override
            public void makeRequestData(Parcel data) {
                int cardTypeInt = CARD_TYPE_INSERT;
                String deviceName = null;
                if (driver instanceof InsertDriver) {
                    cardTypeInt = CARD_TYPE_INSERT;
                    deviceName = ((InsertDriver) driver).getDeviceName();
                } else if (driver instanceof RFDriver) {
                    cardTypeInt = CARD_TYPE_RF;
                    deviceName = ((RFDriver) driver).getDeviceName();
                } else {
                    // Thrown while the request is being built, after this.driver has already been
                    // replaced by the unrecognised driver.
                    throw new IllegalArgumentException("driver cannot regcognized!");
                }
                data.writeInt(cardTypeInt);
                data.writeByteArray(StringUtil.getGBK(deviceName));

                // Any mode other than plain REQ_SIGNALIN, meaning TLV start, a value restored by
                // initial, or an EV_TRANSFER update, sends SHOW_CARD_AGAIN. Only the byte-array
                // start mode sends NORMAL.
                if (startMode != REQ_SIGNALIN) {
                    data.writeInt(EMV_FLAG_SHOW_CARD_AGAIN);
                } else {
                    data.writeInt(EMV_FLAG_NORMAL);
                }

            }

            @Override
            public void handleResponseData(Parcel resp) {
            }

        };
        return executor.execute(REQ_SETCARDDRIVER);
    }

    /**
     * 
     * 该接口一般都是在收到交易报文的回应时调用
     * 
     * @param result
     * <br>
     */
    public int next(StepResult result) {
        return next(result == null ? null : result.toBinary());
    }

    /**
     * 
     * 该接口一般都是在收到交易报文的回应时调用
     * 
     * @param result
     * <br>
     */
    @Deprecated
    public int next(byte[] result) {
        // Guards against mixing modes. A flow started with a TLVList must continue through
        // nextWithTLV.
        if (startMode != REQ_SIGNALIN) {
            throw new IllegalAccessError("doesn't match the start mode!");
        }

        // Both branches send the same call. A null result sends NEXT with no payload.
        if (result == null) {
            return sendSignal(REQ_SIGNALIN, EMV_SIGNAL_NEXT, null);
        } else {
            return sendSignal(REQ_SIGNALIN, EMV_SIGNAL_NEXT, result);
        }
    }

    /**
     *
     * 该接口一般都是在收到交易报文的回应时调用
     *
     * @param result
     * <br>
     */
    public int nextWithTLV(TLVList result) {
        return nextWithTLV(result == null ? null : result.toBinary());
    }

    /**
     *
     * 该接口一般都是在收到交易报文的回应时调用
     *
     * @param result
     * <br>
     */
    public int nextWithTLV(byte[] result) {
        if (startMode != REQ_SIGNALINTLV) {
            throw new IllegalAccessError("doesn't match the start mode!");
        }

        if (result == null) {
            return sendSignal(REQ_SIGNALINTLV, EMV_SIGNAL_NEXT, null);
        } else {
            return sendSignal(REQ_SIGNALINTLV, EMV_SIGNAL_NEXT, result);
        }
    }

    void setVerifyOfflinePinResult(final VerifyOfflinePinResult result) {
        RequestExecutor executor = new RequestExecutor(packageName) {
            @Override
            public void makeRequestData(Parcel data) {
                result.writeToParcel(data);
            }

            @Override
            public void handleResponseData(Parcel resp) {
            }

        };
        executor.execute(REQ_SETVERIFYOFFLINEPINRESULT);
    }

    /**
     * set system base configuration
     * 
     * @return
     * <br>          
     */
    @Deprecated
    public int setBaseParameter(final BaseParameter parameter) {
        RequestExecutor executor = new RequestExecutor(packageName) {
            @Override
            public void makeRequestData(Parcel data) {
                data.writeByteArray(parameter.toBinary());
            }

            @Override
            public void handleResponseData(Parcel resp) {
            }

        };
        return executor.execute(REQ_SETPARAMBASE);
    }

    /**
     * PBOC parameter configuration.
     * The function of setTLV has become stable. Please use it first. 
     * <p>
     * Note that the value of the following PBOC configuration items are in the range of [0,1]
     * <li>ERROR0487       bit 0
     * <li>ERROR0534       bit 1
     * <li>ERROR0536       bit 2
     * <li>ERROR0537       bit 3
     * <li>ISSUEREXCEPTION bit 4
     * <li>TermFlag        bit 7
     * 
     * @param parameter
     * @return
     * <br>     
     */
    @Deprecated
    public int setPBOCParameter(final PBOCParameter parameter) {
        RequestExecutor executor = new RequestExecutor(packageName) {
            @Override
            public void makeRequestData(Parcel data) {
                data.writeByteArray(parameter.toBinary());
            }

            @Override
            public void handleResponseData(Parcel resp) {
            }

        };
        return executor.execute(REQ_SETPARAMPBOC);
    }

    /**
     * VISA parameter configuration
     * 
     * @return
     * <br>
     */
    @Deprecated
    public int setVISAParameter(final VISAParameter parameter) {
        RequestExecutor executor = new RequestExecutor(packageName) {
            @Override
            public void makeRequestData(Parcel data) {
                data.writeByteArray(parameter.toBinary());
            }

            @Override
            public void handleResponseData(Parcel resp) {
            }

        };
        return executor.execute(REQ_SETPARAMVISA);
    }

    /**
     * add, delete, or clear AID list
     * @param action {@link #EMV_FLAG_ADD},{@link #EMV_FLAG_DELETE},{@link #EMV_FLAG_CLEAR},
     * @param aid    the AID
     * @param partSlt 部分匹配选择标志
     * @return
     * <br>
     */
    public int manageAID(final int action, final byte[] aid, final int partSlt, final int kernelId) {
        RequestExecutor executor = new RequestExecutor(packageName) {
            @Override
            public void makeRequestData(Parcel data) {
                data.writeInt(action);
                data.writeByteArray(aid);
                data.writeInt(partSlt);
                data.writeInt(kernelId);
            }

            @Override
            public void handleResponseData(Parcel resp) {
            }

        };
        return executor.execute(REQ_MANAGEAID);
    }

    public int addAID(byte[] aid, boolean isPartFragment) {
        return manageAID(EMV_FLAG_ADD, aid, (isPartFragment ? 0x01 : 0x00) , 0);
    }

    public int addAID(byte[] aid, boolean isPartFragment, int kernelId) {
        return manageAID(EMV_FLAG_ADD, aid, (isPartFragment ? 0x01 : 0x00) , kernelId);
    }


    public int removeAID(byte[] aid) {
        return manageAID(EMV_FLAG_DELETE, aid, 00, 0);
    }

    public int clearAID() {
        return manageAID(EMV_FLAG_CLEAR, null, 00, 0);
    }

    /**
     * update CA index list about applicate. indexs is null, means delete
     * @param rid  RID
     * @param indexs
     * @return
     */
    public int updateCAIndexList(final byte[] rid, final int[] indexs) {
        RequestExecutor executor = new RequestExecutor(packageName) {
            @Override
            public void makeRequestData(Parcel data) {
                data.writeByteArray(rid);

                if (indexs != null) {
                    // Each CA index is narrowed to one byte, so values above 255 wrap. For
                    // example, 0x105 becomes 0x05. A null array is sent as a null byte array,
                    // which the javadoc calls delete.
                    byte[] bytesIndexs = new byte[indexs.length];
                    for (int i = 0; i < bytesIndexs.length; i++) {
                        bytesIndexs[i] = (byte) indexs[i];
                    }
                    data.writeByteArray(bytesIndexs);
                } else {
                    data.writeByteArray(null);
                }
            }

            @Override
            public void handleResponseData(Parcel resp) {
            }

        };
        return executor.execute(REQ_UPDATECAINDEXLIST);
    }

    /** add a CA public key to pboc pool
     * @param key 密钥信息
     * @return
     */
    public int setCAPubKey(final CAPKey key) {
        RequestExecutor executor = new RequestExecutor(packageName) {
            @Override
            public void makeRequestData(Parcel data) {
                data.writeByteArray(key == null ? null : key.toBinary());
            }

            @Override
            public void handleResponseData(Parcel resp) {
            }

        };
        return executor.execute(REQ_SETCAPUBKEY);
    }

    /** add a CA public keys to pboc pool for SM
     * @param key 密钥信息
     * @param groupParameter RID，index
     * @return
     */
    public int setSMCAPubKey(final SMCAPKey key,final GroupParameter groupParameter) {
        RequestExecutor executor = new RequestExecutor(packageName) {
            @Override
            public void makeRequestData(Parcel data) {
                data.writeByteArray(key == null ? null : key.toBinary());
                if(groupParameter!=null){
                    groupParameter.writeToParcel(data);
                }
            }

            @Override
            public void handleResponseData(Parcel resp) {
            }

        };
        return executor.execute(REQ_SETCAPUBKEY_SM);
    }

    /**
     * recover File certificate management
     * 
     * @param action
     * @param cert
     * <br>
     */
    public int manageRecCert(final int action, final RecCert cert) {
        RequestExecutor executor = new RequestExecutor(packageName) {
            @Override
            public void makeRequestData(Parcel data) {
                data.writeInt(action);
                data.writeByteArray(cert == null ? null : cert.toBinary());
            }

            @Override
            public void handleResponseData(Parcel resp) {
            }

        };
        return executor.execute(REQ_MANAGERECCERT);
    }

    /**
     * add rec certification 
     * 
     * @param data
     * <br>
     */
    public int addRecCert(RecCert data) {
        return manageRecCert(EMV_FLAG_ADD, data);
    }

    /** delete certain rec certification
     * @param data
     * <br>
     */
    public int removeRecCert(RecCert data) {
        return manageRecCert(EMV_FLAG_DELETE, data);
    }

    /**
     * delete all rec certification
     * <br>
     */
    public int clearRecCert() {
        return manageRecCert(EMV_FLAG_CLEAR, null);
    }

    /**
     * manage DOL
     * 
     * @param flag
     * @param action
     * @param dol
     * <br>
     */
    public int manageDOL(final int flag, final int action, final BytesBuffer dol) {
        RequestExecutor executor = new RequestExecutor(packageName) {
            @Override
            public void makeRequestData(Parcel data) {
                data.writeInt(flag);
                data.writeInt(action);
                // With a null dol the request has no DOL bytes. A response that carries data would
                // then throw NullPointerException in handleResponseData, so GET calls need a
                // non-null buffer.
                if (dol != null) {
                    data.writeByteArray(dol.getData());
                }
            }

            @Override
            public void handleResponseData(Parcel resp) {
                // The service's reply replaces the buffer contents. For a SET this can overwrite
                // the bytes the caller just passed in.
                if (resp.dataAvail() > 0) {
                    dol.setData(resp.createByteArray());
                }
            }

        };
        return executor.execute(REQ_MANAGEDOL);
    }

    /**
     * get TDOL
     * 
     * @return
     * @param dol
     * <br>
     */
    public int getTDOL(BytesBuffer dol) {
        return manageDOL(DOL_TYPE_TDOL, DOL_ACTION_GET, dol);
    }

    /**
     * add TDOL
     * 
     * @param dol
     * <br>
     */
    public int setTDOL(byte[] dol) {
        BytesBuffer data = new BytesBuffer();
        data.setData(dol);
        return manageDOL(DOL_TYPE_TDOL, DOL_ACTION_SET, data);
    }

    /**
     * get DDOL
     * 
     * @param dol
     * <br>
     */
    public int getDDOL(BytesBuffer dol) {
        return manageDOL(DOL_TYPE_DDOL, DOL_ACTION_GET, dol);
    }

    /**
     * add DDOL
     * 
     * @param dol
     * <br>
     */
    public int setDDOL(byte[] dol) {
        BytesBuffer data = new BytesBuffer();
        data.setData(dol);
        return manageDOL(DOL_TYPE_DDOL, DOL_ACTION_SET, data);
    }

    /**
     * 获得UDOL
     * 
     * @param dol
     * <br>
     */
    public int getUDOL(BytesBuffer dol) {
        return manageDOL(DOL_TYPE_UDOL, DOL_ACTION_GET, dol);
    }

    /** 设置UDOL
     * @param dol
     * <br>
     */
    public int setUDOL(byte[] dol) {
        BytesBuffer data = new BytesBuffer();
        data.setData(dol);
        return manageDOL(DOL_TYPE_UDOL, DOL_ACTION_SET, data);
    }

    /**
     * read balance amount in IC card
     * 
     * @param balance
     * <br>
     */
    public int getBalance(final BytesBuffer balance) {
        Precondition.checkNotNull(balance);
        RequestExecutor executor = new RequestExecutor(packageName) {
            @Override
            public void makeRequestData(Parcel data) {
            }

            @Override
            public void handleResponseData(Parcel resp) {
                // These null checks can never be false, because checkNotNull above already
                // rejected null.
                if (balance != null) {
                    balance.setData(resp.createByteArray());
                }
            }
        };
        return executor.execute(REQ_GETBALANCE);
    }

    /**
     * Transfer APDU data to a contact less card, this function must be invoked after selecting this contact less card.
     * 
     * @param p1
     * @param p2
     * @param data Lc+ data, if there doesn't contain Lc in parameter, managerment tool will add it to the content of APDU
     * @return 
     * <br>
     */
    public int getDataAPDU(final int p1, final int p2, final BytesBuffer data) {
        Precondition.checkNotNull(data);
        RequestExecutor executor = new RequestExecutor(packageName) {
            @Override
            public void makeRequestData(Parcel request) {
                request.writeInt(p1);
                request.writeInt(p2);
                request.writeByteArray(data.getData());
            }

            @Override
            public void handleResponseData(Parcel resp) {
                if (data != null) {
                    data.setData(resp.createByteArray());
                }
            }
        };
        return executor.execute(REQ_GETDATAAPDU);
    }

    /**
     * get IC transaction failure data <br>
     * 
     * @param aid  AID
     * @param logs 交易失败日志列表
     * @return 
     */
    public int getICCLog(final byte[] aid, final List<ICCLog> logs) {
        Precondition.checkNotNull(aid);
        Precondition.checkNotNull(logs);
        RequestExecutor executor = new RequestExecutor(packageName) {
            @Override
            public void makeRequestData(Parcel request) {
                request.writeByteArray(aid);
            }

            @Override
            public void handleResponseData(Parcel resp) {
                if (logs != null) {
                    getList(resp, ICCLog.class, logs);
                }
            }
        };
        return executor.execute(REQ_GETICCLOG);
    }

    public int getECCLog(final byte[] aid, final List<ECCLog> logs) {
        Precondition.checkNotNull(aid);
        Precondition.checkNotNull(logs);
        RequestExecutor executor = new RequestExecutor(packageName) {
            @Override
            public void makeRequestData(Parcel request) {
                request.writeByteArray(aid);
            }

            @Override
            public void handleResponseData(Parcel resp) {
                if (logs != null) {
                    getList(resp, ECCLog.class, logs);
                }
            }
        };
        return executor.execute(REQ_GETECCLOG);
    }

    /**
     * Get kernel version 
     * 
     * @return 
     * <br>
     */
    public int getKernelVersion(final StringBuilder version) {
        Precondition.checkNotNull(version);
        RequestExecutor executor = new RequestExecutor(packageName) {
            @Override
            public void makeRequestData(Parcel request) {
            }

            @Override
            public void handleResponseData(Parcel resp) {
                if (version != null) {
                    byte[] gbkVersion = resp.createByteArray();
                    version.setLength(0);
                    version.append(StringUtil.fromGBK(gbkVersion));
                }
            }
        };
        return executor.execute(REQ_KERNELVERSION);
    }

    /**
     * 
     * get log
     * 
     * @return 
     * <br>
     */
    public String getKernelLog() {
        final StringBuilder log = new StringBuilder();
        RequestExecutor executor = new RequestExecutor(packageName) {
            @Override
            public void makeRequestData(Parcel data) {
            }

            @Override
            public void handleResponseData(Parcel resp) {
                // A failed request still returns the empty string rather than null.
                log.append(resp.readString());
            }

        };
        executor.execute(REQ_GETLOG);
        return log.toString();
    }

    /**
     * get trans info result
     * 
     * @param data transaction info,include TVR/TSI/SerailNo.etc<br>
     * @return 
     * <br>
     */
    public int getTransactionData(final TransactionData data) {
        Precondition.checkNotNull(data);
        RequestExecutor executor = new RequestExecutor(packageName) {
            @Override
            public void makeRequestData(Parcel request) {
            }

            @Override
            public void handleResponseData(Parcel resp) {
                if (data != null) {
                    data.fromBinary(resp.createByteArray());
                }
            }
        };
        return executor.execute(REQ_GETTRANSDATA);
    }

    /**
     * 
     * <p>Set a tag element for transcation</p>
     * @param kernelId
     * @param tlv
     */
    public int setTLV(final int kernelId, TLV tlv) {
        Precondition.checkNotNull(tlv);
        // The tag is hex text converted to bytes. For example, "9F02" becomes {0x9F, 0x02}.
        return setTLVInner(kernelId, BytesUtil.hexString2Bytes(tlv.getTag()), tlv.getBytesValue());
    }

    /**
     * Set the tag list elements for transcation, If the tag is existing in transcation, new value will replace the old value and express the position with the tag in the list. Otherwise, the tag will be the last one of the list.
     * @param kernelId
     * @param tag
     * @param value If the format of the message part does not meet the requirements of the EMV process, the result will be uncertain.
     * @return
     */
    public int setTLV(final int kernelId, String tag, byte[] value) {
        return setTLVInner(kernelId, BytesUtil.hexString2Bytes(tag), value);
    }

    /**
     * Set the tag list elements for transcation, If the tag is existing in transcation, new value will replace the old value and express the position with the tag in the list. Otherwise, the tag will be the last one of the list.
     * @param kernelId
     * @param tag
     * @param value If the format of the message part does not meet the requirements of the EMV process, the result will be uncertain.
     * @return
     */
    public int setTLVWithGBKValue(final int kernelId, String tag, String value) {
        return setTLVInner(kernelId, BytesUtil.hexString2Bytes(tag), StringUtil.getGBK(value));
    }

    /**
     * Set the tag list elements for transcation, If the tag is existing in transcation, new value will replace the old value and express the position with the tag in the list. Otherwise, the tag will be the last one of the list.
     * @param kernelId
     * @param tag
     * @param value
     * @return
     */
    public int setTLV(final int kernelId, String tag, String value) {
        // The value string is hex-decoded, unlike setTLVWithGBKValue, which encodes text as GBK
        // bytes.
        return setTLVInner(kernelId, BytesUtil.hexString2Bytes(tag), BytesUtil.hexString2Bytes(value));
    }

    /**
     * The first int is a kernel id, although the parameter is named action. Every setTLV overload
     * passes its kernelId here.
     */
    private int setTLVInner(final int action, final byte[] tag, final byte[] value) {
        Precondition.checkNotNull(tag);
        RequestExecutor executor = new RequestExecutor(packageName) {
            @Override
            public void makeRequestData(Parcel request) {
                request.writeInt(action);
                request.writeByteArray(tag);
                request.writeByteArray(value);
            }

            @Override
            public void handleResponseData(Parcel resp) {
            }
        };
        return executor.execute(REQ_SETTLV);
    }

    /**
     * <p>
     * Return the value of specified tag during transction
     * </p>
     * @param tag
     * @param value
     * @return
     */
    public int getTLV(final String tag, final BytesBuffer value) {
        Precondition.checkNotNull(value);
        RequestExecutor executor = new RequestExecutor(packageName) {
            @Override
            public void makeRequestData(Parcel data) {
                data.writeByteArray(BytesUtil.hexString2Bytes(tag));
            }

            @Override
            public void handleResponseData(Parcel resp) {
                if (value != null) {
                    value.setData(resp.createByteArray());
                }
            }
        };
        return executor.execute(REQ_GETTLV);
    }

    /**
     * Set all tag list elements for transcation, remove old elements if exists
     * @param kernelId
     * @param tlvList
     * @return
     */
    public int setTLVList(final int kernelId, TLVList tlvList) {
        Precondition.checkNotNull(tlvList);
        return setTLVList(kernelId, tlvList.toBinary());
    }

    /**
     * Set all tag list elements for transcation, remove old elements if exists
     * @param kernelId
     * @param tlvList
     * @return
     */
    public int setTLVList(final int kernelId, final String tlvList) {
        Precondition.checkNotNull(tlvList);
        return setTLVList(kernelId, BytesUtil.hexString2Bytes(tlvList));
    }

    /**
     * Set all tag list elements for transcation, remove old elements if exists
     * @param kernelId
     * @param tlvList
     * @return
     */
    public int setTLVList(final int kernelId, final byte[] tlvList) {
        Precondition.checkNotNull(tlvList);
        RequestExecutor executor = new RequestExecutor(packageName) {
            @Override
            public void makeRequestData(Parcel data) {
                data.writeInt(kernelId);
                data.writeByteArray(tlvList);
            }

            @Override
            public void handleResponseData(Parcel resp) {
            }

        };
        return executor.execute(REQ_SETTLVLIST);
    }

    /**
     * <p>Update installed callback object.</p>
     */
    public void updateCallback() {
        if (listener != null) {
            MasterController.getInstance().installListener(packageName, listener);
        }
    }

    /**
     * 打开/关闭ECC黑名单从而优化PBOC性能
     * @param optimization
     * @param isSupported
     */
    public void setEMVOptimization(final boolean optimization, BooleanBuffer isSupported) {
        new RequestExecutor(packageName) {
            @Override
            public void makeRequestData(Parcel data) {
                data.writeInt(optimization ? 1 : 0);
            }

            @Override
            public void handleResponseData(Parcel resp) {
                if(isSupported != null){
                    // No reply data is read as "not supported", not as an error.
                    if(resp.dataAvail() == 0){
                        isSupported.setData(false);
                    }else{
                        isSupported.setData(resp.readInt() == 1);
                    }
                }
            }

        }.execute(REQ_SETEMVOPTIMIZATION);
    }

    /**
     * CA公钥管理。可用于配置公钥，删除单个或多个指定的CA公钥，删除某个商家所有的公钥
     * @param action 操作类型
     * @param capKey 用户密钥
     * @return
     */
    public int manageCAPubKey(final int action, final CAPKey capKey) {
        RequestExecutor executor = new RequestExecutor(packageName) {
            @Override
            public void makeRequestData(Parcel data) {
                data.writeInt(action);
                data.writeByteArray(capKey == null ? null : capKey.toBinary());
            }

            @Override
            public void handleResponseData(Parcel resp) {
            }

        };
        return executor.execute(REQ_MANAGECAPUBKEY);
    }

    /**
     * CA公钥管理。可用于配置公钥，删除单个或多个指定的CA公钥，删除某个商家所有的公钥
     * @param action 操作类型
     * @param smcapKey 用户密钥
     * @param groupParameter RID，index
     * @return
     */
    public int manageSMCAPubKey(final int action, final SMCAPKey smcapKey,final GroupParameter groupParameter) {
        RequestExecutor executor = new RequestExecutor(packageName) {
            @Override
            public void makeRequestData(Parcel data) {
                data.writeInt(action);
                data.writeByteArray(smcapKey == null ? null : smcapKey.toBinary());
                // The group parameter is optional. When it is absent, nothing is written after the
                // key.
                if(groupParameter!=null)
                    groupParameter.writeToParcel(data);
            }

            @Override
            public void handleResponseData(Parcel resp) {
            }

        };
        return executor.execute(REQ_MANAGESMCAPUBKEY);
    }

    /**
     * 预处理TLV数据，不进入EMV流程, 可以将返回值进一步解析。
     * @param constData 分析数据
     * @param result 数据解析结果
     * @return
     */
    public int preProcess(final String constData, final BytesBuffer result) {
        RequestExecutor executor = new RequestExecutor(packageName) {
            @Override
            public void makeRequestData(Parcel data) {
                data.writeByteArray(constData == null ? null : BytesUtil.hexString2Bytes(constData));
            }

            @Override
            public void handleResponseData(Parcel resp) {
                if (result != null) {
                    result.setData(resp.createByteArray());
                }
            }
        };
        return executor.execute(REQ_PREPROCESS);
    }

    /**
     * 管理AID信息，信息包含了部分匹配选择标志、DDOL、TDOL、双免风控TLV
     * @param action {@link #EMV_FLAG_ADD} 添加AID支持流程 或 {@link #EMV_FLAG_DELETE} 删除对应AID支持流程
     * @param aid
     * @param kid
     * @param tlvList
     */
    public int manageAIDEx(final int action, final String aid,final String kid,final String tlvList) {
        RequestExecutor executor = new RequestExecutor(packageName) {
            @Override
            public void makeRequestData(Parcel data) {
                data.writeInt(action);
                data.writeByteArray(aid==null?null:BytesUtil.hexString2Bytes(aid));
                data.writeByteArray(kid==null?null:BytesUtil.hexString2Bytes(kid));
                data.writeByteArray(tlvList==null?null:BytesUtil.hexString2Bytes(tlvList));
            }

            @Override
            public void handleResponseData(Parcel resp) {
            }
        };
        return executor.execute(REQ_MANAGEAIDEX);
    }

    /**
     * 获取校验值
     * @param flag
     * @param checkSum 校验值
     */
    public int getCheckSum(final int flag, final StringBuilder checkSum) {
        RequestExecutor executor = new RequestExecutor(packageName) {
            @Override
            public void makeRequestData(Parcel data) {
                data.writeInt(flag);
            }

            @Override
            public void handleResponseData(Parcel resp) {
                if(checkSum!=null){
                    checkSum.setLength(0);
                    checkSum.append(resp.readString());
                }
            }
        };
        return executor.execute(REQ_GETCHECKSUM);
    }

    /**
     * 设置内核参数
     * @param key {@link EMVL2Process#OPTION_ENABLE_BEEPER}或者{@link EMVL2Process#OPTION_BEEPER_FREQUENCY}
     * @param value  {@link EMVL2Process#OPTION_ENABLE_BEEPER}设置为"0"或者"1", 0不开启声音（默认开启），1开启,例如:“0"
     *               {@link EMVL2Process#OPTION_BEEPER_FREQUENCY}设置范围[1, 50000]kHz,例如:“3000”
     * @return
     */
    public int setEMVOption(final int key, final String value) {
        RequestExecutor executor = new RequestExecutor(packageName) {
            @Override
            public void makeRequestData(Parcel data) {
                data.writeInt(key);
                data.writeByteArray(StringUtil.getGBK(value));
            }

            @Override
            public void handleResponseData(Parcel resp) {
            }
        };
        return executor.execute(REQ_SETEMVOPTION);
    }

    abstract class RequestExecutor extends EmvRequestExecutor {
        public RequestExecutor(String packageName) {
            // Every request in this class goes to the same service channel id 0xFF0003. The REQ_*
            // code chooses the operation within it.
            super(packageName, RequestCode.EMVL2_PROCESS_DO_INTERFACE);
        }

        @Override
        protected String toCodeName(int code) {
            // This is only for logging. Codes without a name fall back to their decimal value.
            switch (code) {
                case REQ_INITIAL:
                    return "REQ_INITIAL";
                case REQ_SETPARAMBASE:
                    return "REQ_SETPARAMBASE";
                case REQ_SETPARAMPBOC:
                    return "REQ_SETPARAMPBOC";
                case REQ_SETPARAMVISA:
                    return "REQ_SETPARAMVISA";
                case REQ_MANAGEAID:
                    return "REQ_MANAGEAID";
                case REQ_UPDATECAINDEXLIST:
                    return "REQ_UPDATECAINDEXLIST";
                case REQ_SETCAPUBKEY:
                    return "REQ_SETCAPUBKEY";
                case REQ_SETCAPUBKEY_SM:
                    return "REQ_SETCAPUBKEY_SM";
                case REQ_MANAGERECCERT:
                    return "REQ_MANAGERECCERT";
                case REQ_MANAGEDOL:
                    return "REQ_MANAGEDOL";
                case REQ_SIGNALIN:
                    return "REQ_SIGNALIN";
                case REQ_GETTRANSDATA:
                    return "REQ_GETTRANSDATA";
                case REQ_GETBALANCE:
                    return "REQ_GETBALANCE";
                case REQ_GETDATAAPDU:
                    return "REQ_GETDATAAPDU";
                case REQ_GETICCLOG:
                    return "REQ_GETICCLOG";
                case REQ_GETECCLOG:
					return "REQ_GETECCLOG";
                case REQ_KERNELVERSION:
                    return "REQ_KERNELVERSION";
                case REQ_SETTLV:
                    return "REQ_SETTLV";
                case REQ_SETTLVLIST:
                    return "REQ_SETTLVLIST";
                case REQ_GETTLV:
                    return "REQ_GETTLV";
                case REQ_GETLOG:
                    return "REQ_GETLOG";
                case REQ_SETCARDDRIVER:
                    return "REQ_SETCARDDRIVER";
                case REQ_SETVERIFYOFFLINEPINRESULT:
                    return "REQ_SETVERIFYOFFLINEPINRESULT";
                case REQ_SIGNALINTLV:
                    return "REQ_SIGNALINTLV";
                case REQ_TRANSFER:
                    return "REQ_TRANSFER";
                case REQ_SETEMVOPTIMIZATION:
                    return "REQ_SETEMVOPTIMIZATION";
                case REQ_CLEARCARDDRIVER:
                    return "REQ_CLEARCARDDRIVER";
                case REQ_SWITCHDEBUG:
                    return "REQ_SWITCHDEBUG";
                case REQ_MANAGECAPUBKEY:
                    return "REQ_MANAGECAPUBKEY";
                case REQ_MANAGESMCAPUBKEY:
                    return "REQ_MANAGESMCAPUBKEY";
                case REQ_PREPROCESS:
                    return "REQ_PREPROCESS";
                case REQ_MANAGEAIDEX:
                    return "REQ_MANAGEAIDEX";
                case REQ_GETCHECKSUM:
                    return "REQ_GETCHECKSUM";
                case REQ_SETEMVOPTION:
                    return "REQ_SETEMVOPTION";
                default:
                    return Integer.toString(code);
            }
        }
    }

    public class ProcessListener extends RemoteListener {
        private static final int EV_WAITCARD = 0x01;    // wait user insert card
        private static final int EV_APP_SELECTION = 0x02;    // application selection
        private static final int EV_FINAL_SLT = 0x03;    // final selection
        private static final int EV_READ_RECORD = 0x04;    // read application data
        private static final int EV_CARD_HOLDER_VERIFY = 0x05;    // cardholder verify
        private static final int EV_ONLINE_PROCESS = 0x06;    // online transaction
        private static final int EV_END_PROCESS = 0x08;    // end transaction
        private static final int EV_SEND_OUT = 0x09;    // 发送报文，仅用于CMPI和TEST_LINK接口（依赖分析工具）
        private static final int EV_OBTAIN = 0x0A;    // 接收报文，仅用于CMPI和TEST_LINK接口（依赖分析工具）
        private static final int EV_VERIFY_OFFLINE_PIN = 0x0B;    // 脱机密码
        private static final int EV_TRANSFER = 0x0C;

        public ProcessListener() {
            super();
            // Without a PausableHandler, events are handled directly on the IPC thread, so handler
            // callbacks must not block for long. With a pausable handler, dispatch is left to that
            // handler.
            setRunOnIPCThread();
        }

        public ProcessListener(PausableHandler pausableHandler) {
            super(pausableHandler);
        }

        @Override
        public int getEventId() {
            // This id must match the one used in uninstallListeners, which reads it through
            // getEventId().
            return 0x602;
        }

        @Override
        protected void onListened(Parcel data) {
            // The first int picks the event, and the rest of the parcel is laid out for that event
            // only. Unknown types are ignored without reading further.
            int responseType = data.readInt();
            EMVL2Process.logger.debug("-------------------emv proc listen[" + getEventDescription(responseType) + "] ---------------");
            switch (responseType) {
                case EV_WAITCARD:
                    onWaitCard(data);
                    break;
                case EV_APP_SELECTION:
                    onAppSelection(data);
                    break;
                case EV_FINAL_SLT:
                    onFinalSelect(data);
                    break;
                case EV_READ_RECORD:
                    onReadRecord(data);
                    break;
                case EV_CARD_HOLDER_VERIFY:
                    onCardHolderVerify(data);
                    break;
                case EV_ONLINE_PROCESS:
                    onOnlineProcess(data);
                    break;
                case EV_END_PROCESS:
                    onEndProcess(data);
                    break;
                case EV_SEND_OUT:
                    onSendOut(data);
                    break;
                case EV_OBTAIN:
                    onObtain(data);
                    break;

                case EV_VERIFY_OFFLINE_PIN:
                    EMVL2Process.logger.debug("-------------------EV_VERIFY_OFFLINE_PIN ---------------" + responseType);
                    onVerifyOfflinePin(data);
                    break;
                case EV_TRANSFER:
                    EMVL2Process.logger.debug("-------------------emv proc listen EV_TRANSFER ---------------");
                    // The kernel reports the start mode after a transfer, so later next and
                    // nextWithTLV calls check against the mode the flow actually runs in.
                    if (data.dataAvail() > 0) {
                        startMode = data.readInt();
                        EMVL2Process.logger.debug("-------------------emv proc set startMode: " + startMode + "---------------");
                    }
                    break;
                default:
                    break;
            }
        }

        private String getEventDescription(int eventType) {
            switch (eventType) {
                case EV_WAITCARD:
                    return "EV_WAITCARD";
                case EV_APP_SELECTION:
                    return "EV_APP_SELECTION";
                case EV_FINAL_SLT:
                    return "EV_FINAL_SLT";
                case EV_READ_RECORD:
                    return "EV_READ_RECORD";
                case EV_CARD_HOLDER_VERIFY:
                    return "EV_CARD_HOLDER_VERIFY";
                case EV_ONLINE_PROCESS:
                    return "EV_ONLINE_PROCESS";
                case EV_END_PROCESS:
                    return "EV_END_PROCESS";
                case EV_SEND_OUT:
                    return "EV_SEND_OUT";
                case EV_OBTAIN:
                    return "EV_OBTAIN";
                case EV_VERIFY_OFFLINE_PIN:
                    return "EV_VERIFY_OFFLINE_PIN";
                default:
                    return Integer.toHexString(eventType);
            }
        }


        @Override
        public void onCrash() {

        }

        private void onEndProcess(Parcel data) {
            int result = data.readInt();
            if (EMVL2Process.this.handler != null) {
                EMVL2Process.this.handler.onEndProcess(result, load(data, new TransactionData()));
            }
        }

        private void onOnlineProcess(Parcel data) {
            if (EMVL2Process.this.handler != null) {
                EMVL2Process.this.handler.onOnlineProcess(load(data, new TransactionData()));
            }
        }

        private void onCardHolderVerify(Parcel data) {
            if (EMVL2Process.this.handler != null) {
                EMVL2Process.this.handler.onCardHolderVerify(load(data, new CVMData()));
            }
        }

        private void onReadRecord(Parcel data) {
            if (EMVL2Process.this.handler != null) {
                EMVL2Process.this.handler.onReadRecord(load(data, new RecordData()));
            }
        }

        private void onFinalSelect(Parcel data) {
            if (EMVL2Process.this.handler != null) {
                EMVL2Process.this.handler.onFinalSelect(load(data, new FinalSelectData()));
            }
        }

        private void onAppSelection(Parcel data) {
            if (EMVL2Process.this.handler != null) {
                // Read order matters here: the confirm flag, then the candidate list, then the raw
                // AID bytes, matching how the kernel writes them.
                EMVL2Process.this.handler.onAppSelection(data.readInt() != 0, RequestExecutor.getList(data, CandidateAIDInfo.class), data.createByteArray());
            }
        }

        private void onWaitCard(Parcel data) {
            if (EMVL2Process.this.handler != null) {
                EMVL2Process.this.handler.onWaitCard(data.readInt());
            }
        }

        private void onSendOut(Parcel data) {
            if (EMVL2Process.this.handler != null) {
                EMVL2Process.this.handler.onSendOut(data.readInt(), data.createByteArray());
            }
        }

        private void onObtain(Parcel data) {
            if (EMVL2Process.this.handler != null) {
                EMVL2Process.this.handler.onObtain(data.readInt(), data.createByteArray());
            }
        }

        private void onVerifyOfflinePin(Parcel data) {
            int flag = data.readInt();
            byte[] random = data.createByteArray();
            CAPKey key = load(data, new CAPKey());
            EMVL2Process.logger.debug("-------------------onVerifyOfflinePin begin ---------------");
            EMVL2Process.logger.debug("## [onVerifyOfflinePin] tid: %d, thread: %s ##", Thread.currentThread().getId(), Thread.currentThread().getName());
            if (EMVL2Process.this.handler != null) {
                VerifyOfflinePinResult result = new VerifyOfflinePinResult();
                // The handler fills in result synchronously. It is sent back to the kernel as soon
                // as the callback returns, so any asynchronous work inside the handler is too
                // late. An empty random array reaches the handler as null.
                EMVL2Process.this.handler.onVerifyOfflinePin(flag, random == null || random.length == 0 ? null : random, key, result);
                EMVL2Process.logger.debug("# onVerifyOfflinePin | result: " + result.getResult() + ", sw12: " + result.getSw1Sw2());
                setVerifyOfflinePinResult(result);
            }
            EMVL2Process.logger.debug("-------------------onVerifyOfflinePin end ---------------");
        }

        private <T extends BinaryData> T load(Parcel data, T b) {
            byte[] d = data.createByteArray();
            // An empty payload gives null, not an empty object, so handlers must accept null data.
            if (d.length == 0) {
                return null;
            }
            b.fromBinary(d);
            return b;
        }
    }

    public interface StepResult {
        byte[] toBinary();
    }

    public interface EMVL2ProcessHandler {

        /**
         * wait for card applied.
         *
         * @param status the status now of waiting card
         */
        void onWaitCard(int status);

        /**
         * app selection for final candidate AID List.
         *
         * @param confirmReq    再次选择
         * @param candidateList the candidate AID list
         * @param aidInfo       raw AID info
         */
        void onAppSelection(boolean confirmReq, List<CandidateAIDInfo> candidateList,byte[] aidInfo);

        /**
         * the application has been selected, inform.
         *
         * @param finalSelectData data of the application selected finally.
         */
        void onFinalSelect(FinalSelectData finalSelectData);

        /**
         * it's necessary for application to store the data to do transaction.
         */
        void onReadRecord(RecordData recordData);

        /**
         * it's necessary to perform cvm.
         *
         * @param cvmData param contains data such as amount, unpredicted Number and balane and so on.
         */
        void onCardHolderVerify(CVMData cvmData);

        /**
         * it's necessary to perform online process.<br>
         * set the online status and Authcode
         */
        void onOnlineProcess(TransactionData transactionData);

        /**
         * it's necessary to display message.
         */
        void onDisplayMessage(DisplayMessage message);

        /**
         * inform application normal, failed or denied the transaction.
         *
         * @param result status of this transction
         * @param data   all infos of this transcation
         */
        void onEndProcess(int result, TransactionData data);

        /**
         * send Out message
         *
         * @param channel the channel
         * @param info    message info
         */
        void onSendOut(int channel, byte[] info);

        /**
         * Obtain message
         *
         * @param channel the channel
         * @param oid     message ID
         */
        void onObtain(int channel, byte[] oid);

        /**
         * 脱机密码验证, [Action for pin offline]
         * @param mtd 密码类型
         * @param aRandom 随机数，为空时传null
         * @param key key 非必须信息
         * @param result verify result
         */
        void  onVerifyOfflinePin(int mtd, byte[] aRandom, CAPKey key, VerifyOfflinePinResult result);
    }
}
