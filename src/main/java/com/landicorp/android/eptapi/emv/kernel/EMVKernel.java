/*
 * Passes EMV kernel configuration, queries and transaction signals to a remote kernel through
 * MasterController, and passes the kernel's transaction events back to the caller. Each request
 * method builds a one-shot RemoteInvoker: its onRequest writes the method's arguments after the
 * request code, invoke sends the Parcel and returns the reply's leading int as the error code, and
 * onResponse copies any further reply data into caller-supplied buffers. One EMVKernel is cached
 * per package name. startEMV stores the card driver and event handler, installs an
 * EMVProcessListener and sends the activate signal. The listener then decodes pushed events and
 * forwards them to the handler, mostly through runOnUIThread. The fields startMode, cardDriver,
 * eventHandler and processListener are shared by the request methods and the listener.
 */
package com.landicorp.android.eptapi.emv.kernel;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Parcel;
import android.text.TextUtils;

import com.landicorp.android.eptapi.card.CpuCardDriver;
import com.landicorp.android.eptapi.card.InsertDriver;
import com.landicorp.android.eptapi.card.RFDriver;
import com.landicorp.android.eptapi.emv.EmvRequestExecutor;
import com.landicorp.android.eptapi.emv.data.EMVConfig;
import com.landicorp.android.eptapi.emv.process.data.CAPKey;
import com.landicorp.android.eptapi.emv.process.data.CVMData;
import com.landicorp.android.eptapi.emv.process.data.CandidateAIDInfo;
import com.landicorp.android.eptapi.emv.process.data.ECCLog;
import com.landicorp.android.eptapi.emv.process.data.FinalSelectData;
import com.landicorp.android.eptapi.emv.process.data.GroupParameter;
import com.landicorp.android.eptapi.emv.process.data.ICCLog;
import com.landicorp.android.eptapi.emv.process.data.RecCert;
import com.landicorp.android.eptapi.emv.process.data.RecordData;
import com.landicorp.android.eptapi.emv.process.data.SMCAPKey;
import com.landicorp.android.eptapi.emv.process.data.TransactionData;
import com.landicorp.android.eptapi.emv.process.data.VerifyOfflinePinResult;
import com.landicorp.android.eptapi.exception.RequestException;
import com.landicorp.android.eptapi.listener.RemoteListener;
import com.landicorp.android.eptapi.log.Logger;
import com.landicorp.android.eptapi.service.MasterController;
import com.landicorp.android.eptapi.service.RequestCode;
import com.landicorp.android.eptapi.utils.BinaryData;
import com.landicorp.android.eptapi.utils.BooleanBuffer;
import com.landicorp.android.eptapi.utils.BytesBuffer;
import com.landicorp.android.eptapi.utils.BytesUtil;
import com.landicorp.android.eptapi.utils.Precondition;
import com.landicorp.android.eptapi.utils.StringUtil;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * EMV内核类。
 * <p/>
 * 负责EMV内核的配置（参数，认证中心公钥，证书，AID配置等）以及EMV内核的执行。
 */
public class EMVKernel {
	/**
	 * Shared by RemoteInvoker, which logs each request's code name and error code, and by
	 * EMVProcessListener, which logs each incoming event type.
	 */
	private static final Logger logger = Logger.getLogger(EMVKernel.class);

	/**
	 * 通用错误码：流程正常执行
	 */
	public static final int EMV_RESULT_NORMAL = 0;
	/**
	 * 通用错误码：内核忙，调用StartEMV函数时，发现内核已处于运行状态。
	 */
	public static final int EMV_RESULT_BUSY = 0xEE01;
	/**
	 * 通用错误码：没有可用应用
	 */
	public static final int EMV_RESULT_NOAPP = 0xEE02;
	/**
	 * 通用错误码：终端缺少发卡行公钥
	 */
	public static final int EMV_RESULT_NOPUBKEY = 0xEE03;
	/**
	 * 通用错误码：PIN密文数量达最大，过期
	 */
	public static final int EMV_RESULT_EXPIRY = 0xEE04;
	/**
	 * 通用错误码：IC卡不支持项
	 */
	public static final int EMV_RESULT_FLASHCARD = 0xEE06;
	/**
	 * 通用错误码：流程终止
	 */
	public static final int EMV_RESULT_STOP = 0xEE07;
	/**
	 * 通用错误码：IC卡复位失败
	 */
	public static final int EMV_RESULT_REPOWERICC = 0xEE08;
	/**
	 * 通用错误码：IC卡指令返回6983
	 */
	public static final int EMV_RESULT_REFUSESERVICE = 0xEE09;
	/**
	 * 通用错误码：IC卡指令返回6984
	 */
	public static final int EMV_RESULT_CARDLOCK = 0xEE0A;
	/**
	 * 通用错误码：应用被锁
	 */
	public static final int EMV_RESULT_APPLOCK = 0xEE0B;
	/**
	 * 通用错误码：电子现金超过额度
	 */
	public static final int EMV_RESULT_EXCEED_CTLMT = 0xEE0C;
	/**
	 * 通用错误码：接触APDU通信无应答超时
	 */
	public static final int EMV_RESULT_APDU_ERROR = 0xEE0D;
	/**
	 * 通用错误码：接触APDU通信SW状态字错误
	 */
	public static final int EMV_RESULT_APDU_STATUS_ERROR = 0xEE0E;
	/**
	 * 通用错误码：都是不接触磁条
	 */
	public static final int EMV_RESULT_ALL_FLASH_CARD = 0xEE0F;
	/**
	 * 配置信息：配置各种特性
	 */
	public static final int EMV_CONFIG_C0 = 0xC0;
	/**
	 * 配置信息：配置不同交易参数的作用域。
	 */
	public static final int EMV_CONFIG_C1 = 0xC1;
	/**
	 * 配置信息：EMV打印回调函数。
	 */
	public static final int EMV_CONFIG_C2 = 0xC2;
	/**
	 * 配置信息：EMV提取脱机PIN密文的动态库。
	 */
	public static final int EMV_CONFIG_C3 = 0xC3;
	/**
	 * 配置信息：定制特性。
	 */
	public static final int EMV_CONFIG_C4 = 0xC4;
	/**
	 * 配置信息：存储参数。
	 */
	public static final int EMV_CONFIG_C5 = 0xC5;
	/**
	 * 配置信息：流程配置。
	 */
	public static final int EMV_CONFIG_C6 = 0xC6;
	/**
	 * Kernel类型：通用内核ID。仅用于请求和回复消息
	 */
	public static final int EMV_KERNELID_UNIVERSAL = 0x00;
	/**
	 * Kernel类型：EMV标准接触式内核ID
	 */
	public static final int EMV_KERNELID_EMV = 0x00;
	/**
	 * Kernel类型：EMV标准非接触式内核ID
	 */
	public static final int EMV_KERNELID_EMVCTLess = 0x01;
	/**
	 * Kernel类型：MASTER内核ID
	 */
	public static final int EMV_KERNELID_MASTER = 0x02;
	/**
	 * Kernel类型：VISA内核ID
	 */
	public static final int EMV_KERNELID_VISA = 0x03;
	/**
	 * Kernel类型：AMEX内核ID
	 */
	public static final int EMV_KERNELID_AMEX = 0x04;
	/**
	 * Kernel类型：JCB内核ID
	 */
	public static final int EMV_KERNELID_JCB = 0x05;
	/**
	 * Kernel类型：DISCOVER内核ID
	 */
	public static final int EMV_KERNELID_DISCOVER = 0x06;
	/**
	 * Kernel类型：PBOC内核ID
	 */
	public static final int EMV_KERNELID_PBOC = 0x07;
	/**
	 * Kernel类型：PURE内核ID
	 */
	public static final int EMV_KERNELID_PURE = 0x0b;
	/**
	 * Kernel类型：俄罗斯内核ID
	 */
	public static final int EMV_KERNELID_MIR = 0x0c;

