package com.landicorp.android.eptapi.pinpad;

import android.os.Bundle;
import android.text.TextUtils;

import com.landicorp.android.eptapi.log.Logger;
import com.landicorp.android.eptapi.utils.BytesBuffer;
import com.landicorp.android.eptapi.utils.BytesUtil;
import com.landicorp.android.eptapi.utils.Precondition;
import com.landicorp.pinpad.AUKAuthData;
import com.landicorp.pinpad.AUKAuthDataIn;
import com.landicorp.pinpad.BooleanWraper;
import com.landicorp.pinpad.ByteArrayWraper;
import com.landicorp.pinpad.DesMode;
import com.landicorp.pinpad.IntWraper;
import com.landicorp.pinpad.KMS_AuthInfo;
import com.landicorp.pinpad.KMS_AuthOut;
import com.landicorp.pinpad.KMS_ReqInfo;
import com.landicorp.pinpad.KMS_SigOut;
import com.landicorp.pinpad.KapId;
import com.landicorp.pinpad.KapInfo;
import com.landicorp.pinpad.KeyCfg;
import com.landicorp.pinpad.KeyHandle;
import com.landicorp.pinpad.KeyInfo;
import com.landicorp.pinpad.MacMode;
import com.landicorp.pinpad.OfflinePinVerifyResult;
import com.landicorp.pinpad.PinEntryCfg;
import com.landicorp.pinpad.PinEntryEvent;
import com.landicorp.pinpad.PinEntryEventListener;
import com.landicorp.pinpad.PinEntryInfo;
import com.landicorp.pinpad.PinVerifyCfg;
import com.landicorp.pinpad.PinpadCfg;
import com.landicorp.pinpad.PinpadDevice;
import com.landicorp.pinpad.PinpadInfo;
import com.landicorp.pinpad.RemoteKeyData;
import com.landicorp.pinpad.TusnInfo;

import java.util.Arrays;

/**
 * pinpad模块接入类
 */
public class Pinpad {
    static final Logger logger = Logger.getLogger(Pinpad.class);

    /** 密码键盘IPP设备 */
    public static final String DEVICE_IPP = "IPP";
    /** 密码键盘EPP设备 */
    public static final String DEVICE_EPP = "COM_EPP";

    /** 主密钥 */
    public static final int KEYTYPE_MASTER_KEY = 0;
    public static final int KEYTYPE_MAIN_KEY = 0;
    /** MAC密钥 */
    public static final int KEYTYPE_MAC_KEY = 1;
    /** PIN密钥 */
    public static final int KEYTYPE_PIN_KEY = 2;
    /** 磁道密钥 */
    public static final int KEYTYPE_TD_KEY = 3;
    /** 加密解密密钥 */
    public static final int KEYTYPE_TD_KEY_2 = 4;
    /** 加密解密密钥 */
    public static final int KEYTYPE_ENC_DEC_KEY = 4;
    /** CBC-MAC 密钥 */
    public static final int KEYTYPE_CBC_MAC_KEY = 5;
    /** 签名密钥/RSA密钥，无需区分 */
    public static final int KEYTYPE_RSA_KEY = 6;
    /** 签名密钥/RSA密钥，无需区分 */
    public static final int KEYTYPE_SIGN_KEY = 6;
    /** 分散密钥 */
    public static final int KEYTYPE_DERIVE_KEY = 7;
    /** 身份密钥 */
    public static final int KEYTYPE_IDENTITY_KEY = 8;

    /**
     * PIN输入成功
     */
    public static final int INPUTSTATE_SUCCESS = 0;
    /**
     * PIN输入中
     */
    public static final int INPUTSTATE_INPUTING = 1;
    /**
     * PIN输入错误
     */
    public static final int INPUTSTATE_ERROR = 2;
    /**
     * PIN输入取消
     */
    public static final int INPUTSTATE_CANCEL = 3;

    /**
     * ISO9797算法
     */
    @Deprecated
    public static final int MAC_ALG_ISO9797 = 0;
    /**
     * AES算法
     */
    @Deprecated
    public static final int MAC_ALG_AES = 1;

    /**
     * mac 填充模式 mode1
     */
    public static final int MAC_PADDING_MODE_1 = 0x00;
    /**
     * mac 填充模式 mode2
     */
    public static final int MAC_PADDING_MODE_2 = 0x10;

    /**
     * 计算MAC算法
     */
    public static final int MM_ALG_ISO9797 = 0;

    /**
     * AES算法
     */
    public static final int MM_ALG_AES = 1;

    /**
     * SM4算法
     */
    public static final int MM_ALG_SM4 = 3;

    /*
     * 三重des算法的cbc模式算法
     */
    public static final int MM_ALG_TDES_CBC = 2;

    /**
     * 启用分组密钥加密MAC数据（启用此功能后算法标识字段不可用）
     */
    public static final int MAC_USE_ROUTEENC = 0x10000;

    /**
     * 启用分组密钥加密mag数据（启用此功能后算法标识字段不可用）
     */
    public static final int MAGTRACK_USE_ROUTEENC = 0x1000;

    protected static final int KU_MAC_TDES_CBC = 0x32;

    /** 用于表示取消（CANCEL） */
    public static final int KEY_CANCEL = 27;
    /** 用于表示确认（enter） */
    public static final int KEY_ENTER = 13;
    /** 用于表示清除（CLEAR） */
    public static final int KEY_CLEAR = 101;

    /** 用户取消 */
    public static final int CANCEL_INPUT_REASON_CANCELLED_BY_USER = 1;
    /** 密码键盘丢失前台 */
    public static final int CANCEL_INPUT_REASON_LOSE_FOREGROUND = 2;

    /** 执行成功 */
    public static final int ERROR_NONE = 0;
    /** 设备打开失败 */
    public static final int ERROR_OPEN_DEVICE = 2;
    /** 用户取消 */
    public static final int ERROR_ABOLISH = 0X1B;
    /** 其他错误 */
    public static final int ERROR_ERROR = 1;
    /** KCV校验失败 */
    public static final int ERROR_KCV_ERROR = 0X55;
    /** 无权限访问密钥区 */
    public static final int ERROR_ACCESSING_KAP_DENY = 0X3F;
    /** 无权限访问Pinpad */
    public static final int ERROR_PERMISSION_DENY = 0X3E;
    /** 输入参数之间冲突 */
    public static final int ERROR_ARGUMENT_CONFLICT = 0X34;
    /** 无效的入参 */
    public static final int ERROR_INVALID_ARGUMENT = 0X21;
    /** 超出密钥的用途 */
    public static final int ERROR_BAD_KEY_USAGE = 0X2F;
    /** 密钥的用途错 */
    public static final int ERROR_BAD_MODE_OF_KEY_USE = 0X30;
    /** pinpad模块当前状态错误或者当前状态不支持该调用 */
    public static final int ERROR_BAD_STATUS = 0X2E;
    /** 通讯错误 */
    public static final int ERROR_COMM_ERR = 0X24;
    /** PINPAD忙 */
    public static final int ERROR_BUSY = 0X26;
    /** 密钥包错误 */
    public static final int ERROR_KEYBUNDLE_ERR = 0X4D;
    /** 数据未找到 */
    public static final int ERROR_DATA_NOT_FOUND = 0XFF;
    /** DUKPT计数器溢出 */
    public static final int ERROR_DUKPT_COUNTER_OVERFLOW = 0X2C;
    /** 当前密钥区不兼容 */
    public static final int ERROR_WRONG_KAP_MODE = 0X40;
    /** 不支持的功能 */
    public static final int ERROR_UNSUPPORTED_FUNC = 0X25;
    /** 超时 */
    public static final int ERROR_TIME_OUT = 0X23;
    /** pinpad服务died */
    public static final int ERROR_SERVER_DIED = 0X5C;
    /** 当前待载入的密钥和设备中已有的其他密钥重复 */
    public static final int ERROR_SAME_KEY_VALUE_DETECTED = 0X4C;
    /** 输入PIN 调用太频繁 */
    public static final int ERROR_PIN_ENTRY_TOO_FREQUENTLY = 0X48;
    /** 调用磁道加密操作太频繁 */
    public static final int ERROR_ENCRYPT_MAG_TRACK_TOO_FREQUENTLY = 0X4E;
    /** 无法使用目标密钥区之外的密钥或同时引用了不同密钥区的密 钥 */
    public static final int ERROR_REFER_TO_KEY_OUTSIDE_KAP = 0X36;
    /** 用户指定名称的pinpad 不存在 */
    public static final int ERROR_NO_SUCH_PINPAD = 0X20;
    /** 指定的密钥区已经存在 */
    public static final int ERROR_KAP_ALREADY_EXIST = 0X33;
    /** 无指定密钥 */
    public static final int ERROR_NO_SUCH_KEY = 0X27;
    /** 敏感服务认证错误 */
    public static final int ERROR_FAIL_TO_AUTH = 0X29;
    /** 当前待载入的密文密钥的格式太简单。 */
    public static final int ERROR_ENC_KEY_FMT_TOO_SIMPLE = 0X4B;
    /** 当前密钥区的dukpt 机构尚未初始化 */
    public static final int ERROR_DUKPT_NOT_INITED = 0X49;
    /** 空间不足 */
    public static final int ERROR_NO_ENOUGH_SPACE = 0X22;
    /** 无PIN 输入 */
    public static final int ERROR_NO_PIN_ENTERED = 0X2B;
    /** 该操作指定的密钥区不存在 */
    public static final int ERROR_NO_SUCH_KAP = 0X32;
    private static final int ERROR_BASE = 0X20;
    /** 输入PIN 时，用户按取消退出 */
    public static final int ERROR_CANCELLED_BY_USER = 0X2A;
    /** 不可重复打开Pinpad 设备 */
    public static final int ERROR_REOPEN_PINPAD = 0X2D;
    /** 无效的密钥句柄 */
    public static final int ERROR_INVALID_KEY_HANDLE = 0X31;
    /** 密钥用途与模式不匹配 */
    public static final int ERROR_KEY_USAGE_AND_MODE_OF_USE_NOT_MATCH = 0X34;
    /** 当前操作和指定密钥系统不兼容，或者某操作中两个相关密钥系统不兼容。 */
    public static final int ERROR_INCOMPATIBLE_KEY_SYSTEM = 0X4A;

    /**
     * 输入PIN 超时
     */
    public static final int EXTEND_ERR_INPUT_TIMEOUT = 0XFF01;
    /**
     * 输入PIN 通讯失败
     */
    public static final int EXTEND_ERR_INPUT_COMM_ERR = 0XFF02;
    /**
     * 未知的PIN 输入错误
     */
    public static final int EXTEND_ERR_INPUT_UNKNOWN = 0XFF03;

    /** 主密钥序号偏移量 */
    public static final int KEYOFFSET_MAINKEY = 1;
    /** PIN密钥序号偏移量 */
    public static final int KEYOFFSET_PINKEY = 100;
    /** MAC密钥序号偏移量 */
    public static final int KEYOFFSET_MACKEY = 108;
    /** TD密钥序号偏移量 */
    public static final int KEYOFFSET_TDKEY = 116;

    /** 无效的加密密钥格式 */
    public static final int ENC_KEY_FMT_INVALID = -1;
    /** 标准的密文密钥格式 */
    public static final int ENC_KEY_FMT_NORMAL = 0;
    /** 支持
     * ICBC格式的加密密钥
     * */
    public static final int ENC_KEY_FMT_ICBC = 1;

    /** 支持TR31格式的加密密钥 */
    public static final int ENC_KEY_FMT_TR31 = 3;
    /** 支持AES 192格式的加密密钥 */
    public static final int ENC_KEY_FMT_AES192 = 6;

    /**
     * 支持CMBC格式的加密密钥
     */
    public static final int ENC_KEY_FMT_CMBC = 5;

    /**
     * 支持TCBC格式的加密密钥
     */
    public static final int ENC_KEY_FMT_TCBC = 4;

    /** 使用aes算法 */
    public static final char KA_AES = 'A';
    /** 使用des算法 */
    public static final char KA_DEA = 'D';
    /** 使用tdes算法 */
    public static final char KA_TDEA = 'T';
    /** 使用sm4算法 */
    public static final char KA_SM4 = 'M';
    /** 使用rsa算法 */
    public static final char KA_RSA = 'R';

    /** 密钥，Master Key/Session Key */
    public static final int KS_MKSK = 0;

    /** 密钥系统 —— DUKPT */
    /** 密钥，DUKPT */
    public static final int KS_DUKPT = 1;

    /** 密钥系统 —— Fixed Key，常见的定义为密钥派生后为Fixed Key */
    /** 密钥，Fixed Key */
    public static final int KS_FIXED_KEY = 2;

    /** 密钥系统 —— PKI */
    /** 密钥，PKI */
    public static final int KS_PKI_KEY = 3;

    /**
     * 默认使用8字节mac
     */
    public static final int MAC_OUTPUT_LEN_DEFAULT = 8;
    /**
     * sm4 和aes算法使用16字节
     */
    public static final int MAC_OUTPUT_LEN_AES_SM4 = 16;

    public static final int DATA_OUTPUT_LEN_DEFAULT = 8;
    public static final int DATA_OUTPUT_LEN_SM4 = 16;

    protected static final int KCV_LEN_DEFAULT = 4;
    protected static final int KCV_LEN_AES_SM4 = 8;

    /**
     * 最大mac输入长度, 单次调用maclaodata输入
     */
    protected static final int MAX_MAC_INPUT_EACH_LOAD = 1024;

    /**
     * 生成随机数最大长度
     */
    public static final int MAX_LEN_OF_GENERATE_RANDOM_NUM = 1024;

    /**
     * 随机数默认长度
     */
    public static final int RANDOM_NUM_LEN_DEFAULT = 8;

