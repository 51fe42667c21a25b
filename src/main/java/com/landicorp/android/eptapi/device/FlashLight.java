/*
 * Switches a flash light on or off and sets its brightness through MasterController requests, with
 * one cached instance per package name. Unlike a request that names a device, each parcel carries
 * only a single int: the status or the brightness. Each method obtains and recycles its own
 * request and reply parcels. It returns the reply's first int, or ERROR_ERROR when the reply is
 * empty or the request throws.
 */
package com.landicorp.android.eptapi.device;

import android.os.Parcel;

import com.landicorp.android.eptapi.exception.RequestException;
import com.landicorp.android.eptapi.service.MasterController;
import com.landicorp.android.eptapi.service.RequestCode;
import com.landicorp.android.eptapi.utils.Precondition;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FlashLight {
	public static final int ERROR_NONE = 0;
	public static final int ERROR_ERROR = 1;
	public static final int ERROR_PARAM = 139;
	public static final int ERROR_DEVICE_DISABLE = 141;

	/**
	 * Status ints written by open and close.
	 */
	private static final int STATUS_OPEN_LIGHT = 1;
	private static final int STATUS_CLOSE_LIGHT = 2;

	/**
	 * Keyed by package name alone, so each package has one FlashLight.
	 */
	private static Map<String, FlashLight> INSTANCES = new ConcurrentHashMap<String, FlashLight>();
	private String packageName;
	private MasterController mMctl = MasterController.getInstance();
	
	public static FlashLight getInstance() {
		return getInstance(MasterController.getInstance().getDefaultAppName());
	}
	
	/**
	 * packageName must be non-empty. The check and the insert run under the map's lock, so
	 * concurrent callers get the same object.
	 */
	public static FlashLight getInstance(String packageName) {
		Precondition.checkNotEmpty(packageName);
		synchronized (INSTANCES) {
			if (INSTANCES.containsKey(packageName)) {
				return INSTANCES.get(packageName);
			}
			FlashLight device = new FlashLight();
			device.packageName = packageName;
			INSTANCES.put(packageName, device);
			return device;
		}
	}

	private static void removeInstance(String packageName) {
		synchronized (INSTANCES) {
			INSTANCES.remove(packageName);
		}
	}

	private FlashLight() {
	}

	/**
	 * open and close send the same request FLASH_LIGHT_CONTROL and differ only in the status int, 1
	 * to open and 2 to close.
	 */
	public int open() {
		Parcel data = Parcel.obtain();
		Parcel reply = Parcel.obtain();

		try {
			data.writeInt(STATUS_OPEN_LIGHT);
			mMctl.request(packageName, RequestCode.FLASH_LIGHT_CONTROL, data, reply);
			// An empty reply is a failure, not 0 (ERROR_NONE).
			return reply.dataAvail() > 0 ? reply.readInt() : ERROR_ERROR;
		} catch (RequestException e) {
			e.printStackTrace();
			return ERROR_ERROR;
		} finally {
			data.recycle();
			reply.recycle();
		}
	}

	public int close() {
		Parcel data = Parcel.obtain();
		Parcel reply = Parcel.obtain();

		try {
			data.writeInt(STATUS_CLOSE_LIGHT);
			mMctl.request(packageName, RequestCode.FLASH_LIGHT_CONTROL, data, reply);
			// As in open, an empty reply is reported as ERROR_ERROR.
			return reply.dataAvail() > 0 ? reply.readInt() : ERROR_ERROR;
		} catch (RequestException e) {
			e.printStackTrace();
			return ERROR_ERROR;
		} finally {
			data.recycle();
			reply.recycle();
		}
	}

	/**
	 * No range check is done here; lightness is sent unchanged under FLASH_LIGHT_BRIGHT.
	 */
	public int setBrightness(int lightness){
		Parcel data = Parcel.obtain();
		Parcel reply = Parcel.obtain();

		try {
			data.writeInt(lightness);
			mMctl.request(packageName, RequestCode.FLASH_LIGHT_BRIGHT, data, reply);
			return reply.dataAvail() > 0 ? reply.readInt() : ERROR_ERROR;
		} catch (RequestException e) {
			e.printStackTrace();
			return ERROR_ERROR;
		} finally {
			data.recycle();
			reply.recycle();
		}
	}
}
