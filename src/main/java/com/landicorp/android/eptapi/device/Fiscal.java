/*
 * Controls a fiscal device through remote requests, one cached instance per package name and
 * device name, with "fiscal" as the default name. Every operation builds a Parcel that starts with
 * the device name as GBK bytes, followed by its arguments, and sends it through MasterController
 * with its request code. RemoteInvoker returns the reply's first int as the result code, or
 * ERROR_FAIL if the reply is empty or the request throws. The rest of the reply goes to
 * onResponse, where the read operations copy the returned bytes into the caller's BytesBuffer.
 */
package com.landicorp.android.eptapi.device;

import android.os.Parcel;

import com.landicorp.android.eptapi.exception.RequestException;
import com.landicorp.android.eptapi.log.Logger;
import com.landicorp.android.eptapi.service.MasterController;
import com.landicorp.android.eptapi.service.RequestCode;
import com.landicorp.android.eptapi.utils.BytesBuffer;
import com.landicorp.android.eptapi.utils.DeviceKeys;
import com.landicorp.android.eptapi.utils.IntegerBuffer;
import com.landicorp.android.eptapi.utils.Precondition;
import com.landicorp.android.eptapi.utils.StringUtil;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Fiscal {

	static final Logger logger = Logger.getLogger(Fiscal.class);

	public static final int ERROR_NONE = 0;
	public static final int ERROR_FAIL = 1;
	public static final int ERROR_MEMORY_OUT = 12;
	public static final int ERROR_CONNECT_FAILED = 107;
	public static final int ERROR_CONNECT_TIMEOUT = 110;
	public static final int ERROR_NOTPERMIT = 134;
	public static final int ERROR_ERRPARAM = 139; 
	public static final int ERROR_ERRHANDLE = 140;
	public static final int ERROR_DEVICE_DISABLE = 141; 
	public static final int ERROR_POWER_FAILED = 144; // 设备上电失败
	public static final int ERROR_NO_POWER = 145; 
	/**
	 * Keyed by DeviceKeys.createKey(packageName, deviceName). It is locked explicitly in
	 * getInstance so that the check and the insert form one step.
	 */
	private static Map<String, Fiscal> sInstances = new ConcurrentHashMap<String, Fiscal>();
	private static final String DEFAULT_DEVICE_NAME = "fiscal";

	private String packageName;
	private String deviceName = DEFAULT_DEVICE_NAME;
	private MasterController mMCtl = MasterController.getInstance();

	private Fiscal() {
		this(DEFAULT_DEVICE_NAME);
	}

	private Fiscal(String deviceName) {
		this.deviceName = deviceName;
	}

	public static Fiscal getInstance() {
		return getInstance(MasterController.getInstance().getDefaultAppName());
	}
	 
	public static Fiscal getInstance(String packageName) {
		return getInstance(packageName, DEFAULT_DEVICE_NAME);
	}

	/**
	 * Both names must be non-empty; the same pair always returns the same cached object.
	 */
	public static Fiscal getInstance(String packageName, String deviceName) {
		Precondition.checkNotEmpty(packageName);
		Precondition.checkNotEmpty(deviceName);

		synchronized (sInstances) {
			String key = DeviceKeys.createKey(packageName, deviceName);
			if (sInstances.containsKey(key)) {
				return sInstances.get(key);
			}
			Fiscal device = new Fiscal(deviceName);
			device.packageName = packageName;
			sInstances.put(key, device);
			return device;
		}
	}

	/**
	 * Removes every instance of packageName, whatever its device name.
	 */
	private static void removeInstance(String packageName) {
		synchronized (sInstances) {
			for (String key : sInstances.keySet()) {
				if (DeviceKeys.matchPackageName(key, packageName)) {
					sInstances.remove(key);
				}
			}
		}
	}

	/**
	 * Request layout is device name, then timeout.
	 */
	public int openDevice(final int timeout) {
		return new RemoteInvoker() {
			@Override
			protected void onRequest(Parcel data) {
				data.writeInt(timeout);
			}
		}.invoke(RequestCode.FISCAL_OPEN);
	}

	public int closeDevice() {
		return new RemoteInvoker() {
		}.invoke(RequestCode.FISCAL_CLOSE);
	}


	/**
	 * readBuffer must not be null. The request carries length, and the bytes after the result code
	 * are stored in readBuffer.
	 */
	public int readData(final int length, final BytesBuffer readBuffer) {
		Precondition.checkNotNull(readBuffer);
		return new RemoteInvoker() {
			@Override
			protected void onRequest(Parcel data) {
				data.writeInt(length);
			}

			@Override
			protected void onResponse(Parcel reply) {
				readBuffer.setData(reply.createByteArray());
			}
		}.invoke(RequestCode.FISCAL_READ);
	}

	/**
	 * The bytes are written as one byte array after the device name.
	 */
	public int writeData(final byte[] data) {
		Precondition.checkNotNull(data);
		return new RemoteInvoker() {
			@Override
			protected void onRequest(Parcel request) {
				request.writeByteArray(data);
			}
		}.invoke(RequestCode.FISCAL_WRITE);
	}

	/**
	 * The array goes before length, and the reply bytes after the result code fill readBuffer.
	 */
	public int writeRead(final byte[] data, final int length, final BytesBuffer readBuffer) {
		Precondition.checkNotNull(data);
		Precondition.checkNotNull(readBuffer);
		return new RemoteInvoker() {
			@Override
			protected void onRequest(Parcel request) {
				request.writeByteArray(data);
				request.writeInt(length);
			}

			@Override
			protected void onResponse(Parcel reply) {
				readBuffer.setData(reply.createByteArray());
			}
		}.invoke(RequestCode.FISCAL_READ_AND_WRITE);
	}

	/**
	 * powerOn and powerOff share the request FISCAL_POWER and differ only in the int written, 1 for
	 * on and 0 for off.
	 */
	public int powerOn() {
		return new RemoteInvoker() {
			@Override
			protected void onRequest(Parcel data) {
				data.writeInt(1);
			}
		}.invoke(RequestCode.FISCAL_POWER);
	}

	public int powerOff() {
		return new RemoteInvoker() {
			@Override
			protected void onRequest(Parcel data) {
				data.writeInt(0);
			}
		}.invoke(RequestCode.FISCAL_POWER);
	}
	/**
	 * 获取设备当前供电状态
	 * @param powerState 存储供电状态
	 * @return 执行错误码。
	 */
	public int getPowerState(final IntegerBuffer powerState) {
		// powerState may be null, in which case only the result code is returned. For a reply
		// holding 0 then 1, the method returns 0 and powerState receives 1.
		return new RemoteInvoker() {
			@Override
			protected void onResponse(Parcel reply) {
				if (powerState != null) {
					powerState.setData(reply.readInt());
				}
			}
		}.invoke(RequestCode.FISCAL_GET_POWER_STATE);
	}

	/**
	 * One synchronous round trip. It obtains a request and a reply parcel, writes the device name,
	 * lets onRequest append arguments, and reads the result code before onResponse sees the rest.
	 * Both parcels are recycled on every path.
	 */
	private abstract class RemoteInvoker {
		public final int invoke(int requestCode) {
			Parcel data = Parcel.obtain();
			Parcel reply = Parcel.obtain();
			try {
				data.writeByteArray(StringUtil.getGBK(deviceName));
				onRequest(data);
				mMCtl.request(packageName, requestCode, data, reply);
				// An empty reply is reported as ERROR_FAIL and onResponse is skipped.
				if (reply.dataAvail() == 0) {
					return ERROR_FAIL;
				}
				int result = reply.readInt();
				onResponse(reply);
				return result;
			} catch (RequestException e) {
				// A failed request is logged and turned into ERROR_FAIL instead of being thrown.
				e.printStackTrace();
				return ERROR_FAIL;
			} finally {
				data.recycle();
				reply.recycle();
			}
		}

		protected void onRequest(Parcel request) {
		}

		protected void onResponse(Parcel reply) {
		}
	}
}