	/**
	 * Kernel类型：RUPAY内核ID
	 */
	public static final int EMV_KERNELID_RUPAY = 0x0D;
	/**
	 * Kernel类型：巴西内核ID
	 */
	public static final int EMV_KERNELID_PAGO = 0x0e;
	/**
	 * Kernel类型：澳门内核ID
	 */
	public static final int EMV_KERNELID_MB = 0x0F;
	/**
	 * Kernel类型：NSICC内核ID
	 */
	public static final int EMV_KERNELID_NSICC = 0xDA;
	/**
	 * Kernel类型：定制内核ID。
	 */
	public static final int EMV_KERNELID_DEFINE = 0xDE;
	/**
	 * 流程类型：EMV接触式流程
	 */
	public static final int EMV_FLOWTYPE_EMV = 0x01;
	/**
	 * 流程类型：电子现金流程
	 */
	public static final int EMV_FLOWTYPE_ECASH = 0x03;
	/**
	 * 流程类型：QPBOC流程
	 */
	public static final int EMV_FLOWTYPE_QPBOC = 0x11;
	/**
	 * 流程类型：PBOC非接触流程
	 */
	public static final int EMV_FLOWTYPE_PBOC_CTLESS = 0x12;
	/**
	 * 流程类型：electronic磁条模式流程
	 */
	public static final int EMV_FLOWTYPE_MSD = 0x13;
	/**
	 * 流程类型：electronic磁条模式遗留流程
	 */
	public static final int EMV_FLOWTYPE_MSD_LEGACY = 0x14;
	/**
	 * 流程类型：VISA非接流程（qVSDC）
	 */
	public static final int EMV_FLOWTYPE_QVSDC = 0x21;
	/**
	 * 流程类型：WAVE2流程
	 */
	public static final int EMV_FLOWTYPE_WAVE2 = 0x22;
	/**
	 * 流程类型：MASTER芯片流程
	 */
	public static final int EMV_FLOWTYPE_M_CHIP = 0x31;
	/**
	 * 流程类型：MASTER磁条流程
	 */
	public static final int EMV_FLOWTYPE_M_STRIPE = 0x32;
	/**
	 * 流程类型：JCB接触式EMV
	 */
	public static final int EMV_FLOWTYPE_J_EMV = 0x33;
	/**
	 * 流程类型：JCB磁条
	 */
	public static final int EMV_FLOWTYPE_J_MAG = 0x34;
	/**
	 * 流程类型：JCB接触式磁条遗留
	 */
	public static final int EMV_FLOWTYPE_J_LEGACY = 0x35;
	/**
	 * 流程类型：AMEX非接触式流程
	 */
	public static final int EMV_FLOWTYPE_A_XP2_MS = 0x41;
	/**
	 * 流程类型：AMEX接触式流程
	 */
	public static final int EMV_FLOWTYPE_A_XP2_EMV = 0x42;
	/**
	 * 流程类型：AMEX非接触流程
	 */
	public static final int EMV_FLOWTYPE_A_XPM_MS = 0x43;
	/**
	 * 流程类型：AMEX接触流程
	 */
	public static final int EMV_FLOWTYPE_A_XPM_EMV = 0x44;
	/**
	 * 流程类型：DISCOVER磁条流程
	 */
	public static final int EMV_FLOWTYPE_D_DPAS_MS = 0x51;
	/**
	 * 流程类型：DISCOVER芯片流程
	 */
	public static final int EMV_FLOWTYPE_D_DPAS_EMV = 0x52;
	/**
	 * 流程类型：DISCOVER ZIP流程
	 */
	public static final int EMV_FLOWTYPE_D_ZIP = 0x53;
	/**
	 * 流程类型：俄罗斯非接触遗留
	 */
	public static final int EMV_FLOWTYPE_R_LEGACY = 0x61;
	/**
	 * 流程类型：俄罗斯非接触非遗留
	 */
	public static final int EMV_FLOWTYPE_R_NONLEGACY = 0x62;
	/**
	 * 流程类型：PAGO流程
	 */
	public static final int EMV_FLOWTYPE_PAGO = 0x91;
	/**
	 * 业务类型：（缺省）货物与服务
	 */
	public static final int EMV_SERVETYPE_GOOD = 0x0;
	/**
	 * 业务类型：（缺省）货物与服务
	 */
	public static final int EMV_SERVETYPE_SERVICE = 0x0;
	/**
	 * 业务类型：取现
	 */
	public static final int EMV_SERVETYPE_CASH = 0x01;
	/**
	 * 业务类型：返现
	 */
	public static final int EMV_SERVETYPE_CASHBACK = 0x09;
	/**
	 * 业务类型：退货
	 */
	public static final int EMV_SERVETYPE_REFUND = 0x20;
	/**
	 * 持卡人验证方式：不验证
	 */
	public static final int EMV_CVMFLAG_NOCVM = 0x00;
	/**
	 * 持卡人验证方式：脱机PIN
	 */
	public static final int EMV_CVMFLAG_OFFLINEPIN = 0x01;
	/**
	 * 持卡人验证方式：联机PIN
	 */
	public static final int EMV_CVMFLAG_ONLINEPIN = 0x02;
	/**
	 * 持卡人验证方式： 签名
	 */
	public static final int EMV_CVMFLAG_SIGNATURE = 0x03;
	/**
	 * 持卡人验证方式： 联机PIN加签名
	 */
	public static final int EMV_CVMFLAG_OLPIN_SIGN = 0x04;
	/**
	 * Further CVM flag codes, 0x05 and 0x06, continuing the numbering after the online PIN plus
	 * signature flag.
	 */
	public static final int EMV_CVMFLAG_CDV = 0x05;
	public static final int EMV_CVMFLAG_CCV = 0x06;
	/**
	 * 持卡人验证方式： 证书
	 */
	public static final int EMV_CVMFLAG_CERTIFICATE = 0x11;
	/**
	 * 持卡人验证方式：电子现金联机PIN
	 */
	public static final int EMV_CVMFLAG_ECASHPIN = 0x21;
	/**
	 * 证书类型：身份证
	 */
	public static final int CERT_TYPE_IDENTITY_CARD = 0x00;
	/**
	 * 证书类型：军官证
	 */
	public static final int CERT_TYPE_MILITARY_CARD = 0x01;
	/**
	 * 证书类型：护照
	 */
	public static final int CERT_TYPE_PASSPORT = 0x02;
	/**
	 * 证书类型：入门许可证
	 */
	public static final int CERT_TYPE_ENTRY_PERMIT = 0x03;
	/**
	 * 证书类型：临时身份证
	 */
	public static final int CERT_TYPE_TEMPORARY_IDCARD = 0x04;
	/**
	 * 证书类型：其他证明
	 */
	public static final int CERT_TYPE_OTHERS = 0x05;
	/**
	 * TC ARQC 等行为
	 */
	public static final int EMV_ACTION_AAC = 0x00;
	/**
	 * Action codes continue from EMV_ACTION_AAC (0x00) as 0x01 and 0x02.
	 */
	public static final int EMV_ACTION_TC = 0x01;
	public static final int EMV_ACTION_ARQC = 0x02;
	//参数管理的操作标志：添加，删除，清除
	public static final int EMV_FLAG_ADD = 0x01;
	/**
	 * Used as an action value by the manage methods. getDOL also sends this value, 0x02, as the
	 * operation flag on the DOL request when it reads a list back.
	 */
	public static final int EMV_FLAG_DELETE = 0x02;

	/**
	 * The third management flag, passed as the action int like the other two.
	 */
	public static final int EMV_FLAG_CLEAR = 0x03;
	//DOL类型
	public static final int DOL_TYPE_DDOL = 0x01;
	/**
	 * Passed as the type int to setDOL and getDOL, alongside DOL_TYPE_DDOL.
	 */
	public static final int DOL_TYPE_TDOL = 0x02;
	public static final int DOL_TYPE_UDOL = 0x03;
	/**
	 * EMV设置TORN指令
	 */
	public static final int EMV_INS_SET_TORN = 0xa1;
	/**
	 * EMV删除TORN指令
	 */
	public static final int EMV_INS_DEL_TORN = 0xd1;
	/**
	 * EMV显示指令
	 */
	public static final int EMV_INS_DISPLAY = 0xa2;
	/**
	 * EMV查询脚本执行结果指令
	 */
	public static final int EMV_INS_TLVDATA = 0xa3;
	/**
	 * EMV关闭非接触指令
	 */
	public static final int EMV_INS_CLOSERF = 0xa4;

	/**
	 * EMV 获取TLV数据指令
	 */
	public static final int EMV_INS_DBLOG = 0xdb;

	/**
	 * EMV获取TORN指令
	 */
	public static final int EMV_INS_GET_TORN = 0xb1;
	/**
	 * EMV应用选择数据指令
	 */
	public static final int EMV_INS_APPSELECT_DATA = 0xc1;
	/**
	 * EMV设置失败流水指令
	 */
	public static final int EMV_INS_SET_FAIL_WATER = 0xa5;
	/**
	 * EMV删除失败流水指令
	 */
	public static final int EMV_INS_DEL_FAIL_WATER = 0xa6;

