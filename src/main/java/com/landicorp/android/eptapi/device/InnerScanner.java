/*
 * Controls a QR code scanner module through the remote service, with one cached scanner per
 * package name. setDevice and setParameter are plain request and reply calls that return a status
 * int. A scan is started with start, which installs an internal listener and sends the request;
 * the service's result event reaches that listener, which uninstalls itself, decodes the bytes and
 * forwards the outcome to the listener set with setOnScanListener. Communication failures in
 * start, stop and setParameter are reported to that listener as onCrash.
 */
package com.landicorp.android.eptapi.device;

import android.os.Parcel;

import com.landicorp.android.eptapi.exception.RequestException;
import com.landicorp.android.eptapi.listener.RemoteListener;
import com.landicorp.android.eptapi.service.MasterController;
import com.landicorp.android.eptapi.service.RequestCode;
import com.landicorp.android.eptapi.utils.Precondition;
import com.landicorp.android.eptapi.utils.StringUtil;

import java.io.UnsupportedEncodingException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 二维码设备控制对象
 */
public class InnerScanner {
    private static Map<String, InnerScanner> sInstances = new ConcurrentHashMap<String, InnerScanner>();

    /** 操作成功 */
    public static final int ERROR_NONE = 0;
    /** 操作失败 */
    public static final int ERROR_FAILED = 0x8f;
    /** 操作参数非法 */
    public static final int ERROR_PARAM = 0x8b;
    /** 帧无效 */
    public static final int ERROR_OVERFLOW = 5;
    /** 未进行相关设置 */
    public static final int ERROR_EMPTY = 0x0b;
    /** 模块无法工作，或不存在该模块 */
    public static final int ERROR_DEVICE = 1;
    /** 未对二维码模块进行初始化 */
    public static final int ERROR_NOINIT = 8;

    private OnScanListener onScan;
    /**
     * A single internal listener is reused by every start call; it is installed per start and
     * removes itself when a result arrives.
     */
    private OnScanInnerListener onScanInner = new OnScanInnerListener();
    private String packageName;

    public static InnerScanner getInstance() {
        return getInstance(MasterController.getInstance().getDefaultAppName());
    }

    /**
     * The check and the insert run inside one synchronized block, so one package name always maps
     * to one scanner.
     */
    public static InnerScanner getInstance(String packageName) {
        Precondition.checkNotEmpty(packageName);
        synchronized (sInstances) {
            if (sInstances.containsKey(packageName)) {
                return sInstances.get(packageName);
            } else {
                InnerScanner instance = new InnerScanner();
                instance.packageName = packageName;
                sInstances.put(packageName, instance);
                return instance;
            }
        }
    }

    /**
     * Drops the cached scanner and clears its user listener, so later results for it are not
     * delivered.
     */
    private static void removeInstance(String packageName) {
        synchronized (sInstances) {
            if (sInstances.containsKey(packageName)) {
                InnerScanner reader = sInstances.remove(packageName);
                if(reader != null) {
                    reader.stopListen();
                }
            }
        }
    }

    private InnerScanner() {
    }