    /**
     * <h3>DUKPT计算时的加密模式</h3>
     * <br>MTE_ECBMODE ——（0x00） 加密模式为ECB
     * <br>MTE_CBCMODE ——（0x01） 加密模式为CBC
     */
    public static final char MTEM_ECBMODE = 0;
    public static final char MTEM_CBCMODE = 1;
    public static final char MTEM_DEFAULT = MTEM_ECBMODE;

    /**
     * <h3>KWP密钥包计算TK密钥的密钥计算算法模式</h3>
     * TK_ALG_TECBMODE ——（0x00）加密模式：TDES ECB
     * TK_ALG_SMS4MODE ——（0x01）加密模式：SM4 ECB
     */
    public static final int TK_ALG_TECBMODE = 0;
    public static final int TK_ALG_SMS4MODE = 1;

    /**
     * <h3>密钥包防篡改标识值，是否对密钥包防篡改进行标识</h3>
     * TK_TRANSFORMMODE_NOT——（0x0000）不标识
     * TK_TRANSFORMMODE_REVERSE——（0x8000）标识
     */
    public static final int TK_TRANSFORMMODE_NOT = 0;
    public static final int TK_TRANSFORMMODE_REVERSE = 1 << 15;
    /**
     * <h3>加密密钥计算时的安全防护模式。</h3>
     * <br>TK_VARIANT_MODE_DEFAULT——（0x0000）不使用dukpt防护模式进行加密
     * <br>TK_VARIANT_MODE_DUKPT——（0x10000）使用dukpt防护模式进行加密
     */
    public static final int TK_VARIANT_MODE_DEFAULT = 0;
    public static final int TK_VARIANT_MODE_DUKPT = 1 << 16;

    /**
     * <h3>密钥管理系统模式</h3>
     * KMS_MODE_SCHEME_V1——（0x00）MODE_SCHEME_V1
     * KMS_MODE_SCHEME_V2——（0x10）MODE_SCHEME_V2
     */
    public static final int KMS_MODE_SCHEME_V1 = 0x00;
    public static final int KMS_MODE_SCHEME_V2 = 0x10;

    /**
     * <h3>SDM模式</h3>
     * SDM_DEFAULT_MODE_0——（0x00）默认模式
     * SDM_CUSTOM_MODE_1——（0xFF000001）客制模式，此模式需要固件支持。
     */
    public static final int SDM_DEFAULT_MODE_0 = 0x00;
    public static final int SDM_CUSTOM_MODE_1 = 0xFF000001;

    private static byte DEFAULT_LOADMAINKEY_KEY_USAGE = 0x0C;
    private final String deviceName;
    private boolean isInputing = false;
    private String clientName;
    private int regionId;
    private int kapNum;
    private int keySystem = 0;
    private int lastError;
    private byte[] lenLimit = {0, 6};
    private int timeoutBetweenPinKeys = 60;
    private int pinEntryTimeout = 300;
    private boolean isIpp;
    private int encKeyFormat = Pinpad.ENC_KEY_FMT_NORMAL;

    private PinpadDevice device;
    private char keyAlgorithm = KA_TDEA;
    private OnPinInputListener pinEntryListener;

    public Pinpad(int kapNum, String deviceName) {
        this(0, kapNum, 0, deviceName);
    }

    public Pinpad(String clientName, int kapNum, String deviceName) {
        this(clientName, 0, kapNum, 0, deviceName);
    }

    public Pinpad(int regionId, int kapNum, String deviceName) {
        this(regionId, kapNum, 0, deviceName);
    }

    public Pinpad(String clientName, int regionId, int kapNum, String deviceName) {
        this(clientName, regionId, kapNum, 0, deviceName);
    }

    public Pinpad(int regionId, int kapNum, int keySystem, String deviceName) {
        this(null, regionId, kapNum, keySystem, deviceName);
    }

    public Pinpad(String clientName, int regionId, int kapNum, int keySystem, String deviceName) {
        this.clientName = clientName;
        this.regionId = regionId;
        this.kapNum = kapNum;
        this.keySystem = keySystem;
        this.deviceName = TextUtils.isEmpty(deviceName)?DEVICE_IPP:deviceName;
        this.isIpp = this.deviceName.equals(DEVICE_IPP);
    }

    private Pinpad(Builder builder) {
        this.clientName = builder.clientName;
        this.regionId = builder.regionId;
        this.kapNum = builder.kapNum;
        this.keySystem = builder.keySystem;
        this.deviceName = TextUtils.isEmpty(builder.deviceName)?DEVICE_IPP:builder.deviceName;
        this.isIpp = this.deviceName.equals(DEVICE_IPP);
    }

    /**
     * 设置算法，用于下载主密钥时使用，对非国密、携带所属算法标识的加密密钥无效
     * @param algorithm KA_DEA|KA_TDEA|KA_SM4|KA_AES
     */
    public void setKeyAlgorithm(char algorithm) {
        keyAlgorithm = algorithm;
    }

    public PinpadDevice getInnerDevice(){
        return device;
    }

    /**
     * 创建密钥区（不存在时）
     * @return
     */
    private int createKap() {
        KapInfo kapInfo = new KapInfo();
        int ret = device.getKapInfo(new KapId(regionId, kapNum), kapInfo);
        if(ret == ERROR_NO_SUCH_KAP) {
            ret = device.createKap(new KapId(regionId, kapNum), "", null);
        }
        return ret;
    }

    /**
     * 设置PIN长度限制
     *
     * @param lenLimit
     */
    public void setPinLengthLimit(byte[] lenLimit) {
        if(lenLimit != null){
            this.lenLimit = lenLimit;
        }
    }

    /**
     * 启动联机PIN输入流程
     *
     * @param pinKeyId
     *            PIN密钥编号
     */
    public void inputOnlinePin(int pinKeyId) {
        inputOnlinePin(null, pinKeyId);
    }

    /**
     * 启动联机PIN输入流程
     *
     * @param cardno
     *            用于生成pan block的卡号
     * @param pinKeyId
     *            PIN密钥编号
     */
    public void inputOnlinePin(byte[] cardno, int pinKeyId) {
        byte[] panBlock = new byte[8];
        if(cardno != null){
            System.arraycopy(cardno,0, panBlock,0,cardno.length<panBlock.length?cardno.length:panBlock.length);
        }
        byte pinBlockFmt = isSM4Enabled()?(byte)0x81:(byte)0x0;
        startPinEntry(true, pinKeyId, panBlock, pinBlockFmt);
    }

    public void inputOnlinePin(int pinKeyId, byte[] cardno , byte blockFmt ) {
        startPinEntry(true, pinKeyId, cardno, blockFmt);
    }

    private void startPinEntrySupportPinBlockFormat(boolean isOnline,int pinKeyId, String cardno, PinEntryCfg pinCfg) {
        if (device == null) {
            setLastError(ERROR_INVALID_KEY_HANDLE);
            onPinInputed(INPUTSTATE_ERROR, 0, null, 0);//失败，结束
            return;
        }
        if(isOnline) {
            pinCfg.mPinEntryWorkMode = getPinEntryWorkMode();//设置联机PIN输入流程下的操作模式
            //pin block格式为 0x04 或 0xD1 时不构造panBlock
            if (pinCfg.mPinBlockFormat != 4 && pinCfg.mPinBlockFormat != -47) {
                pinCfg.mCardNo = makePanBlock(cardno);//构造panBlock
            }
            //设置PIN输入密钥
            pinCfg.mPinKey = makeKeyHandle(pinKeyId);
        }else{
            //脱机PIN输入流程
            pinCfg.mPinEntryWorkMode = 3;
            pinCfg.mCardNo = null;
            pinCfg.mPinKey = null;
        }
        isInputing = true;//输入开始

        int ret = 0;
        if (pinCfg.mPinBlockFormat != 4 && pinCfg.mPinBlockFormat != -47) {
            ret = device.startPinEntry(defaultPinEntryEventListener(), pinCfg);
        } else {
            //pin block格式为 0x04 或 0xD1 时直接传入卡号
            ret = device.startPinEntry(defaultPinEntryEventListener(), pinCfg,cardno);
        }
        if (ret != ERROR_NONE) {
            setLastError(ret);
            onPinInputed(INPUTSTATE_ERROR, 0, null, 0);
        }
    }

    private void startPinEntry(boolean isOnline,int pinKeyId, byte[] panBlock, byte pinBlockFormat) {
        if (device == null) {
            setLastError(ERROR_INVALID_KEY_HANDLE);
            onPinInputed(INPUTSTATE_ERROR, 0, null, 0);//失败，结束
            return;
        }
        PinEntryCfg pinEntryCfg;
        if(isOnline) {
            //构造联机PIN输入流程
            pinEntryCfg = new PinEntryCfg(getPinEntryWorkMode(),//联机PIN输入流程下的操作模式
                    makeKeyHandle(pinKeyId),//设置PIN输入密钥
                    panBlock,
                    lenLimit
            );
            pinEntryCfg.mPinBlockFormat = pinBlockFormat;
            pinEntryCfg.mPinEncMode = 0;
        }else{
            //脱机PIN输入流程
            pinEntryCfg = new PinEntryCfg((byte) 3, null, null, lenLimit);
        }
        pinEntryCfg.mTimeoutBetweenPinKeys = timeoutBetweenPinKeys;//PIN键盘按键之间最大间隔
        pinEntryCfg.mPinEntryTimeout = pinEntryTimeout; //超时时间
        pinEntryCfg.mReactionMode = isIpp?0x0F:0; //反应模式

        isInputing = true;//输入开始
        int ret = device.startPinEntry(defaultPinEntryEventListener(), pinEntryCfg);
        if (ret != ERROR_NONE) {
            setLastError(ret);
            onPinInputed(INPUTSTATE_ERROR, 0, null, 0);
        }
    }

    /**
     * 启动无提交键PIN输入流程
     */
    public void startKeyPadEntry(){
        startKeyPadEntry(0);
    }

    /**
     * 启动无提交键PIN输入流程
     */
    public void startKeyPadEntry(int reactionMode) {
        if (device == null) {
            setLastError(ERROR_INVALID_KEY_HANDLE);
            onPinInputed(INPUTSTATE_ERROR, 0, null, 0);//失败，结束
            return;
        }
        PinEntryCfg pinEntryCfg = new PinEntryCfg((byte) 5, null, null, lenLimit,(byte)0,(byte)0,timeoutBetweenPinKeys,pinEntryTimeout,reactionMode);
        isInputing = true;//输入开始
        int ret = device.startPinEntry(defaultPinEntryEventListener(), pinEntryCfg);
        if (ret != ERROR_NONE) {
            setLastError(ret);
            onPinInputed(INPUTSTATE_ERROR, 0, null, 0);
        }
    }

    private byte getPinEntryWorkMode(){
        byte pinEntryWorkMode = 0; // 联机PIN输入流程下的操作模式
        switch (keySystem){
            case KS_DUKPT:
                pinEntryWorkMode = 1;
                break;
            case KS_FIXED_KEY:
                pinEntryWorkMode = 2;
                break;
            case KS_MKSK:
            default:
                pinEntryWorkMode = 0;
                break;
        }
        return pinEntryWorkMode;
    }

    /**
     * 启动脱机PIN输入流程
     */
    public void inputOfflinePin() {
        isInputing = true;//输入开始
        byte pinBlockFmt = isSM4Enabled()?(byte)0x81:(byte)0x0;
        startPinEntry(false, 0, null, pinBlockFmt);
    }

    /**
     * 启动PIN输入流程
     *
     * @param pinKeyId
     *            pin密钥
     * @param panBlock
     *            联机PIN block
     * @param pinBlockFormat
     *            PIN block格式
     */
    public void startPinEntry(int pinKeyId, byte[] panBlock, byte pinBlockFormat) {
        startPinEntry(true, pinKeyId, panBlock, pinBlockFormat);
    }

    /**
     * 启动联机PIN输入流程（支持直接传入卡号的pin block格式）
     * @param pinKeyId
     * @param cardno
     * @param pinBlockFormat
     */
    public void startPinEntryNew(int pinKeyId, String cardno, byte pinBlockFormat){
        PinEntryCfg pinCfg = new PinEntryCfg((byte) 0, //联机PIN输入流程
                null,
                null,
                lenLimit
        );
        pinCfg.mPinBlockFormat = pinBlockFormat;
        pinCfg.mPinEncMode = 0;


        pinCfg.mTimeoutBetweenPinKeys = timeoutBetweenPinKeys;//PIN键盘按键之间最大间隔
        pinCfg.mPinEntryTimeout = pinEntryTimeout;
        pinCfg.mReactionMode = isIpp?0x0F:0; //反应模式

        startPinEntrySupportPinBlockFormat(true,pinKeyId,cardno,pinCfg);
    }
    /**
     *
     * @param isOnline
     * @param pinKeyId
     * @param cardno
     * @param pinCfg
     */
    public void startPinEntry(boolean isOnline,int pinKeyId,byte[] cardno,PinEntryCfg pinCfg) {
        Precondition.checkNotNull(pinCfg);
        if (device == null) {
            setLastError(ERROR_INVALID_KEY_HANDLE);
            onPinInputed(INPUTSTATE_ERROR, 0, null, 0);   //生命周期：错误处理，结束PIN输入
            return;
        }
        if(isOnline) {
            pinCfg.mPinEntryWorkMode = getPinEntryWorkMode();///联机PIN输入流程下的操作模式
            pinCfg.mCardNo = cardno;
            pinCfg.mPinKey = makeKeyHandle(pinKeyId);
        }else{
            //脱机PIN输入流程
            pinCfg.mPinEntryWorkMode = 3;
            pinCfg.mCardNo = null;
            pinCfg.mPinKey = null;
        }
        isInputing = true;//输入开始
        int ret = device.startPinEntry(defaultPinEntryEventListener(), pinCfg);
        if (ret != ERROR_NONE) {
            setLastError(ret);
            onPinInputed(INPUTSTATE_ERROR, 0, null, 0);   //生命周期：错误处理，结束PIN输入
        }
    }

