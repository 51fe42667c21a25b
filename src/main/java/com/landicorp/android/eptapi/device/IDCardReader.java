/*
 * Drives an ID card reader module that a remote service controls, with one cached reader per
 * package name. Most requests build a Parcel that starts with the GBK bytes of the device name,
 * send it through MasterController under a RequestCode, and read an int status and any byte
 * payload from the reply. Card search is asynchronous: searchCard stores the listener in
 * ServiceVariable and keeps its ID in the reader, and either stopSearch or the listener's own
 * event handler removes it again. Card data read by readCardInfo is parsed by IDCardInfo into text
 * fields, a picture and an optional fingerprint.
 */
package com.landicorp.android.eptapi.device;

import android.os.Parcel;

import com.landicorp.android.eptapi.exception.RequestException;
import com.landicorp.android.eptapi.listener.RemoteListener;
import com.landicorp.android.eptapi.log.Logger;
import com.landicorp.android.eptapi.service.MasterController;
import com.landicorp.android.eptapi.service.RequestCode;
import com.landicorp.android.eptapi.service.ServiceVariable;
import com.landicorp.android.eptapi.utils.BytesBuffer;
import com.landicorp.android.eptapi.utils.BytesUtil;
import com.landicorp.android.eptapi.utils.PausableHandler;
import com.landicorp.android.eptapi.utils.Precondition;
import com.landicorp.android.eptapi.utils.StringUtil;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 二代证设备控制对象
 */
public class IDCardReader {
    static final Logger logger = Logger.getLogger(IDCardReader.class);
    /**
     * 操作成功
     */
    public static final int ERROR_NONE = 0;
    /**
     * 操作失败
     */
    public static final int ERROR_FAIL = 1;
    /**
     * 操作超时
     */
    public static final int ERROR_TIMEOUT = 0xa1;
    /**
     * 传输错误
     */
    public static final int ERROR_TRANERR = 0xa2;
    /**
     * 参数非法
     */
    public static final int ERROR_INVALID = 0x8b;
    /**
     * 参数类型: RX控制参数2
     */
    public static final int PARAM_RXCONTROL2 = 0x02;
    /**
     * 参数类型: TypeA接收参数RxThreshold
     */
    public static final int PARAM_RXTHRESHOLD_A = 0x03;
    /**
     * 参数类型: TypeB接收参数RxThreshold
     */
    public static final int PARAM_RXTHRESHOLD_B = 0x04;
    /**
     * 参数类型: 调制电导
     */
    public static final int PARAM_MODCONDUCTANCE = 0x05;
    /**
     * 参数类型: TypeA接收等待时间
     */
    public static final int PARAM_RXWAIT_A = 0x06;
    /**
     * 参数类型: TypeB接收等待时间
     */
    public static final int PARAM_RXWAIT_B = 0x07;
    /**
     * 参数类型: RC531 高速通信控制
     */
    public static final int PARAM_HIGHBAUDRATE_ENABLE = 0x0b;

    /**
     * Holds one reader per package name, so every caller of getInstance with the same name shares
     * the same search state and listener ID.
     */
    private static Map<String, IDCardReader> sInstances = new ConcurrentHashMap<String, IDCardReader>();

    private String packageName;
    private String deviceName;
    /**
     * ID returned by ServiceVariable.saveListener for the current search; it stays 0 until the
     * first search and is overwritten by each new search.
     */
    private int mOnSearchListenerID = 0;

    public static IDCardReader getInstance() {
        return getInstance(MasterController.getInstance().getDefaultAppName());
    }

    /**
     * The check and the insert run inside one synchronized block, so two threads asking for the
     * same new package name cannot create two readers.
     */
    public static IDCardReader getInstance(String packageName) {
        Precondition.checkNotEmpty(packageName);
        synchronized (sInstances) {
            if (sInstances.containsKey(packageName)) {
                return sInstances.get(packageName);
            } else {
                IDCardReader instance = new IDCardReader();
                instance.packageName = packageName;
                sInstances.put(packageName, instance);
                return instance;
            }
        }
    }

    /**
     * Drops the cached reader for a package and ends any search it still has registered in this
     * process; no stop request is sent to the service.
     */
    private static void removeInstance(String packageName) {
        synchronized (sInstances) {
            if (sInstances.containsKey(packageName)) {
                IDCardReader reader = sInstances.remove(packageName);
                if(reader != null) {
                    reader.stopSearchLocal();
                }
            }
        }
    }

