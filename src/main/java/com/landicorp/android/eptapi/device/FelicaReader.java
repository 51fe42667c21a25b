/*
 * Drives a Felica card reader through a remote service, one cached reader per package name and
 * device name. Every request is a Parcel that starts with the device name as GBK bytes, followed
 * by the call's arguments, and is sent through MasterController with a request code. Synchronous
 * calls go through RemoteInvoker, which returns the reply's first int as the result code. The
 * asynchronous felicaCommand registers an OnCommandListener with ServiceVariable and keeps its ID
 * in mCommandListenerID, so while that ID still resolves to a listener a new command is refused.
 * When the reply arrives, onListened parses it, unregisters through stopLocal, and then calls
 * onSuccess or onError.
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
 * <p>
 * 类 <code>FelicaReader</code> 提供Felica读卡设备的操作方法。
 * </p>
 * <p>
 * 类 <code>FelicaReader</code> 是一个设备操作类。
 * </p>
 *
 */
public class FelicaReader {

    /**
     * Shared by the reader and its listeners: felicaCommand logs a busy reader and onListened logs
     * reply sizes and device names.
     */
    static final Logger logger = Logger.getLogger(FelicaReader.class);

    /**
     * Result codes returned by the synchronous methods and passed to OnCommandListener.onError.
     * ERROR_FAIL is also produced locally for an empty reply, a RequestException, a busy reader or
     * an empty async response.
     */
    public static final int ERROR_NONE = 0;
    public static final int ERROR_FAIL = 1;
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
    public static final int ERROR_ERRPARAM = 139;
    public static final int ERROR_DEVICE_USED = 137;
    public static final int ERROR_DEVICE_DISABLE = 141;
    public static final int ERROR_TRANSERR = 162;
    public static final int ERROR_PROTERR = 163;
    public static final int ERROR_MULTIERR = 164;
    public static final int ERROR_NOCARD = 165;
    public static final int ERROR_CARDEXIST = 166;
    public static final int ERROR_TIMEOUT = 167;
    public static final int ERROR_CARDNOACT = 179;
    public static final int ERROR_ABNORMAL = 180;

    public static final int OM_MIFS_TYPEA = 0;
    public static final int OM_MIFS_TYPEB = 8;
    public static final int OM_MIFS_TYPEF = 16;

    public static final int CARD_MIFS_S50 = 0;
    public static final int CARD_MIFS_S70 = 1;
    public static final int CARD_MIFS_PRO = 2;
    public static final int CARD_MIFS_PROS50 = 3;
    public static final int CARD_MIFS_PROS70 = 4;
    public static final int CARD_MIFS_TYPEB = 5;

    public static final int PARAM_MIFS_TYPEBCONFIG = 12;
    public static final int PARAM_MIFS_SETCARDTYPE = 13;
    public static final int PARAM_MIFS_EMVCONFIG = 14;
    public static final int PARAM_MIFS_SETFSC = 15;
    public static final int PARAM_MIFS_GAINA = 16;
    public static final int PARAM_MIFS_GAINB = 17;
    public static final int PARAM_MIFS_CIDSUPPORT = 18;
    public static final int PARAM_MIFS_CARRIER_SET = 19;


    /**
     * Keyed by DeviceKeys.createKey(packageName, deviceName), so each pair maps to one reader
     * object.
     */
    private static Map<String, FelicaReader> sInstances = new ConcurrentHashMap<>();
    private String packageName;
    private String deviceName = "USERCARD";
    /**
     * ID returned by ServiceVariable.saveListener for the pending async command, starting at 0.
     * The listener reads it through mDevice to unregister itself, so it must be set before any
     * reply can arrive.
     */
    private int mCommandListenerID = 0;
    private MasterController mMCtl = MasterController.getInstance();

    private FelicaReader() {
        this("USERCARD");
    }

    private FelicaReader(String deviceName) {
        this.deviceName = deviceName;
    }

    /**
     * 获得默认SDK应用的{@link FelicaReader}对象。
     */
    public static FelicaReader getInstance() {
        return getInstance(MasterController.getInstance().getDefaultAppName());
    }

    /**
     * 获得指定SDK应用的 {@link FelicaReader}对象。
     *
     * @param packageName 外置APK包名。
     */
    public static FelicaReader getInstance(String packageName) {
        return getInstance(packageName, "USERCARD");
    }

    /**
     * Both arguments must be non-empty. Repeated calls with the same pair return the same object,
     * so every caller shares its mCommandListenerID and its busy state.
     */
    public static FelicaReader getInstance(String packageName, String deviceName) {
        Precondition.checkNotEmpty(packageName);
        Precondition.checkNotEmpty(deviceName);
        // The containsKey check and the put must run as one step; otherwise two threads could each
        // create a reader for one key, and one of them would be lost from the cache.
        synchronized (sInstances) {
            String key = DeviceKeys.createKey(packageName, deviceName);
            if (sInstances.containsKey(key)) {
                return sInstances.get(key);
            }
            FelicaReader device = new FelicaReader(deviceName);
            device.packageName = packageName;
            sInstances.put(key, device);
            return device;
        }
    }

