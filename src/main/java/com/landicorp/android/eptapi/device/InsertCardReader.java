package com.landicorp.android.eptapi.device;

import android.app.Activity;
import android.os.Parcel;

import com.landicorp.android.eptapi.card.InsertDriver;
import com.landicorp.android.eptapi.device.factory.CardDriverFactory;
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
 * Reader for inserted (contact) cards.
 * Use searchCard to wait for a card in the slot and ioctl to send reader commands, including:
 *
 * SLE4442 reading and writing
 * InsertCardReader.IOCTL_CMD_SYNC_4442SETATRDATA
 *
 * SLE4428 reading and writing
 * InsertCardReader.IOCTL_CMD_SYNC_4428SETATRDATA
 * InsertCardReader.IOCTL_CMD_SYNC_4428ATR_DISABLE
 * InsertCardReader.IOCTL_CMD_SYNC_4428ATR_DEFAULT
*/
public class InsertCardReader {
    static final Logger logger = Logger.getLogger(InsertCardReader.class);
    /**
     * Error code: No error
     */
    public static final int ERROR_NONE = 0;
    /**
     * Error code: Operation error
     */
    public static final int ERROR_ERROR = 1;
    /**
     * Error code: No Card
     */
    public static final int ERROR_NOCARD = 251;
    /**
     * Error code: Parameter error
     */
    public static final int ERROR_PARAM = 139;
    /**
     * Error code: Operation failed
     */
    public static final int ERROR_FAILED = 143;
    /**
     * Error code: Operation timeout
     */
    public static final int ERROR_TIMEOUT = 138;
    /**
     * Error code: Card need to restart
     */
    public static final int ERROR_NEEDRESTART = 193;
    /**
     * Card Reader I / O operations:Card wake-up
     */
    protected static final int IOCTL_CMD_ICCARD_WEAKUP = 0x01;
    /**
     * Card Reader I / O operations:SLE4428 Issue Reset  Back Value
     */
    public static final int IOCTL_CMD_SYNC_4428SETATRDATA   = 0x1101;
    /**
     * Card Reader I / O operations:SLE4428 closed Rst Output
     */
    public static final int IOCTL_CMD_SYNC_4428ATR_DISABLE  = 0x1102;
    /**
     * Card Reader I / O operations:SLE4428 use default setting of  Rst output
     */
    public static final int IOCTL_CMD_SYNC_4428ATR_DEFAULT  = 0x1103;
    /**
     * Card Reader I / O operations:SLE4442 Issue Reset  Back Value
     */
    public static final int IOCTL_CMD_SYNC_4442SETATRDATA    = 0x1201;
    /**
     * Card Reader I / O operations:SLE1604 Issue Reset  Back Value
     */
    protected static final int IOCTL_CMD_SYNC_1604SETATRDATA 	    = 0x1301;
    /**
     * Card Reader I / O operations:SLE1608 Issue Reset  Back Value
     */
    protected static final int IOCTL_CMD_SYNC_1608SETATRDATA 	    = 0x1401;
    /**
     * Card Reader I / O operations:SYNC_24CXX SetAtrData reset return value
     */
    protected static final int IOCTL_CMD_SYNC_24CXXSETATRDATA	  	= 0x1501;
    /**
     * Insert card master reader name
     */
    public static final String MASTER_CARD_READER = "MASTERCARD";
    /**
     * User card slot (power slot)
     */
    public static final String USER_CARD = "USERCARD";
    private static Map<String, InsertCardReader> sInstances = new ConcurrentHashMap<String, InsertCardReader>();
    private String deviceName;
    private int mOnSearchListenerID = 0;
    private MasterController mMCtl = MasterController.getInstance();
    private String packageName;
    public static InsertCardReader getInstance(){
        return getInstance(MasterController.getInstance().getDefaultAppName(),USER_CARD);
    }
    public static InsertCardReader getInstance(String packageName){
        return getInstance(packageName,USER_CARD);
    }
    /**
     * Get the instance
     *
     * @param packageName packageName
     * @param deviceName deviceName
     * @return the reader instance
     */
    public static InsertCardReader getInstance(String packageName,String deviceName) {
        Precondition.checkNotEmpty(packageName);
        Precondition.checkNotEmpty(deviceName);
        // Instances are cached per package and device key, so the same pair always yields the same
        // reader. Locking makes the check-then-put step atomic, which the concurrent map alone
        // does not do.
        synchronized (sInstances) {
            final String key = DeviceKeys.createKey(packageName, deviceName);
            if (sInstances.containsKey(key)) {
                return sInstances.get(key);
            } else {
                final InsertCardReader reader = new InsertCardReader(deviceName);
                reader.deviceName = deviceName;
                reader.packageName = packageName;
                sInstances.put(key, reader);
                return reader;
            }
        }
    }
    public static InsertCardReader getOtherInstance(String deviceName){
        return getInstance(MasterController.getInstance().getDefaultAppName(),deviceName);
    }
    public static InsertCardReader getOtherInstance(String packageName,String deviceName){
        return getInstance(packageName,deviceName);
    }
    /**
     * Drops every cached reader for a package and cancels its pending search locally; no stop
     * request is sent to the service.
     */
    private static void removeInstance(String packageName) {
        synchronized (sInstances) {
            for (String key : sInstances.keySet()) {
                if (DeviceKeys.matchPackageName(key, packageName)) {
                    InsertCardReader reader = sInstances.remove(key);
                    if (reader != null) {
                        reader.stopSearchLocal();
                    }
                }
            }
        }

    }
    private InsertCardReader(){
        this(USER_CARD);
    }
    private InsertCardReader(String deviceName) {
        this.deviceName = deviceName;
    }
    /**
     * The search card<br/>
     * After the call, the device will start searching the card slot, and there is a card insert callback (OnSearchListener.onCardInsert) when searching to the card slot
     *
     * @param activity activity the search is bound to
     * @param listener callback
     * @throws RequestException
     */
    public synchronized void searchCard(Activity activity,final OnSearchListener listener) throws RequestException {
        Precondition.checkNotNull(listener);
        // OnSearchListener has been set!
        if (null != ServiceVariable.getListener(packageName, mOnSearchListenerID)) {
            logger.error("### searchCard has not finished! ###");
            listener.onFail(ERROR_FAILED);
            return;
        }
        // OnSearchListener bind with ReadCard
        synchronized (listener) {
            if (listener.isStarted()) {
                if (listener.getReader() != this) {
                    throw new IllegalArgumentException("one listener cannot be used to listen two devices!");
                }
            }
            listener.setReader(this);
            listener.setStarted(true);
            listener.setDeviceName(deviceName);
            listener.setPackageName(packageName);
        }
        Parcel data = Parcel.obtain();
        // The device name is encoded as GBK bytes, and every request in this class uses that form.
        data.writeByteArray(StringUtil.getGBK(deviceName));
        try {
            mMCtl.setTaskID(packageName,activity);
            // The listener ID is saved before the request is sent, so stopSearch and
            // stopSearchLocal can find it. If requestCallback throws, the ID is dropped again.
            mOnSearchListenerID = ServiceVariable.saveListener(packageName, listener);
            mMCtl.requestCallback(packageName, RequestCode.INSERTCARD_SEARCH_CARD, data, listener);
        } catch (RequestException e) {
            stopSearchLocal();
            throw e;
        } finally {
            data.recycle();
        }
    }

