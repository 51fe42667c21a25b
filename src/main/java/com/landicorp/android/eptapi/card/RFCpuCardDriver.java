/*
 * Drives a contactless CPU card through the remote MasterController service, tagging each request
 * with the package name and the reader's device name encoded as GBK bytes. APDU exchange is
 * inherited from CpuCardDriver, which is handed the asynchronous and synchronous exchange request
 * codes. This class adds halting, a presence check and transparent byte passing. Exchange results
 * reach a subclass of the nested OnExchangeListener, which carries the reader's error codes and a
 * fixed event id.
 */
package com.landicorp.android.eptapi.card;

import android.os.Parcel;

import com.landicorp.android.eptapi.exception.RequestException;
import com.landicorp.android.eptapi.service.MasterController;
import com.landicorp.android.eptapi.service.RequestCode;
import com.landicorp.android.eptapi.utils.BytesBuffer;
import com.landicorp.android.eptapi.utils.Precondition;
import com.landicorp.android.eptapi.utils.StringUtil;

public class RFCpuCardDriver
        extends CpuCardDriver<RFCpuCardDriver.OnExchangeListener>
        implements RFDriver {
    private String deviceName;

    /**
     * 构造函数。
     *
     * @param deviceName 设备名称
     */
    public RFCpuCardDriver(String deviceName) {
        this(MasterController.getInstance().getDefaultAppName(), deviceName);
    }

    /**
     * 构造函数。
     *
     * @param packageName 包名称
     * @param deviceName  设备名称
     */
    public RFCpuCardDriver(String packageName, String deviceName) {
        // Hands the base class the asynchronous and synchronous APDU exchange codes together with
        // the device name.
        super(packageName,
                RequestCode.RFREADER_CPU_EXCHANGE_APDU,
                RequestCode.RFREADER_CPU_EXCHANGE_APDU_SYNC,
                deviceName);
        // packageName is an inherited field; it is set here so that the requests below carry the
        // caller's package.
        this.packageName = packageName;
        this.deviceName = deviceName;
    }

    @Override
    public void halt() throws RequestException {
        // Runs before the halt request is built; if it throws, the halt is never sent.
        stopListenExchange();

        Parcel data = Parcel.obtain();
        try {
            data.writeByteArray(StringUtil.getGBK(deviceName));
            // The halt passes no reply parcel, so nothing comes back from the service and the
            // method returns no code.
            MasterController.getInstance().request(packageName,
                    RequestCode.RFREADER_HALT,
                    data);
        } finally {
            // Recycling in finally returns the parcel to Android's pool even when the request
            // throws.
            data.recycle();
        }
    }

    @Override
    public String getDriverName() {
        return "RF_CPU";
    }


    @Override
    public boolean exists() throws RequestException {
        Parcel data = null;
        Parcel reply = null;
        try {
            data = Parcel.obtain();
            reply = Parcel.obtain();
            data.writeByteArray(StringUtil.getGBK(deviceName));
            MasterController.getInstance().request(
                    this.packageName,
                    RequestCode.RFREADER_IS_CARD_IN,
                    data, reply);
            // Only a reply value of exactly 1 means a card is present; 0 or any other value yields
            // false.
            return reply.readInt() == 1;
        } finally {
            data.recycle();
            reply.recycle();
        }
    }

    @Override
    public String getDeviceName() {
        return deviceName;
    }

    /**
     * Sends raw bytes to the card through the reader and returns the service's error code, with
     * the card's reply placed in bytesBuffer.
     */
    public int cardTransparent(byte[] bytes, BytesBuffer bytesBuffer) throws
            RequestException {
        Precondition.checkNotNull(bytesBuffer);
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        data.writeByteArray(StringUtil.getGBK(deviceName));
        data.writeByteArray(bytes);
        try {
            MasterController.getInstance().request(packageName,
                    RequestCode.RFREADER_CARD_TRANSPARENT, data, reply);
            int errCode = reply.readInt();
            // Unlike calls that stop on a nonzero code, this always replaces the buffer contents
            // with the reply array, even when errCode reports a failure.
            bytesBuffer.setData(reply.createByteArray());
            return errCode;
        } finally {
            data.recycle();
            reply.recycle();
        }
    }

    /**
     * 射频读卡监听器。
     */
    public abstract static class OnExchangeListener extends
            CpuCardDriver.OnExchangeListener {

        public static final int ERROR_ERRPARAM = 0x8B;

        public static final int ERROR_FAILED = 0x8F;

        /**
         * These codes reach onFail as the reason; they are not in numeric order, and
         * ERROR_RESETERR sits apart with value 1.
         */
        public static final int ERROR_NOTAGERR = 2;
        public static final int ERROR_CRCERR = 3;
        public static final int ERROR_AUTHERR = 4;
        public static final int ERROR_PARITYERR = 5;
        public static final int ERROR_CODEERR = 6;
        public static final int ERROR_SERNRERR = 7;
        public static final int ERROR_NOTAUTHERR = 8;
        public static final int ERROR_BITCOUNTERR = 9;
        public static final int ERROR_BYTECOUNTERR = 10;
        public static final int ERROR_OVFLERR = 17;
        public static final int ERROR_FRAMINGERR = 18;
        public static final int ERROR_UNKNOWN_COMMAND = 19;
        public static final int ERROR_COLLERR = 20;
        public static final int ERROR_RESETERR = 1;
        public static final int ERROR_INTERFACEERR = 22;
        public static final int ERROR_RECBUF_OVERFLOW = 23;
        public static final int ERROR_VALERR = 24;
        public static final int ERROR_ERRTYPE = 25;

        public static final int ERROR_SWDIFF = 0xE7;

        /////////////////////////////////////////////////////
        // ISO14443错误码 0xA2~0xB3
        /////////////////////////////////////////////////////
        public static final int ERROR_TRANSERR = 0XA2 /*
                                                             * 在iso14443-4传输数据
															 * 与卡片密钥验证交互中出现的错误
															 */;
        public static final int ERROR_PROTERR = 0XA3/* 获取的响应APDU格式错误 */;
        public static final int ERROR_MULTIERR = 0XA4/*
                                                             * iso14443-4传输数据却找到多张CPU卡
															 */;
        public static final int ERROR_NOCARD = 0XA5/*
                                                             * iso14443-4传输数据却找不到CPU卡
															 */;
        public static final int ERROR_CARDEXIST = 0XA6/*
                                                                 * iso14443-4传输数据只能选择一种卡却找到了两种卡
																 */;
        public static final int ERROR_CARDTIMEOUT = 0xA7;

        public static final int ERROR_CARDNOACT = 0xB3;

        /**
         * Every RF exchange listener reports the same fixed event id, 771, whichever subclass
         * implements it.
         */
        @Override
        public int getEventId() {
            return 771;
        }

        /**
         * 射频寻卡失败
         */
        @Override
        public abstract void onFail(int reason);

        /**
         * 射频寻卡成功
         */
        @Override
        public abstract void onSuccess(byte[] response);
    }
}
