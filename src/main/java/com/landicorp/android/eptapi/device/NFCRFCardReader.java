/*
 * Gives each caller package a reader object per device name and sends each reader operation as a
 * Parcel request through MasterController. RemoteInvoker writes the GBK-encoded device name, plus
 * any arguments, into the request. It reads a leading int error code from the reply and hands any
 * remaining bytes to an onResponse hook. Card polling is asynchronous. startPollCard saves the
 * listener in ServiceVariable, keeps the returned id in mOnPollListenerID and registers a
 * callback. The listener clears that registration when a result arrives, when stopPollCard runs,
 * or when removeInstance clears the package.
 */
package com.landicorp.android.eptapi.device;

import android.os.Parcel;
import android.text.TextUtils;

import com.landicorp.android.eptapi.exception.RequestException;
import com.landicorp.android.eptapi.listener.RemoteListener;
import com.landicorp.android.eptapi.log.Logger;
import com.landicorp.android.eptapi.service.MasterController;
import com.landicorp.android.eptapi.service.RequestCode;
import com.landicorp.android.eptapi.service.ServiceVariable;
import com.landicorp.android.eptapi.utils.BytesBuffer;
import com.landicorp.android.eptapi.utils.DeviceKeys;
import com.landicorp.android.eptapi.utils.PausableHandler;
import com.landicorp.android.eptapi.utils.Precondition;
import com.landicorp.android.eptapi.utils.StringUtil;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 这是一个NFC 射频IC卡读写器的设备库，提供一些API用于控制NFC模块的运作，
 * 包括打开/关闭设备、寻卡、设置指示灯、读取卡片UID以及发送透传命令。
 */
public class NFCRFCardReader {

	/**
	 * Static, so the nested listener class also logs through it.
	 */
	final static Logger logger = Logger.getLogger(NFCRFCardReader.class);


	/** 操作无错误 **/
	public static final int ERROR_NONE = 0;
	/** 操作失败 **/
	public static final int ERROR_FAIL = 1;
	/** 无卡片响应,在进行NFC操作时, 函数返回无卡片响应的错误. **/
	public static final int ERROR_NOTAGERR = 2;
	/** NFC 模块寻卡时发生碰撞 */
	public static final int ERROR_COLLERR = 20;
	/** NFC卡片处于冻结状态,或多卡冲突 **/
	public static final int ERROR_ABOLISH = 24;
	/** NFC错误的返回类型 */
	public static final int ERROR_ERRTYPE = 25;
	/** 输入参数错误 */
	public static final int ERROR_PARAM = 139;
	/** 操作设备被禁止 */
	public static final int ERROR_DEVICE_DISABLE = 141;
	/** 无效的ACK */
	public static final int ERROR_TRANSERR = 162;
	/** 多卡冲突 */
	public static final int ERROR_MULTIERR = 164;
	/** 请求的卡不存在 */
	public static final int ERROR_NOCARD = 165;
	/** 请求的卡已存在 */
	public static final int ERROR_CARDEXIST = 166;
	/** 卡反应超时 */
	public static final int ERROR_CARD_TIMEOUT = 167;
	/** 卡没有激活,在对卡片进行操作时, 由于卡片未初始化, 而函数返回卡片没有激活的错误. */
	public static final int ERROR_CARDNOACT = 179;

	/**
	 * 指示灯ID
	 *
	 */
	public static enum  LEDID {
		/** 扫卡灯 **/
		YELLOW,
		/**保留**/
		BLUE,
		/**保留**/
		GREEN,
		/**成功灯**/
		RED
	}

	/**
	 * Set only by getInstance(packageName, devName) and sent with every request and listener
	 * registration.
	 */
	private String packageName;

	private String deviceName = "USERCARD";

	/**
	 * Sent along with the device name in the open request.
	 */
	private static final int OPEN_MODE = 8;

	/**
	 * Starts at 0 and is replaced by the id from ServiceVariable.saveListener on each poll. While
	 * a listener is stored under this id, a new startPollCard is refused.
	 */
	private int mOnPollListenerID = 0;

	private MasterController mMCtl = MasterController.getInstance();