    /**
     * 设置使用的扫描设备
     * @param deviceName 扫码设备名称
     * @param mode 扫描模式
     * @return 操作结果
     */
    public int setDevice(String deviceName, int mode) {
        // A communication failure is turned into ERROR_FAILED instead of being thrown.
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeByteArray(StringUtil.getGBK(deviceName));
            data.writeInt(mode);
            MasterController.getInstance().request(packageName, RequestCode.SCANNER_SET_DEVICE, data, reply);
            return reply.readInt();
        } catch (RequestException e) {
            e.printStackTrace();
            return ERROR_FAILED;
        } finally {
            data.recycle();
            reply.recycle();
        }
    }

    /**
     * 开始识别二维码，结果通过监听器回调。
     *
     * @param timeout 超时时间
     */
    public void start(int timeout) {
        // Results arrive only through the listener; a communication failure is reported as
        // onCrash.
        Parcel data = Parcel.obtain();
        data.writeInt(timeout);
        try {
            // The listener is installed before the request is sent and removed again if the
            // request fails, so a failed start leaves no listener installed.
            MasterController.getInstance().installListener(packageName, onScanInner);
            MasterController.getInstance().request(packageName, RequestCode.SCANNER_START, data, null, onScanInner);
        } catch (RequestException e) {
            MasterController.getInstance().uninstallListener(packageName, onScanInner);
            onScanInner.onCrash();
        } finally {
            data.recycle();
        }
    }

    /**
     * 结束对二维码的识别。
     */
    public void stop() {
        Parcel reply = Parcel.obtain();
        try {
            // Sends no data and never reads the reply; failure is reported only through onCrash.
            MasterController.getInstance().request(packageName, RequestCode.SCANNER_STOP, null, reply);
        } catch (RequestException e) {
            onScanInner.onCrash();
        } finally {
            reply.recycle();
        }
    }

    /**
     * 设置二维码识别监听器
     *
     * @param onScanListener 识别二维码监听器
     */
    public void setOnScanListener(OnScanListener onScanListener) {
        // A null listener is allowed; results then arrive but are dropped by the internal
        // listener.
        onScan = onScanListener;
    }

    /**
     * 停止监听。停止后将不能再收到之前调用{@link #setOnScanListener(InnerScanner.OnScanListener)}方法所设置的监听器回调消息。
     */
    public void stopListen() {
        setOnScanListener(null);
    }

    /**
     * 设置二维码模块的运行参数
     *
     * @param param 符合二维码模块参数设置协议格式的数据
     * @return 操作结果
     */
    public int setParameter(byte[] param) {
        Parcel data = Parcel.obtain();
        data.writeByteArray(param);
        Parcel reply = Parcel.obtain();
        try {
            MasterController.getInstance().request(packageName, RequestCode.SCANNER_SET_PARAM, data, reply);
            return reply.readInt();
        } catch (RequestException e) {
            onScanInner.onCrash();
            // Returns -1 on communication failure, which differs from every status code declared
            // above, after reporting onCrash.
            return -1;
        } finally {
            data.recycle();
            reply.recycle();
        }
    }

    /**
     * 内部监听器，将识别结果转发给外部设置的监听器。
     */
    private class OnScanInnerListener extends RemoteListener {

        public OnScanInnerListener() {
        }

        @Override
        public final int getEventId() {
            return 1281;
        }

        @Override
        protected final void onListened(Parcel data) {
            // Uninstalls itself on the first event, so each start yields at most one result and
            // the next scan needs another start call.
            MasterController.getInstance().uninstallListener(packageName, this);
            int ret = data.readInt();
            if (ret == 0) {
                byte[] d = data.createByteArray();
                // Bytes with no recognised encoding, or with an encoding Java does not support, go
                // to onScanUnknownEncoding instead of being decoded.
                String encoding = StringUtil.guessEncoding(d);
                if (encoding == null) {
                    onScanUnknownEncoding(d);
                } else {
                    try {
                        onScanSuccess(new String(d, encoding));
                    } catch (UnsupportedEncodingException e) {
                        onScanUnknownEncoding(d);
                    }
                }
            } else {
                // A non-zero status goes straight to onScanFail, for example
                // OnScanListener.ERROR_TIMEOUT.
                onScanFail(ret);
            }
        }

        public void onScanSuccess(String code) {
            // Each forwarding method does nothing when no user listener is set.
            if (onScan != null) {
                onScan.onScanSuccess(code);
            }
        }

        public void onScanUnknownEncoding(byte[] data) {
            // Undecodable data is dropped unless the user listener also implements
            // UnknownDataSupportable.
            if (onScan != null && onScan instanceof UnknownDataSupportable) {
                ((UnknownDataSupportable) onScan).onScanUnknownData(data);
            }
        }

        public void onScanFail(int error) {
            if (onScan != null) {
                onScan.onScanFail(error);
            }
        }

        @Override
        public void onCrash() {
            if (onScan != null) {
                onScan.onCrash();
            }
        }
    }

    /**
     * 用于支持字节数组形式的识别扫描二维码结果。
     */
    public static interface UnknownDataSupportable {
        /**
         * Receives the raw scan bytes when no usable character encoding could be found for them.
         */
        public void onScanUnknownData(byte[] data);
    }

    /**
     * 识别扫描二维码监听器。
     */
    public interface OnScanListener {
        /** 超时错误代码 */
        public static final int ERROR_TIMEOUT = 3;
        /** 识别失败错误代码 */
        public static final int ERROR_FAIL = 143;

        /**
         * 与服务通信失败
         */
        public void onCrash();

        /**
         * 扫描成功
         *
         * @param qrData 二维码数据
         */
        public void onScanSuccess(String qrData);

        /**
         * 扫描失败
         * ERROR_TIMEOUT 识别超时
         * ERROR_FAIL 识别失败
         */
        public void onScanFail(int errorCode);

    }
}