    /**
     * 启动PIN输入流程（支持直接传入卡号的pin block格式）
     * @param isOnline
     * @param pinKeyId
     * @param cardno
     * @param pinCfg
     */
    public void startPinEntry(boolean isOnline,int pinKeyId,String cardno,PinEntryCfg pinCfg) {
        startPinEntrySupportPinBlockFormat(isOnline,pinKeyId,cardno,pinCfg);
    }


    /**
     * 由卡号构造panBlock（左补0或取后16位）
     * @param cardno
     * @return
     */
    public static byte[] makePanBlock(String cardno) {
        cardno = cardno == null ? "" : cardno;
        if (cardno.length() < 16) {
            StringBuilder sbuf = new StringBuilder();
            for (int i = 0; i < 16 - cardno.length(); i++) {
                sbuf.append("0");
            }
            sbuf.append(cardno);
            cardno = sbuf.toString();
        } else {
            cardno = cardno.substring(cardno.length() - 16);
        }
        return BytesUtil.hexString2Bytes(cardno);
    }

    public void startOfflinePinEntry(int pinMode) {
        if (device == null) {
            setLastError(ERROR_INVALID_KEY_HANDLE);
            onPinInputed(INPUTSTATE_ERROR, 0, null, 0);   //失败，结束
            return;
        }
        PinEntryCfg pinEntryCfg = new PinEntryCfg((byte) 3, null, null, lenLimit);

        pinEntryCfg.mTimeoutBetweenPinKeys = timeoutBetweenPinKeys;//PIN键盘按键之间最大间隔
        pinEntryCfg.mPinEntryTimeout = pinEntryTimeout; //超时时间
        pinEntryCfg.mReactionMode = isIpp?0x0F:0; //反应模式

        isInputing = true;//输入开始
        int ret = device.startOfflinePinEntry(pinMode,defaultPinEntryEventListener(), pinEntryCfg);
        if (ret != ERROR_NONE) {
            setLastError(ret);
            onPinInputed(INPUTSTATE_ERROR, 0, null, 0);
        }
    }

    public void startOfflinePinEntry(int pinMode, PinEntryCfg pinCfg) {
        Precondition.checkNotNull(pinCfg);
        if (device == null) {
            setLastError(ERROR_INVALID_KEY_HANDLE);
            onPinInputed(INPUTSTATE_ERROR, 0, null, 0);   //生命周期：错误处理，结束PIN输入
            return;
        }
        //脱机PIN输入流程
        pinCfg.mPinEntryWorkMode = 3;
        pinCfg.mCardNo = null;
        pinCfg.mPinKey = null;
        isInputing = true;//输入开始
        int ret = device.startOfflinePinEntry(pinMode,defaultPinEntryEventListener(), pinCfg);
        if (ret != ERROR_NONE) {
            setLastError(ret);
            onPinInputed(INPUTSTATE_ERROR, 0, null, 0);   //生命周期：错误处理，结束PIN输入
        }
    }

    private PinEntryEventListener defaultPinEntryEventListener() {
        return new PinEntryEventListener() {
            @Override
            public int onPinEntryEvent(PinEntryEvent pinEntryEvent) {
                switch (pinEntryEvent.mState) {
                    case 0://输入中
                        setLastError(ERROR_NONE);
                        onPinInputed(INPUTSTATE_INPUTING, pinEntryEvent.mPinNumInputed, null, pinEntryEvent.mKeyCode);
                        break;
                    case -1:
                    case 2://未知错误
                        setLastError(EXTEND_ERR_INPUT_UNKNOWN);
                        onPinInputed(INPUTSTATE_ERROR, 0, null, pinEntryEvent.mKeyCode);
                        break;
                    case 1://成功返回PIN密文
                        setLastError(ERROR_NONE);
                        onPinInputed(INPUTSTATE_SUCCESS, pinEntryEvent.mPinNumInputed, pinEntryEvent.mPinBlock, pinEntryEvent.mKeyCode);
                        break;
                    case 5://成功，无PIN密文返回
                        setLastError(ERROR_NONE);
                        onPinInputed(INPUTSTATE_SUCCESS, pinEntryEvent.mPinNumInputed, null, pinEntryEvent.mKeyCode);
                        break;
                    case 3://输入超时
                        setLastError(EXTEND_ERR_INPUT_TIMEOUT);
                        onPinInputed(INPUTSTATE_ERROR, 0, null, pinEntryEvent.mKeyCode);
                        break;
                    case 7://通讯错误
                        setLastError(EXTEND_ERR_INPUT_COMM_ERR);
                        onPinInputed(INPUTSTATE_ERROR, 0, null, pinEntryEvent.mKeyCode);
                        break;
                    case 4:
                    case 8://取消
                        setLastError(ERROR_NONE);
                        onPinInputed(INPUTSTATE_CANCEL, 0, null, pinEntryEvent.mKeyCode);
                        break;
                    default:
                    break;
                }
                return 0;
            }
        };
    }

    /**
     * 脱机PIN验证
     *
     * @param pinVerifyType
     *            PIN验证方式
     * @param icCardToken
     *            IC卡处理全局句柄
     * @param pinFormat
     *            PIN格式
     * @param verifyCmdFmt
     *            VERIFY指令数据格式
     * @param random
     *            随机数
     * @param rsaPubKey
     *            RSA加密公钥
     * @param outInfo
     *            返回信息
     * @return
     */
    public boolean verifyOfflinePin(final int pinVerifyType, final int icCardToken, final byte pinFormat,
                                    final byte verifyCmdFmt, final byte[] random, final PinVerifyCfg.PinEncPublicKey rsaPubKey, final OfflinePinVerifyResult outInfo) {
        Executer executer = new Executer() {
            @Override
            int onExecute() {
                PinVerifyCfg cfg = new PinVerifyCfg();
                cfg.mIcCardToken = icCardToken;
                cfg.mFmtOfPin = pinFormat;
                cfg.mVerifyCmdFmt = verifyCmdFmt;
                cfg.mRandom = random;
                cfg.mPinKey = rsaPubKey;
                return device.verifyOfflinePin(pinVerifyType, cfg, outInfo);
            }
        };
        return executer.execute();
    }

    /**
     * 计算MAC
     * <ul>
     * <li>计算算法支持ISO9797算法，AES算法</li>
     * <li>密钥支持TDES，AES，SMS4</li>
     * </ul>
     *
     * @param type
     *            计算类型{@link #MM_ALG_ISO9797} {@link #MM_ALG_AES}
     *            {@link #MAC_PADDING_MODE_1}
     *            {@link #MAC_PADDING_MODE_2}{@link #MAC_USE_ROUTEENC}
     * @param macKeyId
     *            密钥编号
     * @param data
     *            输入数据
     * @return
     */
    public byte[] calcMAC(int type, int macKeyId, byte[] data) {
        boolean isUserRouteKey = (type >> 16 & 0xFF) > 0;
        byte macAlg = (byte) (type >> 8 & 0xFF);
        byte macPadMode = (byte) (type & 0xFF);
        return calcMAC(macPadMode, macAlg, isUserRouteKey, macKeyId, data);
    }

    /**
     * 计算MAC
     * <ul>
     * <li>计算算法支持ISO9797算法，AES算法</li>
     * <li>密钥支持TDES，AES，SMS4</li>
     * </ul>
     *
     * @param macPadMode
     *            mac填充模式
     * @param macAlg
     *            计算类型
     * @param isUserRouteKey
     *            是否启用分组密钥
     * @param macKeyId
     *            密钥编号
     * @param data
     *            输入数据
     * @return
     */
    public byte[] calcMAC(int macPadMode, int macAlg, boolean isUserRouteKey, int macKeyId, byte[] data) {
        return calcMAC(macPadMode, macAlg, isUserRouteKey, macKeyId, null, data);
    }

    /**
     * 计算MAC
     * <ul>
     * <li>计算算法支持ISO9797算法，AES算法</li>
     * <li>密钥支持TDES，AES，SMS4</li>
     * <li>mac结果会随算法不同，结果长度不同</li>
     * <li>可设置icv</li>
     * </ul>
     *
     * @param macPadMode
     *            mac填充模式
     * @param macAlg
     *            计算类型
     * @param isUserRouteKey
     *            是否启用分组密钥
     * @param macKeyId
     *            密钥编号
     * @param data
     *            输入数据
     * @return
     */
    public byte[] calcMAC(final int macPadMode, final int macAlg, final boolean isUserRouteKey, final int macKeyId,
            final byte[] icvData, final byte[] data) {

        if(data == null || data.length == 0){
            setLastError(ERROR_INVALID_ARGUMENT);
            return null;
        }

        int macLen = isSM4Enabled()?MAC_OUTPUT_LEN_AES_SM4:getMacOutputLength(macAlg);
        final byte [] mac = new byte[macLen];
        Executer executer = new Executer() {
            @Override
            int onExecute() {
                MacMode macMode = new MacMode((byte) (macPadMode & 0xff), (byte) (macAlg & 0xff), (byte) 0, isUserRouteKey);
                int error = device.macInit(macMode, icvData, getMacKeyType(), makeKeyHandle(macKeyId));
                check(error);

                // 截断分批处理
                if (data.length <= MAX_MAC_INPUT_EACH_LOAD) {
                    error = device.macLoadData(data);
                    check(error);
                } else {
                    loadMacData(data);
                }
                error = device.macGenerate(mac);
                return error;
            }

            void loadMacData(byte[] data) {

                int dataLen = data.length;
                int offset = 0;
                int blockLen = 0;

                // 需要调用多少次loadMacData
                int times = data.length / MAX_MAC_INPUT_EACH_LOAD + (data.length % MAX_MAC_INPUT_EACH_LOAD == 0 ? 0 : 1);

                for (int i = 0; i < times; i++) {
                    if (dataLen - offset >= MAX_MAC_INPUT_EACH_LOAD) {
                        blockLen = MAX_MAC_INPUT_EACH_LOAD;
                    } else {
                        blockLen = dataLen - offset;
                    }
                    byte[] block = Arrays.copyOfRange(data, offset, offset + blockLen);
                    int error = device.macLoadData(block);
                    check(error);
                    offset += blockLen;
                }
            }
        };
        if (executer.execute()) {
            return mac;
        } else {
            return null;
        }
    }

    private static int getMacOutputLength(int macAlg){
        switch (macAlg){
            case MM_ALG_AES:
            case MM_ALG_SM4:
                return MAC_OUTPUT_LEN_AES_SM4;
            case MM_ALG_ISO9797:
            case MM_ALG_TDES_CBC:
                return MAC_OUTPUT_LEN_DEFAULT;
            default:
                return MAC_OUTPUT_LEN_DEFAULT;
        }
    }

    private char getMacKeyType(){
        if(keySystem == KS_DUKPT){
            return '\u0001';
        }else{
            return '\0';
        }
    }

    /**
     * 生成keyHandle信息
     * 生成keyid+keytype
     *
     * @param keyId
     * @return
     */
    public KeyHandle makeKeyHandle(int keyId) {
        return new KeyHandle(getKapId(), keySystem, keyId);
    }

    /**
     * 计算密钥KCV（默认长度的KCV。若需要自定义长度的KCV，请使用calcKCV(int keyid, int kcvLen)）
     *
     * @param keyid
     * @return
     */
    public byte[] calcKCV(int keyid) {
        int kcvLen = isSM4Enabled()?KCV_LEN_AES_SM4:KCV_LEN_DEFAULT;
        final byte [] calcKCV = new byte[kcvLen];
        Executer executer = new Executer() {
            @Override
            int onExecute() {
                return device.getKcv(makeKeyHandle(keyid), calcKCV);
            }
        };
        if (executer.execute()) {
            return calcKCV;
        } else {
            return null;
        }
    }

    /**
     * 计算指定长度的密钥KCV
     *
     * @param keyid
     * @return
     */
    public byte[] calcKCV(int keyid, int expectKcvLen) {
        int defKcvLen = isSM4Enabled() ? KCV_LEN_AES_SM4 : KCV_LEN_DEFAULT;
        final byte[] calcKCV = new byte[Math.max(expectKcvLen, defKcvLen)];
        Executer executer = new Executer() {
            @Override
            int onExecute() {
                return device.getKcvNew(0, makeKeyHandle(keyid), expectKcvLen, calcKCV);
            }
        };
        if (executer.execute()) {
            return BytesUtil.subBytes(calcKCV, 0, expectKcvLen);
        } else {
            return null;
        }
    }

    /**
     * 执行磁道加密
     *
     * @param tdKeyId
     * @param data
     * @return
     */
    public byte[] encryptMagTrack(int iAlgIndex, final int tdKeyId, final byte[] data ) {
        final byte[] out = new byte[1024];
        final IntWraper outLen = new IntWraper();
        Executer executer = new Executer() {
            @Override
            int onExecute() {
                boolean isUserRouteKey = (iAlgIndex >> 8 & 0xFF) > 0;//true:是，false:不是
                char  mteMode = (char) (iAlgIndex & 0XFF);

                return device.encryptMagTrackData(makeKeyHandle(tdKeyId), mteMode, isUserRouteKey,data, outLen, out);
            }
        };
        if (executer.execute()) {
            return BytesUtil.subBytes(out, 0, outLen.getIntValue());
        } else {
            return null;
        }

    }

    /**
     * 使用指定的des密钥，对数据执行ECB加密
     *
     * @param keyId
     * @param data
     * @return
     */
    public byte[] encryptData(final int keyId,final byte[] data) {
        final byte [] out = new byte[1024];
        final IntWraper outlen = new IntWraper();
        Executer executer = new Executer() {
            @Override
            int onExecute() {
                DesMode mode = new DesMode((byte) 0,(byte) 0);//加密,ECB模式
                return device.calculateDes(makeKeyHandle(keyId),mode,null,data,outlen,out);
            }
        };
        if (executer.execute()) {
            return BytesUtil.subBytes(out, 0, outlen.getIntValue());
        } else {
            return null;
        }
    }