	/**
	 * 读卡成功
	 */
	public static final int EMV_MSGID_READCARD_OK = 0x17;
	/**
	 * 卡片操作失败,请再试卡
	 */
	public static final int EMV_MSGID_TRY_AGAIN = 0x21;
	/**
	 * 卡片已批准
	 */
	public static final int EMV_MSGID_APPROVED = 0x3;
	/**
	 * 卡片已批准，请签名
	 */
	public static final int EMV_MSGID_APPROVED_SIGN = 0x1a;
	/**
	 * 卡片被拒绝
	 */
	public static final int EMV_MSGID_DECLINED = 0x07;
	/**
	 * 错卡，请试另一卡
	 */
	public static final int EMV_MSGID_ERR_OTH_CARD = 0x1c;
	/**
	 * 请插入卡
	 */
	public static final int EMV_MSGID_INSERT_CARD = 0x1d;
	/**
	 * 请参阅手机
	 */
	public static final int EMV_MSGID_SEE_PHONE = 0x20;
	/**
	 * 授权中，请等候
	 */
	public static final int EMV_MSGID_AUTH_WAIT = 0x1b;
	/**
	 * 清除显示,使用时应检查显示
	 */
	public static final int EMV_MSGID_CLEAR_DISPLAY = 0x1e;
	/**
	 * 卡应用无效,请换卡
	 */
	public static final int EMV_MSGID_ICC_ACCOUNT = 0x1f;

	/**
	 * PCII检测
	 */
	public static final int EMV_MSGID_PCII = 0xf1;
	/**
	 * 不匹配PAN
	 */
	public static final int EMV_MSGID_UNMATCH_PAN = 0xf2;
	/**
	 * 读卡失败,请再试卡
	 */
	public static final int EMV_MSGID_READ_CARD_FAIL = 0xf3;
	/**
	 * 联机授权中脚本执行结果的数据外部认证失败
	 */
	public static final int EMV_MSGID_ONLINE_ODA_RESULT = 0xf4;

	/**
	 * 层1 - 超时
	 */
	public static final int EMV_L1_ERR_TIMEOUT = 0x01;
	/**
	 * 层1 - 传输错误
	 */
	public static final int EMV_L1_ERR_TRANSMISSION = 0x02;
	/**
	 * 层1 - 顺序错误
	 */
	public static final int EMV_L1_ERR_PROTOCOL = 0x03;
	/**
	 * 层2 - 丢失ICC数据
	 */
	public static final int EMV_L2_ERR_ICC_DATA_MISS = 0x01;
	/**
	 * 层2 - 证书认证失败
	 */
	public static final int EMV_L2_ERR_CAM_FAILED = 0x02;
	/**
	 * 层2 - ICC状态无效
	 */
	public static final int EMV_L2_ERR_ICC_STATUS = 0x03;
	/**
	 * 层2 - 解析报文失败
	 */
	public static final int EMV_L2_ERR_PARSING = 0x04;
	/**
	 * 层2 - 超过最大值
	 */
	public static final int EMV_L2_ERR_MAX_EXCEEDED = 0x05;
	/**
	 * 层2 - ICC数据错误
	 */
	public static final int EMV_L2_ERR_ICC_DATA = 0x06;
	/**
	 * 层2 - 磁条模式不支持
	 */
	public static final int EMV_L2_ERR_MAG_NOT_SUP = 0x07;
	/**
	 * 层2 - PPSE选择错误
	 */
	public static final int EMV_L2_ERR_NO_PPSE = 0x08;
	/**
	 * 层2 - PPSE报文错误
	 */
	public static final int EMV_L2_ERR_PPSE_FAULT = 0x09;
	/**
	 * 层2 - 获取候选AIDs失败
	 */
	public static final int EMV_L2_ERR_NO_CAND_AID = 0x0a;

	/**
	 * 层2 - 终端数据错误
	 */
	public static final int EMV_L2_ERR_TERM_DATA = 0x0f;
	/**
	 * 层3 - 超时
	 */
	public static final int EMV_L3_ERR_TIMEOUT = 0x01;
	/**
	 * 层3 - 流程终止
	 */
	public static final int EMV_L3_ERR_STOP = 0x02;
	/**
	 * 层3 - 交易金额错误
	 */
	public static final int EMV_L3_ERR_AMOOUNT = 0x03;

	/**
	 * 正常流程
	 */
	public static final int EMV_FLAG_NORMAL = 0x00;
	/**
	 * 收到联机命令,显示卡再次
	 */
	public static final int EMV_FLAG_SHOW_CARD_AGAIN = 0x01;
	/**
	 * 收到发卡方脚本的更新
	 */
	public static final int EMV_FLAG_ISS_SCRIPT_UPDATE = 0x02;
	/**
	 * 执行的CD-CVM
	 */
	public static final int EMV_FLAG_EXECUTE_CDCVM = 0x03;

	/**
	 * 信号 - 激活内核
	 */
	public final static int EMV_SIGNAL_ACT = 0x01;
	/**
	 * 信号 - 继续处理
	 */
	public final static int EMV_SIGNAL_NEXT = 0x02;
	/**
	 * 信号 - 非接触激活
	 */
	public final static int EMV_SIGNAL_ACT_GPO = 0x11;
	/**
	 * 信号 - 停止内核
	 */
	public final static int EMV_SIGNAL_STOP = 0xF0;

	/**
	 * 信号，销毁内核资源
	 */
	public static final int EMV_SIGNAL_CLEAN = 0xC0;

	/**
	 * 调试模式 -- 交易结束后调试
	 */
	public final static int DEBUG_MODE_AFTERTRANS = 0x01;
	/**
	 * 调试模式 -- 实时调试
	 */
	public final static int DEBUG_MODE_REALTIME = 0x02;
	/**
	 * 调试模式 -- 关闭调试
	 */
	public final static int DEBUG_MODE_CLOSE = 0x03;
	/**
	 * beeper选项 -- 打开beeper
	 */
	public static final int OPTION_ENABLE_BEEPER = 0x11;
	/**
	 * beeper选项 -- 离散beeper频率值
	 */
	public static final int OPTION_BEEPER_FREQUENCY = 0x12;

	/**
	 * Private request codes. RemoteInvoker.invoke writes one as the first int of every request
	 * Parcel, ahead of the arguments, and toCodeName maps it back to its name for the debug log.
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
	/**
	 * The only request code that invoke treats as failed when the reply is completely empty. Every
	 * other code counts an empty reply as ERROR_NONE.
	 */
	private static final int REQ_TRANSFER = 0x65;
	private static final int REQ_SETEMVOPTIMIZATION = 0x66;
	private static final int REQ_MANAGECAPUBKEY = 0x67;
	private static final int REQ_MANAGESMCAPUBKEY = 0x68;
	private static final int REQ_PREPROCESS = 0x69;
	private static final int REQ_MANAGEAIDEX = 0x6A;
	private static final int REQ_GETCHECKSUM = 0x6B;

	/**
	 * Request code used by setEMVOption, whose value is sent GBK-encoded rather than hex-decoded.
	 */
	private static final int REQ_SETEMVOPTION = 0x6C;

	/**
	 * clearCardDriver compares a result against ERROR_NONE. RemoteInvoker keeps its own constants
	 * with the same two values.
	 */
	private static final int ERROR_NONE = 0x00;
	private static final int ERROR_FAIL = 0x01;

	/**
	 * Card type codes written into request Parcels. The code is chosen from the runtime class of
	 * the card driver: InsertDriver, RFDriver, or anything else, including null.
	 */
	private static final int CARD_TYPE_INSERT = 0x00;
	private static final int CARD_TYPE_RF = 0x01;
	private static final int CARD_TYPE_UNKNOWN = 0x09;

	/**
	 * One kernel object per package name. Lookups and inserts are also wrapped in synchronized on
	 * this map, so the contains-then-put in getInstance is atomic and two threads asking for the
	 * same package receive the same instance.
	 */
	private static final Map<String, EMVKernel> EMV_KERNELS = new ConcurrentHashMap<String, EMVKernel>();

	/**
	 * Resolves to the package-name overload using the default application name that
	 * MasterController reports.
	 */
	public static EMVKernel getInstance() {
		return getInstance(MasterController.getInstance().getDefaultAppName());
	}

	/**
	 * The name must be non-empty. Holding the map lock across the check and the put means a new
	 * EMVKernel is built only once per package.
	 */
	public static EMVKernel getInstance(String packageName) {
		Precondition.checkNotEmpty(packageName);
		synchronized (EMV_KERNELS) {
			if (EMV_KERNELS.containsKey(packageName)) {
				return EMV_KERNELS.get(packageName);
			}
			EMVKernel emvKernel = new EMVKernel(packageName);
			EMV_KERNELS.put(packageName, emvKernel);
			return emvKernel;
		}
	}

