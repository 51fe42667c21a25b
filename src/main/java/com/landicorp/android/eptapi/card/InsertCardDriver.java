/*
 * Controls an inserted IC card slot, named by deviceName, through requests to MasterController.
 * Power-up mode and voltage are held in fields that setters validate and that every power-up
 * sends. The blocking powerup returns the status along with the ATR and protocol, while the
 * callback form registers an OnPowerupListener in ServiceVariable and sends the callback request
 * code. When the result for this device arrives, the listener clears its started flag, has the
 * driver remove and uninstall the registration, then calls onPowerup. halt drops any pending
 * power-up listener before halting; the other methods are one-shot requests for APDU exchange,
 * power-down and card presence.
 */
package com.landicorp.android.eptapi.card;

import android.os.Parcel;

import com.landicorp.android.eptapi.card.data.ApduComm;
import com.landicorp.android.eptapi.card.data.ApduResp;
import com.landicorp.android.eptapi.exception.RequestException;
import com.landicorp.android.eptapi.listener.RemoteListener;
import com.landicorp.android.eptapi.log.Logger;
import com.landicorp.android.eptapi.service.MasterController;
import com.landicorp.android.eptapi.service.RequestCode;
import com.landicorp.android.eptapi.service.ServiceVariable;
import com.landicorp.android.eptapi.utils.BytesBuffer;
import com.landicorp.android.eptapi.utils.IntegerBuffer;
import com.landicorp.android.eptapi.utils.PausableHandler;
import com.landicorp.android.eptapi.utils.Precondition;
import com.landicorp.android.eptapi.utils.StringUtil;

/**
 * Insert driver. Provides methods to manage the insert IC card.
 */
public class InsertCardDriver implements InsertDriver {
    static final Logger logger = Logger.getLogger(InsertCardDriver.class);

    /**
     * 上电电压
     */
    public static final int VOL_3 = 1;
    /**
     * Voltages form the range VOL_3..VOL_18 (1 to 3) that checkPowerVoltage accepts; the default
     * is VOL_5, value 2.
     */
    public static final int VOL_5 = 2;
    public static final int VOL_18 = 3;
    public static final int VOL_DEFAULT = VOL_5;
    /**
     * 上电模式
     */
    public static final int MODE_EMV = 1;
    /**
     * Modes form the range MODE_EMV..MODE_TCR (1 to 7) that checkPowerMode accepts.
     */
    public static final int MODE_BPS_576 = 2;
    public static final int MODE_BPS_384 = 3;
    public static final int MODE_BPS_192 = 4;
    public static final int MODE_SHB = 5;
    public static final int MODE_ISO = 6;
    public static final int MODE_TCR = 7;
    public static final int MODE_DEFAULT = MODE_EMV;

    /* private fields */
    private int mPowerupListenerID = 0;
    /**
     * Request codes come from the constructor: mPowerUpCode serves the callback power-up,
     * mPowerUpSyncCode the blocking one, and mPowerDownCode powerdown.
     */
    private int mPowerUpCode = 0;
    private int mPowerUpSyncCode = 0;
    private int mPowerDownCode = 0;
    /**
     * Set to defaults in the constructor, changed only through the validating setters, and read by
     * both power-up forms.
     */
    private int mPowerupVoltage = 0;
    private int mPowerupMode = 0;
    /**
     * Device name.
     */
    private String deviceName;
    private String packageName;

    public InsertCardDriver(String deviceName, int powerupcode,
                            int powerupSyncCode, int powerdowncode) {
        this(MasterController.getInstance().getDefaultAppName(), deviceName, powerupcode, powerupSyncCode, powerdowncode);
    }

    public InsertCardDriver(String clientPkgName, String deviceName, int powerupcode, int powerupSyncCode, int powerdowncode) {
        Precondition.checkNotEmpty(clientPkgName);
        Precondition.checkNotEmpty(deviceName);

        this.mPowerUpCode = powerupcode;
        this.mPowerDownCode = powerdowncode;
        this.mPowerUpSyncCode = powerupSyncCode;
        // The defaults let power-up work without any setter call: VOL_5 and MODE_EMV.
        this.mPowerupVoltage = VOL_DEFAULT;
        this.mPowerupMode = MODE_DEFAULT;
        this.deviceName = deviceName;
        this.packageName = clientPkgName;
    }

    public void setPowerupVoltage(int vol) {
        // The check throws before the assignment, so a rejected value leaves the previous voltage
        // in place.
        checkPowerVoltage(vol);
        this.mPowerupVoltage = vol;
    }

    private static void checkPowerVoltage(int vol) {
        // Both ends are inclusive; 0 or 4 are rejected, and 4 gives the message "Invalid power
        // voltage: 0x4".
        if (vol < VOL_3 || vol > VOL_18) {
            throw new IllegalArgumentException(String.format("Invalid power voltage: 0x%x", vol));
        }
    }