    /**
     * 使用指定的des密钥，对数据执行ECB解密
     * @param keyId
     * @param data
     * @return
     */
    public byte[] decryptData(final int keyId,final byte[] data) {
        final byte []  out = new byte[1024];
        final IntWraper out_Len = new IntWraper();
        Executer executer = new Executer() {
            @Override
            int onExecute() {
                DesMode mode = new DesMode((byte) 1,(byte) 0);//解密,ECB模式
                return device.calculateDes(makeKeyHandle(keyId),mode,null,data,out_Len,out);
            }
        };
        if (executer.execute()) {
            return BytesUtil.subBytes(out, 0, out_Len.getIntValue());
        } else {
            return null;
        }
    }

    /**
     * 使用指定的密钥，按指定模式对数据进行计算
     *
     * @param keyId
     * @param desMode
     * @param iv 初始向量，不需要时传NULL
     * @param data
     * @return
     */
    public byte[] calculateDes(final int keyId, final DesMode desMode,final byte[] iv,final byte[] data ) {
        final byte[] outdata = new byte[1024];
        final IntWraper out_Len = new IntWraper();
        Executer executer = new Executer() {
            @Override
            int onExecute() {

                return device.calculateDes(makeKeyHandle(keyId),desMode,iv,data,out_Len,outdata);

            }
        };
        if (executer.execute()) {
            return BytesUtil.subBytes(outdata, 0, out_Len.getIntValue());
        } else {
            return null;
        }
    }

    /**
     * 重置Pinpad（开启按键音）
     *
     * @return
     */
    public boolean reset() {
        Executer executer = new Executer() {
            @Override
            int onExecute() {
                PinpadCfg cfg = new PinpadCfg();
                cfg.mEnableKeyTone = true;
                return device.resetPinpad(cfg);
            }
        };
        return executer.execute();
    }

    /**
     * 使用指定配置重置Pinpad
     *
     * @param config
     * @return
     */
    public boolean resetPinpad(final PinpadCfg config) {
        final Executer executer = new Executer() {
            @Override
            int onExecute() {
                return device.resetPinpad(config);
            }
        };
        return executer.execute();
    }

    /**
     * 判断是否连接成功
     *
     * @return
     */
    public boolean isOpen() {
        return device != null;
    }

    /**
     * 打开并连接Pinpad
     *
     * @return
     */
    public boolean open() {
        logger.debug("# open | deviceName: " + deviceName);
        if (device != null) {
            device.closeDevice();
            device = null;
        }
        if (TextUtils.isEmpty(clientName)) {
            device = PinpadDevice.openDevice(deviceName);
        } else {
            device = PinpadDevice.openDevice(clientName, deviceName);
        }
        if (device == null) {
            setLastError(ERROR_OPEN_DEVICE);
        }
        return device != null;
    }

    /**
     * 关闭已连接设备
     */
    public boolean close() {
        logger.debug("# close | deviceName: " + deviceName);
        pinEntryListener = null;
        if (device == null) {
            return true;
        }
        device.closeDevice();
        device = null;
        return true;
    }

    /**
     * 设置PIN输入回调
     *
     * @param listener
     */
    public void setOnPinInputListener(OnPinInputListener listener) {
        Precondition.checkNotNull(listener);
        pinEntryListener = listener;
    }

    /**
     * pin是否正在输入
     *
     * @return
     */
    public boolean isInputing() {
        return isInputing;
    }

    /**
     * 装载主密钥
     *
     * @param mkKeyId
     *            密钥编号
     * @param data
     *            密钥数据
     * @return
     */
    public boolean loadMainKey(int mkKeyId, byte[] data) {
        return loadMainKey(mkKeyId, data, true);
    }

    /**
     * 下载主密钥
     * @param mkKeyId 主密钥索引
     * @param data 主密钥数据
     * @param switchToWorkMode 密钥载入后，是否将密钥系统设置为工作模式
     * @return
     */
    public boolean loadMainKey(int mkKeyId, byte[] data, boolean switchToWorkMode) {
        Executer executer = new Executer() {
            @Override
            int onExecute() {
                int ret;
                // 先创建密钥区
                ret = createKap();
                check(ret);

                KeyHandle mainKeyHandle = makeKeyHandle(mkKeyId);
                KeyCfg cfg = new KeyCfg();
                if (keySystem == KS_DUKPT) {
                    cfg.mKeyUsage = 1;
                    cfg.mModeOfUse = 'X';
                }else{
                    cfg.mKeyUsage = DEFAULT_LOADMAINKEY_KEY_USAGE;
                    cfg.mModeOfUse = 'D';
                }
                cfg.mKeyAlgorithm = keyAlgorithm;
                cfg.mVersionNumber = 0;
                cfg.mExportability = 'N';

                return device.loadPlainTextKey(mainKeyHandle, cfg, data);
            }
        };
        if(executer.execute()){
            if (switchToWorkMode) {
                return switchToWorkMode();
            }
            return true;
        }
        return false;
    }

    /**
     * 下载密钥（明文）
     * @param keyId
     * @param keyCfg
     * @param keyData
     * @return
     */
    public boolean loadPlainTextKey(int keyId,KeyCfg keyCfg, byte[] keyData) {
        Executer executer = new Executer() {
            @Override
            int onExecute() {
                int ret;
                // 先创建密钥区
                ret = createKap();
                check(ret);
                KeyHandle keyHandle = makeKeyHandle(keyId);
                return device.loadPlainTextKey(keyHandle,keyCfg, keyData);
            }
        };
        return executer.execute();
    }

    /**
     * 加载密钥
     * @param encKeyId 加密密钥编号
     * @param nextEncKeyId 待载入密钥编号
     * @param iEncKeyFmt 加密密钥的格式
     * @param pKeyCfg 待载入密钥配置信息
     * @param pEncKeyData 载入的密钥经加密密钥加密后的密文数据
     * @return
     */
    public boolean loadEncKey(final int encKeyId, final int nextEncKeyId, final int iEncKeyFmt, final KeyCfg pKeyCfg, final byte[] pEncKeyData) {
        Executer executer = new Executer() {
            @Override
            int onExecute() {
                int ret;
                // 先创建密钥区
                ret = createKap();
                check(ret);
                KeyHandle encKeyHandle = makeKeyHandle(encKeyId);
                KeyHandle nextEncKeyHandle = makeKeyHandle(nextEncKeyId);
                return device.loadEncKey(encKeyHandle, nextEncKeyHandle, iEncKeyFmt, pKeyCfg, pEncKeyData);
            }
        };
        return executer.execute();
    }

    /**
     * 加载密钥
     * @param encKeyHandle 加密密钥句柄
     * @param nextEncKeyHandle 待载入密钥句柄
     * @param iEncKeyFmt 加密密钥的格式
     * @param pKeyCfg 待载入的密钥配置信息
     * @param pEncKeyData 载入的密钥经加密密钥加密后的密文数据
     * @return
     */
    public boolean loadEncKey(final KeyHandle encKeyHandle,final KeyHandle nextEncKeyHandle, final int iEncKeyFmt, final KeyCfg pKeyCfg, final byte[] pEncKeyData) {
        Executer executer = new Executer() {
            @Override
            int onExecute() {
                int ret;
                // 先创建密钥区
                ret = createKap();
                check(ret);
                return device.loadEncKey(encKeyHandle, nextEncKeyHandle, iEncKeyFmt, pKeyCfg, pEncKeyData);
            }
        };
        return executer.execute();
    }

    /**
     * 装载明文密钥 <br>
     *
     * <p>
     * 此接口一般和getPinBlockWithNokey() 接口搭配使用
     * </p>
     *
     * @param keyId
     * @param keyType
     *            载入指定密钥:{@link #KEYTYPE_MASTER_KEY} , {@link #KEYTYPE_MAC_KEY} ,
     *            {@link #KEYTYPE_PIN_KEY}, {@link #KEYTYPE_TD_KEY}
     *            {@link #KEYTYPE_TD_KEY_2}, {@link #KEYTYPE_CBC_MAC_KEY} ,
     *            {@link #KEYTYPE_RSA_KEY}, {@link #KEYTYPE_DERIVE_KEY}
     *            {@link #KEYTYPE_IDENTITY_KEY}
     * @param clearData
     *            密钥数据，明文密钥
     * @return
     */
    public boolean loadPlainTextKey(int keyId,final int keyType, final byte[] clearData) {
        Executer executer = new Executer() {
            @Override
            int onExecute() {
                // 先创建密钥区
                int ret = createKap();
                check(ret);
                KeyHandle keyHandle = makeKeyHandle(keyId);
                KeyCfg keyCfg = new KeyCfg();
                keyCfg.mKeyAlgorithm = keyAlgorithm;
                keyCfg.mVersionNumber = 0;
                keyCfg.mExportability = 'N';
                switch (keyType) {
                    case KEYTYPE_MASTER_KEY:
                        if (keySystem == KS_DUKPT) {
                            keyCfg.mKeyUsage = 1;
                            keyCfg.mModeOfUse = 'X';
                        }else{
                            keyCfg.mKeyUsage = DEFAULT_LOADMAINKEY_KEY_USAGE;
                            keyCfg.mModeOfUse = 'D';
                        }
                        break;
                    case KEYTYPE_MAC_KEY:
                        keyCfg.mKeyUsage = isDESAlgorithm()?(byte)17:(byte)0x0F;
                        keyCfg.mModeOfUse = 'C';
                        break;
                    case KEYTYPE_CBC_MAC_KEY:
                        keyCfg.mKeyUsage = KU_MAC_TDES_CBC;
                        keyCfg.mModeOfUse = 'G';
                        break;
                    case KEYTYPE_PIN_KEY:
                        keyCfg.mKeyUsage = 20;
                        keyCfg.mModeOfUse = 'E';
                        break;
                    case KEYTYPE_TD_KEY:
                        keyCfg.mKeyUsage = 32;
                        keyCfg.mModeOfUse = 'E';
                        break;
                    case KEYTYPE_TD_KEY_2:
                        keyCfg.mKeyUsage = 3;
                        keyCfg.mModeOfUse = 'B';
                        break;
                    case KEYTYPE_RSA_KEY:
                        keyCfg.mKeyUsage = 33;
                        keyCfg.mModeOfUse = 'S';
                        break;
                    case KEYTYPE_DERIVE_KEY:
                        keyCfg.mKeyUsage = 51;
                        keyCfg.mModeOfUse = 'X';
                        break;
                    case KEYTYPE_IDENTITY_KEY:
                        keyCfg.mKeyUsage = 52;
                        keyCfg.mModeOfUse = 'E';
                        keyCfg.mExportability = 'E';
                        break;
                }

                return device.loadPlainTextKey(keyHandle, keyCfg, clearData);
            }
        };
        return executer.execute();
    }

    private boolean isDESAlgorithm(){
        return keyAlgorithm == KA_TDEA || keyAlgorithm == KA_DEA;
    }

    /**
     * 使用加密密钥，载入主密钥，并校验KCV
     *
     * @param masterKeyId
     *            加密密钥索引
     * @param workKeyId
     *            待载入密钥索引，用于后续对本密钥的引用。
     * @param data
     *            对称密钥密文数据
     * @param kcvValue
     *            期望的KCV，为null时不校验
     * @return
     */
    public boolean loadEncryptMainKey(int masterKeyId, int workKeyId, byte[] data, byte[] kcvValue) {
        Executer executer = new Executer() {
            @Override
            int onExecute() {
                // 先创建密钥区
                int ret = createKap();
                check(ret);
                if (!loadEncryptMainKey(masterKeyId, workKeyId, data)) {
                    return getLastError();
                }
                if(kcvValue == null){
                    return ERROR_NONE;//没有KCV
                }

                KeyHandle workKeyHandle = makeKeyHandle(workKeyId);
                int kcvLen = calcKcvLength(keyAlgorithm);
                byte[] calcKcv = new byte[kcvLen];
                ret = device.getKcv(workKeyHandle, calcKcv);
                if (ret != ERROR_NONE) {
                    return ret;
                }
                return isKcvEquals(kcvValue, calcKcv) ? ERROR_NONE : ERROR_ERROR;
            }
        };
        return executer.execute();
    }

    private static int calcKcvLength(char keyAlgorithm){
        switch (keyAlgorithm){
            case KA_AES:
            case KA_SM4:
                return KCV_LEN_AES_SM4;
            case KA_DEA:
            case KA_TDEA:
            default:
                return KCV_LEN_DEFAULT;
        }
    }

    /**
     * 使用加密密钥，载入主密钥
     *
     * @param masterKeyId
     *            加密密钥索引
     * @param workKeyId
     *            待载入密钥索引，用于后续对本密钥的引用。
     * @param data
     *            对称密钥密文数据
     * @return
     */
    public boolean loadEncryptMainKey(int masterKeyId, int workKeyId, byte[] data) {
        Executer executer = new Executer() {
            @Override
            int onExecute() {
                // 先创建密钥区
                int ret = createKap();
                check(ret);

                KeyHandle encKeyHandle = makeKeyHandle(masterKeyId);
                KeyHandle mainKeyHandle = makeKeyHandle(workKeyId);
                KeyCfg cfg = new KeyCfg();
                if (keySystem == KS_DUKPT) {
                    cfg.mKeyUsage = 1;
                    cfg.mModeOfUse = 'X';
                }else{
                    cfg.mKeyUsage = DEFAULT_LOADMAINKEY_KEY_USAGE;
                    cfg.mModeOfUse = 'D';
                }
                cfg.mKeyAlgorithm = keyAlgorithm;
                cfg.mVersionNumber = 0;
                cfg.mExportability = 'N';

                return device.loadEncKey(encKeyHandle, mainKeyHandle, encKeyFormat, cfg, data);
            }
        };
        return executer.execute();
    }

    /**
     * 切换密钥系统为工作模式
     * @return
     */
    public boolean switchToWorkMode() {
        Executer executer = new Executer() {
            @Override
            int onExecute() {
                return device.switchKapToWorkMode(getKapId());
            }
        };
        return executer.execute();
    }