	/**
	 * This removes the cached kernel, so the next getInstance for that package builds a new object
	 * with startMode reset to -1.
	 */
	private static void removeInstance(String packageName) {
		// Takes the same lock as getInstance, so a concurrent lookup sees either the old object
		// or, afterwards, creates a fresh one.
		synchronized (EMV_KERNELS) {
			if (EMV_KERNELS.containsKey(packageName)) {
				EMV_KERNELS.remove(packageName);
			}
		}
	}

	// 主控实例
	private MasterController mMCtl = MasterController.getInstance();
	/**
	 * The package every RemoteInvoker request is made for, and the key used when installing and
	 * uninstalling the process listener.
	 */
	private String packageName;
	/**
	 * Holds a request code describing how the kernel was started. It is -1 for a new instance and
	 * set to REQ_SIGNALINTLV by startEMV. It is overwritten by ints the kernel returns in the
	 * initEMV reply or in the transfer event. signalInTLV requires REQ_SIGNALINTLV, and
	 * signalInDriver writes 0 or 1 depending on whether it equals REQ_SIGNALIN.
	 */
	private int startMode = -1;
	/**
	 * Receiver of all transaction events. It is set by startEMV and cleared by release, and every
	 * event path checks it for null before calling it.
	 */
	private EMVEventHandler eventHandler;
	/**
	 * Listener created anew by each startEMV. It is kept after a transfer so that updateCallback
	 * can reinstall it, and is dropped by release.
	 */
	private EMVProcessListener processListener;
	/**
	 * Read by sendSignal when an activate signal is built, to choose the card type and device
	 * name. It is set by startEMV and signalInDriver, and cleared only by a clearCardDriver that
	 * returns ERROR_NONE.
	 */
	private CpuCardDriver<?> cardDriver;

	/**
	 * Reachable only through getInstance, which enforces the one-instance-per-package cache.
	 */
	private EMVKernel(String packageName) {
		this.packageName = packageName;
	}

	/**
	 * Initialises with no configuration block and debugging closed (DEBUG_MODE_CLOSE, 0x03).
	 */
	public int initEMV() {
		return initEMV(null, EMVKernel.DEBUG_MODE_CLOSE);
	}

	/**
	 * 内核初始化。
	 * <p/>
	 * 执行此方法后，内核已经加载。
	 *
	 * @param config    EMV配置对象
	 * @param debugMode 调试模式
	 * @return EMV执行结果
	 */
	public int initEMV(final EMVConfig config, final int debugMode) {
		// Request layout is the debug mode int, followed by the configuration bytes only when
		// config is non-null. Without a config the Parcel ends after the int.
		RemoteInvoker invoker = new RemoteInvoker(packageName) {
			@Override
			public void onRequest(Parcel data) {
				data.writeInt(debugMode);
				if (config != null) {
					data.writeByteArray(config.toBinary());
				}
			}

			@Override
			protected void onResponse(Parcel resp) {
				if (resp.dataAvail() > 0) {
					// The kernel may return the current start mode. startMode is left unchanged
					// when the reply has no payload.
					startMode = resp.readInt();
				}
			}
		};
		// Returns the kernel's error code, ERROR_NONE for an empty reply, or ERROR_FAIL when the
		// request throws RequestException.
		return invoker.invoke(REQ_INITIAL);
	}

	/**
	 * 开始EMV流程。
	 * <p/>
	 * 此方法的调用不会阻塞调用线程。 相关事件通过{@link EMVEventHandler}异步的通知调用者。
	 *
	 * @param tlvList    输入的TLV数据
	 * @param cardDriver 卡驱动
	 * @param eh         事件处理器
	 * @return 函数返回结果，0-成功，其它场景参考错误码
	 */
	public int startEMV(String tlvList, CpuCardDriver<?> cardDriver, EMVEventHandler eh) {
		// The handler is mandatory, but cardDriver may be null. In that case the activate signal
		// reports CARD_TYPE_UNKNOWN with an empty device name.
		Precondition.checkNotNull(eh);

		this.cardDriver = cardDriver;
		this.eventHandler = eh;
		// A fresh listener per start. Uninstalling by event id before installing removes any
		// listener still registered under the same id for this package from an earlier start or
		// transfer.
		this.processListener = new EMVProcessListener();

		mMCtl.uninstallListeners(packageName, processListener.getEventId());
		mMCtl.installListener(packageName, processListener);

		// The mode is set before the signal is sent, so later signalInTLV calls are accepted even
		// when this activate request fails.
		startMode = REQ_SIGNALINTLV;

		// A null or empty TLV string sends a null byte array. Otherwise the hex string is decoded
		// to bytes, two characters per byte.
		return sendSignal(REQ_SIGNALINTLV, EMV_SIGNAL_ACT, TextUtils.isEmpty(tlvList) ? null : BytesUtil.hexString2Bytes(tlvList));
	}

	/**
	 * Sends the stop signal on the TLV request without the startMode check that signalInTLV makes.
	 * No card fields are written because the action is not EMV_SIGNAL_ACT.
	 */
	public int stopEMV() {
		return sendSignal(REQ_SIGNALINTLV, EMV_SIGNAL_STOP, null);
	}

	/**
	 * 销毁EMV内核资源。
	 * <p/>
	 * 在EMV相关操作执行后调用。
	 */
	public void release() {
		// Clearing the handler first makes Runnables already posted by the listener find null and
		// drop their event. cardDriver and startMode are left as they are, and the instance stays
		// in the cache.
		this.eventHandler = null;

		if (processListener != null) {
			mMCtl.uninstallListeners(packageName, processListener.getEventId());
			processListener = null;
		}
	}

	/**
	 * AID参数管理
	 * <p/>
	 * AID参数用于在EMV流程中为交易选择合适的应用。
	 *
	 * @param action     操作类型
	 * @param kernelType 内核类型
	 * @param aid        AID值
	 * @param partSelect 部分选择标志
	 * @return 错误码
	 */
	public int manageAID(final int action, final int kernelType, final String aid, final int partSelect) {
		// Request layout is action, AID bytes (null when aid is null), partSelect, then
		// kernelType, which is not the order of the method parameters.
		RemoteInvoker invoker = new RemoteInvoker(packageName) {
			@Override
			public void onRequest(Parcel data) {
				data.writeInt(action);
				data.writeByteArray(aid == null ? null : BytesUtil.hexString2Bytes(aid));
				data.writeInt(partSelect);
				data.writeInt(kernelType);
			}
		};
		return invoker.invoke(REQ_MANAGEAID);
	}

	/**
	 * 证书管理
	 *
	 * @param action 操作类型
	 * @param cert   证书
	 * @return 错误码
	 */
	public int manageRecCert(final int action, final RecCert cert) {
		// Request layout is action then the certificate's binary form. A null cert is sent as a
		// null byte array.
		RemoteInvoker invoker = new RemoteInvoker(packageName) {
			@Override
			public void onRequest(Parcel data) {
				data.writeInt(action);
				data.writeByteArray(cert == null ? null : cert.toBinary());
			}
		};
		return invoker.invoke(REQ_MANAGERECCERT);
	}

	/**
	 * 设置DOL列表。
	 *
	 * @param type DOL类型
	 * @param dol  DOL列表
	 * @return 错误码
	 */
	public int setDOL(final int type, final String dol) {
		// Always writes EMV_FLAG_ADD as the operation flag after the type, followed by the
		// hex-decoded DOL or a null array.
		RemoteInvoker invoker = new RemoteInvoker(packageName) {
			@Override
			public void onRequest(Parcel data) {
				data.writeInt(type);
				data.writeInt(EMV_FLAG_ADD);
				data.writeByteArray(dol == null ? null : BytesUtil.hexString2Bytes(dol));
			}
		};
		return invoker.invoke(REQ_MANAGEDOL);
	}

	/**
	 * 获取DOL列表。
	 *
	 * @param type DOL类型
	 * @param dol  DOL输出参数
	 * @return 错误码
	 */
	public int getDOL(final int type, final BytesBuffer dol) {
		// The output buffer is required. It is written only when the reply carries bytes after the
		// error code.
		Precondition.checkNotNull(dol);
		RemoteInvoker invoker = new RemoteInvoker(packageName) {
			@Override
			public void onRequest(Parcel data) {
				data.writeInt(type);
				// No DOL bytes follow the flag. The list comes back in the reply instead.
				data.writeInt(EMV_FLAG_DELETE);
			}

			@Override
			public void onResponse(Parcel resp) {
				// When the reply holds only the error code, dol keeps whatever it held before the
				// call.
				if (resp.dataAvail() > 0) {
					if (dol != null) {
						dol.setData(resp.createByteArray());
					}
				}
			}
		};

		return invoker.invoke(REQ_MANAGEDOL);
	}

