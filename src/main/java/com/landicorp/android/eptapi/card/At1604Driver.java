/*
 * Drives an inserted memory card by turning each method call into one request to a service through
 * the MasterController singleton. Every request first writes the device name as GBK bytes into an
 * input Parcel, then the method's own arguments in a fixed order. Apart from halt, each method
 * reads an int from the reply Parcel before anything else: for exists it is a presence flag, and
 * elsewhere it is the result code. The card type chosen at construction or through setCardType is
 * stored in a field and sent with the key and blow requests. Both Parcels are recycled in a
 * finally block, so they are released even when the request throws.
 */
package com.landicorp.android.eptapi.card;

import android.os.Parcel;

import com.landicorp.android.eptapi.exception.RequestException;
import com.landicorp.android.eptapi.service.MasterController;
import com.landicorp.android.eptapi.service.RequestCode;
import com.landicorp.android.eptapi.utils.BytesBuffer;
import com.landicorp.android.eptapi.utils.BytesUtil;
import com.landicorp.android.eptapi.utils.IntegerBuffer;
import com.landicorp.android.eptapi.utils.Precondition;
import com.landicorp.android.eptapi.utils.StringUtil;

/**
 * At1604卡驱动类
 *
 */
public class At1604Driver implements InsertDriver {
    /**
     * Card type codes for the constructors and setCardType; they are stored as given and sent with
     * the verify, changeKey, readErrorCount and blow requests, and no code here checks that the
     * value is one of these.
     */
    public static final int CARDTYPE_UNAVERAGE1604_CARD = 0;
    public static final int CARDTYPE_AVERAGE1604_CARD = 1;
    /**
     * 1601卡
     */
    public static final int CARDTYPE_1601_CARD = 2;
    /**
     * 101卡
     */
    public static final int CARDTYPE_101_CARD = 3;
    /**
     * 102卡
     */
    public static final int CARDTYPE_102_CARD = 4;

    /**
     * 没有错误
     */
    public static final int ERROR_NONE = 0;
    /**
     * 执行失败
     */
    public static final int ERROR_FAILED = 0x01;
    /**
     * 参数错误
     */
    public static final int ERROR_ERRPARAM = 0x8b;
    /**
     * 其它错误
     */
    public static final int ERROR_OTHER = 0x8f;
    /**
     * 错误的卡类型
     */
    public static final int ERROR_ERRTYPE = 0xc2;
    /**
     * 卡未上电
     */
    public static final int ERROR_NOPOWER = 0xe3;
    /**
     * 未校验密码
     */
    public static final int ERROR_NOVERIFY = 0xe7;
    /**
     * 无卡
     */
    public static final int ERROR_NOCARD = 0xfb;

    /**
     * 密码A.低位在前，指AT1604的32字节指令中的字节1至字节8，高位在后，指第8字节
     */
    public static final int KEYTYPE_1604_SC = 0;

    /**
     * 密码B.低位在前，指AT1604的32字节指令中的字节9至字节16，高位在后，指第16字节
     */
    public static final int KEYTYPE_1604_SC1 = 2;
    /**
     * 扩展密码A.低位在前，高位在后，字节数与实密码长度有关
     */
    public static final int KEYTYPE_1604_EZ1 = 3;


    /**
     * More key numbers for the keyNum argument of verify, changeKey and readErrorCount; like the
     * ones above they are forwarded unchanged, and no key constant uses the value 1.
     */
    public static final int KEYTYPE_1604_SC2 = 4;
    public static final int KEYTYPE_1604_EZ2 = 5;

    public static final int KEYTYPE_1604_SC3 = 6;
    public static final int KEYTYPE_1604_EZ3 = 7;

    public static final int KEYTYPE_1604_SC4 = 8;

    /**
     * 表示读写电压为5V
     */
    public static final int VOL_5 = 0;
    /**
     * 表示读写电压为3V
     */
    public static final int VOL_3 = 1;

    /**
     * Mode values for blow, which sends them right after the stored card type.
     */
    public static final int BLOW_TEST = 0x40;
    public static final int BLOW_UNTEST = 0x80;