    public void setPowerupMode(int mode) {
        checkPowerMode(mode);
        this.mPowerupMode = mode;
    }

    private static void checkPowerMode(int mode) {
        // Both ends are inclusive; 0 or 8 are rejected, and 8 gives "Invalid power mode: 0x8".
        if (mode < MODE_EMV || mode > MODE_TCR) {
            throw new IllegalArgumentException(String.format("Invalid power mode: 0x%x", mode));
        }
    }

    public int powerup(BytesBuffer atr, IntegerBuffer protocol)
            throws RequestException {
        Parcel p = Parcel.obtain();
        Parcel resp = Parcel.obtain();
        try {
            // Request layout is device name, mode, voltage; the name is encoded with getBytes(),
            // the platform default charset.
            p.writeByteArray(deviceName.getBytes());
            p.writeInt(mPowerupMode);
            p.writeInt(mPowerupVoltage);
            MasterController.getInstance().request(packageName, mPowerUpSyncCode, p, resp);
            int ret = resp.readInt();
            // Protocol and ATR are read only on status 0, protocol int first, then ATR bytes; on
            // any other status both buffers are left untouched.
            if (ret == 0) {
                protocol.setData(resp.readInt());
                atr.setData(resp.createByteArray());
            }
            return ret;
        } finally {
            p.recycle();
            resp.recycle();
        }
    }

    /**
     * 给该IC卡设备上电，监听上电结果
     *
     * @param listener 监听类
     */
    public synchronized void powerup(OnPowerupListener listener)
            throws RequestException {
        Precondition.checkNotNull(listener);
        // A power-up still registered makes this call log and return without notifying the
        // listener or sending a request.
        if (null != ServiceVariable.getListener(packageName, mPowerupListenerID)) {
            logger.error("### powerup has not finished! ###");
            return;
        }
        // Locking the listener makes the started check and set atomic against onListened and
        // onDetached, which take the same lock.
        synchronized (listener) {
            // A listener still started for another driver is refused; one started for this driver
            // may be passed again.
            if (listener.isStarted() && listener.getDriver() != this) {
                throw new IllegalArgumentException(
                        "one listener cannot be used to listen two drivers!");
            }
            listener.setDriver(this);
            listener.setStarted(true);
        }
        Parcel p = Parcel.obtain();
        p.writeByteArray(deviceName.getBytes());
        p.writeInt(mPowerupMode);
        p.writeInt(mPowerupVoltage);
        try {
            // Saved before the request so stopListenPowerup, on failure here or on the result,
            // finds the id.
            mPowerupListenerID = ServiceVariable.saveListener(packageName, listener);
            MasterController.getInstance().requestCallback(packageName, mPowerUpCode, p, listener);
        } catch (RequestException e) {
            // Undoes the registration so the pending check does not block later power-ups.
            stopListenPowerup();
            throw e;
        } finally {
            p.recycle();
        }
    }

    public int powerdown() throws RequestException {
        Parcel p = Parcel.obtain();
        p.writeByteArray(deviceName.getBytes());
        Parcel resp = Parcel.obtain();
        try {
            // The reply holds only the status int that is returned.
            MasterController.getInstance().request(packageName, mPowerDownCode, p, resp);
            return resp.readInt();
        } finally {
            p.recycle();
            resp.recycle();
        }
    }

    @Override
    public boolean exists() throws RequestException {
        Parcel p = Parcel.obtain();
        p.writeByteArray(deviceName.getBytes());
        Parcel resp = Parcel.obtain();
        try {
            MasterController.getInstance().request(
                    packageName,
                    RequestCode.INSERTCARD_IS_CARD_IN,
                    p,
                    resp);
            // Only a reply of 1 means a card is present; any other value gives false.
            return resp.readInt() == 1;
        } finally {
            p.recycle();
            resp.recycle();
        }
    }