    /**
     * Drops every reader of packageName, whatever its device name, and uninstalls its async
     * listener if ServiceVariable still holds one. Removing keys while iterating keySet is allowed
     * by ConcurrentHashMap.
     */
    private static void removeInstance(String packageName) {
        synchronized (sInstances) {
            for (String key : sInstances.keySet()) {
                if (DeviceKeys.matchPackageName(key, packageName)) {
                    FelicaReader device = sInstances.remove(key);
                    if (device != null) {
                        Integer lid = ServiceVariable.removeListener(device.packageName, device.mCommandListenerID);
                        if (lid != null) {
                            MasterController.getInstance().uninstallListener(device.packageName, lid);
                        }
                    }
                }
            }
        }
    }

    /**
     * 打开读卡设备。
     *
     * @param mode 打开模式。
     * @return 执行错误码
     */
    public int openDevice(final int mode) {
        // Request layout is device name, then mode; the result is the reply's first int.
        return new RemoteInvoker() {
            @Override
            protected void onRequest(Parcel data) {
                data.writeInt(mode);
            }
        }.invoke(RequestCode.FELICA_OPEN);
    }

    /**
     * 关闭读卡设备。
     *
     * @return 执行错误码
     */
    public int closeDevice() {
        // The request carries only the device name.
        return simpleRequest(RequestCode.FELICA_CLOSE);
    }


    /**
     * IC射频卡字节透传指令
     *
     * @param waitTime 等待时间
     * @param sendData 发送数据
     * @param respData 接收数据
     * @return 执行错误码
     */
    public int felicaCommand(final int waitTime, final byte[] sendData, final BytesBuffer respData) {
        // respData must not be null; it receives the bytes that follow the result code.
        Precondition.checkNotNull(respData);
        return new RemoteInvoker() {
            @Override
            protected void onRequest(Parcel data) {
                data.writeInt(waitTime);
                data.writeByteArray(sendData);
            }

            @Override
            protected void onResponse(Parcel reply) {
                if (respData != null) {
                    // Runs after RemoteInvoker has read the result code, so the bytes read here
                    // are the command's response.
                    respData.setData(reply.createByteArray());
                }
            }
        }.invoke(RequestCode.FELICA_COMMAND_SYNC);
    }

    /**
     * 异步 IC射频卡字节透传指令
     *
     * @param waitTime 等待时间
     * @param sendData 发送数据
     * @param listener 响应数据会通知数据传输事件监听器 {@link OnCommandListener}。
     * @throws RequestException
     */
    public synchronized void felicaCommand(final int waitTime, byte[] sendData, OnCommandListener listener) throws RequestException {
        // The method is synchronized on the reader so that the busy check, listener binding and
        // mCommandListenerID update cannot interleave between two calls on one reader.
        Precondition.checkNotNull(sendData);
        Precondition.checkNotNull(listener);

        // A listener still registered under mCommandListenerID means the previous command has not
        // finished. The new one is rejected through the listener's onError rather than by an
        // exception.
        if (ServiceVariable.getListener(packageName, mCommandListenerID) != null) {
            logger.error("### felicaCommand has not finished! ###");
            listener.onError(FelicaReader.ERROR_FAIL);
            return;
        }

        // A listener that is started and bound to another reader is refused. One already bound to
        // this reader, or stopped, can be rebound and reused.
        synchronized (listener) {
            if (listener.isStarted() && listener.getReader() != this) {
                throw new IllegalArgumentException("one listener cannot be used to listen two devices!");
            }
            listener.setReader(this);
            listener.setStarted(true);
            listener.setDeviceName(deviceName);
            listener.setPackageName(packageName);
        }

        // Same layout as RemoteInvoker: device name first, then the wait time and the data.
        Parcel data = Parcel.obtain();
        data.writeByteArray(StringUtil.getGBK(deviceName));

        data.writeInt(waitTime);
        data.writeByteArray(sendData);

        try {
            mMCtl.setTaskID(packageName, -1);
            // The ID is saved before the request goes out, so onListened can find it through
            // mDevice.mCommandListenerID when the reply arrives.
            mCommandListenerID = ServiceVariable.saveListener(packageName, listener);
            mMCtl.requestCallback(packageName, RequestCode.FELICA_COMMAND_ASYNC, data, listener);
        } catch (RequestException e) {
            // Unregisters the listener and marks it stopped, so the next call is not refused as
            // busy. The exception still reaches the caller.
            listener.stopLocal(mCommandListenerID);
            throw e;
        } finally {
            // Only the request parcel is recycled here; the reply comes later through the
            // listener.
            data.recycle();
        }
    }

    /**
     * 设置参数配置
     *
     * @param name  参数名
     * @param value 参数值
     * @return 执行错误码
     */
    public int setParamConfig(final int name, final int value) {
        // Request layout is device name, then name and value as two ints.
        return new RemoteInvoker() {
            @Override
            protected void onRequest(Parcel data) {
                data.writeInt(name);
                data.writeInt(value);
            }
        }.invoke(RequestCode.FELICA_SET_PARAM_CONFIG);
    }

