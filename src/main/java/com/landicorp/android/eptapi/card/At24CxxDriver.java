package com.landicorp.android.eptapi.card;

import android.os.Parcel;

import com.landicorp.android.eptapi.exception.RequestException;
import com.landicorp.android.eptapi.service.MasterController;
import com.landicorp.android.eptapi.service.RequestCode;
import com.landicorp.android.eptapi.utils.BytesBuffer;
import com.landicorp.android.eptapi.utils.BytesUtil;
import com.landicorp.android.eptapi.utils.Precondition;
import com.landicorp.android.eptapi.utils.StringUtil;

/**
 * AT24CXX驱动
 */
public class At24CxxDriver implements InsertDriver {
    /**
     * The only voltage code this driver defines; powerUp() with no argument sends it.
     */
    public static final int VOL_5 = 0;

    /**
     * Model codes sent to the service by powerUp and setCardType; the comments give each model's
     * capacity.
     */
    public static final int CARDTYPE_CARDTYPE_AT24C01 = 0; /* 1 KBit */
    public static final int CARDTYPE_CARDTYPE_AT24C02 = 1; /* 2 KBit */
    public static final int CARDTYPE_CARDTYPE_AT24C04 = 2; /* 4 KBit */
    public static final int CARDTYPE_CARDTYPE_AT24C08 = 3; /* 8 KBit */
    public static final int CARDTYPE_CARDTYPE_AT24C16 = 4; /* 16 KBit */
    public static final int CARDTYPE_CARDTYPE_AT24C32 = 5; /* 32 KBit */
    public static final int CARDTYPE_CARDTYPE_AT24C64 = 6; /* 64 KBit */
    public static final int CARDTYPE_CARDTYPE_AT24C128 = 7; /* 128 KBit */
    public static final int CARDTYPE_CARDTYPE_AT24C256 = 8; /* 256 KBit */
    /* 无错 */
    public static final int ERROR_NONE = 0x00;
    /* 其他 */
    public static final int ERROR_OTHER = 0x01;
    /* 参数错误 */
    public static final int ERROR_ERRPARAM = 0x8B;
    /* 失败 */
    public static final int ERROR_FAILED = 0x8F;
    /* 未加电 */
    public static final int ERROR_NOPOWER = 0xE3;
    /* 没有卡 */
    public static final int ERROR_NOCARD = 0xFB;
    /**
     * Client package name passed with every request so the service can route the call.
     */
    private String packageName;
    /**
     * Device name.
     */
    private String deviceName;

    /**
     * Card type
     */
    private int cardType;

    /**
     * Uses the "USERCARD" device and the controller's default app name.
     */
    public At24CxxDriver(int cardType) {
        this(cardType, "USERCARD");
    }

    public At24CxxDriver(int cardType, String deviceName) {
        this(MasterController.getInstance().getDefaultAppName(), cardType, deviceName);
    }

    public At24CxxDriver(String clientPkgName, int cardType) {
        this(clientPkgName, cardType, "USERCARD");
    }

    /**
     * Empty package or device names are rejected here, so every request below can send them
     * unchecked.
     */
    public At24CxxDriver(String clientPkgName, int cardType, String deviceName) {
        Precondition.checkNotEmpty(clientPkgName);
        Precondition.checkNotEmpty(deviceName);

        this.packageName = clientPkgName;
        this.cardType = cardType;
        this.deviceName = deviceName;
    }

    @Override
    public boolean exists() throws RequestException {
        // Both parcels are recycled in finally; Parcel.obtain is called inside try, so a failure
        // there would reach recycle on a null reference.
        Parcel p = null;
        Parcel resp = null;
        try {
            p = Parcel.obtain();
            // The device name goes first as GBK bytes in every request of this driver; the service
            // reads the remaining fields in the order written.
            p.writeByteArray(StringUtil.getGBK(deviceName));
            resp = Parcel.obtain();
            MasterController.getInstance().request(
                    packageName,
                    RequestCode.INSERTCARD_IS_CARD_IN,
                    p,
                    resp);
            // The service answers 1 when a card is present; any other value means absent.
            return resp.readInt() == 1;
        } finally {
            p.recycle();
            resp.recycle();
        }
    }

    @Override
    public void halt() throws RequestException {
        Parcel p = null;
        try {
            p = Parcel.obtain();
            p.writeByteArray(StringUtil.getGBK(deviceName));
            // Request without a response parcel, so nothing reports whether the halt succeeded.
            MasterController.getInstance().request(
                    packageName,
                    RequestCode.INSERTCARD_HALT,
                    p);
        } finally {
            p.recycle();
        }
    }

