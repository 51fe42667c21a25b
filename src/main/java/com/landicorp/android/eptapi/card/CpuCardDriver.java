/*
 * Sends APDU commands to the card on one named port through MasterController, in a blocking form
 * and a callback form. The port and both request codes come from the subclass constructor. The
 * blocking exchange writes the GBK port name and the APDU, then reads a status int and response
 * bytes. The callback form records its listener in ServiceVariable under mOnExchangeListenerID and
 * refuses a new one while that entry exists; when the result arrives, the listener first has the
 * driver remove and uninstall the entry, then checks the port and calls onSuccess or onFail.
 */
package com.landicorp.android.eptapi.card;

import android.os.Parcel;
import android.text.TextUtils;

import com.landicorp.android.eptapi.exception.RequestException;
import com.landicorp.android.eptapi.log.Logger;
import com.landicorp.android.eptapi.service.MasterController;
import com.landicorp.android.eptapi.service.ServiceVariable;
import com.landicorp.android.eptapi.utils.BytesBuffer;
import com.landicorp.android.eptapi.utils.Precondition;
import com.landicorp.android.eptapi.utils.StringUtil;

/**
 * Base driver for CPU cards exchanging APDU commands.
 *
 * @param <T> the exchange listener type
 */
public abstract class CpuCardDriver<T extends CpuCardDriver.OnExchangeListener> implements CpuCardInterface<T> {
    static final Logger logger = Logger.getLogger(CpuCardDriver.class);
    /**
     * Code handed to a listener's onFail when an earlier callback exchange is still registered.
     */
    private static final int ERROR_FAIL = 1;
    private int mExchangeCode = 0;
    private int mExchangeSyncCode = 0;
    private String mPort = null;
    /**
     * ServiceVariable id of the last registered exchange listener; exchangeApdu checks it and
     * stopListenExchange removes it.
     */
    private int mOnExchangeListenerID = 0;
    protected String packageName;

    /**
     * 构造卡设备驱动类
     *
     * @param port 设备名称
     */
    protected CpuCardDriver(int exchangeCode, int exchangeSyncCode, String port) {
        this(MasterController.getInstance().getDefaultAppName(), exchangeCode, exchangeSyncCode, port);
    }

    protected CpuCardDriver(String clientPkgName, int exchangeCode, int exchangeSyncCode, String port) {
        Precondition.checkNotEmpty(clientPkgName);
        Precondition.checkNotEmpty(port);

        mExchangeCode = exchangeCode;
        mExchangeSyncCode = exchangeSyncCode;
        mPort = port;
        packageName = clientPkgName;
    }

    /**
     * Blocks until the service replies and shares the driver lock with the callback form.
     * responseApdu must be non-null, and its data is replaced whatever the status is.
     */
    public synchronized int exchangeApdu(byte[] apdu, BytesBuffer responseApdu) throws RequestException {
        Parcel p = Parcel.obtain();
        Parcel resp = Parcel.obtain();
        p.writeByteArray(StringUtil.getGBK(mPort));
        p.writeByteArray(apdu);
        try {
            MasterController.getInstance().request(
                    packageName,
                    mExchangeSyncCode,
                    p,
                    resp);
            int ret = resp.readInt();
            responseApdu.setData(resp.createByteArray());
            return ret;
        } finally {
            p.recycle();
            resp.recycle();
        }
    }

    @Override
    public synchronized void exchangeApdu(byte[] data, T listener) throws RequestException {
        Precondition.checkNotNull(listener);
        // While the last saved listener is still registered, the new listener gets
        // onFail(ERROR_FAIL) and no request is sent.
        if (null != ServiceVariable.getListener(packageName, mOnExchangeListenerID)) {
            logger.error("### exchangeApdu has not finished! ###");
            listener.onFail(ERROR_FAIL);
            return;
        }

        // The listener needs the driver to unregister itself and the port name to filter replies.
        listener.setDriver(this);
        listener.setPortName(mPort);
        Parcel p = Parcel.obtain();
        p.writeByteArray(StringUtil.getGBK(mPort));
        p.writeByteArray(data);
        try {
            // Saved before the request so stopListenExchange, whether called on failure here or on
            // the reply, finds the id.
            mOnExchangeListenerID = ServiceVariable.saveListener(packageName, listener);
            MasterController.getInstance().requestCallback(
                    packageName,
                    mExchangeCode,
                    p,
                    listener);
        } catch (RequestException e) {
            // Removes the registration just made so the pending check above does not block later
            // exchanges.
            stopListenExchange();
            throw e;
        } finally {
            p.recycle();
        }
    }

    protected synchronized void stopListenExchange() {
        Integer listenerId = ServiceVariable.removeListener(packageName, mOnExchangeListenerID);
        // Null means nothing is registered under that id, so a repeated call returns here.
        if (null == listenerId) return;
        MasterController.getInstance().uninstallListener(packageName, listenerId);
    }

    /**
     * A remoteListener use to listen the cpu card exchange APDU command result.
     */
    abstract static class OnExchangeListener extends CpuCardInterface.OnExchangeListener {
        private CpuCardDriver<? extends OnExchangeListener> mDriver;
        private String mPortName = null;

        @Override
        protected final void onListened(Parcel data) {
            if (mDriver == null) return;
            // Unregistering before dispatch lets onSuccess or onFail start the next exchange
            // without tripping the pending check.
            mDriver.stopListenExchange();
            onResponse(data);
        }

        protected void setDriver(CpuCardDriver<? extends OnExchangeListener> driver) {
            mDriver = driver;
        }

        /**
         * Exchange data are ready; ignored unless it belongs to this listener's port.
         */
        protected final void onResponse(Parcel data) {
            String portName = data.readString();
            if (TextUtils.isEmpty(portName) || !portName.equals(mPortName)) return;
            // Reply layout: port string, status int, then response bytes, which are read only on
            // success.
            int errCode = data.readInt();
            if (checkResult(errCode)) {
                onSuccess(data.createByteArray());
            } else {
                onFail(errCode);
            }
        }

        protected final void setPortName(String port) {
            mPortName = port;
        }

        /**
         * Status 0 counts as success; subclasses can override this to accept other codes.
         */
        protected boolean checkResult(int result) {
            return result == 0;
        }

        /**
         * 交换成功
         *
         * @param response 应答数据
         */
        protected abstract void onSuccess(byte[] response);

        /**
         * 失败
         *
         * @param errCode 错误码
         */
        protected abstract void onFail(int errCode);
    }
}