    @Override
    public void halt() throws RequestException {
        // Drops a pending callback power-up first, so its listener is uninstalled and a later
        // powerup is not refused.
        stopListenPowerup();
        Parcel p = Parcel.obtain();
        p.writeByteArray(deviceName.getBytes());
        try {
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
        return "INSERT_CARD";
    }

    @Override
    public String getDeviceName() {
        return deviceName;
    }

    protected synchronized void stopListenPowerup() {
        Integer listenerId = ServiceVariable.removeListener(packageName, mPowerupListenerID);
        // Null means nothing is registered under that id, so a repeated call returns here.
        if (listenerId == null) return;
        MasterController.getInstance().uninstallListener(packageName, listenerId);
    }

    /**
     * 向机具命令模块发送APDU报文
     *
     * @param cmd 要发送的APDU请求对象
     * @return 返回码
     * @throws RequestException
     */
    public int incomingApdu(ApduComm cmd, byte[] in, ApduResp response) throws RequestException {
        Precondition.checkNotNull(cmd);
        Precondition.checkNotNull(response);

        Parcel p = Parcel.obtain();
        Parcel resp = Parcel.obtain();
        try {
            p.writeByteArray(deviceName.getBytes());
            // Request layout is device name, command in binary form, then the input data.
            p.writeByteArray(cmd.toBinary());
            p.writeByteArray(in);
            MasterController.getInstance().request(packageName, RequestCode.INSERTCARD_CPU_INCOMING_APDU, p, resp);
            int ret = resp.readInt();
            // The response body is parsed only when the reply carries bytes after the status;
            // otherwise response keeps its old content.
            if (resp.dataAvail() > 0) {
                response.fromBinary(resp.createByteArray());
            }
            return ret;
        } finally {
            p.recycle();
            resp.recycle();
        }
    }

    /**
     * 从机具命令模块接收APDU报文
     *
     * @param cmd 要发送的APDU请求对象
     * @return 返回码
     * @throws RequestException
     */
    public int outgoingApdu(ApduComm cmd, ApduResp response, BytesBuffer out)
            throws RequestException {
        Precondition.checkNotNull(cmd);
        Precondition.checkNotNull(response);
        Precondition.checkNotNull(out);

        Parcel p = Parcel.obtain();
        Parcel resp = Parcel.obtain();
        try {
            p.writeByteArray(deviceName.getBytes());
            p.writeByteArray(cmd.toBinary());
            MasterController.getInstance().request(packageName,
                    RequestCode.INSERTCARD_CPU_OUTGOING_APDU, p, resp);
            int ret = resp.readInt();
            // The reply may hold up to two byte arrays after the status, in order: the response
            // body, then the outgoing data for out.
            if (resp.dataAvail() > 0) {
                response.fromBinary(resp.createByteArray());
            }
            if (resp.dataAvail() > 0) {
                out.setData(resp.createByteArray());
            }
            return ret;
        } finally {
            p.recycle();
            resp.recycle();
        }
    }

    /**
     * 向机具SAM卡座发送APDU报文
     *
     * @param data     命令数据
     * @param response 应答数据
     * @return 操作结果
     */
    public int exchangeSAMCmd(byte[] data, BytesBuffer response)
            throws RequestException {
        Parcel p = Parcel.obtain();
        Parcel resp = Parcel.obtain();
        // Unlike the other requests here, the device name is encoded as GBK.
        p.writeByteArray(StringUtil.getGBK(deviceName));
        p.writeByteArray(data);
        try {
            MasterController.getInstance().request(
                    packageName,
                    RequestCode.INSERTCARD_CPU_EXCHANGE_SAMCMD_SYNC,
                    p,
                    resp);
            int ret = resp.readInt();
            // response is overwritten whatever the status is.
            response.setData(resp.createByteArray());
            return ret;
        } finally {
            p.recycle();
            resp.recycle();
        }
    }

    /**
     * A remoteListener use to power up the insert card
     */
    abstract static class OnPowerupListener extends RemoteListener {
        public OnPowerupListener() {
            super();
        }

        public OnPowerupListener(PausableHandler handler) {
            super(handler);
        }

        /**
         * The started flag is true from the moment powerup accepts this listener until its result
         * or onDetached clears it.
         */
        public void setStarted(boolean value) {
            this.started = value;
        }

        public boolean isStarted() {
            return this.started;
        }

        public InsertCardDriver getDriver() {
            return this.mDriver;
        }

        /* private fields */
        InsertCardDriver mDriver = null;
        /**
         * Guarded by the listener's own monitor wherever it is set in this file.
         */
        private boolean started;

        @Override
        protected final void onListened(Parcel data) {
            InsertCardDriver driver = mDriver;
            // A listener that was never passed to powerup has no driver and ignores events.
            if (driver == null) return;
            String deviceName = data.readString();
            // Results for a different device name are ignored and leave this listener registered.
            if (deviceName.equals(driver.deviceName)) {
                synchronized (this) {
                    setStarted(false);
                }
                // Unregistering before onPowerup lets the callback start another power-up without
                // being refused.
                driver.stopListenPowerup();
                onPowerup(data);
            }
        }

        protected final void setDriver(InsertCardDriver driver) {
            this.mDriver = driver;
        }

        /**
         * 上电结果回调
         *
         * @param data 上电结果数据
         */
        protected abstract void onPowerup(Parcel data);

        @Override
        public void onDetached() {
            // Clearing started on detach lets this listener be handed to a different driver
            // afterwards.
            synchronized (this) {
                setStarted(false);
            }
        }
    }
}
