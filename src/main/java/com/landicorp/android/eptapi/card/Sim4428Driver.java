/*
 * Drives a contact memory card of the 4428 family by sending each operation as a request to the
 * MasterController service and decoding the reply parcel. Each request starts with the device name
 * as GBK bytes, followed by the operation's arguments. Each reply that is read starts with an
 * integer error code, and ERROR_NONE (0) means success. Output values come back through buffer
 * objects such as BytesBuffer, IntegerBuffer and BooleanBuffer rather than through the return
 * value. The class holds no state besides the two names, so nothing here enforces an order of
 * calls; order problems can only come back as error codes from the service.
 */
package com.landicorp.android.eptapi.card;

import android.os.Parcel;

import com.landicorp.android.eptapi.exception.RequestException;
import com.landicorp.android.eptapi.service.MasterController;
import com.landicorp.android.eptapi.service.RequestCode;
import com.landicorp.android.eptapi.utils.BooleanBuffer;
import com.landicorp.android.eptapi.utils.BytesBuffer;
import com.landicorp.android.eptapi.utils.BytesUtil;
import com.landicorp.android.eptapi.utils.IntegerBuffer;
import com.landicorp.android.eptapi.utils.Precondition;
import com.landicorp.android.eptapi.utils.StringUtil;

/**
 * 4428卡接触式驱动。 <br>
 * 兼容 4428/4432/4442 的存储卡
 */
