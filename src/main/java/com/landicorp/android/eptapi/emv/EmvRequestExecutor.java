package com.landicorp.android.eptapi.emv;

import android.os.Parcel;

import com.landicorp.android.eptapi.exception.RequestException;
import com.landicorp.android.eptapi.log.Logger;
import com.landicorp.android.eptapi.service.MasterController;
import com.landicorp.android.eptapi.utils.BinaryData;

import java.util.ArrayList;
import java.util.List;

/**
 * Sends one EMV command to the device service under a fixed service code. The request is the
 * command code followed by what {@link #makeRequestData} writes; the reply starts with the
 * status, followed by what {@link #handleResponseData} reads.
 */
public abstract class EmvRequestExecutor {
	private static final Logger logger = Logger.getLogger(EmvRequestExecutor.class);

	private final String packageName;
	private final int serviceCode;

	public EmvRequestExecutor(String packageName, int serviceCode) {
		this.packageName = packageName;
		this.serviceCode = serviceCode;
	}

	/**
	 * Writes the command's arguments after the command code.
	 */
	protected abstract void makeRequestData(Parcel data);

	/**
	 * Reads the reply after the status; called only when the status is 0.
	 */
	protected abstract void handleResponseData(Parcel reply);

	/**
	 * The command's name, for logging.
	 */
	protected abstract String toCodeName(int code);

	/**
	 * @return the status in the reply (0 for an empty reply), or {@link EMVL2#ERROR_FAILED} when
	 * the request can't be sent
	 */
	public int execute(int code) {
		// Stays ERROR_FAILED only when the request throws RequestException.
		int ret = EMVL2.ERROR_FAILED;
		Parcel data = Parcel.obtain();
		Parcel reply = Parcel.obtain();
		try {
			// The command code goes first; makeRequestData appends after it, matching the
			// service's reading order.
			data.writeInt(code);
			makeRequestData(data);
			MasterController.getInstance().request(packageName, serviceCode, data, reply);
			// An empty reply counts as status 0, and handleResponseData then runs on it.
			ret = reply.dataAvail() == 0 ? 0 : reply.readInt();
			if (ret == 0) {
				handleResponseData(reply);
			}
			logger.debug("# execute[" + toCodeName(code) + "] | ret = " + ret);
		} catch (RequestException e) {
			logger.error(e, "# execute[" + toCodeName(code) + "] failed");
		} finally {
			// Both parcels go back to the pool on every path, also when a subclass call throws an
			// unchecked exception.
			reply.recycle();
			data.recycle();
		}
		return ret;
	}

	/**
	 * Reads a list (an int count, then that many byte arrays) into a new list.
	 */
	public static <T extends BinaryData> List<T> getList(Parcel reply, Class<T> clazz) {
		List<T> list = new ArrayList<T>();
		getList(reply, clazz, list);
		return list;
	}

	/**
	 * Replaces the contents of {@code list} with the list read from the reply (an int count, then
	 * that many byte arrays, each decoded into a new {@code clazz}).
	 */
	public static <T extends BinaryData> void getList(Parcel reply, Class<T> clazz, List<T> list) {
		// Cleared first, so a failure part way leaves only the items read so far.
		list.clear();
		// A count of 0 or less leaves the list empty.
		int n = reply.readInt();
		for (int i = 0; i < n; i++) {
			T item;
			try {
				// clazz needs an accessible no-argument constructor; otherwise an
				// IllegalArgumentException is thrown.
				item = clazz.getDeclaredConstructor().newInstance();
			} catch (ReflectiveOperationException e) {
				throw new IllegalArgumentException("can't create " + clazz.getName(), e);
			}
			item.fromBinary(reply.createByteArray());
			list.add(item);
		}
	}

	/**
	 * Writes a list as an int count, then each item's bytes.
	 */
	protected static void parcelList(Parcel data, List<? extends BinaryData> list) {
		// Count, then items, the same layout getList reads back.
		data.writeInt(list.size());
		for (BinaryData item : list) {
			data.writeByteArray(item.toBinary());
		}
	}

	protected static void parcelBinaryData(Parcel data, BinaryData value) {
		data.writeByteArray(value.toBinary());
	}

	protected static void readBinaryDataFromParcel(Parcel reply, BinaryData value) {
		value.fromBinary(reply.createByteArray());
	}

	protected static void parcelStringList(Parcel data, List<String> list) {
		data.writeStringList(list);
	}
}