    @Override
    public String getDriverName() {
        return "INSERT_AT24CXX";
    }

    @Override
    public String getDeviceName() {
        return deviceName;
    }

    /**
     * AT24CXX上电初始化函数
     *
     * @param vol 卡的工作电压,取值为:{@link #VOL_5}
     * @return 返回上电结果码 <br>
     * {@link #ERROR_NONE} <br>
     * {@link #ERROR_OTHER} <br>
     * {@link #ERROR_ERRPARAM} <br>
     * {@link #ERROR_FAILED} <br>
     * {@link #ERROR_NOPOWER} <br>
     * {@link #ERROR_NOCARD} <br>
     */
    public int powerUp(int vol) throws RequestException {
        Parcel p = null;
        Parcel resp = null;
        try {
            p = Parcel.obtain();
            p.writeByteArray(StringUtil.getGBK(deviceName));
            // Voltage is written before card type; swapping these changes what the service reads.
            p.writeInt(vol);
            // The current model (the constructor's, or the last one setCardType sent) goes with
            // every power-up, so no separate setCardType call is needed first.
            p.writeInt(cardType);
            resp = Parcel.obtain();
            MasterController.getInstance().request(
                    packageName,
                    RequestCode.INSERTCARD_AT24CXX_POWERUP,
                    p,
                    resp);
            // Returns the service result code, one of the ERROR_ constants listed above.
            return resp.readInt();
        } finally {
            p.recycle();
            resp.recycle();
        }
    }

    /* default is VOL_5 */
    public int powerUp() throws RequestException {
        return powerUp(VOL_5);
    }

    /**
     * AT24CXX下电函数
     *
     * @return 操作结果 <br>
     * {@link #ERROR_NONE} <br>
     * {@link #ERROR_OTHER} <br>
     * {@link #ERROR_ERRPARAM} <br>
     * {@link #ERROR_FAILED} <br>
     * {@link #ERROR_NOPOWER} <br>
     * {@link #ERROR_NOCARD} <br>
     */
    public int powerDown() throws RequestException {
        Parcel p = null;
        Parcel resp = null;
        try {
            p = Parcel.obtain();
            p.writeByteArray(StringUtil.getGBK(deviceName));
            resp = Parcel.obtain();
            MasterController.getInstance().request(
                    packageName,
                    RequestCode.INSERTCARD_AT24CXX_POWERDOWN,
                    p,
                    resp);
            return resp.readInt();
        } finally {
            p.recycle();
            resp.recycle();
        }
    }

    /**
     * 设置AT24CXX型号
     *
     * @param cardType AT24CXX型号 <br>
     *              {@link #CARDTYPE_CARDTYPE_AT24C01} <br>
     *              {@link #CARDTYPE_CARDTYPE_AT24C02} <br>
     *              {@link #CARDTYPE_CARDTYPE_AT24C04} <br>
     *              {@link #CARDTYPE_CARDTYPE_AT24C08} <br>
     *              {@link #CARDTYPE_CARDTYPE_AT24C16} <br>
     *              {@link #CARDTYPE_CARDTYPE_AT24C32} <br>
     *              {@link #CARDTYPE_CARDTYPE_AT24C64} <br>
     *              {@link #CARDTYPE_CARDTYPE_AT24C128} <br>
     *              {@link #CARDTYPE_CARDTYPE_AT24C256} <br>
     * @return 操作结果 <br>
     * {@link #ERROR_NONE} <br>
     * {@link #ERROR_OTHER} <br>
     * {@link #ERROR_ERRPARAM} <br>
     * {@link #ERROR_FAILED} <br>
     * {@link #ERROR_NOPOWER} <br>
     * {@link #ERROR_NOCARD} <br>
     */
    public int setCardType(int cardType) throws RequestException {
        // Unlike the other methods, the parcels are obtained before try, so they are never null in
        // finally.
        Parcel p = Parcel.obtain();
        Parcel resp = Parcel.obtain();
        try {
            p.writeByteArray(StringUtil.getGBK(deviceName));
            // The field keeps the new type, so later power-ups send it.
            this.cardType = cardType;
            p.writeInt(cardType);
            MasterController.getInstance().request(
                    packageName,
                    RequestCode.INSERTCARD_AT24CXX_SETCARDTYPE,
                    p,
                    resp);
            return resp.readInt();
        } finally {
            p.recycle();
            resp.recycle();
        }
    }

    /**
     * Resends the current model: the constructor's, or the last one setCardType sent.
     */
    public int setCardType() throws RequestException {
        return setCardType(cardType);
    }