public class Sim4428Driver
		implements InsertDriver {

	/**
	 * Success code; the methods that return early on a nonzero code compare against this value.
	 */
	public final static int ERROR_NONE = 0;
	public final static int ERROR_FAILED = 1;

	/**
	 * 卡没有正确插入的错误码
	 */
	public final static int ERROR_NOCARD = 0XFB;
	/**
	 * 参数错误
	 */
	public final static int ERROR_ERRTYPE = 0XC2;
	/**
	 * 卡回应的数据非法
	 */
	public final static int ERROR_ERRPARAM = 139;
	/**
	 * 执行API的其他失败
	 */
	public final static int ERROR_OTHER = 143;
	/**
	 * 卡通讯超时没有回应
	 */
	public final static int ERROR_TIMEOUT = 0X8A;
	/**
	 * 卡没有上电
	 */
	public final static int ERROR_NOPOWER = 0XE3;
	/**
	 * 校验PIN码没有通过
	 */
	public final static int ERROR_CHGDISABLE = 68;
	/**
	 * 没有校验PIN码
	 */
	public final static int ERROR_NOVERIFY = 0XE7;

	/**
	 * 二进制可取3V电压
	 */
	public static final int VOL_3 = 1;
	/**
	 * 二进制可取5V电压
	 */
	public static final int VOL_5 = 0;
	/**
	 * 默认电压
	 */
	public final static int VOL_DEFAULT = VOL_5;

	/**
	 * 二进制取模式:有效
	 */
	public static final int MODE_ENABLE = 0;
	/**
	 * 二进制取模式:无效
	 */
	public static final int MODE_DISENABLE = 1;

	/**
	 * Both are fixed at construction and written into every request this driver sends.
	 */
	private String packageName;
	private String deviceName;

	public Sim4428Driver() {
		// Defaults to the device name "USERCARD" and, through the next constructor, to the default
		// app name.
		this("USERCARD");
	}

	/**
	 * 构造函数。
	 * 
	 * @param deviceName
	 *            设备名称
	 */
	public Sim4428Driver(String deviceName) {
		this(MasterController.getInstance().getDefaultAppName(), deviceName);
	}

	/**
	 * 构造函数。
	 * 
	 * @param packageName
	 *            包名称
	 * @param deviceName
	 *            设备名称
	 */
	public Sim4428Driver(String packageName, String deviceName) {
		Precondition.checkNotEmpty(packageName);
		Precondition.checkNotEmpty(deviceName);
		this.packageName = packageName;
		this.deviceName = deviceName;
	}

	@Override
	public boolean exists() throws RequestException {
		Parcel data = null;
		Parcel reply = null;
		try {
			data = Parcel.obtain();
			data.writeByteArray(StringUtil.getGBK(deviceName));
			reply = Parcel.obtain();
			MasterController.getInstance().request(this.packageName,
					RequestCode.INSERTCARD_IS_CARD_IN, data, reply);
			// Only a reply of exactly 1 counts as a card in the slot; any other value gives false.
			return reply.readInt() == 1;
		} finally {
			// Recycling both parcels in finally returns them to Android's pool whether the request
			// succeeds or throws.
			data.recycle();
			reply.recycle();
		}
	}

	@Override
	public void halt() throws RequestException {
		Parcel data = null;
		try {
			data = Parcel.obtain();
			data.writeByteArray(StringUtil.getGBK(deviceName));
			// Halt passes no reply parcel and returns nothing, so its outcome is visible only if
			// the request throws a RequestException.
			MasterController.getInstance().request(this.packageName,
					RequestCode.INSERTCARD_HALT, data);
		} finally {
			data.recycle();
		}
	}

	@Override
	public String getDriverName() {
		return "INSERT_SIM4428";
	}

	@Override
	public String getDeviceName() {
		return deviceName;
	}

	/**
	 * 卡上电。
	 * 
	 * @param vol
	 *            电压(VOL_3, VOL_5)
	 * @param atr
	 *            ATR
	 * @return 错误码
	 * @throws RequestException
	 */
	public int powerUp(int vol, BytesBuffer atr) throws RequestException {
		Precondition.checkNotNull(atr);
		Parcel data = null;
		Parcel reply = null;
		try {
			data = Parcel.obtain();
			data.writeByteArray(StringUtil.getGBK(deviceName));
			// vol is meant to be VOL_3 (1) or VOL_5 (0); it is passed through without a check
			// here.
			data.writeInt(vol);

			reply = Parcel.obtain();
			MasterController.getInstance().request(this.packageName,
					RequestCode.INSERTCARD_SIM4428_POWERUP, data, reply);
			int errCode = reply.readInt();
			// On failure atr is left as it was, so callers must check the return code before
			// reading it.
			if (errCode != ERROR_NONE)
				return errCode;
			// On success the whole ATR array from the reply replaces atr's contents.
			atr.setData(reply.createByteArray());
			return errCode;
		} finally {
			data.recycle();
			reply.recycle();
		}
	}

	/**
	 * 卡下电。
	 * 
	 * @return 错误码
	 * @throws RequestException
	 */
	public int powerDown() throws RequestException {
		Parcel data = null;
		Parcel reply = null;
		try {
			data = Parcel.obtain();
			data.writeByteArray(StringUtil.getGBK(deviceName));
			reply = Parcel.obtain();
			MasterController.getInstance().request(this.packageName,
					RequestCode.INSERTCARD_SIM4428_POWERDOWN, data, reply);
			return reply.readInt();
		} finally {
			data.recycle();
			reply.recycle();
		}
	}

	/**
	 * 卡通讯，密码校验。
	 * 
	 * @param password
	 *            3字节密码
	 * @param errorCount
	 *            错误次数
	 * @return 错误码
	 * @throws RequestException
	 */
	public int verify(byte[] password, IntegerBuffer errorCount)
			throws RequestException {
		Precondition.checkNotNull(password);
		Precondition.checkNotNull(errorCount);
		Parcel data = null;
		Parcel reply = null;
		try {
			data = Parcel.obtain();
			data.writeByteArray(StringUtil.getGBK(deviceName));
			// The password is sent as given; its length is not checked on this side.
			data.writeByteArray(password);

			reply = Parcel.obtain();
			MasterController.getInstance().request(this.packageName,
					RequestCode.INSERTCARD_SIM4428_VERIFY, data, reply);
			int errCode = reply.readInt();
			// The count is read after the error code and stored even when verification fails, so
			// callers still see it after a wrong password.
			errorCount.setData(reply.readInt());
			return errCode;
		} finally {
			data.recycle();
			reply.recycle();
		}
	}

	/**
	 * 修改校验密码。
	 * 
	 * @param password
	 *            3字节码密码
	 * @return 错误码
	 * @throws RequestException
	 */
	public int changeKey(byte[] password) throws RequestException {
		Precondition.checkNotNull(password);
		Parcel data = null;
		Parcel reply = null;
		try {
			data = Parcel.obtain();
			data.writeByteArray(StringUtil.getGBK(deviceName));
			data.writeByteArray(password);
			reply = Parcel.obtain();
			MasterController.getInstance().request(this.packageName,
					RequestCode.INSERTCARD_SIM4428_CHANGEKEY, data, reply);
			return reply.readInt();
		} finally {
			data.recycle();
			reply.recycle();
		}
	}

	/**
	 * 读错误计数器。
	 * 
	 * @param errorCount
	 *            错误次数
	 * @return 错误码
	 * @throws RequestException
	 */
	public int readErrorCount(IntegerBuffer errorCount)
			throws RequestException {
		Precondition.checkNotNull(errorCount);
		Parcel data = null;
		Parcel reply = null;
		try {
			data = Parcel.obtain();
			data.writeByteArray(StringUtil.getGBK(deviceName));
			reply = Parcel.obtain();
			MasterController.getInstance().request(this.packageName,
					RequestCode.INSERTCARD_SIM4428_READERRORCOUNT, data, reply);
			int errCode = reply.readInt();
			// The reply has the same layout as in verify: the error code first, then the counter,
			// which is stored whatever the code.
			errorCount.setData(reply.readInt());
			return errCode;
		} finally {
			data.recycle();
			reply.recycle();
		}
	}

	/**
	 * 锁定卡。
	 * 
	 * @return 错误码
	 * @throws RequestException
	 */
	public int lockCard() throws RequestException {
		Parcel data = null;
		Parcel reply = null;
		try {
			data = Parcel.obtain();
			data.writeByteArray(StringUtil.getGBK(deviceName));
			reply = Parcel.obtain();
			MasterController.getInstance().request(this.packageName,
					RequestCode.INSERTCARD_SIM4428_LOCKCARD, data, reply);
			return reply.readInt();
		} finally {
			data.recycle();
			reply.recycle();
		}
	}

	/**
	 * 读数据块。
	 * 
	 * @param address
	 *            卡内地址
	 * @param len
	 *            数据长度
	 * @param data
	 *            数据
	 * @return 错误码
	 * @throws RequestException
	 */
	public int read(int address, int len, BytesBuffer data)
			throws RequestException {
		Precondition.checkNotNull(data);

		Parcel d = null;
		Parcel reply = null;
		try {
			d = Parcel.obtain();
			d.writeByteArray(StringUtil.getGBK(deviceName));
			d.writeInt(address);
			// len goes to the service; this method does not compare it with the length of the
			// array that comes back.
			d.writeInt(len);
			reply = Parcel.obtain();
			MasterController.getInstance().request(this.packageName,
					RequestCode.INSERTCARD_SIM4428_READ, d, reply);
			int errCode = reply.readInt();
			// On failure data keeps its previous contents.
			if (errCode != ERROR_NONE) {
				return errCode;
			}
			data.setData(reply.createByteArray());
			return errCode;
		} finally {
			d.recycle();
			reply.recycle();
		}
	}

	/**
	 * 读数据块。
	 * 
	 * @param address
	 *            卡内地址
	 * @param data
	 *            数据
	 * @param offset
	 *            数据缓冲区偏移位
	 * @param len
	 *            数据长度
	 * @return 错误码
	 * @throws RequestException
	 */
	public int read(int address, byte[] data, int offset, int len)
			throws RequestException {
		// Reads into part of a caller's array by going through the BytesBuffer form of read.
		Precondition.checkNotNull(data);
		BytesBuffer d = new BytesBuffer();
		// The bounds check runs before any request. With a 16-byte array, offset 8 and len 10, 8 +
		// 10 = 18 exceeds 16, so ERROR_ERRPARAM is returned and the card is not touched.
		if (data.length < offset + len) {
			return ERROR_ERRPARAM;
		}
		int ret = read(address, len, d);
		// The copy runs only when the inner read stored data. It copies len bytes from the start
		// of the reply, so a reply shorter than len makes System.arraycopy throw
		// IndexOutOfBoundsException.
		if (d.getData() != null) {
			System.arraycopy(d.getData(), 0, data, offset, len);
		}
		// The inner read's code is returned unchanged, so callers see the service's own error
		// codes.
		return ret;
	}

	/**
	 * 写数据块。
	 * 
	 * @param mode
	 *            模式（MODE_ENABLE 或 MODE_DISENABLE）
	 * @param address
	 *            卡内地址
	 * @param data
	 *            数据
	 * @return 错误码
	 * @throws RequestException
	 */
	public int write(int mode, int address, byte[] data)
			throws RequestException {
		Precondition.checkNotNull(data);
		Parcel d = null;
		Parcel reply = null;
		try {
			d = Parcel.obtain();
			d.writeByteArray(StringUtil.getGBK(deviceName));
			// The parcel holds the device name, mode, address and data in that order; Parcel
			// fields are read positionally, so this order must match the service's.
			d.writeInt(mode);
			d.writeInt(address);
			d.writeByteArray(data);

			reply = Parcel.obtain();
			MasterController.getInstance().request(this.packageName,
					RequestCode.INSERTCARD_SIM4428_WRITE, d, reply);
			return reply.readInt();
		} finally {
			d.recycle();
			reply.recycle();
		}
	}

	/**
	 * 写数据块。
	 * 
	 * @param mode
	 *            模式（MODE_ENABLE 或 MODE_DISENABLE）
	 * @param address
	 *            卡内地址
	 * @param data
	 *            数据
	 * @param offset
	 *            数据缓冲区偏移位
	 * @param len
	 *            数据长度
	 * @return 错误码
	 * @throws RequestException
	 */
	public int write(int mode, int address, byte[] data, int offset, int len)
			throws RequestException {
		Precondition.checkNotNull(data);
		// This is the same bounds check as in the array read; an out-of-range slice returns
		// ERROR_ERRPARAM without sending anything.
		if (data.length < offset + len) {
			return ERROR_ERRPARAM;
		}
		// Only the selected range, taken through BytesUtil.subBytes, reaches the array-based
		// write.
		return write(mode, address,
				BytesUtil.subBytes(data, offset, len));
	}

	/**
	 * 读状态字节。
	 * 
	 * @param address
	 *            地址
	 * @param changable
	 *            状态
	 * @return 错误码
	 * @throws RequestException
	 */
	public int readStatus(int address, BooleanBuffer changable)
			throws RequestException {
		Precondition.checkNotNull(changable);
		Parcel d = null;
		Parcel reply = null;
		try {
			d = Parcel.obtain();
			d.writeByteArray(StringUtil.getGBK(deviceName));
			d.writeInt(address);

			reply = Parcel.obtain();
			MasterController.getInstance().request(this.packageName,
					RequestCode.INSERTCARD_SIM4428_READSTATUS, d, reply);
			int errCode = reply.readInt();
			// Any nonzero status word becomes true and only 0 gives false; the flag is stored even
			// when errCode is nonzero.
			changable.setData(reply.readInt() != 0);
			return errCode;
		} finally {
			d.recycle();
			reply.recycle();
		}
	}

	/**
	 * 对比数据
	 * 
	 * @param address
	 *            地址
	 * @param data
	 *            数据
	 * @return 错误码
	 * @throws RequestException
	 */
	public int checkData(int address, byte data) throws RequestException {
		Parcel d = null;
		Parcel reply = null;
		try {
			d = Parcel.obtain();
			d.writeByteArray(StringUtil.getGBK(deviceName));
			d.writeInt(address);
			// Masking turns the signed byte into 0..255; for example, (byte) 0xF0 is -16 in Java
			// and is sent as 240.
			d.writeInt(data & 0xFF);
			reply = Parcel.obtain();
			MasterController.getInstance().request(this.packageName,
					RequestCode.INSERTCARD_SIM4428_CHECKDATA, d, reply);
			// Only the reply's error code comes back; this comparison has no output buffer.
			return reply.readInt();
		} finally {
			d.recycle();
			reply.recycle();
		}
	}

}