	/**
	 * 设置CA公钥管理。
	 *
	 * @param cakey 待导入的公钥
	 * @return 错误码
	 */
	public int setCAPubKey(final CAPKey cakey) {
		// Only the key's binary form is sent, with no action int. A null key is written as a null
		// byte array.
		RemoteInvoker invoker = new RemoteInvoker(packageName) {
			@Override
			public void onRequest(Parcel data) {
				data.writeByteArray(cakey == null ? null : cakey.toBinary());
			}
		};
		return invoker.invoke(REQ_SETCAPUBKEY);
	}

	/**
	 * 设置SM证书管理。
	 *
	 * @param smCapKey 待导入的公钥
	 * @return 错误码
	 */
	public int setCAPubKeySM(final SMCAPKey smCapKey) {
		// Same layout as setCAPubKey, under its own request code.
		RemoteInvoker invoker = new RemoteInvoker(packageName) {
			@Override
			public void onRequest(Parcel data) {
				data.writeByteArray(smCapKey == null ? null : smCapKey.toBinary());
			}
		};
		return invoker.invoke(REQ_SETCAPUBKEY_SM);
	}

	/**
	 * 更新证书索引表。
	 *
	 * @param rid       RID
	 * @param indexList 证书索引列表
	 * @return 错误码
	 */
	public int updateCAIndexList(final String rid, final int[] indexList) {
		// The RID is hex-decoded. Each index is cast to a byte, so only its low 8 bits are sent:
		// 0x1A5 becomes 0xA5. A null list is written as a null byte array.
		RemoteInvoker invoker = new RemoteInvoker(packageName) {
			@Override
			public void onRequest(Parcel data) {
				data.writeByteArray(BytesUtil.hexString2Bytes(rid));
				if (indexList != null) {
					byte[] indexes = new byte[indexList.length];
					for (int i = 0; i < indexList.length; i++) {
						indexes[i] = (byte) indexList[i];
					}
					data.writeByteArray(indexes);
				} else {
					data.writeByteArray(null);
				}
			}
		};
		return invoker.invoke(REQ_UPDATECAINDEXLIST);
	}

	/**
	 * 设置内核使用的卡驱动。
	 *
	 * @param cardDriver 卡驱动
	 * @return 错误码
	 */
	public int signalInDriver(final CpuCardDriver<?> cardDriver) {
		// The driver is stored before the request is made, so it stays set even if the kernel
		// returns an error.
		Precondition.checkNotNull(cardDriver);
		this.cardDriver = cardDriver;

		RemoteInvoker invoker = new RemoteInvoker(this.packageName) {
			@Override
			public void onRequest(Parcel data) {
				// Unlike sendSignal, an unrecognised driver type here sends the device name
				// "USERCARD" rather than an empty string.
				int cardType = CARD_TYPE_INSERT;
				String deviceName = null;
				if (cardDriver instanceof InsertDriver) {
					cardType = CARD_TYPE_INSERT;
					deviceName = ((InsertDriver) cardDriver).getDeviceName();
				} else if (cardDriver instanceof RFDriver) {
					cardType = CARD_TYPE_RF;
					deviceName = ((RFDriver) cardDriver).getDeviceName();
				} else {
					cardType = CARD_TYPE_UNKNOWN;
					deviceName = "USERCARD";
				}
				data.writeInt(cardType);
				// The device name is encoded as GBK bytes.
				data.writeByteArray(StringUtil.getGBK(deviceName));
				// 当前启动模式为REQ_SIGNALIN时写0，否则写1
				data.writeInt(startMode == REQ_SIGNALIN ? 0 : 1);
			}
		};
		return invoker.invoke(REQ_SETCARDDRIVER);
	}

	/**
	 * 非流程控制中，传递后续信号时，使用此方法。
	 *
	 * @param tlvList TLV List
	 * @return 错误码
	 */
	public int signalInNext(String tlvList) {
		// Sends EMV_SIGNAL_NEXT and, through signalInTLV, throws IllegalStateException unless
		// startMode is REQ_SIGNALINTLV.
		return signalInTLV(EMV_SIGNAL_NEXT, tlvList);
	}

	/**
	 * Public entry for any signal value on the TLV request. Only EMV_SIGNAL_ACT makes sendSignal
	 * add card fields.
	 */
	public int signalInTLV(int signal, String tlvList) {
		// startMode starts at -1, so this throws until startEMV sets TLV mode, or until the kernel
		// reports that mode through initEMV or onTransferEMV.
		if (startMode != REQ_SIGNALINTLV) {
			throw new IllegalStateException("doesn't match the start mode!");
		}
		// Only null becomes a null array here. An empty string is passed on to hexString2Bytes,
		// unlike startEMV, which maps empty to null.
		return sendSignal(REQ_SIGNALINTLV, signal, tlvList == null ? null : BytesUtil.hexString2Bytes(tlvList));
	}

	/**
	 * The request carries nothing but its code. Since invoke reports an empty reply as ERROR_NONE,
	 * the local driver is also forgotten when the kernel sends no reply data.
	 */
	public int clearCardDriver() {
		RemoteInvoker invoker = new RemoteInvoker(this.packageName) {
		};
		int ret = invoker.invoke(REQ_CLEARCARDDRIVER);
		if (ret == ERROR_NONE) {
			cardDriver = null;
		}
		return ret;
	}

	/**
	 * 设置TLV参数。
	 * <p/>
	 * 非流程控制中，使用此方法设置的TLV参数是临时生效的。（不写FLASH）
	 *
	 * @param type  类型
	 * @param tag   tag
	 * @param value tag value
	 * @return 错误码
	 */
	public int setTLV(final int type, final String tag, final String value) {
		// The tag must be non-empty and value may be null. Request layout is type, tag bytes, then
		// value bytes, both hex-decoded.
		Precondition.checkNotEmpty(tag);
		RemoteInvoker invoker = new RemoteInvoker(this.packageName) {
			@Override
			public void onRequest(Parcel request) {
				request.writeInt(type);
				request.writeByteArray(tag == null ? null : BytesUtil.hexString2Bytes(tag));
				request.writeByteArray(value == null ? null : BytesUtil.hexString2Bytes(value));
			}
		};
		return invoker.invoke(REQ_SETTLV);
	}

	/**
	 * 设置TLV列表参数。
	 * <p/>
	 * 非流程控制中，使用此方法设置的TLV参数是临时生效的。（不写FLASH）
	 *
	 * @param type    类型
	 * @param tlvList TLV列表
	 * @return 错误码
	 */
	public int setTLVList(final int type, final String tlvList) {
		// The list must be non-null and is sent hex-decoded after the type.
		Precondition.checkNotNull(tlvList);
		RemoteInvoker invoker = new RemoteInvoker(this.packageName) {
			@Override
			public void onRequest(Parcel data) {
				data.writeInt(type);
				data.writeByteArray(tlvList == null ? null : BytesUtil.hexString2Bytes(tlvList));
			}
		};
		return invoker.invoke(REQ_SETTLVLIST);
	}

	/**
	 * 获取TLV参数
	 *
	 * @param tag   tag
	 * @param value tag value 输出参数
	 * @return 错误码
	 */
	public int getTLV(final String tag, final BytesBuffer value) {
		// Both tag and the output buffer are required. Only the hex-decoded tag is sent.
		Precondition.checkNotNull(tag);
		Precondition.checkNotNull(value);
		RemoteInvoker invoker = new RemoteInvoker(packageName) {
			@Override
			public void onRequest(Parcel data) {
				data.writeByteArray(tag == null ? null : BytesUtil.hexString2Bytes(tag));
			}

			@Override
			public void onResponse(Parcel resp) {
				// Runs only when the reply has data after the error code, so value is untouched
				// when the kernel returns just an error.
				if (value != null) {
					value.setData(resp.createByteArray());
				}
			}
		};
		return invoker.invoke(REQ_GETTLV);
	}

	/**
	 * EMV获取余额指令。
	 *
	 * @param balance 余额输出参数
	 * @return 错误码
	 */
	public int getBalance(final BytesBuffer balance) {
		// No request arguments. The balance bytes from the reply replace the buffer's contents.
		Precondition.checkNotNull(balance);
		RemoteInvoker invoker = new RemoteInvoker(this.packageName) {
			@Override
			public void onResponse(Parcel resp) {
				if (balance != null) {
					balance.setData(resp.createByteArray());
				}
			}
		};
		return invoker.invoke(REQ_GETBALANCE);
	}