    /**
     * 返回密钥系统模式
     * @return
     */
    public boolean getKapMode(final IntWraper mode) {
        Executer executer = new Executer() {
            @Override
            int onExecute() {
                int ret;
                // 先创建密钥区
                ret = createKap();
                check(ret);
                return device.getKapMode(getKapId(), mode);
            }
        };
        return executer.execute();
    }

    /**
     * 密钥系统模式是否为工作模式（模式值为1）
     * @param mode
     * @return
     */
    public boolean isWorkMode(IntWraper mode){
        return mode.getIntValue() == 1;
    }

    /**
     * 判断密钥是否存在
     *
     * @param kid
     */
    public boolean checkKeyInfo(final  int kid,final  BooleanWraper isExist, final KeyInfo pKeyInfo) {
        Executer executer = new Executer() {
            @Override
            int onExecute() {
                return device.checkKey(makeKeyHandle(kid), isExist, pKeyInfo);
            }
        };
        return executer.execute();
    }

    /**
     * 下载工作密钥
     *
     * @param masterKeyId
     *            {@link Pinpad#KEYTYPE_MASTER_KEY}
     * @param keyType
     *            载入指定密钥:{@link #KEYTYPE_MASTER_KEY},
     *            {@link #KEYTYPE_MAC_KEY}, {@link #KEYTYPE_PIN_KEY},
     *            {@link #KEYTYPE_TD_KEY}, {@link #KEYTYPE_TD_KEY_2},
     *            {@link #KEYTYPE_DERIVE_KEY}
     * @param workKeyId
     * @param data
     * @return
     */
    public boolean loadWorkKey(int masterKeyId, int keyType, int workKeyId, byte[] data) {
        return loadWorkKeyInner(masterKeyId, keyType, workKeyId, data, true);
    }

    private boolean loadWorkKeyInner(int masterKeyId, int keyType, int workKeyId, byte[] data, boolean cacheKey) {
        Executer executer = new Executer() {
            @Override
            int onExecute() {
                // 先创建密钥区
                int ret = createKap();
                check(ret);
                KeyHandle masterKeyHandle = makeKeyHandle(masterKeyId);
                KeyHandle workKeyHandle = makeKeyHandle(workKeyId);
                KeyCfg cfg = new KeyCfg();
                cfg.mKeyAlgorithm = keyAlgorithm;
                cfg.mVersionNumber = 0;
                cfg.mExportability ='N';
                switch (keyType) {
                    case KEYTYPE_MASTER_KEY:
                        if (keySystem == KS_DUKPT) {
                            cfg.mKeyUsage = 1;
                            cfg.mModeOfUse = 'X';
                        }else{
                            cfg.mKeyUsage = DEFAULT_LOADMAINKEY_KEY_USAGE;
                            cfg.mModeOfUse = 'D';
                        }
                        break;
                    case KEYTYPE_MAC_KEY:
                        cfg.mKeyUsage = isDESAlgorithm()?(byte)17:(byte)0x0F;
                        cfg.mModeOfUse = 'C';
                        break;
                    case KEYTYPE_CBC_MAC_KEY:
                        cfg.mKeyUsage = KU_MAC_TDES_CBC;
                        cfg.mModeOfUse = 'G';
                        break;
                    case KEYTYPE_PIN_KEY:
                        cfg.mKeyUsage = 20;
                        cfg.mModeOfUse = 'E';
                        break;
                    case KEYTYPE_TD_KEY:
                        cfg.mKeyUsage = 32;
                        cfg.mModeOfUse = 'E';
                        break;
                    case KEYTYPE_TD_KEY_2:
                        cfg.mKeyUsage = 3;
                        cfg.mModeOfUse = 'B';
                        break;
                    case KEYTYPE_RSA_KEY:
                        cfg.mKeyUsage = 33;
                        cfg.mModeOfUse = 'S';
                        break;
                    case KEYTYPE_DERIVE_KEY:
                        cfg.mKeyUsage = 51;
                        cfg.mModeOfUse = 'X';
                        break;
                    case KEYTYPE_IDENTITY_KEY:
                        cfg.mKeyUsage = 52;
                        cfg.mModeOfUse = 'E';
                        cfg.mExportability = 'E';
                        break;
                }
                return device.loadEncKey(masterKeyHandle, workKeyHandle, encKeyFormat,cfg, data);
            }
        };
        return executer.execute();
    }

    /**
     *
     * 获取密码键盘相关信息，比如序列号等信息
     *
     * @param pinpadInfo
     * @return
     */
    public boolean getPinpadInfo(final PinpadInfo pinpadInfo) {
        Executer executer = new Executer() {
            @Override
            int onExecute() {
                return device.getPinpadInfo(pinpadInfo);
            }
        };
        return executer.execute();
    }

    /**
     * 设置密码键盘的SN
     *
     * @param sn
     */
    public boolean setPinpadSerialNum(final byte[] sn) {
        Executer executer = new Executer() {
            @Override
            int onExecute() {
                return device.setPinpadSerialNum(sn);
            }
        };
        return executer.execute();
    }

    /**
     * 计算TK密钥MAC
     *
     * @param maclenType
     *            计算类型
     *            {@link #MM_ALG_ISO9797} {@link #MM_ALG_AES}
     *            {@link #MAC_PADDING_MODE_1}
     *            {@link #MAC_PADDING_MODE_2}{@link #MAC_USE_ROUTEENC}
     * @param keyId
     *            安全区密钥编号
     * @param variant
     *            密钥分散因子
     * @param data
     *            输入数据
     * @return
     */
    public byte[] calculateTKMAC(final int maclenType, final byte[] icvData, final int keyId, final byte[] data, final byte[] variant) {

        if(data == null || data.length == 0){
            setLastError(ERROR_INVALID_ARGUMENT);
            return null;
        }

        boolean isUserRouteKey = (maclenType >> 16 & 0xFF) > 0;
        byte macAlg = (byte) (maclenType >> 8 & 0xFF);
        byte macPadMode = (byte) (maclenType & 0xFF);

        int blockLen = isSM4Enabled()?MAC_OUTPUT_LEN_AES_SM4:MAC_OUTPUT_LEN_DEFAULT;
        final byte[] mac = new byte[blockLen];
        Executer executer = new Executer() {
            @Override
            int onExecute() {
                MacMode macMode = new MacMode((byte) (macPadMode & 0xff), (byte) (macAlg & 0xff), (byte) 0, isUserRouteKey);
                int error = device.macInit(macMode, icvData, '\u0003', makeTKKeyHandle(keyId), 1, variant);
                check(error);
                // 截断分批处理
                if (data.length <= MAX_MAC_INPUT_EACH_LOAD) {
                    error = device.macLoadData(data);
                    check(error);
                } else {
                    loadMacData(data);
                }
                error = device.macGenerate(mac);
                return error;
            }

            void loadMacData(byte[] data) {

                int dataLen = data.length;
                int offset = 0;
                int blockLen = 0;

                // 需要调用多少次loadMacData
                int times = data.length / MAX_MAC_INPUT_EACH_LOAD + (data.length % MAX_MAC_INPUT_EACH_LOAD == 0 ? 0 : 1);

                for (int i = 0; i < times; i++) {
                    if (dataLen - offset >= MAX_MAC_INPUT_EACH_LOAD) {
                        blockLen = MAX_MAC_INPUT_EACH_LOAD;
                    } else {
                        blockLen = dataLen - offset;
                    }
                    byte[] block = Arrays.copyOfRange(data, offset, offset + blockLen);
                    int error = device.macLoadData(block);
                    check(error);
                    offset += blockLen;
                }
            }
        };
        if (executer.execute()) {
            return mac;
        } else {
            return null;
        }
    }

    /**
     * 计算TK KCV
     *
     * @param calcAndcheckKCVMode
     *            计算模式
     * @param keyId
     *            安全区密钥编号
     * @param variant
     *            密钥分散因子
     * @param keyindex
     *            输入数据
     * @return
     */
    public byte[] calculateTKKCV(final int calcAndcheckKCVMode, final int keyId, final byte[] variant, final byte[] keyindex) {

        int kcvlen = isSM4Enabled()?KCV_LEN_AES_SM4:KCV_LEN_DEFAULT;
        int blockLen = (kcvlen*2);
        final byte[] out = new byte[blockLen];
        Executer executer = new Executer() {
            @Override
            int onExecute() {
                KeyHandle keyHandle = makeTKKeyHandle(keyId);
                return device.calculateTKKCV(calcAndcheckKCVMode, keyHandle, variant, keyindex, out);
            }
        };
        if (executer.execute()) {
            return out;
        } else {
            return null;
        }
    }

    /**
     * 获取AUK认证所需要的数据
     *
     * @param type 模式
     * @param datalen 数据长度
     * @return 指令执行返回数据
     */
    public byte[] getDataForAUKAuth(final int type, final int datalen) {
        final ByteArrayWraper outData = new ByteArrayWraper();
        Executer executer = new Executer() {
            @Override
            int onExecute() {
                return device.getDataForAUKAuth(type,datalen,outData);
            }
        };
        if (executer.execute()) {
            return outData.getByteArrayValue();
        } else {
            return null;
        }
    }

    /**
     * AUK认证
     *
     * @param mode 模式
     * @param aukKeyId TK密钥编号
     * @param aukAuthData 认证数据
     * @param aukAuthDataIn 认证输入数据
     * @return 指令执行返回数据
     */
    public byte[] aukAuthenData(final int mode, final int aukKeyId, final AUKAuthData aukAuthData,
                                final AUKAuthDataIn aukAuthDataIn) {
        final ByteArrayWraper outData = new ByteArrayWraper();
        Executer executer = new Executer() {
            @Override
            int onExecute() {
                KeyHandle keyHandle = makeTKKeyHandle(aukKeyId);
                return device.aukAuthenData(mode,keyHandle,aukAuthData, aukAuthDataIn, outData);
            }
        };
        if (executer.execute()) {
            return outData.getByteArrayValue();
        } else {
            return null;
        }
    }

    /**
     * 远程密钥下发
     * @param datamode 模式
     * @param encKeyId TK密钥编号
     * @param nextEncKeyId 待载入密钥编号
     * @param KmsSignData 远程密钥数据
     * @return
     */
    public boolean loadRemoteEncKey(final int datamode,final int encKeyId, final int nextEncKeyId,final RemoteKeyData KmsSignData) {
        Executer executer = new Executer() {
            @Override
            int onExecute() {
                // 先创建密钥区
                int ret = createKap();
                check(ret);
                KeyHandle encKeyHandle  = makeTKKeyHandle(encKeyId);
                KeyHandle nextEncKeyHandle  = makeKeyHandle(nextEncKeyId);
                KeyCfg keyCfg = new KeyCfg();
                keyCfg.mKeyUsage = DEFAULT_LOADMAINKEY_KEY_USAGE;
                keyCfg.mModeOfUse = 'D';
                keyCfg.mKeyAlgorithm = keyAlgorithm;
                keyCfg.mVersionNumber = 0;
                keyCfg.mExportability = 'N';
                return device.loadRemoteEncKey(datamode,encKeyHandle,nextEncKeyHandle, keyCfg, KmsSignData);
            }
        };
        return executer.execute();
    }

    /**
     * 使用AUK密钥计算数据
     * @param mode 模式
     * @param desMode 算法模式
     * @param iv 初始向量
     * @param variant 分散因子
     * @param inData 输入数据
     * @return 计算后的数据
     */
    public byte[] aukCalcData(final int mode, final DesMode desMode,
                              final byte[] iv,final byte[] variant,
                              final byte[] inData) {
        final ByteArrayWraper outData = new ByteArrayWraper();
        Executer executer = new Executer() {
            @Override
            int onExecute() {
                KeyHandle keyHandle = makeTKKeyHandle(0);
                return device.aukCalcData(mode,keyHandle,desMode, iv, variant, inData, outData);
            }
        };
        if (executer.execute()) {
            return outData.getByteArrayValue();
        } else {
            return null;
        }
    }

    /**
     * 使用TK密钥载入密文密钥
     * @param datamode  模式
     * @param keyId  待下载密钥的密钥编号
     * @param authTellSign 分散因子
     * @param SrcData 密文密钥
     * @return
     */
    public boolean loadTkEncKey(final int datamode,final int keyId,final byte[] authTellSign,final byte[] SrcData) {

        Executer executer = new Executer() {
            @Override
            int onExecute() {
                // 先创建密钥区
                int ret = createKap();
                check(ret);
                KeyHandle tkKeyHandle  = makeTKKeyHandle(0);
                KeyHandle keyHandle  = makeKeyHandle(keyId);
                KeyCfg keyCfg = new KeyCfg();
                keyCfg.mKeyUsage = DEFAULT_LOADMAINKEY_KEY_USAGE;
                keyCfg.mModeOfUse = 'D';
                keyCfg.mKeyAlgorithm = keyAlgorithm;
                keyCfg.mVersionNumber = 0;
                keyCfg.mExportability = 'N';
                return device.loadTkEncKey(datamode, tkKeyHandle, keyHandle, keyCfg, authTellSign, SrcData);
            }
        };
        return executer.execute();
    }

    private KeyHandle makeTKKeyHandle(int keyId){
        return new KeyHandle(KapId.GSK_ID,keySystem,keyId);
    }

    /**
     * 管理TUSN
     *
     * @param cmdMode 命令模式
     * @param pinpadInfo 输入数据
     * @return
     */
    public TusnInfo getTUSN(final int cmdMode,final byte[] pinpadInfo) {
        final TusnInfo tusnInfo = new TusnInfo();
        Executer executer = new Executer() {
            @Override
            int onExecute() {
                KeyHandle keyhandle = new KeyHandle(KapId.GSK_ID,KS_MKSK,0);
                MacMode mode = new MacMode((byte) MAC_PADDING_MODE_1, (byte) MM_ALG_SM4, (byte) 0,true);
                return device.manageTUSN(cmdMode, mode, (char) 0xFF, keyhandle, pinpadInfo, tusnInfo);
            }
        };
        if (executer.execute()) {
            return tusnInfo;
        } else {
            return null;
        }
    }