    /**
     * AT24CXX读函数
     *
     * @param address 地址
     * @param len     读AT24CXX数据的长度
     * @param data    存放读出的数据
     * @return 操作结果 <br>
     * {@link #ERROR_NONE} <br>
     * {@link #ERROR_OTHER} <br>
     * {@link #ERROR_ERRPARAM} <br>
     * {@link #ERROR_FAILED} <br>
     * {@link #ERROR_NOPOWER} <br>
     * {@link #ERROR_NOCARD} <br>
     */
    public int read(int address, int len, BytesBuffer data) throws RequestException {
        Precondition.checkNotNull(data);

        Parcel p = null;
        Parcel resp = null;
        try {
            p = Parcel.obtain();
            p.writeByteArray(StringUtil.getGBK(deviceName));
            p.writeInt(address);
            p.writeInt(len);
            resp = Parcel.obtain();
            MasterController.getInstance().request(
                    packageName,
                    RequestCode.INSERTCARD_AT24CXX_READ,
                    p,
                    resp);
            int ret = resp.readInt();
            // On a failure code the response holds no data and the buffer is left untouched.
            if (ret != ERROR_NONE) {
                return ret;
            }
            // The returned array may be shorter than len if the service returns fewer bytes.
            data.setData(resp.createByteArray());
            return ret;
        } finally {
            p.recycle();
            resp.recycle();
        }
    }

    /**
     * AT24CXX读函数
     *
     * @param address 地址
     * @param data    存放读出的数据
     * @param offset  起始位置
     * @param len     读AT24CXX数据的长度
     * @return 操作结果 <br>
     * {@link #ERROR_NONE} <br>
     * {@link #ERROR_OTHER} <br>
     * {@link #ERROR_ERRPARAM} <br>
     * {@link #ERROR_FAILED} <br>
     * {@link #ERROR_NOPOWER} <br>
     * {@link #ERROR_NOCARD} <br>
     */
    public int read(int address, byte[] data, int offset, int len) throws RequestException {
        Precondition.checkNotNull(data);
        // Requires offset + len to fit in data, e.g. a 16-byte array allows offset 4 with len 12
        // but not len 13.
        Precondition.checkArgument(data.length >= (offset + len));

        BytesBuffer readBytes = new BytesBuffer();
        if (data.length < offset + len) {
            return ERROR_ERRPARAM;
        }

        int ret = this.read(address, len, readBytes);
        if (readBytes.getData() != null) {
            // Copies exactly len bytes; if the card returned fewer, arraycopy throws
            // IndexOutOfBoundsException.
            System.arraycopy(readBytes.getData(), 0, data, offset, len);
        }
        return ret;
    }

    /**
     * AT24CXX写函数
     *
     * @param address 地址
     * @param data    数据
     * @return 操作结果 <br>
     * {@link #ERROR_NONE} <br>
     * {@link #ERROR_OTHER} <br>
     * {@link #ERROR_ERRPARAM} <br>
     * {@link #ERROR_FAILED} <br>
     * {@link #ERROR_NOPOWER} <br>
     * {@link #ERROR_NOCARD} <br>
     */
    public int write(int address, byte[] data) throws RequestException {
        Precondition.checkNotNull(data);

        Parcel p = null;
        Parcel resp = null;
        try {
            p = Parcel.obtain();
            p.writeByteArray(StringUtil.getGBK(deviceName));
            p.writeInt(address);
            // The whole array is sent; its length sets how many bytes are written at address.
            p.writeByteArray(data);
            resp = Parcel.obtain();
            MasterController.getInstance().request(
                    packageName,
                    RequestCode.INSERTCARD_AT24CXX_WRITE,
                    p,
                    resp);
            return resp.readInt();
        } finally {
            p.recycle();
            resp.recycle();
        }
    }

    /**
     * AT24CXX写函数
     *
     * @param address 地址
     * @param data    存放数据的缓存，数据区
     * @param offset  起始位置
     * @param len     写入数据长度
     * @return 操作结果 <br>
     * {@link #ERROR_NONE} <br>
     * {@link #ERROR_OTHER} <br>
     * {@link #ERROR_ERRPARAM} <br>
     * {@link #ERROR_FAILED} <br>
     * {@link #ERROR_NOPOWER} <br>
     * {@link #ERROR_NOCARD} <br>
     */
    public int write(int address, byte[] data, int offset, int len) throws RequestException {
        Precondition.checkNotNull(data);
        Precondition.checkArgument(data.length >= (offset + len));

        if (data.length < offset + len) {
            return ERROR_ERRPARAM;
        }
        // Copies the slice so only data[offset, offset+len) is sent, e.g. offset 2, len 3 sends
        // bytes 2 to 4.
        return this.write(address, BytesUtil.subBytes(data, offset, len));
    }
}
