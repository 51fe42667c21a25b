/*
 * Drives a contactless card reader by writing each request into an Android Parcel and passing it
 * to MasterController, either synchronously with a reply parcel (request) or asynchronously with a
 * listener (requestCallback). Reader objects are cached per package and device name, and each one
 * tags its requests with its package name and, except for the power-save pair, its GBK-encoded
 * device name. Searching, activating and asynchronous ioctl each keep one listener id registered
 * in ServiceVariable. A new start is refused with ERROR_FAIL while that id is still registered,
 * and the stop helpers remove the id and uninstall the listener. The nested listener classes parse
 * the result parcel, clear their started flag and registration, and then dispatch to abstract
 * callbacks. The search-and-activate listeners also read an activation block that follows the
 * search result.
 */
package com.landicorp.android.eptapi.device;

import android.app.Activity;
import android.os.Parcel;
import android.text.TextUtils;

import com.landicorp.android.eptapi.card.RFDriver;
import com.landicorp.android.eptapi.device.factory.CardDriverFactory;
import com.landicorp.android.eptapi.exception.RequestException;
import com.landicorp.android.eptapi.listener.RemoteListener;
import com.landicorp.android.eptapi.log.Logger;
import com.landicorp.android.eptapi.service.MasterController;
import com.landicorp.android.eptapi.service.RequestCode;
import com.landicorp.android.eptapi.service.ServiceVariable;
import com.landicorp.android.eptapi.utils.BytesBuffer;
import com.landicorp.android.eptapi.utils.DeviceKeys;
import com.landicorp.android.eptapi.utils.IntegerBuffer;
import com.landicorp.android.eptapi.utils.PausableHandler;
import com.landicorp.android.eptapi.utils.Precondition;
import com.landicorp.android.eptapi.utils.StringUtil;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * the non-contact(RF) reader.
 * 
 */
public class RFCardReader {
	/**
	 * Logs a refused start when searchCard, searchCardAndActivate, activate or the asynchronous
	 * ioctl is called while that operation's listener id is still registered.
	 */
	static final Logger logger = Logger.getLogger(RFCardReader.class);

    /**
     * open mode:TypeA.
     */
    public static final int OPEN_MODE_TYPEA = 0;

    /**
     * open mode:TypeB.
     */
    public static final int OPEN_MODE_TYPEB = 8;

    /**
     * open mode:TypeF.
     */
    public static final int OPEN_MODE_TYPEF = 16;

    /**
     * LED lamp:YELLOW.
     */
    public static final int LED_YELLOW = 0;

    /**
     * LED lamp:BLUE.
     */
    public static final int LED_BLUE = 1;
    /**
     * LED lamp:GREEN.
     */
    public static final int LED_GREEN = 2;

    /**
     * LED lamp:RED.
     */
    public static final int LED_RED = 3;

    // 寻卡模式选择
    /**
     * the default mode.
     */
    public static final int POLL_CARD_MODE_DEFAULT = 0;

    /**
     * to compatible with the second of identity card.
     */
    public static final int POLL_CARD_MODE_MULCARD = 0x1;

    /**
     * Poll mode values are bit flags; the mode int given to pollCard or searchCard is written into
     * the request unchanged.
     */
    private static final int POLL_CARD_MODE_VAS = 0x2;

    private static final int POLL_CARD_MODE_VAS_TYPE = 0xc;

    private static final int POLL_CARD_MODE_FELICA = 0x10;

    public static final int POLL_CARD_MODE_ULTRALIGHT = 0x20;

    /**
     * 0x3E is the OR of VAS (0x2), VAS_TYPE (0xC), FELICA (0x10) and ULTRALIGHT (0x20); 0x2 + 0xC
     * + 0x10 + 0x20 = 0x3E, which leaves out MULCARD (0x1).
     */
    private static final int POLL_CARD_MODE_ALL = 0x3E;

    // 错误定义
    /**
     * no error.
     */
    public static final int ERROR_NONE = 0;

    /**
     * Produced inside this class without any service call: an asynchronous start refused because
     * the previous one is still registered, an activate or ioctl result tagged with another device
     * name, and the false results of the boolean helpers.
     */
    public static final int ERROR_FAIL = 1;

    /**
     * These codes are not tested anywhere in this class; apart from ERROR_NONE, reply and callback
     * codes are passed to the caller unchanged.
     */
    public static final int ERROR_COMMAND = 0x88;

    public static final int ERROR_DEVICE_USED = 0x89;

    public static final int ERROR_PARAM = 0x8B;

    public static final int ERROR_DEVICE_DISABLE = 0x8D;

    public static final int ERROR_TRANSERR = 0xA2;

    public static final int ERROR_PROTERR = 0xA3;

    public static final int ERROR_MULTIERR = 0xA4;

    public static final int ERROR_CARDTIMEOUT = 0xA7;

    public static final int ERROR_CARDNOACT = 0xB3;

    public static final int ERROR_NOCARD = 0xA5;

    /**
     * Card type codes arrive in pollCard replies and search results; searchCardAndActivateInner
     * sends S50_PRO (3) and S70_PRO (4) paired with PRO (2).
     */
    public static final int CARD_TYPE_S50 = 0;
    public static final int CARD_TYPE_S70 = 1;
    public static final int CARD_TYPE_PRO = 2;
    public static final int CARD_TYPE_S50_PRO = 3;
    public static final int CARD_TYPE_S70_PRO = 4;
    public static final int CARD_TYPE_TYPEB = 5;
    /**
     * Private, but still used in the activation table and by getCardDriver.
     */
    private static final int CARD_TYPE_VAS = 6;
    private static final int CARD_TYPE_FELICA = 7;
    // Ultralight card
    public static final int CARD_TYPE_ULTRALIGHT = 8;

    /**
     * Driver ids for getDriver; getCardDriver maps TYPEB_CARD to the "CPU" id and every other
     * known type to the id that shares its name.
     */
    public static final String CARD_DRIVER_S50 = "S50";
    public static final String CARD_DRIVER_S70 = "S70";
    public static final String CARD_DRIVER_PRO = "PRO";
    public static final String CARD_DRIVER_TYPEB = "CPU";
    private static final String CARD_DRIVER_VAS = "VAS";
    private static final String CARD_DRIVER_FELICA = "FELICA";
    public static final String CARD_DRIVER_ULTRALIGHT = "ULTRALIGHT";

    /**
     * Command numbers named for the cmd int that ioctl and rfcardIOControl write after the device
     * name.
     */
    public static final int IOCTRL_CMD_POLLDETECT = 0x01;// Poll card

    public static final int IOCTRL_CMD_CLASSICFORMAT = 0x02;// Format M1 card
    public static final int IOCTRL_CMD_APDUFORMAT = 0x03;// Format APDU card

    /**
     * Type selectors named for setPowerSave and getPowerSave, which send them as the first int.
     */
    public static final int POWER_SAVE_CONFIG = 1;/* 节能关闭时间 */
    public static final int POWER_SAVE_POLL_FACTOR = 2;/* 节能因子 */
    public static final int POWER_SAVE_CARRIER_TIMEOUT = 3;/* 载波超时 */
    /**
     * defined the parameter names.
     */
    public static final int PARAM_FSDI = 1;