    /**
     * The search card<br/>
     * After the call, the device will start searching the card slot, and there is a card insert callback (OnSearchListener.onCardInsert) when searching to the card slot
     *
     * @param listener callback
     * @throws RequestException
     */
    public synchronized void searchCard(final OnSearchListener listener) throws RequestException {
        Precondition.checkNotNull(listener);
        // OnSearchListener has been set!
        if (null != ServiceVariable.getListener(packageName, mOnSearchListenerID)) {
            logger.error("### searchCard has not finished! ###");
            listener.onFail(ERROR_FAILED);
            return;
        }
        // OnSearchListener bind with ReadCard
        synchronized (listener) {
            if (listener.isStarted()) {
                if (listener.getReader() != this) {
                    throw new IllegalArgumentException("one listener cannot be used to listen two devices!");
                }
            }
            listener.setReader(this);
            listener.setStarted(true);
            listener.setDeviceName(deviceName);
            listener.setPackageName(packageName);
        }
        Parcel data = Parcel.obtain();
        data.writeByteArray(StringUtil.getGBK(deviceName));
        try {
            // Same as the Activity overload, except -1 is passed as the task instead of an
            // Activity.
            mMCtl.setTaskID(packageName,-1);
            mOnSearchListenerID = ServiceVariable.saveListener(packageName, listener);
            mMCtl.requestCallback(packageName, RequestCode.INSERTCARD_SEARCH_CARD, data, listener);
        } catch (RequestException e) {
            stopSearchLocal();
            throw e;
        } finally {
            data.recycle();
        }
    }

    /**
     * Stop the search card
     *
     * @throws RequestException
     */
    public synchronized void stopSearch() throws RequestException {
        // The stop request is sent to the service only if a listener was still registered.
        // If nothing is pending, or the result has already arrived, no request is made.
        if (stopSearchLocal()) {
            Parcel data = Parcel.obtain();
            try {
                data.writeByteArray(StringUtil.getGBK(deviceName));
                mMCtl.request(packageName, RequestCode.INSERTCARD_STOP_SEARCH, data);
            } finally {
                data.recycle();
            }
        }
    }