    private IDCardReader() {
        // Readers made by getInstance always use this default device name, and that name is what
        // obtainRequestData sends and what OnSearchListener compares incoming events against.
        this("SAMV");
    }

    private IDCardReader(String deviceName) {
         this.deviceName = deviceName;
    }

    /**
     * 设置读卡器特殊参数
     *
     * @param paramName
     * @param value
     * @return TRUE-设置成功，FALSE-设置失败
     */
    public boolean setParameter(int paramName, int value) {
        // Unlike the other requests, this one carries only the two ints and no device name.
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInt(paramName);
            data.writeInt(value);
            MasterController.getInstance().request(packageName, RequestCode.RFREADER_SET_PARAM, data, reply);
            // An empty reply counts as failure, and so does any status other than 0; only a reply
            // whose first int is 0 gives true.
            return reply.dataAvail() > 0 && reply.readInt() == 0;
        } catch (RequestException e) {
            // A communication failure is logged and reported as false instead of being thrown to
            // the caller.
            e.printStackTrace();
            return false;
        } finally {
            data.recycle();
            reply.recycle();
        }
    }

    /**
     * 监听并搜索二代证
     *
     * @param listener
     * @throws RequestException
     */
    public synchronized void searchCard(OnSearchListener listener) throws RequestException {
        Precondition.checkNotNull(listener);
        // A listener still stored under the current ID means an earlier search has not ended; the
        // new listener gets onFail(ERROR_FAIL) and no request is sent.
        if (null != ServiceVariable.getListener(packageName, mOnSearchListenerID)) {
            logger.error("### searchCard has not finished! ###");
            listener.onFail(ERROR_FAIL);
            return;
        }
        // Locks on the listener, as onListened and onDetached do, so the started flag is read and
        // set consistently across threads.
        synchronized (listener) {
            // One listener object cannot serve two searches at once; it must first be cleared by
            // its search event or by onDetached.
            if (listener.isStarted()) {
                throw new IllegalArgumentException("one listener cannot be used to listen two devices!");
            }
            listener.setReader(this);
            listener.setStarted(true);
            listener.setPackageName(packageName);
        }
        Parcel data = obtainRequestData();
        try {
            // The listener is saved before the request goes out, so the ID is already in place if
            // the service answers quickly.
            mOnSearchListenerID = ServiceVariable.saveListener(packageName, listener);
            MasterController.getInstance().requestCallback(packageName, RequestCode.IDCARD_SEARCHCARD, data, listener);
        } catch (RequestException e) {
            // On a failed request the listener registration is undone before the exception is
            // rethrown, so a later searchCard is not refused as still running.
            stopSearchLocal();
            throw e;
        } finally {
            data.recycle();
        }
    }

    /**
     * 结束搜索二代证
     */
    public synchronized void stopSearch() throws RequestException {
        // The stop request goes to the service only when a local listener was actually removed;
        // calling stopSearch with no search running, or twice, sends nothing.
        if (stopSearchLocal()) {
            Parcel data = obtainRequestData();
            try {
                MasterController.getInstance().request(packageName, RequestCode.IDCARD_STOPSEARCH, data);
            } finally {
                data.recycle();
            }
        }
    }

    /**
     * 只停止本进程中的逻辑，不停止另一进程中的逻辑
     *
     * @return 是否停止成功
     */
    private synchronized boolean stopSearchLocal() {
        // The value returned by removeListener is what MasterController needs to uninstall the
        // listener; null means nothing was stored under the current ID.
        Integer l = ServiceVariable.removeListener(packageName, mOnSearchListenerID);
        if (l == null) {
            return false;
        }
        MasterController.getInstance().uninstallListener(packageName, l);
        return true;
    }

    /**
     * Every device request starts with the device name; callers may append more fields after it
     * and must recycle the Parcel themselves.
     */
    private Parcel obtainRequestData() {
        Parcel data = Parcel.obtain();
        data.writeByteArray(StringUtil.getGBK(deviceName));
        return data;
    }

    /**
     * 复位二代证设备
     *
     * @return 复位结果
     * @throws RequestException
     */
    public int reset() throws RequestException {
        Parcel data = obtainRequestData();
        Parcel reply = Parcel.obtain();
        try {
            MasterController.getInstance().request(packageName, RequestCode.IDCARD_RESET, data, reply);
            // Returns the service's status int unchanged; callers compare it with the ERROR_
            // constants.
            return reply.readInt();
        } finally {
            data.recycle();
            reply.recycle();
        }
    }

    /**
     * 对二代证设备进行冷复位
     *
     * @return 冷复位结果
     * @throws RequestException
     */
    public int coldReset() throws RequestException {
        Parcel data = obtainRequestData();
        Parcel reply = Parcel.obtain();
        try {
            MasterController.getInstance().request(packageName, RequestCode.IDCARD_COLD_RESET, data, reply);
            // Returns the service's status int unchanged, just as reset does.
            return reply.readInt();
        } finally {
            data.recycle();
            reply.recycle();
        }
    }

    /**
     * 读取二代证数据,自动进行图片还原
     *
     * @return 读取结果
     * @throws RequestException
     */
    public IDCardInfo readCardInfo() throws RequestException {
        // Always asks for picture conversion; the private overload can skip it.
        return readCardInfo(true);
    }

    /**
     * 读卡信息
     *
     * @param needConvertImage 是否在读卡成功时自动进行图片信息还原
     * @return 读卡信息结果
     * @throws RequestException
     */
    private IDCardInfo readCardInfo(boolean needConvertImage) throws RequestException {
        Parcel data = obtainRequestData();
        Parcel reply = Parcel.obtain();
        try {
            // The reply holds a status int and, when the status is 0, one byte array in the layout
            // that IDCardInfo.setData parses.
            MasterController.getInstance().request(packageName, RequestCode.IDCARD_READ_FIX_MESSAGE, data, reply);
            int ret = reply.readInt();
            // An IDCardInfo is always returned, even on failure; then only its error code is set
            // and isValid gives false.
            IDCardInfo info = new IDCardInfo();
            if (ret == 0) {
                info.setData(reply.createByteArray());
                if (needConvertImage) {
                    // The first request Parcel is recycled and rebuilt with the device name
                    // followed by the raw picture bytes taken from the card data.
                    data.recycle();
                    data = obtainRequestData();
                    data.writeByteArray(info.getPicture());
                    // Rewinds the reply Parcel so the same object can receive the conversion
                    // reply.
                    reply.setDataPosition(0);
                    MasterController.getInstance().request(packageName, RequestCode.IDCARD_CONVERT_IMAGE, data, reply);
                    // If conversion fails, the status is ignored and picData keeps the raw picture
                    // bytes that setData stored.
                    if (0 == reply.readInt()) {
                        info.picData = reply.createByteArray();
                    }
                }
            }
            // The error code is the status of the read request, not of the image conversion.
            info.setErrorCode(ret);
            return info;
        } finally {
            data.recycle();
            reply.recycle();
        }
    }

    /**
     * 查询二代证是否在位
     *
     * @return 在位状态：ERROR_NONE：二代证在位 ERROR_FAIL：二代证不在位 其他值：具体的错误ERROR码
     */
    public int checkStatus() throws RequestException {
        Parcel data = obtainRequestData();
        Parcel reply = Parcel.obtain();
        try {
            MasterController.getInstance().request(packageName, RequestCode.IDCARD_CHECK_STATUS, data, reply);
            // Per the method's own doc, 0 means a card is present, 1 means none, and any other
            // value is a device error.
            return reply.readInt();
        } finally {
            data.recycle();
            reply.recycle();
        }
    }

    /**
     * 读取Samv芯片硬件信息
     *
     * @param buffer 用于存放读取到的数据的缓冲区
     * @return 错误码
     */
    public int getControlVersion(BytesBuffer buffer) throws RequestException {
        Parcel data = obtainRequestData();
        Parcel reply = Parcel.obtain();
        try {
            MasterController.getInstance().request(packageName, RequestCode.IDCARD_GET_CTL_VERSION, data, reply);
            int ret = reply.readInt();
            if (ret == 0) {
                // The buffer is filled only on status 0 and is dereferenced then, so callers must
                // pass a non-null buffer.
                buffer.setData(reply.createByteArray());
            }
            return ret;
        } finally {
            data.recycle();
            reply.recycle();
        }
    }

    /**
     * 读取公安部安全算法控制数据
     *
     * @param buffer 用于存放读取到的数据的缓冲区
     * @return 错误码
     */
    public int readControlData(BytesBuffer buffer) throws RequestException {
        Parcel data = obtainRequestData();
        Parcel reply = Parcel.obtain();
        try {
            MasterController.getInstance().request(packageName, RequestCode.IDCARD_READ_CTL_DATA, data, reply);
            int ret = reply.readInt();
            if (ret == 0) {
                // As with getControlVersion, the buffer must be non-null, and it is left untouched
                // when the status is not 0.
                buffer.setData(reply.createByteArray());
            }
            return ret;
        } finally {
            data.recycle();
            reply.recycle();
        }
    }

    /**
     * 选卡指令集，该指令主要包括寻卡，防碰撞，以及选卡过程，初始化目的在于把非接触式卡从 Ready 状态带入到 Active 状态
     * @param buffer 被选卡设备唯一标识，如UUID等
     * @return
     */
    public int selectCard(BytesBuffer buffer) throws RequestException {
        Parcel data = obtainRequestData();
        Parcel reply = Parcel.obtain();
        try {
            MasterController.getInstance().request(packageName, RequestCode.IDCARD_SELECT_CARD, data, reply);
            int ret = reply.readInt();
            // A null buffer is allowed here; the returned identifier is then simply not read.
            if(ret == 0 && buffer != null) {
                buffer.setData(reply.createByteArray());
            }
            return ret;
        } finally {
            data.recycle();
            reply.recycle();
        }
    }

    public int selectCard() throws RequestException {
       // Selects the card and discards the returned identifier.
       return selectCard(null);
    }

    /**
     * 重置读写缓存区数据到初始值
     * @throws RequestException
     */
    public void doFinal() throws RequestException {
        Parcel data = obtainRequestData();
        try {
            // Sends the command without reading a reply; a communication failure surfaces only as
            // RequestException.
            MasterController.getInstance().request(packageName, RequestCode.IDCARD_DOFINAL, data);
        } finally {
            data.recycle();
        }
    }

    /**
     * Receives the asynchronous search result; the reader fills in its reader, started and package
     * name fields in searchCard before registering it.
     */
    public static abstract class OnSearchListener extends RemoteListener {
        /**
         * This event ID equals IDCARD_SEARCHCARD, the request code used by searchCard.
         */
        private static final int ID = 0x701;
        /**
         * 搜索二代证超时
         */
        public static final int ERROR_TIMEOUT = 0x8a;
        /**
         * 搜索二代证失败
         */
        public static final int ERROR_FAILED = 0x8f;
        /**
         * 搜索二代证传输错误
         */
        public static final int ERROR_TRANERR = 0xa2;
        private IDCardReader reader;
        private boolean started;

        public OnSearchListener() {
        }

        public OnSearchListener(PausableHandler handler) {
            super(handler);
        }

        @Override
        protected final void onListened(Parcel data) {
            // The event data starts with the device name, then a status int, then on success the
            // card bytes.
            String dev = data.readString();
            // Events for another device are ignored and leave this search registered and marked
            // started.
            if (!dev.equals(reader.deviceName)) {
                return;
            }
            IDCardReader reader = this.reader;
            synchronized (this) {
                // The started flag is cleared and the local registration is removed before the
                // user callback runs, so the reader no longer holds this listener when onCardPass
                // or onFail is called.
                setStarted(false);
            }
            reader.stopSearchLocal();
            int errcode = data.readInt();
            // A status of 0 delivers the card bytes; any other status is passed to onFail as is,
            // for example ERROR_TIMEOUT or ERROR_FAILED.
            if (errcode == 0) {
                onCardPass(data.createByteArray());
            } else {
                onFail(errcode);
            }
        }

        void setReader(IDCardReader device) {
            this.reader = device;
        }

        public IDCardReader getReader() {
            return reader;
        }

        /**
         * 标记该监听器是否正在监听设备
         */
        void setStarted(boolean started) {
            this.started = started;
        }

        boolean isStarted() {
            return started;
        }

        /**
         * 搜索到二代证信息
         *
         * @param cardData 二代证数据
         */
        public abstract void onCardPass(byte[] cardData);

        /**
         * 搜索二代证失败
         *
         * @param errorCode 搜索失败错误信息
         */
        public abstract void onFail(int errorCode);

        @Override
        public int getEventId() {
            return ID;
        }

        @Override
        public void onDetached() {
            synchronized (this) {
                setStarted(false);
            }
        }
    }

    /**
     * 二代证信息
     */
    public class IDCardInfo {
        private String name;
        private String sex;
        private String nation;
        private String birthday;
        private String address;
        private String idcode;
        private String department;
        private String signDate;
        private String expiredDate;
        private byte[] picData;
        private byte[] fingerPrint;
        private int error;

        private IDCardInfo() {

        }

        void setErrorCode(int error) {
            this.error = error;
        }

        public int getErrorCode() {
            return error;
        }

        /**
         * 二代证数据是否有效
         *
         * @return
         */
        public boolean isValid() {
            // Validity rests only on the ID number having been parsed; after a failed read every
            // text field stays null.
            return idcode != null;
        }

        /**
         * 获取二代证上的姓名
         *
         * @return 用户姓名
         */
        public String getName() {
            return name;
        }

        /**
         * 获取二代证上用户的性别
         *
         * @return 用户性别 取值：获取成功的话 取值：男 女
         */
        public String getSex() {
            return sex;
        }

        /**
         * 获取二代证上用户的民族
         *
         * @return 用户民族
         */
        public String getNation() {
            return nation;
        }

        /**
         * 获取二代证上用户的出生日期
         *
         * @return 用户出生日期 YYYYXXXX 如：19930204
         */
        public String getBirthday() {
            return birthday;
        }

        /**
         * 获取二代证上用户的地址
         *
         * @return 用户地址
         */
        public String getAddress() {
            return address;
        }

        /**
         * 获取二代证上用户的身份证号
         *
         * @return 用户身份证号
         */
        public String getIdCode() {
            return idcode;
        }

        /**
         * 获取二代证上用户的发证机关
         *
         * @return 用户发证机关
         */
        public String getDepartment() {
            return department;
        }

        /**
         * 获取二代证上用户的签发日期
         *
         * @return 用户发证日期 YYYYXXXX 如：19930204
         */
        public String getSignDate() {
            return signDate;
        }

        /**
         * 获取二代证上用户证件的到期日期
         *
         * @return 用户证件到期日期 YYYYXXXX 如：19930204 有效期为长期 则返回 END
         */
        public String getExpiredDate() {
            return expiredDate;
        }

        /**
         * 获取二代证上用户的照片信息
         *
         * @return 可使用BitmapFactory.decodeByteArray转换成位图
         */
        public byte[] getPicture() {
            return picData;
        }

        /**
         * 获取二代证上用户的指纹信息
         *
         * @return 用户指纹
         */
        public byte[] getFingerPrint() {
            return fingerPrint;
        }

        /**
         * 是否带有指纹信息
         *
         * @return
         */
        public boolean hasFingerPrint() {
            return fingerPrint != null;
        }

        void setFingerPrint(byte[] fingerPrint) {
            this.fingerPrint = fingerPrint;
        }

        /**
         * 设置二代证数据
         *
         * @param data 二代证数据
         */
        void setData(byte[] data) {
            // The card data starts with two 2-byte lengths, text length then picture length,
            // followed by the text, then the picture, then an optional 2-byte fingerprint length
            // and the fingerprint bytes.
            int textLen = BytesUtil.bytesToInt(new byte[]{data[0], data[1]});
            int wltLen = BytesUtil.bytesToInt(new byte[]{data[2], data[3]});
            setTextInfo(BytesUtil.subBytes(data, 4, textLen));
            setPicture(BytesUtil.subBytes(data, 4 + textLen, wltLen));
            // For example, with textLen 256 and wltLen 1024 the fingerprint length sits at offset
            // 1284, so data shorter than 1286 bytes carries no fingerprint and fingerPrint stays
            // null.
            int fingerPrintOffset = 4 + textLen + wltLen;
            if (fingerPrintOffset + 2 > data.length) {
                return;
            }
            // 指纹长度 (2bytes)
            int fingerPrintLen = BytesUtil.bytesToInt(new byte[]{data[fingerPrintOffset], data[fingerPrintOffset + 1]});
            // A zero or negative fingerprint length also leaves fingerPrint null, so
            // hasFingerPrint gives false.
            if (fingerPrintLen <= 0) {
                return;
            }
            setFingerPrint(BytesUtil.subBytes(data, fingerPrintOffset + 2, fingerPrintLen));
        }

        /**
         * 设置二代证文字信息
         *
         * @param utf16Data 二代证文字部分的数据
         */
        void setTextInfo(byte[] utf16Data) {
            // The text is fixed-width 16-bit characters; each field takes a fixed run of
            // characters, counted in characters and not bytes.
            char[] strData = utf16ArrayToCharArray(utf16Data);
            // The layout is name 15 chars, sex 1, nation 2, birthday 8, address 35, ID number 18,
            // issuing department 15, then sign date 8 and expiry date; trailing padding is trimmed
            // from most fields.
            name = new String(strData, 0, 15).trim();
            sex = new String(strData, 15, 1);
            nation = new String(strData, 16, 2).trim();
            birthday = new String(strData, 18, 8).trim();
            address = new String(strData, 26, 35).trim();
            idcode = new String(strData, 61, 18).trim();
            department = new String(strData, 79, 15).trim();
            signDate = new String(strData, 94, 8);
            // Text of 220 bytes or more, which is 110 characters, gives an 8-character expiry
            // ending at character 110; shorter text gets only 4 characters, for example the END
            // marker.
            expiredDate = new String(strData, 102, utf16Data.length >= 220 ? 8 : 4);

            // The sex and nation codes must be digits, since Integer.parseInt throws
            // NumberFormatException otherwise and that escapes readCardInfo; codes that have no
            // mapping keep their raw digit string.
            String s = convertSex(Integer.parseInt(sex));
            if (s != null) {
                sex = s;
            }
            String n = convertNation(Integer.parseInt(nation));
            if (n != null) {
                nation = n;
            }
        }

        /**
         * 设置二代证图片数据
         *
         * @param pictureData
         */
        void setPicture(byte[] pictureData) {
            this.picData = pictureData;
        }

        /**
         * Reads each byte pair low byte first, so bytes 0x41, 0x00 give the char 0x0041; an odd
         * trailing byte is ignored.
         */
        private char[] utf16ArrayToCharArray(byte[] data) {
            char[] charArray = new char[data.length / 2];
            for (int i = 0; i < charArray.length; i++) {
                charArray[i] = (char) (((0x00FF & data[2 * i + 1]) << 8) | (0x00FF & data[2 * i]));
            }

            return charArray;
        }

        /**
         * 转换性别代码为相应的文字
         *
         * @param sex
         * @return
         */
        private String convertSex(int sex) {
            // Only codes 1, 2 and 9 have labels; any other code returns null and the caller keeps
            // the raw digit.
            if (sex == 1) {
                return "男";
            } else if (sex == 2) {
                return "女";
            } else if (sex == 9) {
                return "其他";
            } else {
                return null;
            }
        }

        /**
         * 转换民族代码为相应的文字
         *
         * @param nation
         * @return
         */
        private String convertNation(int nation) {
            // Codes 1 to 56 map to nation names; any other code returns null and the caller keeps
            // the two raw digits.
            switch (nation) {
                case 1:
                    return "汉";
                case 2:
                    return "蒙古";
                case 3:
                    return "回";
                case 4:
                    return "藏";
                case 5:
                    return "维吾尔";
                case 6:
                    return "苗";
                case 7:
                    return "彝";
                case 8:
                    return "壮";
                case 9:
                    return "布依";
                case 10:
                    return "朝鲜";
                case 11:
                    return "满";
                case 12:
                    return "侗";
                case 13:
                    return "瑶";
                case 14:
                    return "白";
                case 15:
                    return "土家";
                case 16:
                    return "哈尼";
                case 17:
                    return "哈萨克";
                case 18:
                    return "傣";
                case 19:
                    return "黎";
                case 20:
                    return "傈僳";
                case 21:
                    return "佤";
                case 22:
                    return "畲";
                case 23:
                    return "高山";
                case 24:
                    return "拉祜";
                case 25:
                    return "水";
                case 26:
                    return "东乡";
                case 27:
                    return "纳西";
                case 28:
                    return "景颇";
                case 29:
                    return "柯尔克孜";
                case 30:
                    return "土";
                case 31:
                    return "达斡尔";
                case 32:
                    return "仫佬";
                case 33:
                    return "羌";
                case 34:
                    return "布朗";
                case 35:
                    return "撒拉";
                case 36:
                    return "毛南";
                case 37:
                    return "仡佬";
                case 38:
                    return "锡伯";
                case 39:
                    return "阿昌";
                case 40:
                    return "普米";
                case 41:
                    return "塔吉克";
                case 42:
                    return "怒";
                case 43:
                    return "乌孜别克";
                case 44:
                    return "俄罗斯";
                case 45:
                    return "鄂温克";
                case 46:
                    return "德昂";
                case 47:
                    return "保安";
                case 48:
                    return "裕固";
                case 49:
                    return "京";
                case 50:
                    return "塔塔尔";
                case 51:
                    return "独龙";
                case 52:
                    return "鄂伦春";
                case 53:
                    return "赫哲";
                case 54:
                    return "门巴";
                case 55:
                    return "珞巴";
                case 56:
                    return "基诺";
                default:
                    return null;
            }
        }

        @Override
        public String toString() {
            // Only the ID number goes into the string, so the other card fields do not show up in
            // log output.
            return "IDCardInfo : " + idcode;
        }



    }
}