    /**
     * Target of every request; constructors that omit it take the default app name from
     * MasterController.
     */
    private String packageName;
    /**
     * Reader slot name, encoded as GBK and written first in every request; constructors default it
     * to "USERCARD".
     */
    private String deviceName;
    /**
     * Mutable state: setCardType replaces it, and verify, changeKey, readErrorCount and blow read
     * it at call time.
     */
    private int cardType;


    /**
     * Chains through the two-argument constructor, so the default app name is fetched from
     * MasterController when the object is created.
     */
    public At1604Driver(int cardType) {
        this(cardType, "USERCARD");
    }

    public At1604Driver(int cardType, String deviceName) {
        this(MasterController.getInstance().getDefaultAppName(), cardType, deviceName);
    }

    public At1604Driver(String packageName, int cardType) {
        this(packageName, cardType, "USERCARD");
    }

    /**
     * Every other constructor ends here; both names must be non-empty, while cardType is stored
     * without any check.
     */
    public At1604Driver(String packageName, int cardType, String deviceName) {
        Precondition.checkNotEmpty(packageName);
        Precondition.checkNotEmpty(deviceName);
        this.packageName = packageName;
        this.cardType = cardType;
        this.deviceName = deviceName;
    }

    @Override
    public boolean exists() throws RequestException {
        Parcel in = Parcel.obtain();
        Parcel out = Parcel.obtain();
        try {
            in.writeByteArray(StringUtil.getGBK(deviceName));
            MasterController.getInstance().request(packageName,
                    RequestCode.INSERTCARD_IS_CARD_IN, in, out);
            // Only a reply value of exactly 1 counts as a card present; 0 or any other value gives
            // false.
            return 1 == out.readInt();
        } finally {
            in.recycle();
            out.recycle();
        }
    }

    @Override
    public void halt() throws RequestException {
        Parcel in = Parcel.obtain();
        try {
            in.writeByteArray(StringUtil.getGBK(deviceName));
            // Uses the request form with no reply Parcel, so nothing is read back and halt reports
            // no result code.
            MasterController.getInstance().request(packageName,
                    RequestCode.INSERTCARD_HALT, in);
        } finally {
            in.recycle();
        }
    }

    @Override
    public String getDriverName() {
        // Fixed identifier that does not change with the device name.
        return "INSERT_AT1604";
    }

    @Override
    public String getDeviceName() {
        return deviceName;
    }

    /**
     * 卡上电。<br>
     *
     * @param vol 电压选择，可选5v或3v。
     * @param Ret 上电回复数据（ATR）
     * @return 错误码
     * @throws RequestException
     */
    public int powerUp(int vol, BytesBuffer Ret) throws RequestException {
        Precondition.checkNotNull(Ret);
        int ret;
        Parcel in = Parcel.obtain();
        Parcel out = Parcel.obtain();
        try {
            in.writeByteArray(StringUtil.getGBK(deviceName));
            // Voltage is VOL_5 (0) or VOL_3 (1) by convention, but any int is forwarded.
            in.writeInt(vol);
            MasterController.getInstance().request(packageName,
                    RequestCode.INSERTCARD_AT1604_POWERUP, in, out);
            ret = out.readInt();
            // On a nonzero code the method returns early and Ret keeps its earlier contents; the
            // finally block still recycles both Parcels.
            if (ret != ERROR_NONE)
                return ret;
            Ret.setData(out.createByteArray());
        } finally {
            in.recycle();
            out.recycle();
        }
        return ret;
    }

    /**
     * 卡下电。<br>
     *
     * @return 错误码
     * @throws RequestException
     */
    public int powerDown() throws RequestException {
        Parcel in = Parcel.obtain();
        Parcel out = Parcel.obtain();
        try {
            in.writeByteArray(StringUtil.getGBK(deviceName));
            MasterController.getInstance().request(packageName,
                    RequestCode.INSERTCARD_AT1604_POWERDOWN, in, out);
            return out.readInt();
        } finally {
            in.recycle();
            out.recycle();
        }

    }