    /**
     * Check if card is in the slot
     */
    public boolean isCardExists() throws RequestException {
        Parcel reply = Parcel.obtain();
        Parcel data = Parcel.obtain();
        try {
            data.writeByteArray(StringUtil.getGBK(deviceName));
            mMCtl.request(packageName, RequestCode.INSERTCARD_IS_CARD_IN, data, reply);
            // The reply holds an int flag, and only the value 1 means a card is present.
            return reply.readInt() == 1;
        } finally {
            data.recycle();
            reply.recycle();
        }
    }

    /**
     * Sending instructions to the reader
     *
     * @param ioCmd  instructions
     * @param inData input data
     * @param outData receives the returned data, may be null
     * @return the reader's result code
     */
    public int ioctl(int ioCmd, byte[] inData, BytesBuffer outData) throws RequestException {
        // The ioctl request sends the device name in GBK, then the command, then the input bytes.
        // The reply holds an int result, then a byte array.
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeByteArray(StringUtil.getGBK(deviceName));
            data.writeInt(ioCmd);
            data.writeByteArray(inData);
            mMCtl.request(packageName, RequestCode.INSERTCARD_READER_IOCTL, data, reply);
            int ret = reply.readInt();
            // The reply's byte array is read only when outData is given; otherwise only the result
            // code is returned.
            if (outData != null) {
                outData.setData(reply.createByteArray());
            }
            return ret;
        } finally {
            data.recycle();
            reply.recycle();
        }
    }

    /**
     * Gets an insertion card driver
     *
     * @param driverName the driver name
     */
    public InsertDriver getDriver(String driverName) {
        // The driver is built for this reader's device name and package.
        return CardDriverFactory.getInstance(packageName).createInsertCardDriver(deviceName, driverName);
    }

    /**
     * Removes the saved listener and uninstalls it from the controller. Returns false if no
     * listener is saved under the current ID, which makes repeated calls harmless.
     */
    private synchronized boolean stopSearchLocal() {
        Integer l = ServiceVariable.removeListener(packageName, mOnSearchListenerID);
        if (l == null) {
            return false;
        }
        mMCtl.uninstallListener(packageName, l);
        return true;
    }

    /**
     * Receives the result of a search. A listener is bound to one reader at a time through the
     * started flag and the reader field.
     */
    public static abstract class OnSearchListener extends RemoteListener {
        private static final int ID = 1025;
        /**
         * Operation failed
         */
        public static final int ERROR_FAILED = InsertCardReader.ERROR_FAILED;
        /**
         * Waiting overtime
         */
        public static final int ERROR_TIMEOUT = InsertCardReader.ERROR_TIMEOUT;
        /**
         * Search prohibited
         */
        public static final int ERROR_FORBIDDEN = 1001;
        /**
         * Interrupted search
         */
        public static final int ERROR_INTERRUPTED = 1002;
        private InsertCardReader reader;
        private boolean started;
        private String deviceName;
        public OnSearchListener() {
        }

        public OnSearchListener(PausableHandler handler) {
            super(handler);
        }

        /**
         * Runs when the service reports the search result: an int error code, then optionally the
         * device name it concerns. The listener is marked not started and the reader's saved
         * listener is dropped before the user callback runs, so that callback may call searchCard
         * again.
         */
        @Override
        protected final void onListened(Parcel data) {
            int errcode = data.readInt();
            // Ignore events for other devices
            if(data.dataAvail()>0){
                String respDeviceName = data.readString();
                if(!respDeviceName.equals(this.deviceName)){
                    return;
                }
            }
            // State processing
            final InsertCardReader reader = this.reader;
            synchronized (this) {
                this.setStarted(false);
            }

            // Reads the reader captured above; if setReader was never called, this throws a
            // NullPointerException.
            reader.stopSearchLocal();
            if (errcode == ERROR_NONE) {
                this.onCardInsert();
            } else {
                this.onFail(errcode);
            }
        }

        void setReader(InsertCardReader reader) {
            this.reader = reader;
        }

        public InsertCardReader getReader(){
            return reader;
        }

        void setStarted(boolean started) {
            this.started = started;
        }

        boolean isStarted() {
            return started;
        }

        /**
         * Card insertion
         */
        public abstract void onCardInsert();

        /**
         * The search fails
         *
         * @param errcode error code{@link #ERROR_TIMEOUT},{@link #ERROR_FAILED},{@link #ERROR_FORBIDDEN},{@link #ERROR_INTERRUPTED}
         */
        public abstract void onFail(int errcode);

        @Override
        public int getEventId() {
            return ID;
        }

        @Override
        public void onDetached() {
            synchronized (this) {
                this.setStarted(false);
            }
        }

        public String getDeviceName() {
            return deviceName;
        }

        public void setDeviceName(String deviceName) {
            this.deviceName = deviceName;
        }
    }
}