    /**
     * 计算 TUSN MAC
     * @param message
     * @param iv
     * @return
     */
    public byte[] calculateTusnMAC(final byte[] message,final byte[] iv) {
        final byte[] mac = new byte[MAC_OUTPUT_LEN_AES_SM4];
        Executer executer = new Executer() {
            @Override
            int onExecute() {
                KeyHandle keyhandle = new KeyHandle(KapId.GSK_ID,KS_MKSK,0);
                MacMode mode = new MacMode((byte) MAC_PADDING_MODE_1, (byte) MM_ALG_SM4, (byte) 0,false);
                int error = device.macInit(mode, iv, (char) 0xFF, keyhandle);
                check(error);
                error = device.macLoadData(message);
                check(error);
                error = device.macGenerate(mac);
                return error;
            }
        };
        if (executer.execute()) {
            return mac;
        } else {
            return null;
        }
    }

    /**
     * 使用明文PIN，获取密文PIN
     *
     * <p>
     *     此接口一般和loadPlainTextKey() 接口搭配使用
     * </p>
     *
     * @param pinDataDECMode 模式
     * @param pinClearData 明文PIN
     * @param workKeyId PIN密钥编码
     * @param cardNo 卡号
     * @return
     */
    public byte[] getPinBlockWithNokey(final int pinDataDECMode, final byte[] pinClearData, final int workKeyId, final String cardNo) {
        if(pinClearData == null){
            setLastError(ERROR_INVALID_ARGUMENT);
            return null;
        }
        int bufferSize = 16;
        if (keyAlgorithm == KA_AES || keyAlgorithm == KA_SM4){
            bufferSize = 32;
        }
        final byte[] pinBlock = new byte[bufferSize];
        final IntWraper pinBlockLen = new IntWraper();
        final PinEntryCfg pinCfg = new PinEntryCfg( getPinEntryWorkMode(), //联机PIN输入流程
                makeKeyHandle(workKeyId),
                makePanBlock(cardNo),
                lenLimit
        );
        pinCfg.mPinBlockFormat = 0;
        pinCfg.mPinEncMode = 0;

        pinCfg.mTimeoutBetweenPinKeys = timeoutBetweenPinKeys;//PIN键盘按键之间最大间隔
        pinCfg.mPinEntryTimeout = pinEntryTimeout;
        pinCfg.mReactionMode = isIpp?0x0F:0; //反应模式

        Executer executer = new Executer() {
            @Override
            int onExecute() {
                return device.getPinBlockWithNokey(pinDataDECMode, pinClearData, pinCfg, pinBlockLen, pinBlock);
            }
        };

        if (executer.execute()) {
            return Arrays.copyOf(pinBlock, pinBlockLen.getIntValue());
        } else {
            return null;
        }
    }

    /**
     * 获取默认长度的随机数
     * @return 随机数byte
     */
    public byte[] getRandom(){
        return getRandom(RANDOM_NUM_LEN_DEFAULT);
    }

    /**
     * 获取指定长度的随机数(最多支持1024字节长度)
     * @param length 随机数长度
     * @return
     */
    public byte[] getRandom(int length){
        final int len = Math.min(length > 0?length:RANDOM_NUM_LEN_DEFAULT,MAX_LEN_OF_GENERATE_RANDOM_NUM);
        final byte[] buffer = new byte[len];
        Executer executer = new Executer() {
            @Override
            int onExecute() {
                return device.getRandom(buffer.length,buffer);
            }
        };

        if (executer.execute()) {
            return buffer;
        } else {
            return null;
        }

    }

    private KapId getKapId() {
        return new KapId(regionId, kapNum);
    }

    /**
     * 密钥管理引擎综合生成密钥服务接口。
     * @param nKSOperation 密钥操作类型
     * @param srcKeyId 源密钥编号
     * @param nextKeyId 目标密钥编号
     * @param keyCfg 待生成密钥的属性配置信息
     * @param pSrcKeyData 输入数据
     * @param pRetData 返回值
     * @return
     */
    public boolean generateKey(final char nKSOperation,final int srcKeyId,final int nextKeyId,final KeyCfg keyCfg,
                               final byte[] pSrcKeyData,final BytesBuffer pRetData){
        final IntWraper size = new IntWraper();
        final byte[] retData = new byte[512];
        Executer executer = new Executer() {
            @Override
            int onExecute() {
                KeyHandle srcKeyHandle = makeKeyHandle(srcKeyId);
                KeyHandle dstKeyHandle = makeKeyHandle(nextKeyId);
                return device.generateKey(nKSOperation,srcKeyHandle,pSrcKeyData,keyCfg,
                        dstKeyHandle,size,retData);
            }
        };

        boolean isOK = executer.execute();
        if (isOK){
            pRetData.setData(Arrays.copyOf(retData,size.getIntValue()));
        }

        return isOK;
    }

    /**
     * 生成工作密钥
     *
     * @param masterKeyId
     *            {@link Pinpad#KEYTYPE_MASTER_KEY}
     * @param keyType
     *            生成指定密钥:
     *            {@link #KEYTYPE_MAC_KEY}, {@link #KEYTYPE_PIN_KEY},
     *            {@link #KEYTYPE_TD_KEY}, {@link #KEYTYPE_TD_KEY_2},
     *            {@link #KEYTYPE_DERIVE_KEY}
     * @param workKeyId
     * @param data
     * @return
     */
    public boolean generateKey(int masterKeyId, int keyType, int workKeyId, byte[] data) {
        return generateKeyInner(masterKeyId, keyType, workKeyId, data, true);
    }

    private boolean generateKeyInner(int masterKeyId, int keyType, int workKeyId, byte[] data, boolean cacheKey) {
        Executer executer = new Executer() {
            @Override
            int onExecute() {
                KeyHandle masterKeyHandle = makeKeyHandle(masterKeyId);
                KeyHandle workKeyHandle = makeKeyHandle(workKeyId);
                KeyCfg cfg = new KeyCfg();

                switch (keyType) {
                    case KEYTYPE_MAC_KEY:
                        cfg.mKeyUsage = isDESAlgorithm()?(byte)17:(byte)0x0F;
                        cfg.mModeOfUse = 'C';
                        break;
                    case KEYTYPE_CBC_MAC_KEY:
                        cfg.mKeyUsage = KU_MAC_TDES_CBC;
                        cfg.mModeOfUse = 'G';
                        break;
                    case KEYTYPE_PIN_KEY:
                        cfg.mKeyUsage = 20;
                        cfg.mModeOfUse = 'E';
                        break;
                    case KEYTYPE_TD_KEY:
                        cfg.mKeyUsage = 32;
                        cfg.mModeOfUse = 'E';
                        break;
                    case KEYTYPE_TD_KEY_2:
                        cfg.mKeyUsage = 3;
                        cfg.mModeOfUse = 'B';
                        break;
                    case KEYTYPE_SIGN_KEY:
                        cfg.mKeyUsage = 33;
                        cfg.mModeOfUse = 'S';
                        break;
                    case KEYTYPE_DERIVE_KEY:
                        cfg.mKeyUsage = 51;
                        cfg.mModeOfUse = 'X';
                        break;
                }
                cfg.mKeyAlgorithm = keyAlgorithm;
                cfg.mVersionNumber = 0;
                cfg.mExportability = 'N';
                return device.generateKey((char)1,masterKeyHandle, data,cfg, workKeyHandle,null,null);
            }
        };
        return executer.execute();
    }

    private void onPinInputed(int state, int pinLen, byte[] pinData, int keyCode) {
        logger.debug("# onPinInputed | state: " + state);
        isInputing = state == INPUTSTATE_INPUTING;
        OnPinInputListener listener = pinEntryListener;
        if (listener == null) {
            logger.error("# onPinInputed | OnPinInputListener is null!");
            return;
        }
        synchronized (listener) {
            switch (state) {
                case INPUTSTATE_INPUTING:
                    switch (keyCode){
                        case KEY_CLEAR:
                            keyCode = KEY_CLEAR;
                            break;
                        case KEY_ENTER:
                            keyCode = KEY_ENTER;
                            break;
                        case KEY_CANCEL:
                            keyCode = KEY_CANCEL;
                            break;
                    }
                    listener.onInput(pinLen, keyCode);
                    break;
                case INPUTSTATE_SUCCESS:
                    listener.onConfirm(changePinDataFormat(pinData), pinData == null || pinData.length == 0);
                    break;
                case INPUTSTATE_ERROR:
                    listener.onError(lastError);
                    break;
                case INPUTSTATE_CANCEL:
                    listener.onCancel();
                    break;
            }
        }
    }

    public int getLastError() {
        return lastError;
    }

    public void setLastError(int lastError) {
        this.lastError = lastError;
        logger.debug("# setLastError | error: 0x" + Integer.toHexString(lastError));
    }

    public boolean sendKey(final int keyCode) {
        Executer executer = new Executer() {
            @Override
            int onExecute() {
                return device.injectPinEntryFuncKey(keyCode);
            }
        };
        return executer.execute();
    }

    public boolean cancelInput(final int reason) {
        Executer executer = new Executer() {
            @Override
            int onExecute() {
                return device.cancelPinEntry((char) reason);
            }
        };
        return executer.execute();
    }

    public boolean cancelInput() {
        return cancelInput(CANCEL_INPUT_REASON_CANCELLED_BY_USER);
    }

    /**
     * 超时时间（单位：秒）（与setTimeoutBetweenPinKeys的实现完全相同）
     * @param timeout
     */
    public void setTimeout(int timeout) {
        setTimeoutBetweenPinKeys(timeout);
    }

    /**
     * 设置输入PIN码的最大时间
     *
     * <br>最小值300秒，最大值600秒，超出范围时使用300秒
     * @param pinEntryTimeout 输入PIN码的最大时间,单位为秒
     */
    public void setPinEntryTimeout(int pinEntryTimeout) {
        if(pinEntryTimeout<300 || pinEntryTimeout>600){
            this.pinEntryTimeout = 300;
        }else {
            this.pinEntryTimeout = pinEntryTimeout;
        }
    }

    /**
     * 设置PIN键盘按键之间最大间隔时间（默认60，限制在[1, 300]秒范围内）
     * @param timeout
     */
    public void setTimeoutBetweenPinKeys(int timeout) {
        if(timeout < 1 || timeout > 300){
            this.timeoutBetweenPinKeys = 60;
        }else{
            this.timeoutBetweenPinKeys = timeout;
        }
    }

    public boolean deleteKey(final int keyId) {
        Executer executer = new Executer() {
            @Override
            int onExecute() {
                return device.deleteKey(makeKeyHandle(keyId));
            }
        };
        return executer.execute();
    }

    /**
     * 格式化当前密钥区，调用将会删除该密钥区的所有密钥信息
     *
     * @return
     */
    public boolean format() {
        Executer executer = new Executer() {
            @Override
            int onExecute() {
                int  ret = createKap();
                check(ret);
                return device.formatKap(new KapId(regionId, kapNum), null);
            }
        };
        return executer.execute();
    }

    /**
     * 蜂鸣器蜂鸣
     * @param beepMs 蜂鸣时长（毫秒）
     * @return
     */
    public boolean beep(final int beepMs) {
        Executer executer = new Executer() {
            @Override
            int onExecute() {
                return device.pinpadBeep(beepMs);
            }
        };
        return executer.execute();
    }

    /**
     * 在密码键盘上显示信息
     * @param line 在哪行 显示信息
     * @param Info 显示在屏幕上的信息
     * @return
     */
    public boolean display(final int line, final String Info) {
        Executer executer = new Executer() {
            @Override
            int onExecute() {
                return device.dispPinpad(line, Info);
            }
        };
        return executer.execute();
    }

    /**
     * 自定义密文密钥格式
     * @param keyFormat 即将使用的密文密钥格式
     */
    public void setEncKeyFormat(int keyFormat){
        this.encKeyFormat = keyFormat;
    }

    private static byte[] changePinDataFormat(byte[] pinData) {

        if (pinData == null) {
            return pinData;
        }

        // 将 0x3A-0x3F 映射为 'A'-'F'
        for (int i = 0; i < pinData.length; i++) {
            if (pinData[i] >= (0x3A) && pinData[i] <= (0x3F)) {
                pinData[i] -= (0x3A);
                pinData[i] += (0x41);
            }
        }

        return pinData;
    }

    public boolean isIpp() {
        return isIpp;
    }

    public boolean isSM4Enabled(){
        return keyAlgorithm == KA_SM4;
    }

    /**
     * 使用IK 初始化dukpt密钥。
     * 该操作会把初始密钥和密钥序列号写入安全区。
     * @param keyId (输入) 密钥编号
     * @param initialKsn (输入) 初始ksn
     * @return
     */
    public boolean initDukptIkKsn(final int keyId, final byte[] initialKsn){
        Executer executer = new Executer() {
            @Override
            int onExecute() {
                return device.loadDukptInitialKeyFromKap(getKapId(),keyId,initialKsn);
            }
        };
        return executer.execute();
    }

    /**
     * 使某ksn编号对应的dukpt密钥进行ksn变化。
     * @param keyId (输入) 密钥编号
     * @return
     */
    public boolean increaseDukptKsn(final int keyId){
        Executer executer = new Executer() {
            @Override
            int onExecute() {
                return device.increaseDukptKsn(makeKeyHandle(keyId));
            }

        };
        return executer.execute();
    }

    /**
     * 获取某密钥编号对应的dukpt密钥当前的ksn。
     *
     * @param keyId (输入) 密钥编号
     * @return
     */
    public byte[] getDukptCurKsn(final int keyId){
        byte[] arrayCurKSN = null;
        final ByteArrayWraper pArrayCurKSN = new ByteArrayWraper();
        Executer executer = new Executer() {
            @Override
            int onExecute() {
                return device.getDukptCurKsn(makeKeyHandle(keyId),pArrayCurKSN);
            }
        };
        if (executer.execute()) {
            arrayCurKSN = new byte[pArrayCurKSN.getByteArrayLength()];
            System.arraycopy(pArrayCurKSN.getByteArrayValue(), 0, arrayCurKSN, 0, pArrayCurKSN.getByteArrayLength());
        }

        return arrayCurKSN;
    }