    /**
     * 密码校验。<br>
     *
     * @param keyNum       密码类型
     * @param InputContent 密码（6字节）
     * @param count        校验错误次数
     * @return 错误码
     * @throws RequestException
     */
    public int verify(int keyNum, byte[] InputContent, IntegerBuffer count) throws RequestException {
        Precondition.checkNotNull(InputContent);
        Precondition.checkNotNull(count);
        Parcel in = Parcel.obtain();
        Parcel out = Parcel.obtain();
        try {
            in.writeByteArray(StringUtil.getGBK(deviceName));
            // The request layout is device name, card type, key number, key bytes; changeKey uses
            // the same layout without a reply counter.
            in.writeInt(cardType);
            in.writeInt(keyNum);
            // The key length is not checked here, so whatever length the array has is sent.
            in.writeByteArray(InputContent);
            MasterController.getInstance().request(packageName,
                    RequestCode.INSERTCARD_AT1604_VERIFY, in, out);
            int ret = out.readInt();
            // The second reply int is copied into count even when ret is an error code.
            count.setData(out.readInt());
            return ret;
        } finally {
            in.recycle();
            out.recycle();
        }
    }

    /**
     * 修改密码。<br>
     *
     * @param keyNum       密码类型
     * @param InputContent 密码（6字节）
     * @return 错误码
     * @throws RequestException
     */
    public int changeKey(int keyNum, byte[] InputContent) throws RequestException {
        Precondition.checkNotNull(InputContent);
        Parcel in = Parcel.obtain();
        Parcel out = Parcel.obtain();
        try {
            in.writeByteArray(StringUtil.getGBK(deviceName));
            in.writeInt(cardType);
            in.writeInt(keyNum);
            in.writeByteArray(InputContent);
            MasterController.getInstance().request(packageName,
                    RequestCode.INSERTCARD_AT1604_CHANGEKEY, in, out);
            return out.readInt();
        } finally {
            in.recycle();
            out.recycle();
        }
    }

    /**
     * 读取某一类型密码的剩余错误次数。<br>
     *
     * @param keyNum 密码类型
     * @param count  剩余错误次数
     * @return 错误码
     * @throws RequestException
     */
    public int readErrorCount(int keyNum, IntegerBuffer count) throws RequestException {
        Precondition.checkNotNull(count);
        Parcel in = Parcel.obtain();
        Parcel out = Parcel.obtain();
        try {
            in.writeByteArray(StringUtil.getGBK(deviceName));
            in.writeInt(cardType);
            in.writeInt(keyNum);
            MasterController.getInstance().request(packageName,
                    RequestCode.INSERTCARD_AT1604_READERRORCOUNT, in, out);
            int ret = out.readInt();
            // As in verify, count is overwritten on every completed request, whatever the result
            // code.
            count.setData(out.readInt());
            return ret;
        } finally {
            in.recycle();
            out.recycle();
        }

    }

    /**
     * 读取卡内数据。<br>
     *
     * @param startAddr 起始地址
     * @param length    读取长度
     * @param Ret       读取所得数据
     * @return 错误码
     * @throws RequestException
     */
    public int read(int startAddr, int length, BytesBuffer Ret) throws RequestException {
        // Only length is range-checked here; startAddr is sent as given.
        Precondition.checkArgument(length > 0);
        Precondition.checkNotNull(Ret);
        Parcel in = Parcel.obtain();
        Parcel out = Parcel.obtain();
        try {
            in.writeByteArray(StringUtil.getGBK(deviceName));
            in.writeInt(startAddr);
            in.writeInt(length);
            MasterController.getInstance().request(packageName,
                    RequestCode.INSERTCARD_AT1604_READ, in, out);
            int ret = out.readInt();
            if (ret != ERROR_NONE)
                return ret;
            // The ATR-style handling applies here too: Ret is filled only after ERROR_NONE, so it
            // keeps old data on failure.
            Ret.setData(out.createByteArray());
            return ret;
        } finally {
            in.recycle();
            out.recycle();
        }

    }