    /**
     * Parameter codes named for setParameter, which writes the code and then the value before the
     * device name.
     */
    public static final int PARAM_RXCONTROL2 = 2;

    public static final int PARAM_RXTHRESHOLD_A = 3;

    public static final int PARAM_RXTHRESHOLD_B = 4;

    public static final int PARAM_MODCONDUCTANCE = 5;

    public static final int PARAM_RXWAIT_A = 6;

    public static final int PARAM_RXWAIT_B = 7;

    public static final int PARAM_MFOUTSELECT = 8;

    public static final int PARAM_TESTDIGISELECT = 9;

    public static final int PARAM_TESTANASELECT = 10;

    /**
     * the baud rate.
     */
    public static final int PARAM_HIGHBAUDRATE_ENABLE = 11;

    public static final int PARAM_TYPEBCONFIG = 12;

    public static final int PARAM_SETCARDTYPE = 13;

    public static final int PARAM_EMVCONFIG = 14;

    public static final int PARAM_SETFSC = 15;

    public static final int PARAM_GAINA = 16;

    public static final int PARAM_GAINB = 17;

    public static final int PARAM_CIDSUPPORT = 18;

    /**
     * 内置非接读卡器
     */
    public static final String DEVICE_INTERNAL = "USERCARD";
    /**
     * 外置非接读卡器
     */
    public static final String DEVICE_EXTERNAL = "EXTRFCARD";

    /**
     * 已过时,只是为了保证兼容,设备名应该直接传EXTRFCARD
     */
    @Deprecated
    public static final String EXTRFCOM_READER_PREFIX = "EXTRFCOM";
    /**
     * @deprecated use {@link #DEVICE_INTERNAL}
     */
    @Deprecated
    public static final String USER_CARD = "USERCARD";
    // 每个包名拥有不同的RFCardReader对象。
    private static final Map<String, RFCardReader> INSTANCES = new ConcurrentHashMap<String, RFCardReader>();
    /**
     * Id returned by ServiceVariable.saveListener for the current search. A non-null getListener
     * on this id makes the search methods refuse a new start, and stopSearchLocal removes the
     * entry.
     */
    private int mOnSearchListenerID = 0;
    /**
     * Same role as the search id, for the asynchronous activate; because it is separate, an
     * activation and a search can be registered at the same time.
     */
    private int mOnActivateListenerID = 0;
    /**
     * Same role for the asynchronous ioctl; stopSearch and halt clear this one as well.
     */
    private int mOnIOCtlListenerID = 0;
    /**
     * Written into nearly every request so the request is tied to this reader, and compared with
     * the device name carried back in listener results.
     */
    private String deviceName = DEVICE_INTERNAL;
    private MasterController mMCtl = MasterController.getInstance();
    /**
     * Assigned by getInstance just after construction, and passed with every request and listener
     * registration this reader makes.
     */
    private String packageName;

    /**
     * Defaults to the internal reader; the factory methods always use the one-argument
     * constructor.
     */
    private RFCardReader() {
    	this(RFCardReader.DEVICE_INTERNAL);
    }
    
    private RFCardReader(String deviceName) {
        this.deviceName = deviceName;
    }

    /**
     * get the instance of <code>RFCardReader</code>
     * 
     * @return instance
     */
    public static RFCardReader getInstance() {
        // Uses MasterController's default app name as the package, so callers of this overload and
        // of getOtherInstance(deviceName) share cached objects.
        return getInstance(MasterController.getInstance().getDefaultAppName(), DEVICE_INTERNAL);
    }

    /**
     * get the instance of {@link RFCardReader}
     * 
     * @param packageName
     *            used application package Name
     * @return instance
     */
    public static RFCardReader getInstance(String packageName) {
        return getInstance(packageName, DEVICE_INTERNAL);
    }

    /**
     * @param deviceName 一般为DEVICE_INTERNAL和DEVICE_EXTERNAL，也可以传入多读头对应的设备名
     * @see #DEVICE_EXTERNAL
     * @see #DEVICE_INTERNAL
     * @return instance
     */
    public static RFCardReader getInstance(String packageName, String deviceName) {
        // An empty package or device name is rejected here, before a key is built or a reader is
        // cached.
        Precondition.checkNotEmpty(packageName);
        Precondition.checkNotEmpty(deviceName);
        // The lock makes the lookup and the insert one step, so two threads asking for the same
        // key get the same object; ConcurrentHashMap alone would not make containsKey followed by
        // put atomic.
        synchronized (INSTANCES) {
            // The key combines package and device, so one package gets a separate reader for each
            // device name and two packages never share a reader.
            final String key = DeviceKeys.createKey(packageName, deviceName);
            if (INSTANCES.containsKey(key)) {
                return INSTANCES.get(key);
            }
            RFCardReader rfCardReader = new RFCardReader(deviceName);
            // Set only on a newly created reader; a cached reader keeps the package name it was
            // created with.
            rfCardReader.packageName = packageName;
            INSTANCES.put(key, rfCardReader);
            return rfCardReader;
        }
    }

    /**
     * 获取其他特殊定义设备的实例。如外置非接读卡器，二维码扫描器等。
     * 
     * @param deviceName
     *            设备名
     * @return instance
     */
    public static synchronized RFCardReader getOtherInstance(String deviceName) {
        // Takes the class lock and then the INSTANCES lock inside getInstance; the result is the
        // same cached object getInstance would return for the default app name.
        return getInstance(MasterController.getInstance().getDefaultAppName(), deviceName);
    }

    /**
     * 获取其他特殊定义设备的实例。如外置非接读卡器，二维码扫描器等。
     * 
     * @param deviceName
     *            设备名
     * @return instance
     */
    public static synchronized RFCardReader getOtherInstance(String packageName, String deviceName) {
        return getInstance(packageName, deviceName);
    }

    /**
     * 对对象不再引用
     * 
     * @param packageName
     */
    private static void removeInstance(String packageName) {
        // Drops every reader of the given package, whatever its device, and clears its three
        // listener registrations locally; no stop request is sent to the service. Removing keys
        // while iterating is allowed because ConcurrentHashMap iterators are weakly consistent.
        synchronized (INSTANCES) {
            for (String key : INSTANCES.keySet()) {
                if (DeviceKeys.matchPackageName(key, packageName)) {
                    RFCardReader rfCardReader = INSTANCES.remove(key);
                    if (rfCardReader != null) {
                        // Each call only removes a ServiceVariable entry and uninstalls the
                        // listener, and each one returns quietly when nothing is registered.
                        rfCardReader.stopIoctlLocal();
                        rfCardReader.stopSearchLocal();
                        rfCardReader.stopActivateLocal();
                    }
                }
            }
        }
    }