    /**
     *  DUKPT 输入密码
     *
     * @param keyId
     * @param cardno
     * @param pinblockformat
     */
    public void startDukptVerifyPin(final int keyId, String cardno, byte pinblockformat) {
        final byte PEWM_GET_DUKPT_VERIFY_PIN = 7;
        if (device == null) {
            setLastError(ERROR_INVALID_KEY_HANDLE);
            onPinInputed(INPUTSTATE_ERROR, 0, null, 0);   //生命周期：错误处理，结束PIN输入
            return;
        }
        PinEntryCfg pinEntryCfg = new PinEntryCfg(PEWM_GET_DUKPT_VERIFY_PIN,null,null,lenLimit);
        pinEntryCfg.mPinBlockFormat = pinblockformat;
        pinEntryCfg.mPinEncMode = 0;

        pinEntryCfg.mTimeoutBetweenPinKeys = timeoutBetweenPinKeys;//PIN键盘按键之间最大间隔
        pinEntryCfg.mPinEntryTimeout = pinEntryTimeout;
        pinEntryCfg.mReactionMode = isIpp?0x0F:0; //反应模式
        pinEntryCfg.mPinKey = makeKeyHandle(keyId);

        if(pinblockformat != 4 && pinblockformat != -47){
            pinEntryCfg.mCardNo = makePanBlock(cardno);
        }else{
            pinEntryCfg.mCardNo = null;
        }
        isInputing = true;//输入开始

        int ret = 0;
        if(pinblockformat != 4 && pinblockformat != -47){
            ret = device.startPinEntry(defaultPinEntryEventListener(), pinEntryCfg);
        } else {
            //pin block格式为 0x04 或 0xD1 时直接传入卡号
            ret = device.startPinEntry(defaultPinEntryEventListener(),pinEntryCfg,cardno);
        }
        if (ret != ERROR_NONE) {
            setLastError(ret);
            onPinInputed(INPUTSTATE_ERROR, 0, null, 0);
        }
    }

    /**
     * 随机软键盘密码输入：该接口用于加载和随机软件键盘。
     * @param randomMode 随机算法模式
     * @param keyBoardCoorArray 键盘坐标数组
     * @param keyValue 随机软键盘按键值
     * @return
     */
    public boolean loadAndRandomSoftKeyBoard(final int randomMode, final int[] keyBoardCoorArray, final ByteArrayWraper keyValue) {
        Executer executer = new Executer() {
            @Override
            int onExecute() {
                return device.loadAndRandomSoftKeyBoard(randomMode, keyBoardCoorArray, keyValue);
            }
        };
        return executer.execute();
    }

    /**
     * 检查应用是否可以访问密钥区
     *
     * @param nRequestType 请求类型
     * @param nPID
     *            应用的 PID
     * @param nUID
     *            应用的 UID
     * @param pKapId
     *            访问的密钥区id
     * @return
     */
    public boolean checkKapAccess(final int nRequestType, final int nPID, final int nUID, final KapId pKapId) {
        Executer executer = new Executer() {
            @Override
            int onExecute() {
                return device.checkKapAccess(nRequestType, nPID, nUID, pKapId);
            }
        };
        return executer.execute();
    }

    /**
     * 获取Pinpad的KAP ids
     *
     * @param nExpectedKapsNum 期望获取的Kap个数
     * @return
     */
    public KapId[] getAccessableKapIds(final int nExpectedKapsNum){
        final IntWraper pActualKapsNum = new IntWraper();
        final KapId[] pKapId = new KapId[nExpectedKapsNum];
        Executer executer = new Executer() {
            @Override
            int onExecute() {
                return device.getAccessableKapIds(nExpectedKapsNum, pKapId, pActualKapsNum);
            }
        };
        if (executer.execute()) {
            return Arrays.copyOf(pKapId,pActualKapsNum.getIntValue());
        }else{
            return new KapId[0];
        }
    }

    /**
     * 获取Kap的属性。
     *
     * @param trgtKapId 目标KapId
     * @param kapInfo 获取的KAP属性信息
     * @return
     */
    public boolean getKapInfo(final KapId trgtKapId, final KapInfo kapInfo){
        Executer executer = new Executer() {
            @Override
            int onExecute() {
                return device.getKapInfo(trgtKapId,kapInfo);
            }
        };
        return executer.execute();
    }

    /**
     * 设置密码键盘的全局配置
     * @param enterKeyClearDisplay
     * @param keyTone
     * @return
     */
    public boolean setPinpadConfig(final boolean enterKeyClearDisplay, final boolean keyTone){
        Executer executer = new Executer() {
            @Override
            int onExecute() {
                PinpadCfg pinpadCfg = new PinpadCfg(enterKeyClearDisplay,keyTone);
                return device.setPinpadCfg(pinpadCfg);
            }
        };
        return executer.execute();
    }

    /**
     * 获取所有密码键盘的信息
     * @return
     */
    public static PinpadInfo[] getAllPinpadsInfo() {
        PinpadInfo[] dev = new PinpadInfo[3];
        IntWraper size = new IntWraper();
        int ret = PinpadDevice.getAllPinpadsInfo(size, dev);
        if(ret == ERROR_NONE){
            return Arrays.copyOf(dev,size.getIntValue());
        }
        return new PinpadInfo[0];
    }

    /**
     * 获取PIN输入信息。
     * @return
     */
    public PinEntryInfo getPinEntryInfo(){
        final PinEntryInfo entryInfo = new PinEntryInfo();
        Executer executer = new Executer() {
            @Override
            int onExecute() {
                return device.getPinEntryInfo(entryInfo);
            }
        };
        if (executer.execute()){
            return entryInfo;
        }else {
            return null;
        }
    }

    /**
     * 授权和校验加密密钥。
     * @param srcKeyId  加密密钥的密钥编号
     * @param dstKeyId  待验证密钥的密钥编号
     * @param cmdMode  模式
     * @param trgtEncKey  待校验的加密密钥
     * @param kcv  密钥校验值
     * @return
     */
    public boolean authEncKeyKCV(final int srcKeyId, final int dstKeyId, final byte cmdMode,
                                 final byte[] trgtEncKey, final byte[] kcv){
        Executer executer = new Executer() {
            @Override
            int onExecute() {
                KeyHandle srcKeyHandle = makeKeyHandle(srcKeyId);
                KeyHandle dstKeyHandle = makeKeyHandle(dstKeyId);
                return device.authEncKeyKcv(srcKeyHandle,dstKeyHandle,cmdMode,trgtEncKey,kcv);
            }
        };
        return executer.execute();
    }

    /**
     * 获取模块中已存在的密钥区的KAP ID。
     * @param expectedKapsNum
     * @return
     */
    public KapId[] getExistentKapIds(final int expectedKapsNum){
        if(expectedKapsNum <= 0){
            setLastError(ERROR_INVALID_ARGUMENT);
            return null;
        }
        final KapId[] kapIds = new KapId[expectedKapsNum + 1];
        final IntWraper actualKapsNum = new IntWraper();
        Executer executer = new Executer() {
            @Override
            int onExecute() {
                return device.getExistentKapIds(expectedKapsNum,kapIds,actualKapsNum);
            }
        };
        if (executer.execute()){
            return Arrays.copyOf(kapIds,actualKapsNum.getIntValue());
        }else {
            return null;
        }
    }

    /**
     * 获取密钥系统中的密钥id。
     * @param keyUsage (输入) 密钥用途，查找到密钥的key-usage都为该类型密钥
     * @param expectedKeysNum (输入) 期望返回的密钥id的数量。
     * @return
     */
    public int[] getExistentKeyIdsInKeySystem(final byte keyUsage,final int expectedKeysNum){
        if(expectedKeysNum <= 0){
            setLastError(ERROR_INVALID_ARGUMENT);
            return null;
        }
        final int[] keyIdsList = new int[expectedKeysNum + 1];
        final IntWraper actualKeysNum = new IntWraper();
        Executer executer = new Executer() {
            @Override
            int onExecute() {
                return device.getExistentKeyIdsInKeySystem(getKapId(),keySystem,keyUsage,expectedKeysNum,keyIdsList,actualKeysNum);
            }
        };
        if (executer.execute()){
            return Arrays.copyOf(keyIdsList,actualKeysNum.getIntValue());
        }else{
            return null;
        }
    }

    /**
     * 初始化远程密钥下载流程（KMS）
     *
     * @param mode 模式
     * @param kmsReqInfo (输出) 密码键盘向kms发送的密钥加载请求
     * @return
     */
    public boolean initRemoteKeyLoadProc(final int mode,final KMS_ReqInfo kmsReqInfo){
        Executer executer = new Executer() {
            @Override
            int onExecute() {
                return device.initRemoteKeyLoadProc(mode,kmsReqInfo);
            }
        };
        return executer.execute();
    }

    /**
     * KMS证书认证
     *
     * @param mode  模式
     * @param kmsAuthInfo (输入) 认证信息
     * @param outDat  (输出) 认证结果
     * @return
     */
    public boolean authKMSCrt(final int mode,final KMS_AuthInfo kmsAuthInfo,final KMS_AuthOut outDat){
        Executer executer = new Executer() {
            @Override
            int onExecute() {
                return device.authKMSCrt(mode,kmsAuthInfo,outDat);
            }
        };
        return executer.execute();
    }

    /**
     * 验证CID并签名数据
     *
     * @param mode  模式
     * @param bCID_H   （输入）CID
     * @param signDat   （输入）待签名数据
     * @param kmsSigOut  （输出）签名结果
     * @return
     */
    public boolean checkCIDandSignData(final int mode, final byte[] bCID_H, final byte[] signDat, final KMS_SigOut kmsSigOut){
        Executer executer = new Executer() {
            @Override
            int onExecute() {
                return device.checkCIDandSignData(mode, bCID_H, signDat,kmsSigOut);
            }
        };
        return executer.execute();
    }

    /**
     * 远程密钥载入
     *
     * @param mode  模式
     * @param keyId  密钥编号
     * @param encKey  (输入) 密钥数据
     * @return
     */
    public boolean loadRKISv2RemoteKey(final int mode,final int keyId,final byte[] encKey){
        Executer executer = new Executer() {
            @Override
            int onExecute() {
                KeyHandle keyHandle = makeKeyHandle(keyId);
                return device.loadRKISv2RemoteKey(mode, keyHandle, encKey);
            }
        };
        return executer.execute();
    }

    /**
     * 获取RKL下载数据
     * @param wKeyList 模式
     * @return 指令执行返回数据
     */
    public byte[] getBocomRKLData(int wKeyList) {
        ByteArrayWraper output = new ByteArrayWraper();
        Executer executer = new Executer() {
            @Override
            int onExecute() {
                return device.getBocomRKLData(wKeyList, output);
            }
        };
        if (executer.execute()) {
            return output.getByteArrayValue();
        } else {
            return null;
        }
    }

    /**
     * 验证签名并保存公钥
     *
     *@param mode 模式
     *@param pubKey 公钥
     *@param sign 签名
     *@return
     **/
    public boolean checkAndSaveBocomPk(final int mode, final byte[] pubKey, final byte[] sign) {
        Executer executer = new Executer() {
            @Override
            int onExecute() {
                return device.checkandSaveBocomPk(mode,pubKey,sign);
            }
        };
        return executer.execute();
    }

    /**
     * 远程密钥注入
     *
     *@param mode 模式
     *@param keyId 密钥编号
     *@param encKeyFmt 密文密钥格式
     *@param encKey 密文密钥
     *@param sign 签名
     **/
    public boolean injectBocomRemoteKey(final int mode, final int keyId, final int encKeyFmt, final byte[] encKey, final byte[] sign) {
        Executer executer = new Executer() {
            @Override
            int onExecute() {
                KeyHandle keyHandle = makeKeyHandle(keyId);
                KeyCfg keyCfg = new KeyCfg();
                if (keySystem == KS_DUKPT) {
                    keyCfg.mKeyUsage = 1;
                    keyCfg.mModeOfUse = 'X';
                }else{
                    keyCfg.mKeyUsage = DEFAULT_LOADMAINKEY_KEY_USAGE;
                    keyCfg.mModeOfUse = 'D';
                }
                keyCfg.mKeyAlgorithm = keyAlgorithm;
                keyCfg.mVersionNumber = 0;
                keyCfg.mExportability = 'N';
                return device.injectBocomRemoteKey(mode,keyHandle,encKeyFmt,keyCfg,encKey,sign);
            }
        };
        return executer.execute();
    }

    /**
     * 生成RSA密钥及证书
     *
     * @param uid
     * @param TerminalRandomKeyCertificate 随机密钥证书
     * @param TerminalSubCA  子CA证书
     * @param TerminalCA  CA证书(根证书)
     * @return
     */
    public boolean generatePineLabsRsa(final int uid,  final ByteArrayWraper TerminalRandomKeyCertificate
            , final ByteArrayWraper TerminalSubCA, final ByteArrayWraper TerminalCA){
       Executer executer = new Executer() {
            @Override
            int onExecute() {
                return device.generatePineLabsRsa(uid,TerminalRandomKeyCertificate,TerminalSubCA,TerminalCA);
            }
        };
        return executer.execute();
    }

    /**
     * 下载根公钥
     *
     * @param PineLabsSignedKmsRootKey 签名的根公钥数据
     * @return
     */
    public boolean loadPineLabsRootPK(final byte[] PineLabsSignedKmsRootKey){
        Executer executer = new Executer() {
            @Override
            int onExecute() {
                return device.loadPineLabsRootPK(PineLabsSignedKmsRootKey);
            }
        };
        return executer.execute();
    }