    /**
     * 读取卡内数据。<br>
     *
     * @param startAddr 起始地址
     * @param Ret       读取所得数据
     * @param length    读取长度
     * @param offset    偏移量
     * @return 错误码
     * @throws RequestException
     */
    public int read(int startAddr, byte[] Ret, int offset, int length) throws RequestException {
        Precondition.checkNotNull(Ret);
        Precondition.checkArgument(Ret.length >= offset + length);
        if (Ret.length < offset + length) {
            return ERROR_ERRPARAM;
        }
        // Reads into a fresh buffer through the three-argument read, then copies length bytes from
        // its start into Ret at offset; with offset 2 and length 4, reply bytes 0 to 3 land in
        // Ret[2] to Ret[5].
        BytesBuffer bytesBuffer=new BytesBuffer();
        int errCode = read(startAddr, length, bytesBuffer);
        // The copy runs only when the temporary buffer holds data, and the read's code is returned
        // either way.
        if(bytesBuffer.getData()!=null){
            System.arraycopy(bytesBuffer.getData(), 0, Ret, offset, length);
        }
        return errCode;
    }

    /**
     * 向卡内写入数据。<br>
     *
     * @param startAddr 起始地址
     * @param InputContent      写入内容
     * @return 错误码
     * @throws RequestException
     */
    public int write(int startAddr, byte[] InputContent) throws RequestException {
        Precondition.checkNotNull(InputContent);
        Parcel in = Parcel.obtain();
        Parcel out = Parcel.obtain();
        try {
            in.writeByteArray(StringUtil.getGBK(deviceName));
            in.writeInt(startAddr);
            // No separate length is sent; the array's own length carries it.
            in.writeByteArray(InputContent);
            MasterController.getInstance().request(packageName,
                    RequestCode.INSERTCARD_AT1604_WRITE, in, out);
            return out.readInt();
        } finally {
            in.recycle();
            out.recycle();
        }

    }

    /**
     * 向卡内写入数据。<br>
     *
     * @param startAddr 起始地址
     * @param InputContent      写入内容
     * @param length    写入长度
     * @param offset    偏移量
     * @return 错误码
     * @throws RequestException
     */
    public int write(int startAddr, byte[] InputContent, int offset, int length) throws RequestException {
        Precondition.checkNotNull(InputContent);
        Precondition.checkArgument(InputContent.length >= offset + length);
        if (InputContent.length < offset + length) {
            return ERROR_ERRPARAM;
        }
        // Only the slice InputContent[offset] to InputContent[offset + length - 1] is sent; offset
        // 1 and length 3 send bytes 1, 2 and 3.
        return write(startAddr,
                BytesUtil.subBytes(InputContent, offset, length));
    }

    /**
     * 修改读写卡器所操作的卡类型。<br>
     *
     * @param cardType 卡类型
     * @return 错误码
     * @throws RequestException
     */
    public int setCardType(int cardType) throws RequestException {
        // The field is assigned before the request, so later key and blow calls use the new type
        // even if the service returns an error code here.
        this.cardType = cardType;
        Parcel in = Parcel.obtain();
        Parcel out = Parcel.obtain();
        try {
            in.writeByteArray(StringUtil.getGBK(deviceName));
            in.writeInt(cardType);
            MasterController.getInstance().request(packageName,
                    RequestCode.INSERTCARD_AT1604_SETCARDTYPE, in, out);
            return out.readInt();
        } finally {
            in.recycle();
            out.recycle();
        }

    }

    /**
     * 切断熔断电路.。<br>
     *
     * @param Mode 操作模式
     *             <ul>
     *             <li>BLOW_TEST 测试模式</li>
     *             <li>BLOW_UNTEST 标准模式</li>
     *             </ul>
     * @return 错误码
     * @throws RequestException
     */
    public int blow(int Mode) throws RequestException {
        Parcel in = Parcel.obtain();
        Parcel out = Parcel.obtain();
        try {
            in.writeByteArray(StringUtil.getGBK(deviceName));
            // Layout is device name, stored card type, then Mode.
            in.writeInt(cardType);
            in.writeInt(Mode);
            MasterController.getInstance().request(packageName,
                    RequestCode.INSERTCARD_AT1604_BLOW, in, out);
            return out.readInt();
        } finally {
            in.recycle();
            out.recycle();
        }
    }


}