    /**
     * Used for requests that take no arguments and return nothing beyond the result code.
     */
    private int simpleRequest(int requestCode) {
        return new RemoteInvoker() {}.invoke(requestCode);
    }

    /**
     * Template for one synchronous round trip. It obtains fresh request and reply parcels, lets
     * onRequest append arguments after the device name, and lets onResponse read what follows the
     * result code. Both parcels are recycled on every path.
     */
    private abstract class RemoteInvoker {
        public final int invoke(int requestCode) {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                // The device name always comes first, ahead of anything onRequest writes.
                data.writeByteArray(StringUtil.getGBK(deviceName));
                onRequest(data);
                mMCtl.request(packageName, requestCode, data, reply);
                // With no reply data, the call reports ERROR_FAIL and onResponse is skipped.
                if (reply.dataAvail() == 0) {
                    return ERROR_FAIL;
                }
                // The result code is read first so that onResponse sees only the payload.
                // onResponse runs even when the result is not ERROR_NONE.
                int result = reply.readInt();
                onResponse(reply);
                return result;
            } catch (RequestException e) {
                e.printStackTrace();
                return ERROR_FAIL;
            } finally {
                data.recycle();
                reply.recycle();
            }
        }

        protected void onRequest(Parcel data) {
        }

        protected void onResponse(Parcel reply) {
        }
    }

    /**
     * Binds a listener to one reader through mDevice and tracks whether it is started. The flag is
     * changed while holding the listener's own lock, the same lock felicaCommand takes when
     * binding.
     */
    private static abstract class BaseRemoteListener extends RemoteListener {
        protected boolean mStarted;
        protected String mDeviceName;
        protected FelicaReader mDevice;

        public BaseRemoteListener() {
            super();
        }

        public BaseRemoteListener(PausableHandler handler) {
            super(handler);
        }

        public void setDeviceName(String deviceName) {
            this.mDeviceName = deviceName;
        }

        public FelicaReader getReader() {
            return mDevice;
        }

        void setReader(FelicaReader device) {
            this.mDevice = device;
        }

        public void setStarted(boolean started) {
            this.mStarted = started;
        }

        public boolean isStarted() {
            return mStarted;
        }

        /**
         * Marks the listener stopped and removes listenerID from ServiceVariable. If that returns
         * an ID, the MasterController listener is uninstalled as well; if the ID was not
         * registered, nothing more happens. mDevice must already be set, which felicaCommand does
         * before registering.
         */
        protected void stopLocal(int listenerID) {
            FelicaReader device = mDevice;
            synchronized (this) {
                setStarted(false);
            }
            Integer inListenerID = ServiceVariable.removeListener(device.packageName, listenerID);
            if (inListenerID == null){
                return;
            }
            MasterController.getInstance().uninstallListener(device.packageName, inListenerID);
        }

        @Override
        public void onDetached() {
            synchronized (this) {
                setStarted(false);
            }
        }
    }

    /**
     * 异步透传操作完成监听器。
     */
    public static abstract class OnCommandListener extends BaseRemoteListener {

        /**
         * Event ID returned by getEventId.
         */
        public static final int ID = 2563;

        public OnCommandListener() {
            super();
        }

        public OnCommandListener(PausableHandler handler) {
            super(handler);
        }

        @Override
        public final int getEventId() {
            return ID;
        }

        @Override
        protected final void onListened(Parcel data) {
            // The reply holds an error int, then the response bytes, then optionally the device
            // name string.
            int error = data.readInt();
            logger.debug("# onListened | dataSize: " + data.dataSize() + ", error: " + error);
            // Any error unregisters and reports at once, without reading the rest of the reply.
            if (error != ERROR_NONE) {
                stopLocal(mDevice.mCommandListenerID);
                onError(error);
                return;
            }

            byte[] respData = data.createByteArray();
            // A null or empty response is reported as ERROR_FAIL, even when the error int was
            // ERROR_NONE.
            if (respData == null || respData.length == 0) {
                stopLocal(mDevice.mCommandListenerID);
                onError(ERROR_FAIL);
                return;
            }

            logger.debug("# onListened | responseSize: " + respData.length);

            // 响应中带有设备名时，须与本监听器的设备名一致
            if (data.dataAvail() > 0) {
                String remoteDeviceName = data.readString();
                logger.debug("# onListened | this.deviceName: " + mDeviceName + ", deviceName: " + remoteDeviceName);
                // A reply for another device is ignored: this command is still pending.
                if (!TextUtils.isEmpty(remoteDeviceName) && !remoteDeviceName.equals(mDeviceName)) {
                    return;
                }
            }

            // Unregistering before onSuccess lets the callback start another async felicaCommand
            // on the same reader without it being refused as busy.
            stopLocal(mDevice.mCommandListenerID);
            onSuccess(respData);
        }

        /**
         * 完成异步透传操作。
         *
         * @param response 响应数据缓存。
         */
        public abstract void onSuccess(byte[] response);

        /**
         * 异步透传操作出错。
         *
         * @param errorCode 错误码
         */
        public abstract void onError(int errorCode);
    }

}