	/**
	 * Keyed by DeviceKeys.createKey(packageName, devName). The synchronized blocks make the
	 * check-then-put in getInstance atomic, which the map alone does not.
	 */
	private static Map<String, NFCRFCardReader> sInstances = new ConcurrentHashMap<String, NFCRFCardReader>();

	private NFCRFCardReader() {
		this("USERCARD");
	}

	private NFCRFCardReader(String devName) {
		this.deviceName = devName;
	}

	/**
	 * 使用默认应用名获取一个NFC对象实例。
	 *
	 * @param devName
	 *            待获取的设备名称. 不能为空。
	 * @return 返回一个设备库实例.
	 */
	static public NFCRFCardReader getInstance(String devName) {
		return getInstance(MasterController.getInstance().getDefaultAppName(),
				devName);
	}

	/**
	 * 获取一个NFC对象实例。同一包名与设备名总是返回同一个实例。
	 *
	 * @param packageName
	 *            调用者包名，不能为空。
	 * @param devName
	 *            待获取的设备名称. 不能为空。
	 * @return 返回一个设备库实例.
	 */
	static public NFCRFCardReader getInstance(String packageName, String devName) {
		Precondition.checkNotEmpty(packageName);
		Precondition.checkNotEmpty(devName);
		synchronized (sInstances) {
			// Both arguments were already checked non-empty, so the key always has both parts.
			String key = DeviceKeys.createKey(packageName, devName);
			if (sInstances.containsKey(key)) {
				return sInstances.get(key);
			}
			NFCRFCardReader reader = new NFCRFCardReader(devName);
			// Assigned before the instance is published in the map, so other callers never see a
			// reader without a package name.
			reader.packageName = packageName;
			sInstances.put(key, reader);
			return reader;
		}
	}

	/**
	 * 可由内核调用的清理接口
	 * @param packageName
	 */
	private static void removeInstance(String packageName) {
		synchronized (sInstances) {
			// Removing entries while iterating the key set is allowed by ConcurrentHashMap, whose
			// iterators do not throw ConcurrentModificationException.
			for (String key : sInstances.keySet()) {
				if (DeviceKeys.matchPackageName(key, packageName)) {
					NFCRFCardReader reader = sInstances.remove(key);
					if (null != reader) {
						// Drops any poll listener the removed reader still has registered, so no
						// callback stays installed for the cleared package.
						Integer id = ServiceVariable.removeListener(
								reader.packageName, reader.mOnPollListenerID);
						if (null != id) {
							MasterController.getInstance().uninstallListener(
									reader.packageName, id);
						}
					}
				}
			}
		}
	}

	/**
	 * 打开设备。
	 * @return 如果返回true，表示成功；如果返回false，表示失败
	 */
	public boolean openDevice() {
		return new RemoteInvoker() {
			@Override
			protected void onRequest(Parcel data) {
				data.writeByteArray(StringUtil.getGBK(deviceName));
				data.writeInt(OPEN_MODE);
			}
		}.invoke(RequestCode.NFCRFREADER_OPEN_DEVICE) == ERROR_NONE;
	}



	/**
	 * 关闭设备
	 */
	public void closeDevice() {
		// The result code is discarded, so the caller cannot tell whether the close succeeded.
		new RemoteInvoker() {
			@Override
			protected void onRequest(Parcel data) {
				data.writeByteArray(StringUtil.getGBK(deviceName));
			}
		}.invoke(RequestCode.NFCRFREADER_CLOSE_DEVICE);

	}

	/**
	 * 启动自动寻卡过程（非阻塞方式），寻卡结果通过监听器回调。
	 *
	 * @param listener
	 *            寻卡监听器
	 */
	public void startPollCard(final OnPollCardListener listener)
			throws RequestException {
		Precondition.checkNotNull(listener);
		// A listener still stored under this reader's id means an earlier poll has not delivered
		// its result; the new listener gets ERROR_FAIL and the old one stays in place.
		if (null != ServiceVariable.getListener(packageName, mOnPollListenerID)) {
			logger.error("### startPollCard has not finished! ###");
			listener.onFail(ERROR_FAIL);
			return;
		}
		synchronized (listener) {
			// A listener whose poll has finished (isStarted false) may be reused with another
			// reader; only a running one bound elsewhere is rejected.
			if (listener.isStarted() && listener.getReader() != this) {
				throw new IllegalArgumentException(
						"one listener cannot be used to listen two devices!");
			}
			listener.setReader(this);
			listener.setStarted(true);
			listener.setPackageName(packageName);
		}

		// Uses the callback form of invoke; the outcome arrives later through onListened rather
		// than as a return value.
		new RemoteInvoker() {
			@Override
			protected void onRequest(Parcel data) {
				data.writeByteArray(StringUtil.getGBK(deviceName));
			}
		}.invoke(RequestCode.NFCRFREADER_POLL_CARD, listener);
	}