    /**
     * 更新公钥证书
     *
     * @param bKmsKeyCertificate 公钥证书
     * @return
     */
    public boolean updatePineLabsPKCertifacate(final byte[] bKmsKeyCertificate) {
        Executer executer = new Executer() {
            @Override
            int onExecute() {
                return device.updatePineLabsPKCertifacate(bKmsKeyCertificate);
            }
        };
        return executer.execute();
    }

    /**
     * 下载签名密钥
     *
     * @param encKeyId  待载入密钥编号
     * @param signature 待加载的密钥签名
     * @param cipheredKkmsBlock  密钥密文
     *
     */
    public boolean loadPineLabsSignedKey(final int encKeyId,final byte[] signature,final byte[] cipheredKkmsBlock) {
        Executer executer = new Executer() {
            @Override
            int onExecute() {
                KeyHandle encKeyHandle = makeKeyHandle(encKeyId);
                KeyCfg keyCfg = new KeyCfg();
                keyCfg.mKeyUsage = DEFAULT_LOADMAINKEY_KEY_USAGE;
                keyCfg.mModeOfUse = 'D';
                keyCfg.mKeyAlgorithm = keyAlgorithm;
                keyCfg.mVersionNumber = 0;
                keyCfg.mExportability = 'N';
                return device.loadPineLabsSignedKey(encKeyHandle,keyCfg,signature,cipheredKkmsBlock);
            }
        };
        return executer.execute();
    }

    /**
     * 远程密钥注入
     *
     * @param mode
     *            模式
     * @param keyId
     *            密钥编号
     * @param keyFormat
     *            密文密钥格式
     * @param keyCfg
     *            密钥配置
     * @param data
     *            密钥数据
     * @return
     */
    public boolean injectJiaLRemoteKey(final int mode, final int keyId, final int keyFormat, final KeyCfg keyCfg, final byte[] data){
        Executer executer = new Executer() {
            @Override
            int onExecute() {
                KeyHandle pemKeyHandle = makeKeyHandle(keyId);
                return device.injectJiaLRemoteKey(mode,pemKeyHandle,keyFormat,keyCfg,data);
            }
        };
        return executer.execute();
    }

    /**
     * 签名数据
     *
     * @param dataType
     *            参数类型
     * @param data
     *            操作数据
     * @return
     */
    public byte[] signJiaLData(final int dataType, final byte[] data){
        final byte[] outputData = new byte[512];
        final IntWraper len = new IntWraper();
        Executer executer = new Executer() {
            @Override
            int onExecute() {
                return device.signJiaLData(dataType,data,len,outputData);
            }
        };
        if (executer.execute()){
            return Arrays.copyOf(outputData,len.getIntValue());
        }else{
            return null;
        }
    }

    /**
     * 数据签名
     *
     * @param dataType
     *            数据类型
     * @param keyId
     *            签名密钥编号
     * @param data
     *            待签名数据
     * @return
     */
    public byte[] signData(final int dataType,final int keyId, final byte[] data){
        final byte[] outputData = new byte[1024];
        final IntWraper len = new IntWraper();
        Executer executer = new Executer() {
            @Override
            int onExecute() {
                KeyHandle keyHandle = makeKeyHandle(keyId);
                return device.signData(dataType,keyHandle,data,len,outputData);
            }
        };
        if (executer.execute()){
            return Arrays.copyOf(outputData,len.getIntValue());
        }else{
            return null;
        }
    }

    /**
     * 加载密钥
     *
     * @param mode
     *            模式
     * @param srcKeyHandle
     *            加密密钥句柄
     * @param dstKeyHandle
     *            待载入密钥句柄
     * @param keyCfg
     *            待载入密钥配置
     * @param encKey
     *            密文密钥
     * @return
     */
    public byte[] loadEncKeyC6(final int mode,final KeyHandle srcKeyHandle, final KeyHandle dstKeyHandle,final KeyCfg keyCfg,final byte[] encKey){
        final ByteArrayWraper byteArrayWaper = new ByteArrayWraper();
        Executer executer = new Executer() {
            @Override
            int onExecute() {
                return device.loadEncKeyC6(mode,srcKeyHandle,dstKeyHandle,keyCfg,encKey, byteArrayWaper);
            }
        };
        if (executer.execute()) {
            return byteArrayWaper.getByteArrayValue();
        } else {
            return null;
        }
    }

    /**
     * 设置密码键盘的扩展配置
     *
     * @param config 扩展配置
     * @return
     */
    public boolean setPinEntryExtraConfig(final Bundle config){
        Executer executer = new Executer() {
            @Override
            int onExecute() {
                return device.setPinEntryExtraConfig(config);
            }
        };
        return executer.execute();
    }

    public boolean hmacInit(final char algOfHash, final char modeOfMAC,final KeyHandle keyHandle){
        Executer executer = new Executer() {
            @Override
            int onExecute() {
                return device.hmacInit(algOfHash,modeOfMAC,keyHandle);
            }
        };
        return executer.execute();
    }

    public boolean hmacUpdate(final byte[] inBuf){
        Executer executer = new Executer() {
            @Override
            int onExecute() {
                return device.hmacUpdate(inBuf);
            }
        };
        return executer.execute();
    }

    public byte[] hmacFinal(){
        final ByteArrayWraper byteArrayWraper = new ByteArrayWraper();
        Executer executer = new Executer() {
            @Override
            int onExecute() {
                return device.hmacFinal(byteArrayWraper);
            }
        };
        return executer.execute()? byteArrayWraper.mByteArray:null;
    }

    public byte[] hmacOneshot(final char algOfHash, final char modeOfMAC,final KeyHandle keyHandle, final byte[] inBuf){
        final ByteArrayWraper byteArrayWraper = new ByteArrayWraper();
        Executer executer = new Executer() {
            @Override
            int onExecute() {
                return device.hmacOneshot(algOfHash,modeOfMAC,keyHandle,inBuf,byteArrayWraper);
            }
        };
        return executer.execute()? byteArrayWraper.mByteArray:null;
    }

    abstract class Executer {

        final boolean execute() {
            if (device == null) {
                setLastError(ERROR_INVALID_KEY_HANDLE);
                return false;
            }
            try {
                int ret = onExecute();
                setLastError(ret);
                return ret == ERROR_NONE;
            } catch (ExecuteError e) {
                setLastError(e.getErrorCode());
                return false;
            }
        }

        protected void check(int ret) {
            if (ret != ERROR_NONE) {
                throw new ExecuteError(ret);
            }
        }

        abstract int onExecute();

        class ExecuteError extends RuntimeException {
            private static final long serialVersionUID = 1L;
            private int errorCode;

            public ExecuteError(int errorCode) {
                setErrorCode(errorCode);
            }

            public int getErrorCode() {
                return errorCode;
            }

            public void setErrorCode(int errorCode) {
                this.errorCode = errorCode;
            }

        }
    }

    public interface OnPinInputListener {

        /**
         *
         * @param len 已输入的PIN长度
         * @param keyCode 按键码（KEY_ENTER / KEY_CLEAR / KEY_CANCEL 等）
         */
        void onInput(int len, int keyCode);

        void onConfirm(byte[] pinBlock, boolean isNoPin);

        void onCancel();

        void onError(int errorCode);

    }

    /**
     * 获取错误码解释
     *
     * @return
     */
    public static String getErrorDescription(int errorCode) {
        String errInfo = "";
        switch (errorCode) {

            case ERROR_NONE:
                errInfo = "执行成功";
                break;
            case ERROR_ERROR:
                errInfo = "其他错误";
                break;
            case ERROR_OPEN_DEVICE:
                errInfo = "设备打开失败";
                break;
            case ERROR_ABOLISH:
                errInfo = "用户取消";
                break;
            case ERROR_NO_SUCH_PINPAD:
                errInfo = "用户指定名称的pinpad不存在";
                break;
            case ERROR_INVALID_ARGUMENT:
                errInfo = "PINPAD调用失败，无效实参";
                break;
            case ERROR_NO_ENOUGH_SPACE:
                errInfo = "空间不足";
                break;
            case ERROR_TIME_OUT:
                errInfo = "超时";
                break;
            case ERROR_COMM_ERR:
                errInfo = "通讯错误";
                break;
            case ERROR_UNSUPPORTED_FUNC:
                errInfo = "当前PINPAD版本不支持该功能";
                break;
            case ERROR_BUSY:
                errInfo = "PINPAD忙!";
                break;
            case ERROR_NO_SUCH_KEY:
                errInfo = "无指定密钥";
                break;
            case ERROR_FAIL_TO_AUTH:
                errInfo = "敏感服务认证错误";
                break;
            case ERROR_CANCELLED_BY_USER:
                errInfo = "输入PIN 时，用户按取消退出";
                break;
            case ERROR_NO_PIN_ENTERED:
                errInfo = "无PIN输入";
                break;
            case ERROR_DUKPT_COUNTER_OVERFLOW:
                errInfo = "DUKPT计数器溢出";
                break;
            case ERROR_REOPEN_PINPAD:
                errInfo = "不可重复打开Pinpad设备";
                break;
            case ERROR_BAD_STATUS:
                errInfo = "pinpad模块当前状态错误或者当前状态不支持该调用";
                break;
            case ERROR_BAD_KEY_USAGE:
                errInfo = "超出密钥的用途";
                break;
            case ERROR_BAD_MODE_OF_KEY_USE:
                errInfo = "密钥的用途错";
                break;
            case ERROR_INVALID_KEY_HANDLE:
                errInfo = "无效的密钥句柄";
                break;
            case ERROR_NO_SUCH_KAP:
                errInfo = "该操作指定的密钥区不存在";
                break;
            case ERROR_KAP_ALREADY_EXIST:
                errInfo = "指定的密钥区已经存在";
                break;
            case ERROR_KEY_USAGE_AND_MODE_OF_USE_NOT_MATCH:
                errInfo = "待下载的密钥用途与用途模式不匹配";
                break;
            case ERROR_REFER_TO_KEY_OUTSIDE_KAP:
                errInfo = "无法使用目标密钥区之外的密钥或同时引用了不同密钥区的密钥";
                break;
            case ERROR_PERMISSION_DENY:
                errInfo = "没有权限访问Pinpad";
                break;
            case ERROR_ACCESSING_KAP_DENY:
                errInfo = "没有权限访问该密钥区";
                break;
            case ERROR_WRONG_KAP_MODE:
                errInfo = "该密钥区不兼容";
                break;
            case ERROR_PIN_ENTRY_TOO_FREQUENTLY:
                errInfo = "PIN输入调用太频繁";
                break;
            case ERROR_DUKPT_NOT_INITED:
                errInfo = "当前密钥区的dukpt机构尚未初始化";
                break;
            case ERROR_INCOMPATIBLE_KEY_SYSTEM:
                errInfo = "当前操作和指定密钥系统不兼容，或者某操作中两个相关密钥系统不兼容";
                break;
            case ERROR_ENC_KEY_FMT_TOO_SIMPLE:
                errInfo = "当前待载入的密文密钥的格式太简单";
                break;
            case ERROR_SAME_KEY_VALUE_DETECTED:
                errInfo = "当前待载入的密钥和设备中已有的其他密钥重复，禁止下载";
                break;
            case ERROR_KEYBUNDLE_ERR:
                errInfo = "当前待载入的密文密钥的打包内容错误";
                break;
            case ERROR_ENCRYPT_MAG_TRACK_TOO_FREQUENTLY:
                errInfo = "调用磁道加密操作太频繁";
                break;
            case ERROR_KCV_ERROR:
                errInfo = "KCV校验失败";
                break;
            case ERROR_SERVER_DIED:
                errInfo = "pinpad服务died";
                break;
            case ERROR_DATA_NOT_FOUND:
                errInfo = "数据未找到";
                break;
            case EXTEND_ERR_INPUT_TIMEOUT:
                errInfo = "PIN输入超时";
                break;
            case EXTEND_ERR_INPUT_COMM_ERR:
                errInfo = "PIN输入通讯异常";
                break;
            case EXTEND_ERR_INPUT_UNKNOWN:
                errInfo = "未知的PIN输入错误";
                break;
            default:
                logger.debug(" -------------------unkown - error ----------------------- " + errorCode);
                errInfo = "错误";
                break;
        }
        return errInfo;
    }

    /**
     * KCV校验，如果两个kcv一个长一个短，短的做为左位子串进行比较
     * @param expectKcvValue 输入值
     * @param actualKcvValue 本地计算值
     * @return
     */
    private static boolean isKcvEquals(byte [] expectKcvValue,byte [] actualKcvValue){
        if(expectKcvValue == null && actualKcvValue == null){
            return true;
        }
        if(expectKcvValue != null && actualKcvValue != null){
            if(expectKcvValue.length == actualKcvValue.length){
                return Arrays.equals(expectKcvValue,actualKcvValue);
            }else{
                int min = Math.min(expectKcvValue.length,actualKcvValue.length);
                if(expectKcvValue.length > min){
                    byte [] temp = Arrays.copyOf(expectKcvValue,min);
                    return Arrays.equals(temp,actualKcvValue);
                }else{
                    byte [] temp = Arrays.copyOf(actualKcvValue,min);
                    return Arrays.equals(temp,expectKcvValue);
                }
            }
        }
        return false;
    }

    public static class Builder {
        private final int kapNum;
        private int regionId = 0;
        private int keySystem = KS_MKSK;
        private String deviceName = Pinpad.DEVICE_IPP;
        private String clientName;
        public Builder(int kapNum) {
            this.kapNum = kapNum;
        }

        public Builder deviceName(String deviceName) {
            this.deviceName = deviceName;
            return this;
        }

        public Builder regionId(int regionId) {
            this.regionId = regionId;
            return this;
        }

        public Builder keySystem(int keySystem) {
            this.keySystem = keySystem;
            return this;
        }

        public Builder clientName(String clientName) {
            this.clientName = clientName;
            return this;
        }

        public Pinpad build() {
            return new Pinpad(this);
        }

    }

}