	/**
	 * 获取数据APDU指令
	 *
	 * @param p1   P1
	 * @param p2   P2
	 * @param data 输出数据
	 * @return 错误码
	 */
	public int getDataAPDU(final int p1, final int p2, final BytesBuffer data) {
		// p1 and p2 are sent as ints, and the reply bytes replace the contents of data.
		Precondition.checkNotNull(data);
		RemoteInvoker invoker = new RemoteInvoker(this.packageName) {
			@Override
			public void onRequest(Parcel request) {
				request.writeInt(p1);
				request.writeInt(p2);
			}

			@Override
			public void onResponse(Parcel resp) {
				if (data != null) {
					data.setData(resp.createByteArray());
				}
			}
		};
		return invoker.invoke(REQ_GETDATAAPDU);
	}

	/**
	 * 获取PBOC交易日志
	 *
	 * @param aid        AID
	 * @param iccLogList 日志输出列表
	 * @return 错误码
	 */
	public int getICCLog(final String aid, final List<ICCLog> iccLogList) {
		// The reply is decoded by EmvRequestExecutor.getList into ICCLog objects added to the
		// caller's list. With no reply data beyond the error code, the list is not touched.
		Precondition.checkNotNull(aid);
		Precondition.checkNotNull(iccLogList);
		RemoteInvoker invoker = new RemoteInvoker(this.packageName) {
			@Override
			public void onRequest(Parcel request) {
				request.writeByteArray(aid == null ? null : BytesUtil.hexString2Bytes(aid));
			}

			@Override
			public void onResponse(Parcel resp) {
				if (iccLogList != null) {
					EmvRequestExecutor.getList(resp, ICCLog.class, iccLogList);
				}
			}
		};
		return invoker.invoke(REQ_GETICCLOG);
	}

	/**
	 * 获取ECC交易日志
	 *
	 * @param aid        AID
	 * @param eccLogList 日志输出列表
	 * @return 错误码
	 */
	public int getECCLog(final String aid, final List<ECCLog> eccLogList) {
		// Same flow as getICCLog, decoding ECCLog entries instead.
		Precondition.checkNotNull(aid);
		Precondition.checkNotNull(eccLogList);
		RemoteInvoker invoker = new RemoteInvoker(this.packageName) {
			@Override
			public void onRequest(Parcel request) {
				request.writeByteArray(aid == null ? null : BytesUtil.hexString2Bytes(aid));
			}

			@Override
			public void onResponse(Parcel resp) {
				if (eccLogList != null) {
					EmvRequestExecutor.getList(resp, ECCLog.class, eccLogList);
				}
			}
		};
		return invoker.invoke(REQ_GETECCLOG);
	}

	/**
	 * 获取内核版本号。
	 *
	 * @param version 版本号
	 * @return 错误码
	 */
	public int getKernelVersion(final StringBuilder version) {
		// The builder is emptied and refilled from the GBK-decoded reply bytes. Nothing happens to
		// it when the reply carries only the error code.
		Precondition.checkNotNull(version);
		RemoteInvoker invoker = new RemoteInvoker(this.packageName) {
			@Override
			protected void onResponse(Parcel resp) {
				if (version != null) {
					byte[] gbkVersion = resp.createByteArray();
					version.setLength(0);
					version.append(StringUtil.fromGBK(gbkVersion));
				}
			}
		};
		return invoker.invoke(REQ_KERNELVERSION);
	}

	/**
	 * The kernel's result code is discarded, so a failed switch is not reported to the caller.
	 */
	public void switchDebug(final int debugMode) {
		RemoteInvoker invoker = new RemoteInvoker(this.packageName) {
			@Override
			public void onRequest(Parcel data) {
				data.writeInt(debugMode);
			}
		};
		invoker.invoke(REQ_SWITCHDEBUG);
	}

	/**
	 * 将EMV内核转交给指定应用
	 *
	 * @param appName 目标应用包名
	 * @return 错误码
	 */
	public int transferEMV(final String appName) throws PackageManager.NameNotFoundException {
		// The target must be non-empty and installed according to isApplicationExist, checked
		// before any request is sent. Otherwise NameNotFoundException is thrown.
		Precondition.checkNotEmpty(appName);
		if (!isApplicationExist(appName)) {
			throw new PackageManager.NameNotFoundException("Not found application:" + appName);
		}
		RemoteInvoker invoker = new RemoteInvoker(this.packageName) {
			@Override
			public void onRequest(Parcel data) {
				data.writeByteArray(StringUtil.getGBK(appName));
			}
		};
		int result = invoker.invoke(REQ_TRANSFER);

		// After a successful transfer this package stops receiving kernel events. The listener
		// object is kept so updateCallback can install it again.
		if (result == 0 && processListener != null) {
			mMCtl.uninstallListeners(packageName, processListener.getEventId());
		}

		return result;
	}

	/**
	 * Reinstalls the listener from the last startEMV. It does nothing after release, which nulls
	 * the listener.
	 */
	public void updateCallback() {
		if (processListener != null) {
			mMCtl.installListener(packageName, processListener);
		}
	}

	/**
	 * 设置EMV优化。
	 *
	 * @param optimization true 打开优化，false 关闭优化
	 * @param isSupported  true 支持优化，false 不支持
	 */
	public void setEMVOptimization(final boolean optimization, final BooleanBuffer isSupported) {
		// The kernel's result code is discarded.
		new RemoteInvoker(this.packageName) {
			@Override
			public void onRequest(Parcel data) {
				data.writeInt(optimization ? 1 : 0);
			}

			@Override
			public void onResponse(Parcel resp) {
				// isSupported becomes true only when the reply carries an int equal to 1 after the
				// error code. When the reply holds just the error code, onResponse is not called
				// and the buffer keeps its value.
				if (isSupported != null) {
					if (resp.dataAvail() == 0) {
						isSupported.setData(false);
					} else {
						isSupported.setData(resp.readInt() == 1);
					}
				}
			}
		}.invoke(REQ_SETEMVOPTIMIZATION);
	}

	/**
	 * 认证中心公钥管理。
	 *
	 * @param action 操作类型。
	 *               <p/>
	 *               取值如下：
	 *               <li>EMV_FLAG_ADD 添加。
	 *               <li>EMV_FLAG_DELETE删除。
	 *               <li>EMV_FLAG_CLEAR清除。
	 * @param capKey 公钥数据。
	 * @return 错误码
	 */
	public int manageCAPubKey(final int action, final CAPKey capKey) {
		// Request layout is action then the key's binary form, or a null array when capKey is
		// null.
		RemoteInvoker invoker = new RemoteInvoker(this.packageName) {
			@Override
			protected void onRequest(Parcel data) {
				data.writeInt(action);
				data.writeByteArray(capKey == null ? null : capKey.toBinary());
			}
		};
		return invoker.invoke(REQ_MANAGECAPUBKEY);
	}

	/**
	 * SM认证中心公钥管理。
	 *
	 * @param action         操作类型。
	 * @param smCapKey       公钥结构
	 * @param groupParameter 组参数，可为null
	 * @return 错误码
	 */
	public int manageSMCAPubKey(final int action, final SMCAPKey smCapKey, final GroupParameter groupParameter) {
		// The group parameter is appended only when non-null, so without it the Parcel ends after
		// the key bytes.
		RemoteInvoker invoker = new RemoteInvoker(this.packageName) {
			@Override
			protected void onRequest(Parcel data) {
				data.writeInt(action);
				data.writeByteArray(smCapKey == null ? null : smCapKey.toBinary());
				if (groupParameter != null) {
					groupParameter.writeToParcel(data);
				}
			}
		};
		return invoker.invoke(REQ_MANAGESMCAPUBKEY);
	}

	/**
	 * 交易预处理
	 *
	 * @param tlvList        由tlv组成的输入数据
	 * @param output         返回的结果数据
	 * @return 错误码
	 */
	public int preProcess(final String tlvList, final BytesBuffer output) {
		// tlvList and output may both be null. The hex-decoded input is sent, and the reply bytes
		// replace output's contents.
		RemoteInvoker invoker = new RemoteInvoker(this.packageName) {
			@Override
			protected void onRequest(Parcel data) {
				data.writeByteArray(tlvList == null ? null : BytesUtil.hexString2Bytes(tlvList));
			}

			@Override
			public void onResponse(Parcel resp) {
				if (output != null) {
					output.setData(resp.createByteArray());
				}
			}
		};
		return invoker.invoke(REQ_PREPROCESS);
	}

