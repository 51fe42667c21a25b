package com.landicorp.android.eptapi.card;

import android.os.Parcel;

import com.landicorp.android.eptapi.card.data.ApduComm;
import com.landicorp.android.eptapi.card.data.ApduResp;
import com.landicorp.android.eptapi.exception.RequestException;
import com.landicorp.android.eptapi.service.MasterController;
import com.landicorp.android.eptapi.service.RequestCode;
import com.landicorp.android.eptapi.service.ServiceVariable;
import com.landicorp.android.eptapi.utils.BytesBuffer;
import com.landicorp.android.eptapi.utils.IntegerBuffer;
import com.landicorp.android.eptapi.utils.PausableHandler;
import com.landicorp.android.eptapi.utils.Precondition;
import com.landicorp.android.eptapi.utils.StringUtil;

/**
 * CPU插入式卡的驱动类。该类的接口是CPU卡常用接口的功能集合
 */
public class InsertCpuCardDriver extends
		CpuCardDriver<InsertCpuCardDriver.OnExchangeListener> implements
		InsertDriver {
	/** 上电电压：3伏. */
	public static final int VOL_3 = 1;
	/** 上电电压：5伏. */
	public static final int VOL_5 = 2;
	/** 上电电压：1.8伏. */
	public static final int VOL_18 = 3;
	/** 上电电压：默认，5伏. */
	public static final int VOL_DEFAULT = VOL_5;

	/** 上电模式: EMV型, 1 */
	public static final int MODE_EMV = 1;
	/** 上电模式: 速率576000bps, 2 */
	public static final int MODE_BPS_576 = 2;
	/** 上电模式: 速率384000bps, 3 */
	public static final int MODE_BPS_384 = 3;
	/** 上电模式: 速率192000bps,4 */
	public static final int MODE_BPS_192 = 4;
	/** 上电模式: 超慢型,5 */
	public static final int MODE_SHB = 5;
	/** 上电模式: ISO型,6 */
	public static final int MODE_ISO = 6;
	/** 上电模式: TCR型,7 */
	public static final int MODE_TCR = 7;
	/** 上电模式: 默认,即 MODE_EMV */
	public static final int MODE_DEFAULT = MODE_EMV;
	private String deviceName = null;
	private InsertCardDriver mCardDriver = null;

	private int mOnExchangeApduExtendID = 0;

	/**
	 * 构造用户插卡卡器（设备名"USERCARD"）。
	 */
	public InsertCpuCardDriver() {
		// With no arguments, the driver uses the slot named "USERCARD" and the default package
		// name.
		this("USERCARD");
	}

	/**
	 * 构造插卡CPU卡器驱动
	 * 
	 * @param deviceName
	 *            卡槽的设备名，如"USERCARD"
	 */
	public InsertCpuCardDriver(final String deviceName) {
		this(MasterController.getInstance().getDefaultAppName(), deviceName);
	}

	/**
	 * 构造插卡CPU卡器驱动
	 * 
	 * @param packageName
	 *            要获得服务或请求服务的apk包名
	 * @param deviceName
	 *            卡槽的设备名，如"USERCARD"
	 */
	public InsertCpuCardDriver(final String packageName,
			final String deviceName) {
		// The superclass and the inner driver built below get the same package and device name, so
		// exchange calls and power calls address the same slot.
		super(packageName, RequestCode.INSERTCARD_CPU_EXCHANGE_APDU,
				RequestCode.INSERTCARD_CPU_EXCHANGE_APDU_SYNC, deviceName);
		this.deviceName = deviceName;
		mCardDriver = new InsertCardDriver(packageName, deviceName,
				RequestCode.INSERTCARD_CPU_POWERUP,
				RequestCode.INSERTCARD_CPU_POWERUP_SYNC,
				RequestCode.INSERTCARD_CPU_POWERDOWN);
	}

	/**
	 * 设置上电电压
	 * 
	 * @param vol
	 *            电压值，范围：[VOL_3, VOL_18]。
	 * @see #VOL_3
	 * @see #VOL_5
	 * @see #VOL_18
	 */
	public void setPowerupVoltage(final int vol) {
		mCardDriver.setPowerupVoltage(vol);
	}

	/**
	 * 设置上电模式
	 * 
	 * @param mode
	 *            模式值,范围：[MODE_EMV, MODE_TCR]。
	 * @see #MODE_EMV
	 * @see #MODE_BPS_576
	 * @see #MODE_BPS_384
	 * @see #MODE_BPS_192
	 * @see #MODE_SHB
	 * @see #MODE_ISO
	 * @see #MODE_TCR
	 */
	public void setPowerupMode(final int mode) {
		mCardDriver.setPowerupMode(mode);
	}

	/**
	 * 异步方式给插卡非挂起类卡器上电，通过回调方式返回ATR
	 * 
	 * @param listener
	 *            回调接口
	 */
	public void powerup(OnPowerupListener listener) throws RequestException {
		mCardDriver.powerup(listener);
	}

	/**
	 * （同步）对卡进行上电，返回上电后卡ATR
	 * 
	 * @param atr
	 *            成功上电后的卡ATR，不能为空；
	 * @param type
	 *            卡协议类型
	 * 
	 * @return 错误码
	 */
	public int powerup(final BytesBuffer atr, final IntegerBuffer type)
			throws RequestException {
		return (mCardDriver.powerup(atr, type));
	}

	/**
	 * 对卡进行下电
	 * 
	 * @return true - 下电成功<br>
	 *         false - 下电失败
	 */
	public boolean powerdown() throws RequestException {
		// Returns true only for code 0. powerDown below returns the raw code instead, and the two
		// names differ only in case.
		return 0 == mCardDriver.powerdown();
	}

	/**
	 * 对IC插卡式的CPU进行下电
	 * 
	 * @return 错误码
	 */
	public int powerDown() throws RequestException {
		return mCardDriver.powerdown();
	}

	@Override
	public void exchangeApdu(byte[] command, OnExchangeListener listener)
			throws RequestException {
		// The port name is set on every call, so the listener carries the slot this driver was
		// built for.
		listener.setPortName(deviceName);
		super.exchangeApdu(command, listener);
	}

	/**
	 * （同步）依赖上电信息合成APDU指令，处理上下电信息
	 * 
	 * @param command
	 *            输出的通信指令 (ApduComm)
	 * @param atr
	 *            上电时卡返回的复位信息(BytesBuffer)
	 * @param resp
	 *            上下电公用响应buffer(ApduResp)
	 * 
	 * @return 错误码
	 */
	public int incomingApdu(final ApduComm command, final byte[] atr,
			final ApduResp resp) throws RequestException {
		return mCardDriver.incomingApdu(command, atr, resp);
	}

	/**
	 * （同步）卡交换信息层接口，处理APDU指令对的输入输出处理
	 * 
	 * @param inComm
	 *            通信指令
	 * @param outResp
	 *            响应
	 * @param out
	 *            输出数据缓存区
	 * 
	 * @return 错误码
	 */
	public int outgoingApdu(final ApduComm inComm, final ApduResp outResp,
			final BytesBuffer out) throws RequestException {
		return (mCardDriver.outgoingApdu(inComm, outResp, out));
	}

	/**
	 * CPU卡扩展指令接口，主要用于增加指令支持的范围
	 * 
	 * @param cmd
	 *            输入的扩展指令
	 * @param response
	 *            数据缓存区
	 * 
	 * @return 错误码
	 */
	public int exchangeSAMCmd(final byte[] cmd, final BytesBuffer response)
			throws RequestException {
		return mCardDriver.exchangeSAMCmd(cmd, response);
	}

	/**
	 * APDU指令扩充接口,用于数据交换
	 * 
	 * @param apdu
	 *            APDU指令
	 * @param responseApdu
	 *            响应数据缓存区
	 * 
	 * @return 错误码
	 */
	public synchronized int exchangeApduExtend(final byte[] apdu,
			final BytesBuffer responseApdu) throws RequestException {
		Parcel data = Parcel.obtain();
		Parcel reply = Parcel.obtain();
		try {
			data.writeByteArray(StringUtil.getGBK(deviceName));
			data.writeByteArray(apdu);
			MasterController.getInstance().request(packageName,
					RequestCode.INSERTCARD_CPU_EXCHANGE_APDU_EXTEND_SYNC, data, reply);
			// 获取服务返回
			int result = reply.readInt();
			// The reply is read as a result int, then a byte array, in that order. responseApdu is
			// filled whatever the result.
			responseApdu.setData(reply.createByteArray());
			return result;
		} finally {
			data.recycle();
			reply.recycle();
		}
	}

	/**
	 * APDU指令扩充接口(异步)，用于数据交换
	 * 
	 * @param apdu
	 *            数据
	 * @param listener
	 *            回调接口
	 */
	public synchronized void exchangeApduExtend(final byte[] apdu,
			OnExchangeListener listener) throws RequestException {
		// Only one asynchronous extended exchange may be outstanding per driver. If a listener is
		// still saved under the last ID, the new call fails at once with ERROR_FAILED (143) and
		// nothing is sent. The method is synchronized, so on one instance this check cannot
		// interleave with the save below.
		Precondition.checkNotNull(listener);
		if (null != ServiceVariable.getListener(packageName,
				mOnExchangeApduExtendID)) {
			logger
					.error("### exchangeApduExtend has not finished! ###");
			listener.onFail(OnExchangeListener.ERROR_FAILED);
			return;
		}
		listener.setDriver(this);
		listener.setPortName(deviceName);
		Parcel data = Parcel.obtain();
		try {
			data.writeByteArray(StringUtil.getGBK(deviceName));
			data.writeByteArray(apdu);
			// The ID is kept so the next call can find this listener. The listener is saved before
			// the request is sent.
			mOnExchangeApduExtendID = ServiceVariable.saveListener(
					packageName, listener);
			MasterController.getInstance().requestCallback(packageName,
					RequestCode.INSERTCARD_CPU_EXCHANGE_APDU_EXTEND, data,
					listener);
		} catch (RequestException e) {
			stopListenExchange();
			throw e;
		} finally {
			data.recycle();
		}
	}

	/**
	 * Frees the extended exchange's entry as well as the ordinary one: the completion of either
	 * listener and halt() come here.
	 */
	@Override
	protected synchronized void stopListenExchange() {
		super.stopListenExchange();
		Integer listenerId = ServiceVariable.removeListener(packageName, mOnExchangeApduExtendID);
		if (null == listenerId) return;
		MasterController.getInstance().uninstallListener(packageName, listenerId);
	}

	@Override
	public boolean exists() throws RequestException {
		return mCardDriver.exists();
	}

	@Override
	public void halt() throws RequestException {
		// Exchange listening is stopped before the reader itself is halted.
		stopListenExchange();
		mCardDriver.halt();
	}

	@Override
	public String getDriverName() {
		return "INSERT_CPU";
	}

	protected void stopListenPowerup() {
		mCardDriver.stopListenPowerup();
	}

	@Override
	public String getDeviceName() {
		// Taken from the inner driver, which was built from the same device name as the field.
		return mCardDriver.getDeviceName();
	}

	// /////////////////////////////////////////////////////
	/**
	 * CPU卡上电结果回调接口
	 */
	public static abstract class OnPowerupListener extends
			InsertCardDriver.OnPowerupListener {
		/** 卡未上电 */
		public static final int ERROR_NOPOWER = 227;
		public static final int ERROR_ATRERR = 162;
		public static final int ERROR_ATRERR_S = 178;
		public static final int ERROR_NOCARD = 251;
		public static final int ERROR_FAILED = 143;
		public static final int ERROR_ERRTYPE = 194;
		public static final int ERROR_TIMEOUT = 138;

		/**
		 * 构造
		 */
		public OnPowerupListener() {
		}

		/**
		 * 构造
		 * 
		 * @param handler
		 *            回调接口
		 * @see com.landicorp.android.eptapi.utils.PausableHandler
		 */
		public OnPowerupListener(PausableHandler handler) {
			super(handler);

		}

		/**
		 * 成功上电的回调
		 * 
		 * @param type
		 *            协议类型
		 * @param atr
		 *            卡返回的复位信息
		 */
		public abstract void onPowerup(int type, byte[] atr);

		@Override
		protected final void onPowerup(Parcel data) {
			// Reply layout starts with a result int. Only when it is 0 do a protocol type int and
			// the ATR bytes follow. Any other result goes to onFail unchanged.
			int result = data.readInt();
			if (result == 0) {
				int type = data.readInt();
				byte[] atr = data.createByteArray();
				onPowerup(type, atr);
			} else {
				onFail(result);
			}
		}

		@Override
		public final int getEventId() {
			// Final, so subclasses keep event ID 1027. The exchange listener uses 1026.
			return 1027;
		}

		/**
		 * 卡上电失败的回调
		 * 
		 * @param errorCode
		 *            错误码各个CPU卡厂商可能定义有顺序，用法各有不同，可参见具体厂商的CPU卡定义文档
		 * @see #ERROR_NOPOWER 没有上电
		 * @see #ERROR_ATRERR ATR错误
		 * @see #ERROR_ATRERR_S ATR错误
		 * @see #ERROR_NOCARD 无卡
		 * @see #ERROR_FAILED 上电失败
		 * @see #ERROR_ERRTYPE 卡类型错误
		 * @see #ERROR_TIMEOUT 超时
		 */
		public abstract void onFail(int errorCode);
	}

	// /////////////////////////////////////////////////////
	/**
	 * CPU卡交换指令结果回调接口
	 */
	public static abstract class OnExchangeListener extends
			CpuCardDriver.OnExchangeListener {
		/** 回调错误：APDU数据错误 */
		public static final int ERROR_DATAERR = 226;
		/** 回调错误：卡未进行上电操作 */
		public static final int ERROR_NOPOWER = 227;
		/** 回调错误：无卡 */
		public static final int ERROR_NOCARD = 251;
		/** 回调错误：返回数据请求错误 */
		public static final int ERROR_FORRESP = 230;
		/** 回调错误：返回SW比较错误返回的SW值错误，请检查调用是否正确 */
		public static final int ERROR_SWDIFF = 231;
		/** 回调错误：运行失败 */
		public static final int ERROR_FAILED = 143;
		/** 回调错误：卡类型错误 */
		public static final int ERROR_ERRTYPE = 194;
		/** 回调错误：超时 */
		public static final int ERROR_TIMEOUT = 138;

		/**
		 * 构造
		 */
		public OnExchangeListener() {

		}

		/**
		 * 成功交换指令的回调
		 * 
		 * @param response
		 *            指令响应
		 */
		@Override
		public abstract void onSuccess(byte[] response);

		@Override
		public final int getEventId() {
			return 1026;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public boolean checkResult(int result) {
			// ERROR_SWDIFF (231) is accepted here as well as 0.
			return result == 0 || result == ERROR_SWDIFF;
		}

		/**
		 * 卡交换指令失败的回调
		 * 
		 * @param errorCode
		 *            错误码各个CPU卡厂商可能定义有顺序，用法各有不同，可参见具体厂商的CPU卡定义文档
		 * @see #ERROR_DATAERR 回调错误：APDU数据错误
		 * @see #ERROR_NOPOWER 回调错误：卡未进行上电操作
		 * @see #ERROR_NOCARD 回调错误：无卡
		 * @see #ERROR_FORRESP 回调错误：返回数据请求错误
		 * @see #ERROR_SWDIFF 回调错误：返回SW比较错误返回的SW值错误，请检查调用是否正确
		 * @see #ERROR_FAILED 回调错误：运行失败
		 * @see #ERROR_ERRTYPE 回调错误：卡类型错误
		 * @see #ERROR_TIMEOUT 回调错误：超时
		 */
		@Override
		public abstract void onFail(int errorCode);
	}

}
