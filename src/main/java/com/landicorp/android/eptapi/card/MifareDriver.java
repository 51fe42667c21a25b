/*
 * Drives a Mifare card on a named contactless reader by turning each call into one request to the
 * MasterController service. Every method builds a Parcel with its arguments, then the GBK-encoded
 * device name last, and sends it under one RequestCode. It recycles its Parcels in a finally
 * block. Methods that return an int read the result code, then any payload, from the reply.
 * Methods that take a listener first install it with the controller and hand it to request, so the
 * outcome comes back through onSuccess or onFail. Only the package name and device name are kept
 * between calls, so each call stands on its own.
 */
package com.landicorp.android.eptapi.card;

import android.os.Parcel;

import com.landicorp.android.eptapi.exception.RequestException;
import com.landicorp.android.eptapi.service.MasterController;
import com.landicorp.android.eptapi.service.RequestCode;
import com.landicorp.android.eptapi.utils.BytesBuffer;
import com.landicorp.android.eptapi.utils.IntegerBuffer;
import com.landicorp.android.eptapi.utils.LongBuffer;
import com.landicorp.android.eptapi.utils.Precondition;
import com.landicorp.android.eptapi.utils.StringUtil;

/**
 * Mifare卡驱动类
 */
public class MifareDriver
		implements
			MifareInterface<MifareDriver.OnResultListener, MifareDriver.OnReadListener>,
			RFDriver {
	/** 密钥类型：A密钥 */
	public static final int KEY_A = 1;
	/** 密钥类型：B密钥 */
	public static final int KEY_B = 2;

	/**
	 * 错误码：无错误
	 */
	public static final int ERROR_NONE = 0;
	/**
	 * 错误码：卡类型错误
	 */
	public static final int ERROR_CARDTYPE = 25;
	/**
	 * 错误码：参数错误
	 */
	public static final int ERROR_PARAM = 139;
	/**
	 * 错误码：失败
	 */
	public static final int ERROR_FAILED = 143;
	/**
	 * Controller instance read once when the driver is built. Both auth helpers call
	 * MasterController.getInstance() directly instead of using this field.
	 */
	private MasterController mMCtl = MasterController.getInstance();
	private String deviceName;

	/**
	 * Selector written as the first int of an auth request, so one RFREADER_M1_AUTH code serves
	 * both operations. authSector sends 1 and authBlock sends 2, and addr then carries a sector
	 * number or a block number to match.
	 */
	private static final int AUTH_SECTOR = 1;

	private static final int AUTH_BLOCK = 2;
	private String packageName;

	/**
	 * 构造Mifare驱动对象
	 * 
	 * @param deviceName
	 *            设备名
	 */
	public MifareDriver(final String deviceName) {
		// Passes the controller's default application name as packageName, so it meets the same
		// non-empty check as an explicit package name.
		this(MasterController.getInstance().getDefaultAppName(), deviceName);
	}

	/**
	 * 构造Mifare驱动对象
	 * 
	 * @param packageName
	 *            要获得服务或请求服务的apk包名
	 * @param deviceName
	 *            设备名
	 */
	public MifareDriver(final String packageName, final String deviceName) {
		// Both names are checked before they are stored. Every later request sends this
		// packageName as the target and this deviceName as the last field of its data Parcel.
		Precondition.checkNotEmpty(packageName);
		Precondition.checkNotEmpty(deviceName);
		this.deviceName = deviceName;
		this.packageName = packageName;
	}

	/**
	 * 对Mifare卡进行请求
	 * 
	 * @param mode
	 *            请求方式
	 * @param tagType
	 *            返回的卡标签类型
	 * @return 错误码
	 * @throws RequestException
	 */
	@Override
	public int request(final int mode, final IntegerBuffer tagType)
			throws RequestException {
		// The null check runs before any Parcel is obtained, so a missing buffer stops the call
		// before anything is sent.
		Precondition.checkNotNull(tagType);
		Parcel data = Parcel.obtain();
		Parcel reply = Parcel.obtain();
		try {

			// The service reads fields in the order they are written. Here that is the mode, then
			// the device name, the same name-last layout every request in this class follows.
			data.writeInt(mode);
			data.writeByteArray(StringUtil.getGBK(deviceName));
			mMCtl.request(packageName, RequestCode.RFREADER_M1_REQUEST, data, reply);
			// The reply holds the result code followed by the tag type. tagType is filled even
			// when the code is non-zero, so the return value decides whether it means anything.
			int resultCode = reply.readInt();
			tagType.setData(reply.readInt());
			return resultCode;
		} finally {
			data.recycle();
			reply.recycle();
		}
	}

	/**
	 * Mifare卡防冲突
	 * 
	 * @param snr
	 *            返回的卡序列号
	 * @return 错误码
	 * @throws RequestException
	 */
	@Override
	public int antiCollision(final LongBuffer snr) throws RequestException {
		Precondition.checkNotNull(snr);
		Parcel data = Parcel.obtain();
		Parcel reply = Parcel.obtain();
		try {
			data.writeByteArray(StringUtil.getGBK(deviceName));
			// The data Parcel carries only the device name. The reply is the result code followed
			// by a long serial number.
			mMCtl.request(packageName, RequestCode.RFREADER_M1_ANTI_COLL, data, reply);
			int resultCode = reply.readInt();
			// snr is overwritten whatever the result code is, so a failed call still changes the
			// caller's buffer.
			snr.setData(reply.readLong());
			return resultCode;
		} finally {
			data.recycle();
			reply.recycle();
		}
	}

	/**
	 * 对Mifary卡选卡
	 * 
	 * @param snr
	 *            卡序列号
	 * @param cardType
	 *            返回的卡类型
	 * @return 错误码
	 * @throws RequestException
	 */
	@Override
	public int select(final long snr, final IntegerBuffer cardType)
			throws RequestException {
		Precondition.checkNotNull(cardType);
		Parcel data = Parcel.obtain();
		Parcel reply = Parcel.obtain();
		try {
			// The serial goes out as a long ahead of the device name, in the same form
			// antiCollision hands it back.
			data.writeLong(snr);
			data.writeByteArray(StringUtil.getGBK(deviceName));
			mMCtl.request(packageName, RequestCode.RFREADER_M1_SELECT, data, reply);
			int resultCode = reply.readInt();
			cardType.setData(reply.readInt());
			return resultCode;
		} finally {
			data.recycle();
			reply.recycle();
		}
	}

	/**
	 * （异步）对指定块进行密码验证
	 * 
	 * @param blockNo
	 *            验证的块号
	 * @param keyType
	 *            密码方式
	 * @param key
	 *            验证密码
	 * @param listener
	 *            验证结果回调接口
	 * 
	 * @throws RequestException
	 */
	@Override
	public void authBlock(final int blockNo, final int keyType,
			final byte[] key, final OnResultListener listener)
			throws RequestException {
		// Shares the listener-based auth helper with authSector; only the selector written first
		// differs.
		auth(AUTH_BLOCK, blockNo, keyType, key, listener);
	}

	/**
	 * （异步）对指定扇区进行密码验证
	 * 
	 * @param sectorNo
	 *            验证的扇区号
	 * @param keyType
	 *            密码方式
	 * @param key
	 *            验证密码
	 * @param listener
	 *            验证结果回调接口
	 * 
	 * @throws RequestException
	 */
	@Override
	public void authSector(final int sectorNo, final int keyType,
			final byte[] key, final OnResultListener listener)
			throws RequestException {
		// Same helper as authBlock, but with AUTH_SECTOR, so sectorNo goes where authBlock puts
		// the block number.
		auth(AUTH_SECTOR, sectorNo, keyType, key, listener);
	}

	/**
	 * （异步）读块信息
	 * 
	 * @param blockNo
	 *            读取的块号
	 * @param listener
	 *            读取结果回调接口
	 * 
	 * @throws RequestException
	 */
	@Override
	public void readBlock(int blockNo, final OnReadListener listener)
			throws RequestException {
		Precondition.checkNotNull(listener);
		Parcel p = Parcel.obtain();
		Parcel reply = Parcel.obtain();
		// The listener is registered with the controller before the request that carries it. This
		// path never reads reply; the read data or error code reaches the listener's onSuccess or
		// onFail instead.
		mMCtl.installListener(packageName, listener);
		try {
			p.writeInt(blockNo);
			p.writeByteArray(StringUtil.getGBK(deviceName));
			mMCtl.request(packageName, RequestCode.RFREADER_M1_READ, p, reply, listener);
		} finally {
			p.recycle();
			reply.recycle();
		}
	}

	/**
	 * （异步） 写块信息
	 * 
	 * @param blockNo
	 *            写入的块号
	 * @param data
	 *            写入数据
	 * @param listener
	 *            回调接口
	 * @throws RequestException
	 */
	@Override
	public void writeBlock(int blockNo, byte[] data,
			final OnResultListener listener) throws RequestException {
		Precondition.checkNotNull(listener);
		Parcel p = Parcel.obtain();
		Parcel reply = Parcel.obtain();
		// Field order is block number, the block bytes, then the device name. The returning
		// writeBlock below uses the same layout with a null listener.
		p.writeInt(blockNo);
		p.writeByteArray(data);
		p.writeByteArray(StringUtil.getGBK(deviceName));
		mMCtl.installListener(packageName, listener);
		try {
			mMCtl.request(packageName, RequestCode.RFREADER_M1_WRITE, p, reply, listener);
		} finally {
			p.recycle();
			reply.recycle();
		}
	}

	/**
	 * （异步）数据备份操作。
	 * 
	 * @param blockNo
	 *            备份的块号
	 * @param listener
	 *            操作结果回调接口
	 * @throws RequestException
	 */
	@Override
	public void backup(int blockNo, final OnResultListener listener)
			throws RequestException {
		Precondition.checkNotNull(listener);
		Parcel p = Parcel.obtain();
		Parcel reply = Parcel.obtain();
		p.writeInt(blockNo);
		p.writeByteArray(StringUtil.getGBK(deviceName));
		mMCtl.installListener(packageName, listener);
		try {
			// Sends RFREADER_M1_BACKUP. The listener form of restoreRAM comes through here as
			// well.
			mMCtl
					.request(packageName, RequestCode.RFREADER_M1_BACKUP, p, reply,
							listener);
		} finally {
			p.recycle();
			reply.recycle();
		}
	}

	/**
	 * (异步)恢复数据
	 * 
	 * @param blockNo
	 *            恢复的块号
	 * @param listener
	 *            操作结果回调接口
	 * @throws RequestException
	 */
	@Override
	public void restore(int blockNo, final OnResultListener listener)
			throws RequestException {
		Precondition.checkNotNull(listener);
		Parcel p = Parcel.obtain();
		Parcel reply = Parcel.obtain();
		p.writeInt(blockNo);
		p.writeByteArray(StringUtil.getGBK(deviceName));
		mMCtl.installListener(packageName, listener);
		try {
			// Sends RFREADER_M1_RESTORE. The listener form of transferRAM comes through here as
			// well.
			mMCtl
					.request(packageName, RequestCode.RFREADER_M1_RESTORE, p, reply,
							listener);
		} finally {
			p.recycle();
			reply.recycle();
		}
	}

	/**
	 * （异步） 对块进行加法操作
	 * 
	 * @param blockNo
	 *            操作块号
	 * @param value
	 *            增加的值
	 * @param listener
	 *            操作结果回调接口
	 * 
	 * @throws RequestException
	 */
	@Override
	public void increase(int blockNo, int value,
			final OnResultListener listener) throws RequestException {
		Precondition.checkNotNull(listener);
		Parcel p = Parcel.obtain();
		Parcel reply = Parcel.obtain();
		p.writeInt(blockNo);
		// The amount is written as a signed int after the block number. increase and decrease
		// share this layout and differ only in their request code.
		p.writeInt(value);
		p.writeByteArray(StringUtil.getGBK(deviceName));
		mMCtl.installListener(packageName, listener);
		try {
			mMCtl.request(packageName, RequestCode.RFREADER_M1_INC, p, reply, listener);
		} finally {
			p.recycle();
			reply.recycle();
		}
	}

	/**
	 * （异步） 对块进行减法操作
	 * 
	 * @param blockNo
	 *            操作块号
	 * @param value
	 *            减少的值
	 * @param listener
	 *            操作结果回调接口
	 * 
	 * @throws RequestException
	 */
	@Override
	public void decrease(int blockNo, int value,
			final OnResultListener listener) throws RequestException {
		Precondition.checkNotNull(listener);
		Parcel p = Parcel.obtain();
		Parcel reply = Parcel.obtain();
		p.writeInt(blockNo);
		p.writeInt(value);
		p.writeByteArray(StringUtil.getGBK(deviceName));
		mMCtl.installListener(packageName, listener);
		try {
			// Same Parcel layout as increase; only RFREADER_M1_DEC sets the two apart.
			mMCtl.request(packageName, RequestCode.RFREADER_M1_DEC, p, reply, listener);
		} finally {
			p.recycle();
			reply.recycle();
		}
	}

	/**
	 * Sends the device name through the request form that takes no reply Parcel, so no result code
	 * is read back here.
	 */
	@Override
	public void halt() throws RequestException {
		Parcel data = Parcel.obtain();
		try {
			data.writeByteArray(StringUtil.getGBK(deviceName));
			mMCtl.request(packageName, RequestCode.RFREADER_HALT, data);
		} finally {
			data.recycle();
		}
	}

	@Override
	public boolean exists() throws RequestException {
		Parcel reply = Parcel.obtain();
		Parcel data = Parcel.obtain();
		try {
			data.writeByteArray(StringUtil.getGBK(deviceName));
			mMCtl.request(packageName, RequestCode.RFREADER_IS_CARD_IN, data, reply);
			// Only a reply value of exactly 1 counts as a card being present. A reply of 0, or any
			// other value, gives false.
			return reply.readInt() == 1;
		} finally {
			data.recycle();
			reply.recycle();
		}
	}

	/**
	 * Constant label for this driver type. It does not depend on the device name.
	 */
	@Override
	public String getDriverName() {
		return "RF_M1";
	}

	/**
	 * Listener form of authentication. It writes selector, address, key type, key bytes and device
	 * name in that order and installs the listener before sending.
	 */
	private void auth(int target, int addr, int keytype, byte[] key,
			OnResultListener listener) throws RequestException {
		Precondition.checkNotNull(listener);
		Parcel p = Parcel.obtain();
		Parcel reply = Parcel.obtain();
		p.writeInt(target);
		p.writeInt(addr);
		// keytype is forwarded as given on this path. Only the returning auth below compares it
		// with KEY_A and KEY_B.
		p.writeInt(keytype);
		p.writeByteArray(key);
		p.writeByteArray(StringUtil.getGBK(deviceName));
		MasterController.getInstance().installListener(packageName, listener);
		try {
			MasterController.getInstance().request(packageName,
					RequestCode.RFREADER_M1_AUTH, p, reply, listener);
		} finally {
			p.recycle();
			reply.recycle();
		}
	}

	// ///////////////////////////////////////////////////////////
	/**
	 * Mifare操作结果回调类
	 */
	public static abstract class OnResultListener extends
			MifareInterface.OnResultListener {
		/** 回调错误：参数错误 */
		public static final int ERROR_ERRPARAM = 139;
		/** 回调错误：操作失败 */
		public static final int ERROR_FAILED = 143;
		/** 回调错误:寻卡出错 */
		public static final int ERROR_NOTAGERR = 2;
		/** 回调错误:CRC校验错误 */
		public static final int ERROR_CRCERR = 3;
		/** 回调错误:认证失败 */
		public static final int ERROR_AUTHERR = 4;
		/** 回调错误:奇偶校验错误 */
		public static final int ERROR_PARITYERR = 5;
		/** 回调错误:命令错误 */
		public static final int ERROR_CODEERR = 6;
		/** 回调错误:序列号错误 */
		public static final int ERROR_SERNRERR = 7;
		/** 回调错误:未经认证 */
		public static final int ERROR_NOTAUTHERR = 8;
		/** 回调错误:接收RF数据位错误 */
		public static final int ERROR_BITCOUNTERR = 9;
		/** 回调错误:接收RF数据字节错误 */
		public static final int ERROR_BYTECOUNTERR = 10;
		/** 回调错误:溢出错误 */
		public static final int ERROR_OVFLERR = 17;
		/** 回调错误:成帧错误 */
		public static final int ERROR_FRAMINGERR = 18;
		/** 回调错误:未知命令码错误 */
		public static final int ERROR_UNKNOWN_COMMAND = 19;
		/** 回调错误:碰撞错误 */
		public static final int ERROR_COLLERR = 20;
		/** 回调错误:复位错误 */
		public static final int ERROR_RESETERR = 1;
		/** 回调错误:接口错误 */
		public static final int ERROR_INTERFACEERR = 22;
		/** 回调错误:接收RF数据超过FIFO缓冲区容量 */
		public static final int ERROR_RECBUF_OVERFLOW = 23;
		/** 回调错误:Mifare值错误 */
		public static final int ERROR_VALERR = 24;
		/** 回调错误:Mifare卡类型错误 */
		public static final int ERROR_ERRTYPE = 25;
		/** 回调错误：数据错误；如Mifare值操作响应错误 */
		public static final int ERROR_SWDIFF = 231;
		/** 回调错误：传输错误；Mifare值操作响应传输错误 */
		public static final int ERROR_TRANSERR = 162;
		/** 回调错误：协议错误；TYPE A不支持的错误 */
		public static final int ERROR_PROTERR = 163;
		/** 回调错误：多卡错误；有两张以上的卡在感应器上，请移除冗余的卡 */
		public static final int ERROR_MULTIERR = 164;
		/** 回调错误：无卡 */
		public static final int ERROR_NOCARD = 165;
		/** 回调错误：卡已存在 */
		public static final int ERROR_CARDEXIST = 166;
		/** 回调错误：卡超时 */
		public static final int ERROR_CARDTIMEOUT = 167;
		/** 回调错误：卡未激活 */
		public static final int ERROR_CARDNOACT = 179;

		/**
		 * 构造
		 */
		public OnResultListener() {
			super();
		}

		/**
		 * 成功操作的回调
		 */
		@Override
		public abstract void onSuccess();

		/**
		 * 错误操作的回调
		 * 
		 * @param errorCode
		 *            错误码
		 * @see #ERROR_NOTAGERR 回调错误:寻卡出错
		 * @see #ERROR_CRCERR 回调错误:CRC校验错误
		 * @see #ERROR_AUTHERR 回调错误:认证失败
		 * @see #ERROR_PARITYERR 回调错误:奇偶校验错误
		 * @see #ERROR_CODEERR 回调错误:命令错误
		 * @see #ERROR_SERNRERR 回调错误:序列号错误
		 * @see #ERROR_NOTAUTHERR 回调错误:未经认证
		 * @see #ERROR_BITCOUNTERR 回调错误:接收RF数据位错误
		 * @see #ERROR_BYTECOUNTERR 回调错误:接收RF数据字节错误
		 * @see #ERROR_OVFLERR 回调错误:溢出错误
		 * @see #ERROR_FRAMINGERR 回调错误:成帧错误
		 * @see #ERROR_UNKNOWN_COMMAND 回调错误:未知命令码错误
		 * @see #ERROR_COLLERR 回调错误:碰撞错误
		 * @see #ERROR_RESETERR 回调错误:复位错误
		 * @see #ERROR_INTERFACEERR 回调错误:接口错误
		 * @see #ERROR_RECBUF_OVERFLOW 回调错误:接收RF数据超过FIFO缓冲区容量
		 * @see #ERROR_VALERR 回调错误:Mifare值错误
		 * @see #ERROR_ERRTYPE 回调错误:Mifare卡类型错误
		 * @see #ERROR_SWDIFF 回调错误：数据错误；如Mifare值操作响应错误
		 * @see #ERROR_TRANSERR 回调错误：传输错误；Mifare值操作响应传输错误
		 * @see #ERROR_PROTERR 回调错误：协议错误；TYPE A不支持的错误
		 * @see #ERROR_MULTIERR 回调错误：多卡错误；有两张以上的卡在感应器上，请移除冗余的卡
		 * @see #ERROR_NOCARD 回调错误：无卡
		 * @see #ERROR_CARDEXIST 回调错误：卡已存在
		 * @see #ERROR_CARDTIMEOUT 回调错误：卡超时
		 * @see #ERROR_CARDNOACT 回调错误：卡未激活
		 */
		@Override
		public abstract void onFail(int errorCode);

		/**
		 * Final and fixed at 0 for every result listener, so subclasses cannot change the event
		 * id.
		 */
		@Override
		public final int getEventId() {
			return 0;
		}

	}

	// /////////////////////////////////////////////////////////////////
	/**
	 * Mifare讀取操作結果回調類
	 */
	public static abstract class OnReadListener extends
			MifareInterface.OnReadListener {
		/** 回調錯誤：參數錯誤 */
		public static final int ERROR_ERRPARAM = 139;
		/** 回調錯誤：操作失敗 */
		public static final int ERROR_FAILED = 143;
		/** 回調錯誤:寻卡出錯 */
		public static final int ERROR_NOTAGERR = 2;
		/** 回調錯誤:CRC校驗錯誤 */
		public static final int ERROR_CRCERR = 3;
		/** 回調錯誤:認證失敗 */
		public static final int ERROR_AUTHERR = 4;
		/** 回調錯誤:奇偶校驗錯誤 */
		public static final int ERROR_PARITYERR = 5;
		/** 回調錯誤:命令錯誤 */
		public static final int ERROR_CODEERR = 6;
		/** 回調錯誤:序列號錯誤 */
		public static final int ERROR_SERNRERR = 7;
		/** 回調錯誤:未經認證 */
		public static final int ERROR_NOTAUTHERR = 8;
		/** 回調錯誤:接收RF數據位錯誤 */
		public static final int ERROR_BITCOUNTERR = 9;
		/** 回調錯誤:接收RF數據字節錯誤 */
		public static final int ERROR_BYTECOUNTERR = 10;
		/** 回調錯誤:溢出錯誤 */
		public static final int ERROR_OVFLERR = 17;
		/** 回調錯誤:成幀錯誤 */
		public static final int ERROR_FRAMINGERR = 18;
		/** 回調錯誤:未知命令碼錯誤 */
		public static final int ERROR_UNKNOWN_COMMAND = 19;
		/** 回調錯誤:碰撞錯誤 */
		public static final int ERROR_COLLERR = 20;
		/** 回調錯誤:復位錯誤 */
		public static final int ERROR_RESETERR = 1;
		/** 回調錯誤:接口錯誤 */
		public static final int ERROR_INTERFACEERR = 22;
		/** 回調錯誤:接收RF數據超過FIFO緩衝區容量 */
		public static final int ERROR_RECBUF_OVERFLOW = 23;
		/** 回調錯誤:Mifare值錯誤 */
		public static final int ERROR_VALERR = 24;
		/** 回調錯誤:Mifare卡類型錯誤 */
		public static final int ERROR_ERRTYPE = 25;
		/** 回調錯誤：數據錯誤；如Mifare值操作響應錯誤 */
		public static final int ERROR_SWDIFF = 231;
		/** 回調錯誤：傳輸錯誤；Mifare值操作響應傳輸錯誤 */
		public static final int ERROR_TRANSERR = 162;
		/** 回調錯誤：協議錯誤；TYPE A不支持的錯誤 */
		public static final int ERROR_PROTERR = 163;
		/** 回調錯誤：多卡錯誤；有兩張以上的卡在感應器上，請移除冗余的卡 */
		public static final int ERROR_MULTIERR = 164;
		/** 回調錯誤：無卡 */
		public static final int ERROR_NOCARD = 165;
		/** 回調錯誤：卡已存在 */
		public static final int ERROR_CARDEXIST = 166;
		/** 回調錯誤：卡超時 */
		public static final int ERROR_CARDTIMEOUT = 167;
		/** 回調錯誤：卡未激活 */
		public static final int ERROR_CARDNOACT = 179;

		/**
		 * 构造
		 */
		public OnReadListener() {
			super();
		}

		/**
		 * 成功读取的回调
		 * 
		 * @param data
		 *            读取到的资料
		 */
		@Override
		public abstract void onSuccess(byte[] data);

		/**
		 * 错误读取的回调
		 * 
		 * @param errorCode
		 *            错误码
		 * @see #ERROR_NOTAGERR 回调错误:寻卡出错
		 * @see #ERROR_CRCERR 回调错误:CRC校验错误
		 * @see #ERROR_AUTHERR 回调错误:认证失败
		 * @see #ERROR_PARITYERR 回调错误:奇偶校验错误
		 * @see #ERROR_CODEERR 回调错误:命令错误
		 * @see #ERROR_SERNRERR 回调错误:序列号错误
		 * @see #ERROR_NOTAUTHERR 回调错误:未经认证
		 * @see #ERROR_BITCOUNTERR 回调错误:接收RF数据位错误
		 * @see #ERROR_BYTECOUNTERR 回调错误:接收RF数据字节错误
		 * @see #ERROR_OVFLERR 回调错误:溢出错误
		 * @see #ERROR_FRAMINGERR 回调错误:成帧错误
		 * @see #ERROR_UNKNOWN_COMMAND 回调错误:未知命令码错误
		 * @see #ERROR_COLLERR 回调错误:碰撞错误
		 * @see #ERROR_RESETERR 回调错误:复位错误
		 * @see #ERROR_INTERFACEERR 回调错误:接口错误
		 * @see #ERROR_RECBUF_OVERFLOW 回调错误:接收RF数据超过FIFO缓冲区容量
		 * @see #ERROR_VALERR 回调错误:Mifare值错误
		 * @see #ERROR_ERRTYPE 回调错误:Mifare卡类型错误
		 * @see #ERROR_SWDIFF 回调错误：数据错误；如Mifare值操作响应错误
		 * @see #ERROR_TRANSERR 回调错误：传输错误；Mifare值操作响应传输错误
		 * @see #ERROR_PROTERR 回调错误：协议错误；TYPE A不支持的错误
		 * @see #ERROR_MULTIERR 回调错误：多卡错误；有两张以上的卡在感应器上，请移除冗余的卡
		 * @see #ERROR_NOCARD 回调错误：无卡
		 * @see #ERROR_CARDEXIST 回调错误：卡已存在
		 * @see #ERROR_CARDTIMEOUT 回调错误：卡超时
		 * @see #ERROR_CARDNOACT 回调错误：卡未激活
		 */
		@Override
		public abstract void onFail(int errorCode);

		/**
		 * Final and fixed at 0, the same value OnResultListener returns.
		 */
		@Override
		public final int getEventId() {
			return 0;
		}

	}

	// /////////////////////////////////////////////////////////////////
	@Override
	public void restoreRAM(int blockNo, OnResultListener listener)
			throws RequestException {
		// restoreRAM with a listener is the asynchronous backup call, so it sends
		// RFREADER_M1_BACKUP. The returning restoreRAM below sends the same code.
		backup(blockNo, listener);
	}

	@Override
	public void transferRAM(int blockNo, OnResultListener listener)
			throws RequestException {
		// transferRAM with a listener is the asynchronous restore call, so it sends
		// RFREADER_M1_RESTORE, matching the returning transferRAM below.
		restore(blockNo, listener);
	}

	@Override
	public String getDeviceName() {
		return this.deviceName;
	}

	@Override
	public int authBlock(int blockNo, int keyType, byte[] key)
			throws RequestException {
		// Returning form. It goes through the checking auth below, so a bad key type gives
		// ERROR_PARAM instead of a service call.
		return auth(AUTH_BLOCK, blockNo, keyType, key);
	}

	@Override
	public int authSector(int sectorNo, int keyType, byte[] key)
			throws RequestException {
		return auth(AUTH_SECTOR, sectorNo, keyType, key);
	}

	@Override
	public int readBlock(int blockNo, BytesBuffer data)
			throws RequestException {
		Precondition.checkNotNull(data);
		Parcel p = Parcel.obtain();
		Parcel reply = Parcel.obtain();
		try {
			p.writeInt(blockNo);
			p.writeByteArray(StringUtil.getGBK(deviceName));
			// A null listener makes this the returning form of RFREADER_M1_READ. The code and the
			// block bytes are both read from reply once request returns.
			mMCtl.request(packageName, RequestCode.RFREADER_M1_READ, p, reply, null);
			int code = getErrorCode(reply);
			// data is set only on success. For example, a reply code of 4 makes the method return
			// 4 and leaves the caller's buffer as it was.
			if (ERROR_NONE == code) {
				data.setData(reply.createByteArray());
			}
			return code;
		} finally {
			p.recycle();
			reply.recycle();
		}
	}

	@Override
	public int writeBlock(int blockNo, byte[] data) throws RequestException {
		Parcel p = Parcel.obtain();
		Parcel reply = Parcel.obtain();
		p.writeInt(blockNo);
		p.writeByteArray(data);
		p.writeByteArray(StringUtil.getGBK(deviceName));
		try {
			// Same request code and Parcel layout as the listener writeBlock, but with a null
			// listener. The result is taken straight from the first int of reply.
			mMCtl.request(packageName, RequestCode.RFREADER_M1_WRITE, p, reply, null);
			return getErrorCode(reply);
		} finally {
			p.recycle();
			reply.recycle();
		}
	}

	@Override
	public int restoreRAM(int blockNo) throws RequestException {
		Parcel p = Parcel.obtain();
		Parcel reply = Parcel.obtain();
		p.writeInt(blockNo);
		p.writeByteArray(StringUtil.getGBK(deviceName));
		try {
			// restoreRAM maps to RFREADER_M1_BACKUP, the same code the listener-based backup
			// sends.
			mMCtl.request(packageName, RequestCode.RFREADER_M1_BACKUP, p, reply, null);
			return getErrorCode(reply);
		} finally {
			p.recycle();
			reply.recycle();
		}
	}

	@Override
	public int transferRAM(int blockNo) throws RequestException {
		Parcel p = Parcel.obtain();
		Parcel reply = Parcel.obtain();
		p.writeInt(blockNo);
		p.writeByteArray(StringUtil.getGBK(deviceName));
		try {
			// transferRAM maps to RFREADER_M1_RESTORE, the same code the listener-based restore
			// sends.
			mMCtl.request(packageName, RequestCode.RFREADER_M1_RESTORE, p, reply, null);
			return getErrorCode(reply);
		} finally {
			p.recycle();
			reply.recycle();
		}
	}

	@Override
	public int increase(int blockNo, int value) throws RequestException {
		Parcel p = Parcel.obtain();
		Parcel reply = Parcel.obtain();
		p.writeInt(blockNo);
		p.writeInt(value);
		p.writeByteArray(StringUtil.getGBK(deviceName));
		try {
			// The reply carries only a result code. The new block value is not returned to the
			// caller.
			mMCtl.request(packageName, RequestCode.RFREADER_M1_INC, p, reply, null);
			return getErrorCode(reply);
		} finally {
			p.recycle();
			reply.recycle();
		}
	}

	@Override
	public int decrease(int blockNo, int value) throws RequestException {
		Parcel p = Parcel.obtain();
		Parcel reply = Parcel.obtain();
		p.writeInt(blockNo);
		p.writeInt(value);
		p.writeByteArray(StringUtil.getGBK(deviceName));
		try {
			mMCtl.request(packageName, RequestCode.RFREADER_M1_DEC, p, reply, null);
			return getErrorCode(reply);
		} finally {
			p.recycle();
			reply.recycle();
		}
	}

	private int auth(int target, int addr, int keytype, byte[] key)
			throws RequestException {
		// Checked locally before any Parcel is obtained. A keytype of 3, for example, returns
		// ERROR_PARAM (139) without contacting the service.
		if (keytype != KEY_A && keytype != KEY_B) {
			return ERROR_PARAM;
		}
		Parcel p = Parcel.obtain();
		Parcel reply = Parcel.obtain();
		p.writeInt(target);
		p.writeInt(addr);
		p.writeInt(keytype);
		p.writeByteArray(key);
		p.writeByteArray(StringUtil.getGBK(deviceName));
		try {
			// A null listener makes request complete here, so the result code can be read from
			// reply right after.
			MasterController.getInstance().request(packageName,
					RequestCode.RFREADER_M1_AUTH, p, reply, null);
			return getErrorCode(reply);
		} finally {
			p.recycle();
			reply.recycle();
		}
	}

	/**
	 * Reads the next int from reply. The callers here run it first on a fresh reply, before any
	 * payload, because Parcel reads move forward in order.
	 */
	private int getErrorCode(Parcel reply) {
		return reply.readInt();
	}
}