    /**
     * open the device.
     * 
     * @param openMode
     *            mode of access,
     * @return below two values: <code>0</code> : success; <code>-1</code> :
     *         fails。or {@link #ERROR_COMMAND},{@link #ERROR_DEVICE_USED}
     * @throws RequestException
     */
    public int openDevice(int openMode) throws RequestException {
        // Both parcels are recycled in finally, so they go back to the pool even when request
        // throws RequestException.
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            // The write order is the request format: openMode first, then the device name. Moving
            // a write changes what the receiving side reads.
            data.writeInt(openMode);

            data.writeByteArray(StringUtil.getGBK(deviceName));

            MasterController.getInstance().request(packageName, RequestCode.RFREADER_OPEN_DEVICE, data, reply);
            // The device result is returned as a code; RequestException is thrown only when the
            // request itself fails.
            return reply.readInt();
        } finally {
            data.recycle();
            reply.recycle();
        }
    }

    /**
     * close the device.
     * 
     * @return below two values: <code>0</code> : success; <code>-1</code> :
     *         fails
     * @throws RequestException
     */
    public int closeDevice() throws RequestException {
        // Close sends only the device name.
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeByteArray(StringUtil.getGBK(deviceName));
            MasterController.getInstance().request(packageName, RequestCode.RFREADER_CLOSE_DEVICE, data, reply);
            return reply.readInt();
        } finally {
            data.recycle();
            reply.recycle();
        }
    }

    /**
     * set the parameters of reader.
     * 
     * @param paramName
     *            the name of the parameter should set
     * @param paramValue
     *            the value of the parameter
     * @return true if it set successfully, otherwise false.
     */
    public boolean setParameter(int paramName, int paramValue) {
        // Unlike most methods here, a RequestException is caught and reported as false, so callers
        // cannot tell a failed request from a device error.
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {

            data.writeInt(paramName);
            data.writeInt(paramValue);

            data.writeByteArray(StringUtil.getGBK(deviceName));
            mMCtl.request(packageName, RequestCode.RFREADER_SET_PARAM, data, reply);
            // An empty reply gives false. Reading an int from an exhausted Parcel yields 0, which
            // would otherwise equal ERROR_NONE and look like success.
            return reply.dataAvail() > 0 && reply.readInt() == ERROR_NONE;
        } catch (RequestException e) {
            e.printStackTrace();
            return false;
        } finally {
            data.recycle();
            reply.recycle();
        }
    }

    /**
     * Sends nTime and then the device name; the raw reply code is returned.
     */
    public int setTime(int nTime) throws RequestException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {

            data.writeInt(nTime);

            data.writeByteArray(StringUtil.getGBK(deviceName));
            mMCtl.request(packageName, RequestCode.RFREADER_SET_TIME, data, reply);
            return reply.readInt();
        } finally {
            data.recycle();
            reply.recycle();
        }
    }

    /**
     * Search non-contact cards
     * 
     * @param mode
     *            Search non-contact card mode,just support
     *            POLL_CARD_MODE_DEFAULT
     *            POLL_CARD_MODE_MULCARD(just support in other device)
     * @return return {@code ERROR_NONE} if succeeded; <code>-1</code> if failed;
     *         otherwise returns an error code. <br>
     *         enum: {@link #ERROR_COMMAND}, {@link #ERROR_DEVICE_USED},
     *         {@link #ERROR_DEVICE_DISABLE}, {@link #ERROR_TRANSERR}
     */
    public synchronized int pollCard(int mode, IntegerBuffer pCardType) throws RequestException {
        // The device name is written before the mode here, the reverse of openDevice and
        // setParameter, where the ints come first.
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeByteArray(StringUtil.getGBK(deviceName));
            data.writeInt(mode);
            mMCtl.request(packageName, RequestCode.RFREADER_POLL_CARD, data, reply);
            int ret = reply.readInt();
            // The card type is read only on ERROR_NONE and only if a buffer was supplied;
            // otherwise pCardType keeps whatever it held before.
            if (ret == ERROR_NONE && pCardType != null) {
                pCardType.setData(reply.readInt());
            }
            return ret;
        } finally {
            data.recycle();
            reply.recycle();
        }
    }

    /**
     * search RF cards.
     * 
     * @param activity
     *            The activity
     * @param listener
     *            the listen of search card.
     * @throws RequestException
     * 
     * @see #searchCard(int, OnSearchListener)
     */
    public synchronized void searchCard(Activity activity, OnSearchListener listener) throws RequestException {
        Precondition.checkNotNull(listener);
        // A busy search makes the new listener's onFail(ERROR_FAIL) run directly on this thread,
        // and nothing is sent to the service.
        if (null != ServiceVariable.getListener(packageName, mOnSearchListenerID)) {
            logger.error("### searchCard has not finished! ###");
            listener.onFail(RFCardReader.ERROR_FAIL);
            return;
        }
        // Checking and claiming the listener happen under its own lock. A listener already started
        // on another reader throws, while restarting it on this same reader is allowed.
        synchronized (listener) {
            if (listener.isStarted() && listener.getReader() != this) {
                throw new IllegalArgumentException("one listener cannot be used to listen two devices!");
            }
            listener.setReader(this);
            listener.setStarted(true);
            listener.setPackageName(packageName);
        }
        Parcel data = Parcel.obtain();
        data.writeByteArray(StringUtil.getGBK(deviceName));
        // The first int is always POLL_CARD_MODE_DEFAULT and the second is the mode. In
        // searchCardAndActivateInner the first slot carries the activation table length instead.
        data.writeInt(POLL_CARD_MODE_DEFAULT);
        data.writeInt(POLL_CARD_MODE_DEFAULT);
        try {
            // This overload passes the Activity to setTaskID, while searchCardInner and the
            // asynchronous ioctl pass -1.
            mMCtl.setTaskID(packageName, activity);
            // The listener id is saved before requestCallback so a result that arrives at once
            // finds it registered. If requestCallback throws, stopSearchLocal removes it so the
            // next search is not refused as busy.
            mOnSearchListenerID = ServiceVariable.saveListener(packageName, listener);
            mMCtl.requestCallback(packageName, RequestCode.RFREADER_SEARCH_CARD, data, listener);
        } catch (RequestException e) {
            stopSearchLocal();
            throw e;
        } finally {
            data.recycle();
        }
    }

    /**
     * search RF cards.
     * 
     * @param listener
     *            the listen of search card.
     * @throws RequestException
     */
    public synchronized void searchCard(OnSearchListener listener) throws RequestException {
        // Every searchCard overload without an Activity funnels into searchCardInner, which
        // differs from the Activity overload only in the task id and in writing the caller's mode.
        searchCardInner(POLL_CARD_MODE_DEFAULT, listener);
    }

    public synchronized void searchCard(OnSearchListenerEx listener) throws RequestException {
        searchCardInner(POLL_CARD_MODE_DEFAULT, listener);
    }

    public synchronized void searchCard(int mode, OnSearchListener listener) throws RequestException {
        searchCardInner(mode, listener);
    }

    public synchronized void searchCard(int mode, OnSearchListenerEx listener) throws RequestException {
        searchCardInner(mode, listener);
    }

    /**
     * Accepts both listener families through their shared base class, so OnSearchListener and
     * OnSearchListenerEx results are parsed by the same onListened.
     */
    private void searchCardInner(final int mode, final BaseSearchListener listener) throws RequestException {
        Precondition.checkNotNull(listener);
        if (null != ServiceVariable.getListener(packageName, mOnSearchListenerID)) {
            logger.error("### searchCard has not finished! ###");
            listener.onFail(RFCardReader.ERROR_FAIL);
            return;
        }
        synchronized (listener) {
            if (listener.isStarted() && listener.getReader() != this) {
                throw new IllegalArgumentException("one listener cannot be used to listen two devices!");
            }
            listener.setReader(this);
            listener.setStarted(true);
            listener.setPackageName(packageName);
        }
        Parcel data = Parcel.obtain();
        data.writeByteArray(StringUtil.getGBK(deviceName));
        data.writeInt(POLL_CARD_MODE_DEFAULT);
        data.writeInt(mode);
        try {
            // -1 is passed where the Activity overload passes an Activity.
            mMCtl.setTaskID(packageName, -1);
            mOnSearchListenerID = ServiceVariable.saveListener(packageName, listener);
            mMCtl.requestCallback(packageName, RequestCode.RFREADER_SEARCH_CARD, data, listener);
        } catch (RequestException e) {
            stopSearchLocal();
            throw e;
        } finally {
            data.recycle();
        }
    }

    public synchronized void searchCardAndActivate(OnSearchAndActivateListener listener) throws RequestException {
        searchCardAndActivate(POLL_CARD_MODE_DEFAULT, listener);
    }

    public synchronized void searchCardAndActivate(OnSearchAndActivateListenerEx listener) throws RequestException {
        searchCardAndActivate(POLL_CARD_MODE_DEFAULT, listener);
    }

    public synchronized void searchCardAndActivate(int mode, OnSearchAndActivateListener listener)
            throws RequestException {
        // Resetting the flag routes the first onFail of this new attempt to onSearchFail, even if
        // the previous attempt ended in its activation phase.
        listener.forSearch = true;
        searchCardAndActivateInner(mode, listener);
    }

    public synchronized void searchCardAndActivate(int mode, OnSearchAndActivateListenerEx listener)
            throws RequestException {
        listener.forSearch = true;
        searchCardAndActivateInner(mode, listener);
    }

    /**
     * Same busy check and listener claim as searchCardInner, but the request also carries the
     * card-to-driver table so the result can include activation data; no setTaskID call is made on
     * this path.
     */
    private void searchCardAndActivateInner(final int mode, final BaseSearchListener listener) throws RequestException {
        Precondition.checkNotNull(listener);
        if (null != ServiceVariable.getListener(packageName, mOnSearchListenerID)) {
            logger.error("### searchCardAndActivate has not finished! ###");
            listener.onFail(RFCardReader.ERROR_FAIL);
            return;
        }
        synchronized (listener) {
            if (listener.isStarted() && listener.getReader() != this) {
                throw new IllegalArgumentException("one listener cannot be used to listen two devices!");
            }
            listener.setReader(this);
            listener.setStarted(true);
            listener.setPackageName(packageName);
        }
        // pairs of {card type, driver type} used for activation
        int[][] driverMap = {
                {CARD_TYPE_S50, CARD_TYPE_S50},
                {CARD_TYPE_S70, CARD_TYPE_S70},
                {CARD_TYPE_S50_PRO, CARD_TYPE_PRO},
                {CARD_TYPE_S70_PRO, CARD_TYPE_PRO},
                {CARD_TYPE_PRO, CARD_TYPE_PRO},
                {CARD_TYPE_TYPEB, CARD_TYPE_TYPEB},
                {CARD_TYPE_VAS, CARD_TYPE_VAS},
                {CARD_TYPE_FELICA, CARD_TYPE_FELICA},
                {CARD_TYPE_ULTRALIGHT, CARD_TYPE_ULTRALIGHT}};
        // Layout: device name, the pair count (9), nine {card, driver} int pairs (18 ints), then
        // the mode, so 20 ints follow the name. The pairs map S50_PRO and S70_PRO to the PRO
        // driver type and every other card type to itself.
        Parcel data = Parcel.obtain();
        data.writeByteArray(StringUtil.getGBK(deviceName));
        data.writeInt(driverMap.length);
        for (int i = 0; i < driverMap.length; i++) {
            data.writeInt(driverMap[i][0]);
            data.writeInt(driverMap[i][1]);
        }
        data.writeInt(mode);
        try {
            // The listener is registered before requestCallback, and the registration is undone in
            // the catch below if the call fails.
            mOnSearchListenerID = ServiceVariable.saveListener(packageName, listener);
            mMCtl.requestCallback(packageName, RequestCode.RFREADER_SEARCH_CARD, data, listener);
        } catch (RequestException e) {
            stopSearchLocal();
            throw e;
        } finally {
            data.recycle();
        }
    }

    /**
     * Also drops a pending asynchronous ioctl registration. The service stop request is sent only
     * if a search registration was actually removed, and an activate registration is left in place
     * (halt clears that too).
     */
    public synchronized void stopSearch() throws RequestException {
        stopIoctlLocal();
        if (stopSearchLocal()) {
            Parcel data = Parcel.obtain();
            try {
                data.writeByteArray(StringUtil.getGBK(deviceName));
                mMCtl.request(packageName, RequestCode.RFREADER_STOP_SEARCH, data);
            } finally {
                data.recycle();
            }
        }
    }

    /**
     * judge if card exists.
     * 
     * @return true if card exists, otherwise return false.
     */
    public boolean exists() throws RequestException {
        // Only a reply of exactly 1 counts as a card present; 0 or any other value gives false.
        Parcel reply = Parcel.obtain();
        Parcel data = Parcel.obtain();
        try {
            data.writeByteArray(StringUtil.getGBK(deviceName));
            mMCtl.request(packageName, RequestCode.RFREADER_IS_CARD_IN, data, reply);
            return reply.readInt() == 1;
        } finally {
            data.recycle();
            reply.recycle();
        }
    }

    /**
     * Asks the card driver factory for this package to build a driver for this device and id; the
     * asynchronous activate treats a null result as an unsupported driver.
     */
    public RFDriver getDriver(String driverId) {
        return CardDriverFactory.getInstance(packageName).createRFCardDriver(deviceName, driverId);
    }

    /**
     * @param responseData
     *            用来接收寻卡并激活的信息
     * @return 此次调用是否成功，失败可能因为卡片没有找到或者激活不成功
     */
    public int activate(String driverId, BytesBuffer responseData) throws RequestException {
        // The driver id is written before the device name, the reverse of most requests here.
        Precondition.checkNotEmpty(driverId);
        Precondition.checkNotNull(responseData);
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeByteArray(StringUtil.getGBK(driverId));
            data.writeByteArray(StringUtil.getGBK(deviceName));
            mMCtl.request(packageName, RequestCode.RFREADER_ACTIVATE_CARD_SYNC, data, reply);
            int ret = reply.readInt();
            // responseData is overwritten from the reply even when ret reports a failure.
            responseData.setData(reply.createByteArray());
            return ret;
        } finally {
            data.recycle();
            reply.recycle();
        }
    }

    /**
     * Sends only the device name and returns the raw code.
     */
    public int deactivate() throws RequestException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeByteArray(StringUtil.getGBK(deviceName));
            mMCtl.request(packageName, RequestCode.RFREADER_DEACTIVATE_CARD, data, reply);
            return reply.readInt();
        } finally {
            data.recycle();
            reply.recycle();
        }
    }

    /**
     * 该方法已合入searchCard中，可直接使用searchCard方法，具体参见searchCard注释和 OnSearchListener方法对应描述
     * 
     * @param driverId
     * @param listener
     * @throws RequestException
     */
    public synchronized void activate(String driverId, OnActiveListener listener) throws RequestException {
        // Checks run in order: driver lookup, then busy check, then listener claim. An unknown
        // driver posts onUnsupport and stops before anything is registered or sent.
        Precondition.checkNotEmpty(driverId);
        Precondition.checkNotNull(listener);
        RFDriver driver = getDriver(driverId);
        if (driver == null) {
            listener.notifyUnsupport(driverId);
            return;
        }
        if (null != ServiceVariable.getListener(packageName, mOnActivateListenerID)) {
            logger.error("### activate has not finished! ###");
            // The busy case calls onActivateError directly on this thread, while the unsupported
            // case above goes through post.
            listener.onActivateError(ERROR_FAIL);
            return;
        }
        synchronized (listener) {
            if (listener.isStarted() && listener.getReader() != this) {
                throw new IllegalArgumentException("one listener cannot be used to listen two devices!");
            }
            listener.setReader(this);
            listener.setStarted(true);
            listener.setPackageName(packageName);
        }
        // The driver is stored on the listener before registration so onCardActivate can hand it
        // back when the result arrives.
        listener.setDriver(driver);
        Parcel data = Parcel.obtain();
        try {
            data.writeByteArray(StringUtil.getGBK(driverId));
            data.writeByteArray(StringUtil.getGBK(deviceName));
            // Registered before requestCallback; if the call throws, stopActivateLocal removes the
            // id so the next activate is not refused as busy.
            mOnActivateListenerID = ServiceVariable.saveListener(packageName, listener);
            mMCtl.requestCallback(packageName, RequestCode.RFREADER_ACTIVATE_CARD, data, listener);
        } catch (RequestException e) {
            stopActivateLocal();
            throw e;
        } finally {
            data.recycle();
        }
    }

    /**
     * Returns whether a search registration existed; stopSearch uses this to decide whether to
     * send the stop request. A second call returns false because the entry is already gone.
     */
    private synchronized boolean stopSearchLocal() {
        // The value returned by removeListener, not the stored id, is what is passed to
        // uninstallListener.
        Integer l = ServiceVariable.removeListener(packageName, mOnSearchListenerID);
        if (l == null) {
            return false;
        }
        mMCtl.uninstallListener(packageName, l);
        return true;
    }

    /**
     * Same removal for the activate registration, without reporting whether anything was there.
     */
    private synchronized void stopActivateLocal() {
        Integer handle = ServiceVariable.removeListener(packageName, mOnActivateListenerID);
        if (handle == null) {
            return;
        }
        mMCtl.uninstallListener(packageName, handle);
    }

    /**
     * 关闭自动寻卡（包括{@link #searchCard(int, OnSearchListener)}
     * 和 {@link #activate(String, OnActiveListener)}
     */
    public synchronized void halt() throws RequestException {
        // All three local registrations are cleared, and the stop request is then sent every time,
        // even if none of them was registered.
        stopIoctlLocal();
        stopSearchLocal();
        stopActivateLocal();
        Parcel data = Parcel.obtain();
        try {
            data.writeByteArray(StringUtil.getGBK(deviceName));
            mMCtl.request(packageName, RequestCode.RFREADER_STOP_SEARCH, data);
        } finally {
            data.recycle();
        }
    }

    /**
     * No device name is written, so the request carries only the type and the parameter.
     */
    public int setPowerSave(int type, int param) throws RequestException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInt(type);
            data.writeInt(param);
            mMCtl.request(packageName, RequestCode.RFREADER_POWER_SAVE_SET, data, reply);
            return reply.readInt();
        } finally {
            data.recycle();
            reply.recycle();
        }
    }

    /**
     * param is filled only when the reply code is ERROR_NONE and param is not null.
     */
    public int getPowerSave(int type, IntegerBuffer param) throws RequestException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInt(type);
            mMCtl.request(packageName, RequestCode.RFREADER_POWER_SAVE_GET, data, reply);
            int ret = reply.readInt();
            if (ret == ERROR_NONE && param != null) {
                param.setData(reply.readInt());
            }
            return ret;
        } finally {
            data.recycle();
            reply.recycle();
        }
    }

    /**
     * Sends the same request as the synchronous ioctl; both return the result code and, when
     * outData is given, the reply bytes.
     */
    public int rfcardIOControl(int cmd, byte[] data, BytesBuffer outData) throws RequestException {
        return ioctl(cmd, data, outData);
    }

    /**
     * Layout: device name, cmd, then the data bytes; a null data array is written as a null array,
     * which Parcel encodes with length -1.
     */
    public int ioctl(int cmd, byte[] data, BytesBuffer outData) throws RequestException {
        Parcel request = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            request.writeByteArray(StringUtil.getGBK(deviceName));
            request.writeInt(cmd);
            request.writeByteArray(data);

            mMCtl.request(packageName, RequestCode.RFREADER_CMD_IOCTL, request, reply);
            int ret = reply.readInt();
            // The reply bytes are read whenever outData is given, whatever the result code.
            if (outData != null) {
                outData.setData(reply.createByteArray());
            }
            return ret;
        } finally {
            request.recycle();
            reply.recycle();
        }
    }

    /**
     * The asynchronous form mirrors searchCardInner: busy check on its own id, listener claim,
     * register, request, and unregister if the request throws.
     */
    public synchronized void ioctl(int cmd, byte[] inData, OnIOCtlListener listener) throws RequestException {
        Precondition.checkNotNull(listener);
        if (null != ServiceVariable.getListener(packageName, mOnIOCtlListenerID)) {
            logger.error("### ioctl has not finished! ###");
            // A busy ioctl reports onError with the command and ERROR_FAIL, called directly on
            // this thread.
            listener.onError(cmd, ERROR_FAIL);
            return;
        }
        synchronized (listener) {
            if (listener.isStarted() && listener.getReader() != this) {
                throw new IllegalArgumentException("one listener cannot be used to listen two devices!");
            }
            listener.setReader(this);
            listener.setStarted(true);
            listener.setPackageName(packageName);
        }

        Parcel data = Parcel.obtain();
        data.writeByteArray(StringUtil.getGBK(deviceName));
        data.writeInt(cmd);
        data.writeByteArray(inData);
        try {
            mMCtl.setTaskID(packageName, -1);
            mOnIOCtlListenerID = ServiceVariable.saveListener(packageName, listener);
            mMCtl.requestCallback(packageName, RequestCode.RFREADER_CMD_IOCTL_ASYNC, data, listener);
        } catch (RequestException e) {
            stopIoctlLocal();
            throw e;
        } finally {
            data.recycle();
        }
    }

    /**
     * Also called from the listener's own result handling, so the same id may be removed twice;
     * the second removal finds nothing and returns.
     */
    private synchronized void stopIoctlLocal() {
        Integer handle = ServiceVariable.removeListener(packageName, mOnIOCtlListenerID);
        if (handle == null) {
            return;
        }
        mMCtl.uninstallListener(packageName, handle);
    }
    
    /**
     * The first int selects the action, 1 here and 0 in turnOffLed, followed by the color and the
     * device name.
     */
    public boolean turnOnLed(int color) {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInt(1);
            data.writeInt(color);
            data.writeByteArray(StringUtil.getGBK(deviceName));
            mMCtl.request(packageName, RequestCode.RFREADER_LED_CTL, data, reply);

            // Same empty-reply rule as setParameter: with no data the result is false rather than
            // a default 0 read as success.
            return reply.dataAvail() > 0 && reply.readInt() == ERROR_NONE;
        } catch (RequestException e) {
            e.printStackTrace();
            return false;
        } finally {
            data.recycle();
            reply.recycle();
        }
    }

    /**
     * same as {@link #turnOnLed(int)}
     */
    public boolean trunOnLed(int color) {
        return turnOnLed(color);
    }

    /**
     * Identical to turnOnLed except for the leading 0.
     */
    public boolean turnOffLed(int color) {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {

            data.writeInt(0);
            data.writeInt(color);
            data.writeByteArray(StringUtil.getGBK(deviceName));
            mMCtl.request(packageName, RequestCode.RFREADER_LED_CTL, data, reply);

            return reply.dataAvail() > 0 && reply.readInt() == ERROR_NONE;
        } catch (RequestException e) {
            e.printStackTrace();
            return false;
        } finally {
            data.recycle();
            reply.recycle();
        }
    }

    /**
     * same as {@link #turnOffLed(int)}
     */
    public boolean trunOffLed(int color) {
        return turnOffLed(color);
    }

    /**
     * the listener for searching card
     */
    private static abstract class BaseSearchListener extends RemoteListener {
        // 0xa2 //protocol sconstruction error
        public static final int ERROR_TRANSERR = RFCardReader.ERROR_TRANSERR;
        // 0xa3
        public static final int ERROR_PROTERR = RFCardReader.ERROR_PROTERR;
        // 0xa4 //more than one card
        public static final int ERROR_MULTIERR = RFCardReader.ERROR_MULTIERR;
        // 0xa7 //card loss, maybe the distance of the card and the device is
        // large
        public static final int ERROR_CARDTIMEOUT = RFCardReader.ERROR_CARDTIMEOUT;

        /**
         * Mirrors the reader's code so subclass callbacks can refer to it without qualification.
         */
        public static final int ERROR_CARDNOACT = RFCardReader.ERROR_CARDNOACT;

        /**
         * same as {@link #ERROR_MULTIERR}
         */
        public static final int ERROR_MUTILERR = RFCardReader.ERROR_MULTIERR;

        // 1001 //forbidden to search card
        public static final int ERROR_FORBIDDEN = 0x3E9;
        // 1002 //the search was interrupted
        public static final int ERROR_INTERRUPTED = 0x3EA;

        /** the S50_CARD. */
        public static final int S50_CARD = CARD_TYPE_S50;

        /** the S70_CARD. */
        public static final int S70_CARD = CARD_TYPE_S70;

        /** the PRO_CARD. */
        public static final int PRO_CARD = CARD_TYPE_PRO;

        /** the S50_PRO_CARD. */
        public static final int S50_PRO_CARD = CARD_TYPE_S50_PRO;

        /** the S70_PRO_CARD. */
        public static final int S70_PRO_CARD = CARD_TYPE_S70_PRO;

        /**
         * Same value as TYPEB_CARD (5), so the two names cannot be told apart in a callback.
         */
        @Deprecated
        public static final int CPU_CARD = CARD_TYPE_TYPEB;

        /** the TYPEB_CARD. */
        public static final int TYPEB_CARD = CARD_TYPE_TYPEB;

        public static final int VAS_CARD = CARD_TYPE_VAS;

        public static final int FELICA_CARD = CARD_TYPE_FELICA;
        
        /** the ULTRALIGHT card. */
        public static final int ULTRALIGHT_CARD = CARD_TYPE_ULTRALIGHT;
        /**
         * Set when a search starts. onListened and stopSearchLocal dereference it, so a result
         * must only reach a listener that was started through a reader.
         */
        private RFCardReader reader = null;
        /**
         * Writes happen under the listener's monitor, both in the reader's claim step and in the
         * clearing paths below.
         */
        private boolean isStarted;
        /**
         * Kept after the callback returns, so getCardType still gives the last reported type.
         */
        private int cardType;
        // the parcel being dispatched, readable by subclasses during onCardPass
        Parcel dataListened;

        public BaseSearchListener() {
        }

        /**
         * The handler is passed to RemoteListener unchanged.
         */
        public BaseSearchListener(PausableHandler handler) {
            super(handler);
        }

        public void setStarted(boolean started) {
            isStarted = started;
        }

        public boolean isStarted() {
            return isStarted;
        }

        @Override
        final protected void onListened(Parcel data) {
        	// Stored before anything is read so that onCardPass can keep reading the same parcel
        	// from the point the base class stops.
        	this.dataListened = data;
            // Layout: result code, then on success the card type and an optional device name;
            // activation data, if any, follows.
            int result = data.readInt();
            if (result == ERROR_NONE) {
                cardType = data.readInt();
                if (data.dataAvail() > 0) {
                    String deviceName = data.readString();
                    // A result tagged with another device name is ignored so a listener never
                    // reports a card seen by a different reader; this search is still pending.
                    if (!deviceName.equals(reader.deviceName)) {
                        return;
                    }
                }
                // The registration is removed before onCardPass or onFail runs, so a callback can
                // start a new search without being refused as busy.
                stopSearchLocal();
                onCardPass(cardType);
            } else {
                stopSearchLocal();
                onFail(result);
            }
            // Cleared after the callback so the parcel is not read once dispatch has finished.
            dataListened = null;
        }

        /**
         * The started flag is cleared under the listener lock, which is released before the
         * reader's synchronized stopSearchLocal is entered, so this path never holds both locks at
         * once.
         */
        private void stopSearchLocal() {
            RFCardReader reader = this.reader;
            synchronized (this) {
                setStarted(false);
            }
            reader.stopSearchLocal();
        }

        /**
         * broadcast after card detected successfully
         * 
         * @param cardType
         *            The type of card，can be CARD_TYPE_ULTRALIGHT(Ultralight card),
         *            CARD_TYPE_S70(S70卡)、 CARD_TYPE_PRO (Pro卡)或CARD_TYPE_TYPEB（CPU卡
         *            )
         * @see #CARD_TYPE_PRO <br>
         * @see #CARD_TYPE_S50_PRO <br>
         * @see #CARD_TYPE_S70_PRO <br>
         * @see #CARD_TYPE_S50 <br>
         * @see #CARD_TYPE_S70 <br>
         * @see #CARD_TYPE_TYPEB <br>
         * @see #CARD_TYPE_ULTRALIGHT<br>
         */
        public abstract void onCardPass(int cardType);

        /**
         * broadcast if detect card fail
         * 
         * @param errCode
         *            the error code. The enum as follow:<br>
         *            {@link #ERROR_TRANSERR} {@link #ERROR_PROTERR}
         *            <br>
         *            {@link #ERROR_MULTIERR} {@link #ERROR_CARDTIMEOUT}
         *            <br>
         *            {@link #ERROR_FORBIDDEN} {@link #ERROR_INTERRUPTED}
         *            <br>
         */
        public abstract void onFail(int errCode);

        public int getCardType() {
            return cardType;
        }

        public RFCardReader getReader() {
            return reader;
        }

        void setReader(RFCardReader reader) {
            this.reader = reader;
        }

        /**
         * Only the started flag is cleared; the reader's ServiceVariable registration is left as
         * it is.
         */
        @Override
        public void onDetached() {
            synchronized (this) {
                setStarted(false);
            }
        }
        
        /**
         * @param cardType the driver type reported by the service
         * @return the matching driver, or null if unknown
         */
        final protected RFDriver getCardDriver(int cardType) {
        	// The switch covers the driver-side codes of the activation table. Example: an
        	// activated type of 2 gives getDriver("PRO"), while 3 (S50_PRO) or 4 (S70_PRO) fall to
        	// default and give null.
        	switch (cardType) {
			case S50_CARD:
				return getReader().getDriver(CARD_DRIVER_S50);
			case S70_CARD:
				return getReader().getDriver(CARD_DRIVER_S70);
			case PRO_CARD:
				return getReader().getDriver(CARD_DRIVER_PRO);
			case TYPEB_CARD:
				return getReader().getDriver(CARD_DRIVER_TYPEB);
			case VAS_CARD:
				return getReader().getDriver(CARD_DRIVER_VAS);
			case FELICA_CARD:
				return getReader().getDriver(CARD_DRIVER_FELICA);
			case ULTRALIGHT_CARD:
				return getReader().getDriver(CARD_DRIVER_ULTRALIGHT);
			default:
				return null;
        	}
        }
    }

    /**
     * the listener for searching card
     */
    public static abstract class OnSearchListener extends BaseSearchListener {
        /**
         * Event id of the search listener; OnActiveListener returns 770, OnSearchListenerEx 773
         * and OnIOCtlListener 775.
         */
        public static final int ID = 769;

        @Override
        final public int getEventId() {
            return ID;
        }
    }

    /**
     * the listener for activating card
     */
    public static abstract class OnActiveListener extends RemoteListener {
        /**
         * Mirrors of the reader's codes for use inside subclass callbacks.
         */
        public static final int ERROR_TRANSERR = RFCardReader.ERROR_TRANSERR;

        public static final int ERROR_PROTERR = RFCardReader.ERROR_PROTERR;

        public static final int ERROR_CARDTIMEOUT = RFCardReader.ERROR_CARDTIMEOUT;

        private static final int ID = 770;
        /**
         * Set by activate before registration and passed to onCardActivate on success.
         */
        private RFDriver mDriver = null;
        private boolean started;
        private RFCardReader reader = null;
        /**
         * Last activation response, or null after a failed result; getLastCardSerialNo and
         * getLastResponseData read it.
         */
        private byte[] outData;

        public OnActiveListener() {
        }

        public OnActiveListener(PausableHandler handler) {
            super(handler);
        }

        public void setStarted(boolean started) {
            this.started = started;
        }

        public boolean isStarted() {
            return started;
        }

        void setReader(RFCardReader rfCardReader) {
            this.reader = rfCardReader;
        }

        public RFCardReader getReader() {
            return reader;
        }

        /**
         * Layout: error code, response bytes only on success, then an optional device name. An
         * empty or missing name counts as this reader.
         */
        @Override
        final protected void onListened(Parcel data) {

            int errCode = data.readInt();
            byte[] outData = null;
            if (errCode == ERROR_NONE) {
                outData = data.createByteArray();
            }
            RFCardReader reader = this.reader;
            if (data.dataAvail() > 0) {
                String deviceName = data.readString();
                // A result for another device ends this activation, removes its registration and
                // reports ERROR_FAIL; in this branch the started flag and outData are left
                // unchanged.
                if (!TextUtils.isEmpty(deviceName) && !reader.deviceName.equals(deviceName)) {
                    stopActivateHere(reader);
                    onActivateError(RFCardReader.ERROR_FAIL);
                    return;
                }
            }
            // The flag and the registration are cleared before the callbacks, so onCardActivate or
            // onActivateError can start another activate at once.
            synchronized (this) {
                setStarted(false);
            }
            stopActivateHere(reader);
            // Stored before dispatch so getLastCardSerialNo works inside onCardActivate; after an
            // error it is null, and that method then throws.
            this.outData = outData;
            if (errCode != ERROR_NONE) {
                onActivateError(errCode);
            } else {
                onCardActivate(mDriver);
            }
        }

        /**
         * Null guard for a listener that never went through activate.
         */
        private void stopActivateHere(RFCardReader reader) {
            if (reader != null) {
                reader.stopActivateLocal();
            }
        }

        @Override
        public void onDetached() {
            synchronized (this) {
                setStarted(false);
            }
        }

        /**
         * Throws if no successful activation has been recorded, and returns null for responses
         * shorter than 8 bytes.
         */
        public byte[] getLastCardSerialNo() {
            if (outData == null) {
                throw new IllegalStateException("the card has not activated");
            }
            if (outData.length < 8) {
                return null;
            }
            byte b = outData[0];
            // The top two bits of the first byte select the UID count: 0 gives 1 UID, 1 gives 2, 2
            // gives 3, and 3 leaves uidNum at 0 so the method returns null. Example: 0x40 >> 6 & 3
            // = 1, two UIDs. A response too short for its UIDs returns null too.
            byte uidCountBits = (byte) (b >> 6 & 3);
            int uidNum = 0;
            if (uidCountBits == 0) {
                uidNum = 1;// 普通UID
            } else if (uidCountBits == 1) {
                uidNum = 2;// 双UID
            } else if (uidCountBits == 2) {
                uidNum = 3;// 三UID
            }
            // The copy for uidNum UIDs ends at offset 6 * uidNum, so the length check exactly
            // covers it. Example: 3 UIDs need 18 bytes, so a 16-byte response returns null.
            if (uidNum != 0 && outData.length >= uidNum * 6) {
                byte[] cardSerialNo = new byte[uidNum * 4];
                // Each UID is 4 bytes taken from a 6-byte stride starting at offset 2, so three
                // UIDs read outData[2..5], [8..11] and [14..17].
                int offset = 2;
                int step = 0;
                for (int i = 0; i < uidNum; i++) {
                    System.arraycopy(outData, offset, cardSerialNo, step, 4);
                    offset += 6;
                    step += 4;
                }
                return cardSerialNo;
            }
            return null;
        }

        /**
         * Returns the stored array itself, so changes made by the caller are seen by later calls
         * to getLastCardSerialNo.
         */
        public byte[] getLastResponseData() {
            return outData;
        }

        /**
         * Receives the driver stored by activate before the request was sent.
         */
        public abstract void onCardActivate(RFDriver driver);

        public abstract void onActivateError(int errCode);

        /**
         * Called through notifyUnsupport, when the reader's getDriver gives null for the requested
         * id.
         */
        public abstract void onUnsupport(String driverId);

        @Override
        final public int getEventId() {
            return ID;
        }

        /**
         * Runs onUnsupport through RemoteListener.post rather than on the caller's stack, unlike
         * the busy-path onActivateError, which is called directly.
         */
        protected final void notifyUnsupport(final String driverId) {
            post(new Runnable() {
                @Override
                public void run() {
                    onUnsupport(driverId);
                }
            });
        }

        final protected void setDriver(RFDriver d) {
            this.mDriver = d;
        }
    }

    /**
     * 在{@link OnSearchListener}和{@link OnSearchAndActivateListener}也可以在启动后查询卡型
     *
     */
    public static abstract class OnSearchListenerEx extends BaseSearchListener {
        /**
         * Same parsing as OnSearchListener through the shared base; only the event id differs.
         */
        public static final int ID = 773;
        public OnSearchListenerEx() {
        }

        public OnSearchListenerEx(PausableHandler handler) {
            super(handler);
        }
        @Override
        final public int getEventId() {
            return ID;
        }
    }
    
    /**
     * Splits a combined result into search and activation callbacks; onCardPass and onFail are
     * final, so subclasses implement onSuccess, onSearchFail and onActivateFail instead.
     */
    public static abstract class OnSearchAndActivateListener extends OnSearchListener {
    	/**
    	 * Package-private so searchCardAndActivate can reset it before each start.
    	 */
    	boolean forSearch = true;

		/**
		 * Passing false calls setRunOnIPCThread; the no-argument constructor passes true and so
		 * skips that call.
		 */
		public OnSearchAndActivateListener(boolean runOnUi) {
            if (!runOnUi) {
                this.setRunOnIPCThread();
            }
		}
    	public OnSearchAndActivateListener() {
			this(true);
		}
		@Override
		public final void onCardPass(int cardType) {
            // The activation block follows the search fields in the same parcel: error code,
            // activated driver type, response bytes. It can only be read during the base
            // onListened dispatch, while dataListened is set. With no block, onActivateUnsupport
            // is called.
            if(dataListened.dataAvail() > 0) {//如果有激活信息
            	// Marks the call as past the search phase so a following onFail is routed to
            	// onActivateFail; a new search-and-activate sets it back.
            	forSearch = false;
        		int errCode = dataListened.readInt();
        		int activatedCardType = dataListened.readInt();
        		byte[] bytes = dataListened.createByteArray();
        		if(errCode != 0) {
        			onActivateFail(errCode);
        			return;
        		}
        		// The cardType argument is not used here; the driver comes from the activated
        		// type. Example: activated type 2 gives the PRO driver and onSuccess, and an
        		// unknown type gives onActivateUnsupport.
        		RFDriver driver = getCardDriver(activatedCardType);
        		if(driver == null) {
        			onActivateUnsupport();
        			return;
        		}
        		onSuccess(driver, bytes);
            } else {
            	onActivateUnsupport();
            }
		}
		public abstract void onSuccess(RFDriver driver, byte[] outRecvData);
		@Override
		public final void onFail(int errCode) {
			if(forSearch) {
				onSearchFail(errCode);
    		} else {
    			forSearch = true;
    			onActivateFail(errCode);
    		}
		}
		public abstract void onSearchFail(int errCode);
		public abstract void onActivateFail(int errCode);
		/**
		 * Empty by default, so an unknown activated type or a missing activation block is silently
		 * dropped unless this is overridden.
		 */
		public void onActivateUnsupport() {
		}
    }

    /**
     * Same split as OnSearchAndActivateListener, but built on OnSearchListenerEx and so using that
     * class's event id.
     */
    public static abstract class OnSearchAndActivateListenerEx extends OnSearchListenerEx {
    	boolean forSearch = true;

		/**
		 * false calls setRunOnIPCThread, as in the non-Ex variant.
		 */
		public OnSearchAndActivateListenerEx(boolean runOnUi) {
            if (!runOnUi) {
                this.setRunOnIPCThread();
            }
		}
    	public OnSearchAndActivateListenerEx() {
			this(true);
		}
		@Override
		public final void onCardPass(int cardType) {
            // The same three-field activation block is read from dataListened as in the non-Ex
            // variant.
            if(dataListened.dataAvail() > 0) {//如果有激活信息
            	forSearch = false;
        		int errCode = dataListened.readInt();
        		int activatedCardType = dataListened.readInt();
        		byte[] bytes = dataListened.createByteArray();
        		if(errCode != 0) {
        			onActivateFail(errCode);
        			return;
        		}
        		RFDriver driver = getCardDriver(activatedCardType);
        		if(driver == null) {
        			onActivateUnsupport();
        			return;
        		}
        		onSuccess(driver, bytes);
            } else {
            	onActivateUnsupport();
            }
		}
		public abstract void onSuccess(RFDriver driver, byte[] outRecvData);
		@Override
		public final void onFail(int errCode) {
			// Routing matches the non-Ex variant: search failures go to onSearchFail, and a
			// failure after activation began goes to onActivateFail and resets the flag.
			if(forSearch) {
				onSearchFail(errCode);
    		} else {
    			forSearch = true;
    			onActivateFail(errCode);
    		}
		}
		public abstract void onSearchFail(int errCode);
		public abstract void onActivateFail(int errCode);
		public void onActivateUnsupport() {
		}
    }

    /**
     * the listener for {@link RFCardReader#ioctl(int, byte[], OnIOCtlListener)}
     */
    public static abstract class OnIOCtlListener extends RemoteListener {
        /**
         * Package-private, unlike the public IDs of the search listeners.
         */
        static final int ID = 775;
        /**
         * Set when an asynchronous ioctl starts; stopIoctlInner and the device-name check
         * dereference it.
         */
        private RFCardReader reader;
        private boolean isStarted;

        public OnIOCtlListener() {
        }

        public OnIOCtlListener(PausableHandler handler) {
            super(handler);
        }

        public void setStarted(boolean started) {
            isStarted = started;
        }

        public boolean isStarted() {
            return isStarted;
        }

        @Override
        final protected void onListened(Parcel data) {

            // The registration ends before anything is read, so the device mismatch and error
            // paths below have already freed it for the next ioctl.
            stopIoctlInner();

            // Layout: result code, command, then on success the reply bytes and a device name. The
            // command is passed back to every callback.
            int ret = data.readInt();
            int cmd = data.readInt();

            if (ret == ERROR_NONE) {
                byte[] result = data.createByteArray();

                String deviceName = data.readString();
                // An empty or null name counts as this reader; a different name turns the result
                // into onError with ERROR_FAIL.
                if (!TextUtils.isEmpty(deviceName) && !deviceName.equals(reader.deviceName)) {
                    onError(cmd, RFCardReader.ERROR_FAIL);
                    return;
                }
                onSuccess(cmd, result);
            } else {
                onError(cmd, ret);
            }
        }

        /**
         * As in the search listener, the started flag is cleared under the listener lock before
         * the reader's synchronized method runs.
         */
        private void stopIoctlInner() {
            RFCardReader reader = this.reader;
            synchronized (this) {
                setStarted(false);
            }
            reader.stopIoctlLocal();
        }

        public abstract void onSuccess(int command, byte[] data);

        /**
         * @param errCode see: {@link RFCardReader}.ERROR_*
         */
        public abstract void onError(int command, int errCode);

        public RFCardReader getReader() {
            return reader;
        }

        void setReader(RFCardReader reader) {
            this.reader = reader;
        }

        @Override
        final public int getEventId() {
            return ID;
        }

        /**
         * Only the flag is cleared; the registration stays until a result arrives, or until
         * stopSearch or halt runs.
         */
        @Override
        public void onDetached() {
            synchronized (this) {
                setStarted(false);
            }
        }
    }
}