	/**
	 * 停止自动寻卡
	 */
	public void stopPollCard() {
		// Clears the local registration first, so a later startPollCard is not refused even if the
		// stop request itself fails.
		stopPollLocal();
		new RemoteInvoker() {
			@Override
			protected void onRequest(Parcel data) {
				data.writeByteArray(StringUtil.getGBK(deviceName));
			}
		}.invoke(RequestCode.NFCRFREADER_STOP_POLL);
	}

	/**
	 * 设置指示灯状态
	 *
	 * @param ledID
	 *            指示灯ID
	 * @param on
	 *            true打开灯，false关闭灯
	 * @return true成功，false失败
	 */
	public boolean setLed(final LEDID ledID, final boolean on) {
		Precondition.checkNotNull(ledID);
		return new RemoteInvoker() {
			@Override
			protected void onRequest(Parcel data) {
				data.writeByteArray(StringUtil.getGBK(deviceName));
				// The LED is sent by enum position, so reordering LEDID constants changes which
				// value the service receives.
				data.writeInt(ledID.ordinal());
				data.writeInt(on?1:0);
			}
		}.invoke(RequestCode.NFCRFREADER_LED_CONTROL) == ERROR_NONE;
	}

	/**
	 * 从卡片获得卡片的UID。
	 *
	 * @param response
	 *            开发者传来的容器，用于存储用getCardUid函数取回的卡片UID
	 * @return 错误码
	 */
	public int getCardUid(final BytesBuffer response) {
		Precondition.checkNotNull(response);
		return new RemoteInvoker() {
			@Override
			protected void onRequest(Parcel data) {
				data.writeByteArray(StringUtil.getGBK(deviceName));
			}

			@Override
			protected void onResponse(Parcel reply) {
				// The buffer is filled only when the error code is 0 and the reply has bytes left;
				// otherwise it keeps its old contents.
				if (null != response) {
					response.setData(reply.createByteArray());
				}
			}
		}.invoke(RequestCode.NFCRFREADER_GET_UID);
	}

	/**
	 * 发送透传命令
	 * @param cmd 透传命令
	 * @param response
	 *            响应数据
	 * @return 错误码
	 */
	public int transparent(final byte[] cmd,
                           final BytesBuffer response) throws RequestException {
		// Both arguments must be non-null before any request is built.
		Precondition.checkNotNull(cmd);
		Precondition.checkNotNull(response);
		return new RemoteInvoker() {
			@Override
			protected void onRequest(Parcel data) {
				data.writeByteArray(StringUtil.getGBK(deviceName));
				data.writeByteArray(cmd);
			}

			@Override
			protected void onResponse(Parcel reply) {
				if (null != response) {
					response.setData(reply.createByteArray());
				}
			}
		}.invoke(RequestCode.NFCRFREADER_TRANSPARENT);
	}

	private void stopPollLocal() {
		Integer id = ServiceVariable.removeListener(packageName,
				mOnPollListenerID);
		if (null != id) {
			mMCtl.uninstallListener(packageName, id);
		}
	}

	/**
	 * Template for one request: a subclass writes fields in onRequest and reads result fields in
	 * onResponse. invoke handles the Parcel lifecycle and the error-code protocol.
	 */
	private abstract class RemoteInvoker {
		/**
		 * 如果该方法的返回值不为0，则 onResponse() 方法不会被调用
		 *
		 * @param code
		 * @return 失败时可能抛出的异常代码
		 */
		public final int invoke(int code) {
			// Both parcels are returned to the pool in finally, including when onRequest or the
			// request throws.
			Parcel request = Parcel.obtain();
			Parcel reply = Parcel.obtain();
			try {
				onRequest(request);
				mMCtl.request(packageName, code, request, reply);

				// An empty reply carries no error code, so it is reported as ERROR_FAIL.
				if (0 == reply.dataAvail()) {
					return ERROR_FAIL;
				}

				int errcode = reply.readInt();
				if (0 != errcode) {
					return errcode;
				}

				if (reply.dataAvail() > 0) {
					onResponse(reply);
				}
				return errcode;
			} catch (RequestException e) {
				e.printStackTrace();
				return ERROR_FAIL;
			} finally {
				request.recycle();
				reply.recycle();
			}
		}