	/**
	 * 添加AID的扩展参数
	 *
	 * @param action     操作类型
	 * @param aid        AID
	 * @param kernelId   内核ID
	 * @param defineData TLV数据
	 * @return 错误码
	 */
	public int manageAIDEx(final int action, final String aid, final String kernelId, final String defineData) {
		// All three strings are hex-decoded, kernelId included, and each null string is written as
		// a null byte array.
		RemoteInvoker invoker = new RemoteInvoker(this.packageName) {
			@Override
			protected void onRequest(Parcel data) {
				data.writeInt(action);
				data.writeByteArray(aid == null ? null : BytesUtil.hexString2Bytes(aid));
				data.writeByteArray(kernelId == null ? null : BytesUtil.hexString2Bytes(kernelId));
				data.writeByteArray(defineData == null ? null : BytesUtil.hexString2Bytes(defineData));
			}
		};
		return invoker.invoke(REQ_MANAGEAIDEX);
	}

	/**
	 * 获取终端写入CAPK和AID参数的CRC
	 *
	 * @param type     类型
	 * @param checkSum 校验值输出参数
	 * @return 错误码
	 */
	public int getCheckSum(final int type, final StringBuilder checkSum) {
		// Unlike the other getters, the reply payload is read as a String rather than a byte
		// array. The builder is emptied before the string is appended.
		RemoteInvoker invoker = new RemoteInvoker(this.packageName) {
			@Override
			protected void onRequest(Parcel data) {
				data.writeInt(type);
			}

			@Override
			public void onResponse(Parcel resp) {
				if (checkSum != null) {
					checkSum.setLength(0);
					checkSum.append(resp.readString());
				}
			}
		};
		return invoker.invoke(REQ_GETCHECKSUM);
	}

	/**
	 * 设置EMV选项。
	 *
	 * @param key   选项键
	 * @param value 选项值
	 * @return 错误码
	 */
	public int setEMVOption(final int key, final String value) {
		// The value is sent as GBK-encoded text, not hex-decoded like the TLV setters.
		RemoteInvoker invoker = new RemoteInvoker(this.packageName) {
			@Override
			protected void onRequest(Parcel data) {
				data.writeInt(key);
				data.writeByteArray(value == null ? null : StringUtil.getGBK(value));
			}
		};
		return invoker.invoke(REQ_SETEMVOPTION);
	}

	/**
	 * Request layout is the action int, then, for EMV_SIGNAL_ACT only, the card type and GBK
	 * device name, then param (possibly null). For example, EMV_SIGNAL_STOP (0xF0) writes 0xF0
	 * followed by a null array. EMV_SIGNAL_ACT_GPO (0x11) likewise carries no card fields.
	 */
	private int sendSignal(int requestCode, final int action, final byte[] param) {
		RemoteInvoker executor = new RemoteInvoker(packageName) {
			@Override
			public void onRequest(Parcel data) {
				data.writeInt(action);
				if (action == EMV_SIGNAL_ACT) {
					int cardType = CARD_TYPE_INSERT;
					String deviceName = "USERCARD";
					// cardDriver is read when the request is built. A driver changed by
					// signalInDriver or clearCardDriver beforehand is the one reported.
					if (cardDriver instanceof InsertDriver) {
						cardType = CARD_TYPE_INSERT;
						deviceName = ((InsertDriver) cardDriver).getDeviceName();
					} else if (cardDriver instanceof RFDriver) {
						cardType = CARD_TYPE_RF;
						deviceName = ((RFDriver) cardDriver).getDeviceName();
					} else {
						cardType = CARD_TYPE_UNKNOWN;
						deviceName = "";
					}

					data.writeInt(cardType);
					data.writeByteArray(StringUtil.getGBK(deviceName));
				}
				data.writeByteArray(param);
			}
		};
		return executor.invoke(requestCode);
	}

	/**
	 * Sends the handler's offline PIN outcome back to the kernel, and ignores the returned error
	 * code. It is called only from the listener's offline PIN event.
	 */
	private void setVerifyOfflinePinResult(final VerifyOfflinePinResult result) {
		Precondition.checkNotNull(result);
		RemoteInvoker invoker = new RemoteInvoker(this.packageName) {
			@Override
			public void onRequest(Parcel data) {
				if (result != null) {
					result.writeToParcel(data);
				}
			}
		};
		invoker.invoke(REQ_SETVERIFYOFFLINEPINRESULT);
	}