		final void invoke(int code, OnPollCardListener listener) {
			Parcel request = Parcel.obtain();
			try {
				onRequest(request);
				// The listener is stored and its id recorded before the callback request goes out,
				// so the registration already exists when the request is sent.
				mOnPollListenerID = ServiceVariable.saveListener(packageName,
						listener);
				mMCtl.requestCallback(packageName, code, request, listener);
			} catch (RequestException e) {
				e.printStackTrace();
				// Undoes the registration and started flag set just before, then reports the
				// failure through the listener, which is how this path reports failure to the
				// caller.
				listener.stopSearchLocal();
				listener.onFail(ERROR_FAIL);
			} finally {
				request.recycle();
			}
		}

		protected void onRequest(Parcel request) {
		}

		protected void onResponse(Parcel reply) {
		}
	}

	/**
	 * 用户监听寻卡的监听器.
	 *
	 */
	public static abstract class OnPollCardListener extends
			RemoteListener {
		/**
		 * Returned by getEventId to identify which event this listener handles.
		 */
		public static final int ID = 2049;

		/**
		 * Set by startPollCard. stopSearchLocal and onListened dereference it, so the listener
		 * must have been started through a reader before a result arrives.
		 */
		private NFCRFCardReader reader;

		/**
		 * Written under the listener's monitor in startPollCard, stopSearchLocal and onDetached.
		 */
		private boolean isStarted;

		public void setStarted(boolean isStarted) {
			this.isStarted = isStarted;
		}

		public boolean isStarted() {
			return isStarted;
		}

		public OnPollCardListener() {
		}

		public OnPollCardListener(PausableHandler handler) {
			super(handler);
		}

		@Override
		final protected void onListened(Parcel data) {
			// Polling is one-shot. The registration is cleared before onCardPass or onFail runs,
			// so those callbacks can call startPollCard again without being refused.
			stopSearchLocal();
			if (0 == data.dataAvail()) {
				logger.error("# OnPollCardListener | onListened | reply data error!");
				onFail(ERROR_FAIL);
				return;
			}

			int errCode = data.readInt();

			if (ERROR_NONE != errCode) {
				onFail(errCode);
			} else {
				String devName = data.readString();
				// An empty or absent device name is accepted. A different name fails: a reader for
				// "USERCARD" receiving "OTHER" gets onFail(ERROR_FAIL), not onCardPass.
				if (!TextUtils.isEmpty(devName)
						&& !reader.deviceName.equals(devName)) {
					logger.error("# OnPollCardListener | onListened | device name error: "
							+ devName);
					onFail(ERROR_FAIL);
					return;
				}
				onCardPass();
			}
		}

		private void stopSearchLocal() {
			// Reads the reader into a local before locking; only the started flag is changed under
			// the monitor.
			NFCRFCardReader reader = this.reader;
			synchronized (this) {
				setStarted(false);
			}
			reader.stopPollLocal();
		}

		/**
		 * 当有卡过来时触发该方法
		 */
		public abstract void onCardPass();

		/**
		 * 当寻卡失败时触发该方法
		 *
		 * @param reason
		 *            错误码
		 */
		public abstract void onFail(int reason);

		@Override
		final public int getEventId() {
			return ID;
		}

		public NFCRFCardReader getReader() {
			return reader;
		}

		/*
		 * package
		 */
		void setReader(NFCRFCardReader reader) {
			this.reader = reader;
		}

		// 卸载时复位启动标记，使其可以继续使用
		@Override
		public void onDetached() {
			// Resets only the started flag; the stored registration in ServiceVariable is left as
			// it is.
			synchronized (this) {
				setStarted(false);
			}
		}
	}

}