	/**
	 * Returns false when there is no master control context, when the name is empty, or when the
	 * package manager does not know it. GET_UNINSTALLED_PACKAGES also matches packages uninstalled
	 * with their data kept.
	 */
	private boolean isApplicationExist(String packageName) {
		Context context = MasterController.getInstance().getMasterControlContext();
		if (context == null) {
			return false;
		}
		if (TextUtils.isEmpty(packageName)) {
			return false;
		}
		try {
			PackageManager pm = context.getPackageManager();
			ApplicationInfo appInfo = pm.getApplicationInfo(packageName, PackageManager.GET_UNINSTALLED_PACKAGES);
			return packageName.equals(appInfo.packageName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * A one-shot request template. Subclasses override onRequest to write arguments and onResponse
	 * to read results, while the final invoke owns the Parcels and the error-code handling.
	 */
	private static abstract class RemoteInvoker {

		/**
		 * Same values as the outer ERROR_NONE and ERROR_FAIL.
		 */
		static final int ERROR_NONE = 0x00;
		static final int ERROR_FAIL = 0x01;

		private String packageName;

		public RemoteInvoker(String packageName) {
			this.packageName = packageName;
		}

		protected void onRequest(Parcel data) {

		}

		protected void onResponse(Parcel resp) {

		}

		/**
		 * For example, a reply of int 0xEE02 alone returns EMV_RESULT_NOAPP without calling
		 * onResponse. A reply of int 0 followed by a byte array returns 0 after onResponse reads
		 * the array. A RequestException yields ERROR_FAIL. Both Parcels are recycled in finally,
		 * even when onRequest or onResponse throws.
		 */
		public final int invoke(int code) {
			int ret = ERROR_FAIL;
			Parcel data = Parcel.obtain();
			Parcel reply = Parcel.obtain();
			try {
				// The request code must be the first int, before anything onRequest writes.
				data.writeInt(code);
				onRequest(data);

				// EMV命令ID
				MasterController.getInstance().request(packageName, RequestCode.EMVL2_PROCESS_DO_INTERFACE, data, reply);
				if (reply.dataAvail() != 0) {
					int errorCode = reply.readInt();
					logger.debug("# execute[" + toCodeName(code) + "] | errorCode = " + errorCode);
					if (reply.dataAvail() > 0) {
						onResponse(reply);
					}
					ret = errorCode;
				} else {
					// 无回复数据时，仅转移请求视为失败
					ret = (code == REQ_TRANSFER) ? ERROR_FAIL : ERROR_NONE;
				}
			} catch (RequestException e) {
				ret = ERROR_FAIL;
				e.printStackTrace();
			} finally {
				reply.recycle();
				data.recycle();
			}
			return ret;
		}

		/**
		 * Codes with no named constant are logged in decimal.
		 */
		private static String toCodeName(int code) {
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
				case REQ_CLEARCARDDRIVER:
					return "REQ_CLEARCARDDRIVER";
				case REQ_SWITCHDEBUG:
					return "REQ_SWITCHDEBUG";
				case REQ_TRANSFER:
					return "REQ_TRANSFER";
				case REQ_SETEMVOPTIMIZATION:
					return "REQ_SETEMVOPTIMIZATION";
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

	/**
	 * An inner class, so event handling reads eventHandler and writes startMode of the owning
	 * kernel. startEMV installs it under event id 0x602, and transferEMV and release uninstall it.
	 */
	private class EMVProcessListener extends RemoteListener {

		public EMVProcessListener() {
			setRunOnIPCThread();
		}

		@Override
		public int getEventId() {
			// EMV流程事件ID
			return 0x602;
		}

		@Override
		protected void onListened(Parcel data) {
			// Every event Parcel starts with the type int, and the layout of the rest depends on
			// that type. An unknown type, such as 0x0007, is logged as an error and the rest of
			// the Parcel is ignored.
			int eventType = data.readInt();

			logger.debug("## [EMVKernel] event  ->  " + getEventDescription(eventType) + " ##");

			switch (eventType) {
				case EVENT_WAIT_CARD:
					onWaitCard(data);
					break;
				case EVENT_APP_SELECTION:
					onAppSelection(data);
					break;
				case EVENT_FINAL_SELECT:
					onFinalSelect(data);
					break;
				case EVENT_READ_RECORD:
					onReadRecord(data);
					break;
				case EVENT_CARD_HOLDER_VERIFY:
					onCardHolderVerify(data);
					break;
				case EVENT_ONLINE_PROCESS:
					onOnlineProcess(data);
					break;
				case EVENT_END_PROCESS:
					onEndProcess(data);
					break;
				case EVENT_SEND_OUT:
					onSendOut(data);
					break;
				case EVENT_OBTAIN:
					onObtain(data);
					break;
				case EVENT_VERIFY_OFFLINE_PIN:
					onVerifyOfflinePin(data);
					break;
				case EVENT_TRANSFER_EMV:
					onTransferEMV(data);
					break;
				default:
					logger.error("unknown EMV event!");
			}
		}

		private String getEventDescription(int eventType) {
			switch (eventType) {
				case EVENT_WAIT_CARD:
					return "EVENT_WAIT_CARD";
				case EVENT_APP_SELECTION:
					return "EVENT_APP_SELECTION";
				case EVENT_FINAL_SELECT:
					return "EVENT_FINAL_SELECT";
				case EVENT_READ_RECORD:
					return "EVENT_READ_RECORD";
				case EVENT_CARD_HOLDER_VERIFY:
					return "EVENT_CARD_HOLDER_VERIFY";
				case EVENT_ONLINE_PROCESS:
					return "EVENT_ONLINE_PROCESS";
				case EVENT_END_PROCESS:
					return "EVENT_END_PROCESS";
				case EVENT_SEND_OUT:
					return "EVENT_SEND_OUT";
				case EVENT_OBTAIN:
					return "EVENT_OBTAIN";
				case EVENT_VERIFY_OFFLINE_PIN:
					return "EVENT_VERIFY_OFFLINE_PIN";
				case EVENT_TRANSFER_EMV:
					return "EVENT_TRANSFER_EMV";
				default:
					return Integer.toHexString(eventType);
			}
		}

		/**
		 * The flag is read from the Parcel before posting, so the Runnable captures only the
		 * decoded value and not the Parcel.
		 */
		private void onWaitCard(Parcel data) {
			final int flag = data.readInt();

			runOnUIThread(new Runnable() {

				@Override
				public void run() {
					// The handler is read when the Runnable runs, so a release() between posting
					// and running drops the event.
					if (eventHandler != null) {
						eventHandler.onWaitCard(flag);
					}
				}
			});
		}

		private void onAppSelection(Parcel data) {
			// Fields are read in order: reselect flag (any non-zero int is true), candidate AID
			// list, then the selected AID bytes.
			final boolean reselect = data.readInt() != 0;

			final List<CandidateAIDInfo> candList = EmvRequestExecutor.getList(data, CandidateAIDInfo.class);
			final byte[] selectedAid = data.createByteArray();

			runOnUIThread(new Runnable() {

				@Override
				public void run() {
					if (eventHandler != null) {
						eventHandler.onAppSelection(reselect, candList, selectedAid);
					}
				}
			});
		}

		private void onFinalSelect(Parcel data) {
			// load returns null for an empty payload, so the handler can receive a null
			// FinalSelectData.
			final FinalSelectData finalData = load(data, new FinalSelectData());

			runOnUIThread(new Runnable() {
				@Override
				public void run() {
					if (eventHandler != null) {
						eventHandler.onFinalSelect(finalData);
					}
				}
			});
		}

		private void onReadRecord(Parcel data) {
			// As with the other loaded events, an empty record payload reaches the handler as
			// null.
			final RecordData recordData = load(data, new RecordData());

			runOnUIThread(new Runnable() {

				@Override
				public void run() {
					if (eventHandler != null) {
						eventHandler.onReadRecord(recordData);
					}
				}
			});
		}

		private void onCardHolderVerify(Parcel data) {
			final CVMData cvmData = load(data, new CVMData());

			runOnUIThread(new Runnable() {

				@Override
				public void run() {
					if (eventHandler != null) {
						eventHandler.onCardHolderVerify(cvmData);
					}
				}
			});
		}

		private void onOnlineProcess(Parcel data) {
			final TransactionData transactionData = load(data, new TransactionData());

			runOnUIThread(new Runnable() {

				@Override
				public void run() {
					if (eventHandler != null) {
						eventHandler.onOnlineProcess(transactionData);
					}
				}
			});
		}

		private void onEndProcess(Parcel data) {
			// The result int comes before the transaction data, and must be read first.
			final int result = data.readInt();
			final TransactionData transactionData = load(data, new TransactionData());

			runOnUIThread(new Runnable() {
				@Override
				public void run() {
					if (eventHandler != null) {
						eventHandler.onEndProcess(result, transactionData);
					}
				}
			});
		}

		private void onSendOut(Parcel data) {
			// The ins code precedes the data bytes. The bytes are passed on exactly as
			// createByteArray returns them, including null.
			final int ins = data.readInt();
			final byte[] outData = data.createByteArray();

			runOnUIThread(new Runnable() {
				@Override
				public void run() {
					if (eventHandler != null) {
						eventHandler.onSendOut(ins, outData);
					}
				}
			});
		}

		private void onObtain(Parcel data) {
			// Same layout as the send-out event, delivered to onObtain.
			final int ins = data.readInt();
			final byte[] inData = data.createByteArray();

			runOnUIThread(new Runnable() {

				@Override
				public void run() {
					if (eventHandler != null) {
						eventHandler.onObtain(ins, inData);
					}
				}
			});
		}

		/**
		 * Unlike the other events, this one calls the handler directly inside onListened rather
		 * than through runOnUIThread, and sends the handler's return value straight back to the
		 * kernel.
		 */
		private void onVerifyOfflinePin(Parcel data) {
			int flag = data.readInt();
			byte[] random = data.createByteArray();
			// The Parcel holds the flag, random bytes, then the key's binary form, in that order.
			CAPKey key = load(data, new CAPKey());

			logger.debug("## onVerifyOfflinePin | flag: " + flag + ", random: " + (random == null ? "null" : BytesUtil.bytes2HexString(random)));

			// Read once: release() may clear the field meanwhile.
			EMVEventHandler eventHandler = EMVKernel.this.eventHandler;
			if (eventHandler != null) {
				logger.debug("# begin verify offline PIN #");

				// An empty or missing random is passed as null. The handler must return a non-null
				// result, since getResult is called on it at once.
				VerifyOfflinePinResult result = eventHandler.onVerifyOfflinePin(flag, random == null || random.length == 0 ? null : random, key);
				logger.debug("# end verify offline PIN, result: " + result.getResult() + ", sw12: " + result.getSw1Sw2());

				// Only the low byte of the result is compared. For example, 0x1E6 gives apduRet
				// 0xE6, and the result is rewritten to 0 before it is sent back.
				int apduRet = result.getResult() & 0xff;
				if (apduRet == 0xe6 || apduRet == 0xe7) {
					result.setResult(0);
				}

				// With no handler registered, nothing is sent back to the kernel for this event.
				setVerifyOfflinePinResult(result);
			}
		}

		private void onTransferEMV(Parcel data) {
			// The kernel may supply a new start mode here. It is written directly on the
			// listener's thread, so later signalInTLV and signalInDriver calls see it.
			if (data.dataAvail() > 0) {
				startMode = data.readInt();
				logger.debug("# onTransferEMV | startMode = " + startMode);
			}
		}

		@Override
		public void onCrash() {
			logger.error("MC service is down!!!");
		}

		/**
		 * Event type codes read as the first int of each event Parcel. 0x0007 has no constant and
		 * falls into the unknown branch.
		 */
		private static final int EVENT_WAIT_CARD = 0x0001;
		private static final int EVENT_APP_SELECTION = 0x0002;
		private static final int EVENT_FINAL_SELECT = 0x0003;
		private static final int EVENT_READ_RECORD = 0x0004;
		private static final int EVENT_CARD_HOLDER_VERIFY = 0x0005;
		private static final int EVENT_ONLINE_PROCESS = 0x0006;
		private static final int EVENT_END_PROCESS = 0x0008;
		private static final int EVENT_SEND_OUT = 0x0009;
		private static final int EVENT_OBTAIN = 0x000A;
		private static final int EVENT_VERIFY_OFFLINE_PIN = 0x000B;
		private static final int EVENT_TRANSFER_EMV = 0x000C;

		/**
		 * An empty byte array yields null. Otherwise fromBinary fills the caller-supplied instance
		 * b, which is returned.
		 */
		private <T extends BinaryData> T load(Parcel data, T b) {
			byte[] d = data.createByteArray();
			if (d.length == 0) {
				return null;
			}
			b.fromBinary(d);
			return b;
		}
	}
}
