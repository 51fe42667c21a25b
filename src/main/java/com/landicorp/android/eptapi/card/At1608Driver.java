/*
 * Drives an inserted secure memory card through requests to a service made by way of the
 * MasterController singleton. Each public method fills an input Parcel with the GBK-encoded device
 * name followed by its arguments, sends it with a request code, and reads an int result code first
 * from the reply Parcel. Holders such as BytesBuffer and IntegerBuffer receive the remaining reply
 * values; some methods fill them only on ERROR_NONE, others on every completed request. Card
 * authentication is a two-round exchange: card data from the first request goes to a
 * caller-supplied GcCalculator, and its answer is sent in the second request. Several error
 * constants share a value (five names use 0x8f and two use 0x51), so a returned code cannot tell
 * those cases apart.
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
 * At1608卡驱动类
 *
 */
public class At1608Driver implements InsertDriver {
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
     * 写操作失败
     */
    public static final int ERROR_WRITEFAIL = 0x50;
    /**
     * 读操作失败
     */
    public static final int ERROR_READFAIL = 0x51;
    /**
     * 操作失败
     */
    public static final int ERROR_OPERATIONFAIL = 0x8f;
    /**
     * 禁止操作
     */
    public static final int ERROR_OPERAFORBID = 0x53;
    /**
     * 熔丝断 ，密码5 次校验不过
     */
    public static final int ERROR_FUSEDONE = 0x54;
    /**
     * 身份码未校验
     */
    public static final int ERROR_SECCODE_UNVERI = 0x55;
    /**
     * 超时未操作或IC 卡复位失败
     */
    public static final int ERROR_TIMEOUT = 0xd1;
    /**
     * IC 卡应答错误
     */
    public static final int ERROR_ACKERR = 0xd2;
    /**
     * IC 卡复位失败
     */
    public static final int ERROR_RSTERR = 0x8f;
    /**
     * 从用户区域读出的区域不正确
     */
    public static final int ERROR_READARERR = 0xd4;
    /**
     * 从用户区读出的密码包不正确
     */
    public static final int ERROR_READPACERR = 0xd5;
    /**
     * 区域验证包记数器溢出
     */
    public static final int ERROR_VERCOUNTOVL = 0xd6;
    /**
     * 卡片认证不通过
     */
    public static final int ERROR_VERIFYFAIL = 0x8f;
    /**
     * 读熔次存储区错误
     */
    public static final int ERROR_READFUSEFAIL = 0x51;
    /**
     * 用户区域没有设置过卡的使用情况
     */
    public static final int ERROR_USERZONENOTSET = 0xd9;
    /**
     * 没有进行过身份认证
     */
    public static final int ERROR_NOAUTH = 0xda;
    /**
     * 从用户区域读出的认证密码错误
     */
    public static final int ERROR_READAACERR = 0xdb;
    /**
     * 卡片认证初始化错误
     */
    public static final int ERROR_INITAUTHERR = 0xdc;
    /**
     * 用户区域只读
     */
    public static final int ERROR_READONLY = 0xdd;
    /**
     * 从用户区域读出的认证数据错误
     */
    public static final int ERROR_READNCERR = 0xde;
    /**
     * 读CI 数据错误
     */
    public static final int ERROR_READCIERR = 0xdf;
    /**
     * 卡片认证错误
     */
    public static final int ERROR_AUTHERR = 0x8f;

    /**
     * 表示读写电压为5V
     */
    public static final int VOL_5 = 0;
    /**
     * 表示读写电压为3V
     */
    public static final int VOL_3 = 1;

    /**
     * 扩展密码A校验
     */
    public static final int FLAG_SCVERFIY = 0x02;
    /**
     * 普通读功能，即读密码区
     */
    public static final int FLAG_READPWD = 0x01;
    /**
     * 普通写功能，即写密码区
     */
    public static final int FLAG_WRITEPWD = 0x00;

    /**
     * Target of every request; constructors that omit it take the default app name from
     * MasterController.
     */
    private String packageName;
    /**
     * Reader slot name, encoded as GBK and written first in every request.
     */
    private String deviceName;

    /**
     * Defaults the device to "USERCARD" and then the package to the default app name through the
     * chained constructors.
     */
    public At1608Driver() {
        this("USERCARD");
    }

    public At1608Driver(String deviceName) {
        this(MasterController.getInstance().getDefaultAppName(), deviceName);
    }

    /**
     * Every other constructor ends here; both names must be non-empty. No card type is kept, so
     * the driver's only state is these two strings.
     */
    public At1608Driver(String packageName, String deviceName) {
        Precondition.checkNotEmpty(packageName);
        Precondition.checkNotEmpty(deviceName);
        this.packageName = packageName;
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
            // Only a reply value of exactly 1 means a card is present.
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
            // Uses the request form with no reply Parcel, so halt gets no result code back.
            MasterController.getInstance().request(packageName,
                    RequestCode.INSERTCARD_HALT, in);
        } finally {
            in.recycle();
        }
    }

    @Override
    public String getDriverName() {
        // Fixed identifier that does not change with the device name.
        return "INSERT_AT1608";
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
                    RequestCode.INSERTCARD_AT1608_POWERUP, in, out);
            ret = out.readInt();
            // On a nonzero code the method returns before touching Ret, so Ret keeps its earlier
            // contents; both Parcels are still recycled.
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
                    RequestCode.INSERTCARD_AT1608_POWERDOWN, in, out);
            return out.readInt();
        } finally {
            in.recycle();
            out.recycle();
        }

    }

    /**
     * 密码校验。<br>
     * flag参数含义：<br>
     * <ul>
     * <li>0x02:扩展密码A校验</li>
     * <li>0x01:普通读功能，即读密码区</li>
     * <li>0x00:普通写功能，即写密码区</li>
     * </ul>
     *
     * @param flag         校验类型
     * @param InputContent 密码（6字节）
     * @param count        校验错误次数
     * @return 错误码
     * @throws RequestException
     */
    public int verify(int flag, byte[] InputContent, IntegerBuffer count)
            throws RequestException {
        Precondition.checkNotNull(InputContent);
        Precondition.checkNotNull(count);
        Parcel in = Parcel.obtain();
        Parcel out = Parcel.obtain();
        try {
            in.writeByteArray(StringUtil.getGBK(deviceName));
            // The request layout is device name, flag, key bytes; the flag is one of the FLAG_
            // constants by convention and is not checked, nor is the key length.
            in.writeInt(flag);
            in.writeByteArray(InputContent);
            MasterController.getInstance().request(packageName,
                    RequestCode.INSERTCARD_AT1608_VERIFY, in, out);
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
     * flag参数含义：<br>
     * <ul>
     * <li>0x02:扩展密码A校验</li>
     * <li>0x01:普通读功能，即读密码区</li>
     * <li>0x00:普通写功能，即写密码区</li>
     * </ul>
     *
     * @param flag         校验类型
     * @param InputContent 密码（6字节）
     * @return 错误码
     * @throws RequestException
     */
    public int changeKey(int flag, byte[] InputContent) throws RequestException {
        Precondition.checkNotNull(InputContent);
        Parcel in = Parcel.obtain();
        Parcel out = Parcel.obtain();
        try {
            in.writeByteArray(StringUtil.getGBK(deviceName));
            // Same layout as verify, but the reply carries only the result code.
            in.writeInt(flag);
            in.writeByteArray(InputContent);
            MasterController.getInstance().request(packageName,
                    RequestCode.INSERTCARD_AT1608_CHANGEKEY, in, out);
            return out.readInt();
        } finally {
            in.recycle();
            out.recycle();
        }
    }

    /**
     * 读取某一类型密码的剩余错误次数。<br>
     *
     * @param keyType 密码类型
     * @param count   剩余错误次数
     * @return 错误码
     * @throws RequestException
     */
    public int readErrorCount(int keyType, IntegerBuffer count)
            throws RequestException {
        Precondition.checkNotNull(count);
        Parcel in = Parcel.obtain();
        Parcel out = Parcel.obtain();
        try {
            in.writeByteArray(StringUtil.getGBK(deviceName));
            // Like verify, the counter is written to count whatever the result code.
            in.writeInt(keyType);
            MasterController.getInstance().request(packageName,
                    RequestCode.INSERTCARD_AT1608_READERRORCOUNT, in, out);
            int ret = out.readInt();
            count.setData(out.readInt());
            return ret;
        } finally {
            in.recycle();
            out.recycle();
        }

    }

    /**
     * 读取卡内数据。<br>
     * 对于AT1608卡，读取数据为扇区的原始数据，先读取扇区密码，再读取卡内实际存在的扇区号（0~F）即可。
     *
     * @param startAddr 起始地址
     * @param length    读取长度
     * @param Ret       读取所得数据
     * @return 错误码
     * @throws RequestException
     */
    public int read(int startAddr, int length, BytesBuffer Ret)
            throws RequestException {
        // Unlike the byte-array overload, neither startAddr nor length is range-checked here.
        Precondition.checkNotNull(Ret);
        Parcel in = Parcel.obtain();
        Parcel out = Parcel.obtain();
        try {
            in.writeByteArray(StringUtil.getGBK(deviceName));
            in.writeInt(startAddr);
            in.writeInt(length);
            MasterController.getInstance().request(packageName,
                    RequestCode.INSERTCARD_AT1608_READ, in, out);
            int ret = out.readInt();
            // Ret is filled only after ERROR_NONE; on failure it keeps old data.
            if (ret != ERROR_NONE)
                return ret;
            Ret.setData(out.createByteArray());
            return ret;
        } finally {
            in.recycle();
            out.recycle();
        }
    }

    /**
     * 读取卡内数据。<br>
     * 对于AT1608卡，读取数据为扇区的原始数据，先读取扇区密码，再读取卡内实际存在的扇区号（0~F）即可。
     *
     * @param startAddr 起始地址
     * @param Ret       读取所得数据
     * @param length    读取长度
     * @param offset    偏移量
     * @return 错误码
     * @throws RequestException
     */
    public int read(int startAddr, byte[] Ret, int offset, int length)
            throws RequestException {
        Precondition.checkNotNull(Ret);
        Precondition.checkArgument(Ret.length >= offset + length);
        // Temporary holder for the reply; its bytes are copied into Ret at offset afterwards.
        BytesBuffer bytesBuffer = new BytesBuffer();
        if (Ret.length < offset + length) {
            return ERROR_ERRPARAM;
        }
        // Delegates to the three-argument read; with offset 3 and length 2, reply bytes 0 and 1
        // end up in Ret[3] and Ret[4].
        int errCode = read(startAddr, length, bytesBuffer);
        // The copy happens only when the read delivered data, and the read's code is returned
        // either way.
        if (bytesBuffer.getData() != null) {
            System.arraycopy(bytesBuffer.getData(), 0, Ret, offset, length);
        }
        return errCode;
    }

    /**
     * 向卡内写入数据。<br>
     *
     * @param startAddr 起始地址
     * @param data      写入内容
     * @return 错误码
     * @throws RequestException
     */
    public int write(int startAddr, byte[] data) throws RequestException {
        Precondition.checkNotNull(data);
        Parcel in = Parcel.obtain();
        Parcel out = Parcel.obtain();
        try {
            in.writeByteArray(StringUtil.getGBK(deviceName));
            in.writeInt(startAddr);
            // No separate length is sent; the array's own length tells the service how many bytes
            // follow.
            in.writeByteArray(data);
            MasterController.getInstance().request(packageName,
                    RequestCode.INSERTCARD_AT1608_WRITE, in, out);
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
     * @param data      写入内容
     * @param length    写入长度
     * @param offset    偏移量
     * @return 错误码
     * @throws RequestException
     */
    public int write(int startAddr, byte[] data, int offset, int length)
            throws RequestException {
        Precondition.checkNotNull(data);
        // The check allows offset + length up to exactly data.length; with a 5-byte array, offset
        // 1 and length 4 pass.
        Precondition.checkArgument(data.length >= offset + length);
        if (data.length < offset + length) {
            return ERROR_ERRPARAM;
        }
        // Only the requested slice is sent. For example, offset 1 and length 4 send data[1..4].
        return write(startAddr, BytesUtil.subBytes(data, offset, length));
    }

    /**
     * 读取访问状态
     *
     * @param Ret 访问状态
     * @return 错误码
     * @throws RequestException
     */
    public int readAccessStatus(IntegerBuffer Ret) throws RequestException {
        Precondition.checkNotNull(Ret);
        Parcel in = Parcel.obtain();
        Parcel out = Parcel.obtain();
        try {
            in.writeByteArray(StringUtil.getGBK(deviceName));
            MasterController.getInstance().request(packageName,
                    RequestCode.INSERTCARD_AT1608_READACCESSSTATUS, in, out);
            int ret = out.readInt();
            // The status int is copied into Ret on every completed request, even when ret is an
            // error code.
            Ret.setData(out.readInt());
            return ret;
        } finally {
            in.recycle();
            out.recycle();
        }
    }

    /**
     * 修改访问状态
     *
     * @param access_status 参数
     * @return 错误码
     * @throws RequestException
     */
    public int changeAccessStatus(int access_status) throws RequestException {
        Parcel in = Parcel.obtain();
        Parcel out = Parcel.obtain();
        try {
            in.writeByteArray(StringUtil.getGBK(deviceName));
            // The new status is forwarded unchanged; no range is checked here.
            in.writeInt(access_status);
            MasterController.getInstance().request(packageName,
                    RequestCode.INSERTCARD_AT1608_CHANGEACCESSSTATUS, in,
                    out);
            return out.readInt();
        } finally {
            in.recycle();
            out.recycle();
        }
    }

    /**
     * 设置用户区域。<br>
     *
     * @param sector_count 扇区
     * @return 错误码
     * @throws RequestException
     */
    public int setUserZone(int sector_count) throws RequestException {
        Parcel in = Parcel.obtain();
        Parcel out = Parcel.obtain();
        try {
            in.writeByteArray(StringUtil.getGBK(deviceName));
            // The sector count is forwarded unchanged after the device name.
            in.writeInt(sector_count);
            MasterController.getInstance().request(packageName,
                    RequestCode.INSERTCARD_AT1608_SETUSERZONE, in, out);
            return out.readInt();
        } finally {
            in.recycle();
            out.recycle();
        }
    }

    /**
     * 读熔次标识符。<br>
     *
     * @param fuse 熔次标识符
     * @return 错误码
     * @throws RequestException
     */
    public int readFuse(IntegerBuffer fuse) throws RequestException {
        Precondition.checkNotNull(fuse);
        Parcel in = Parcel.obtain();
        Parcel out = Parcel.obtain();
        try {
            in.writeByteArray(StringUtil.getGBK(deviceName));
            MasterController.getInstance().request(packageName,
                    RequestCode.INSERTCARD_AT1608_READFUSE, in, out);
            int ret = out.readInt();
            // Like readAccessStatus, fuse is overwritten whatever the result code.
            fuse.setData(out.readInt());
            return ret;
        } finally {
            in.recycle();
            out.recycle();
        }
    }

    /**
     * 熔次认证。<br>
     *
     * @return 错误码
     * @throws RequestException
     */
    public int writeFuse() throws RequestException {
        Parcel in = Parcel.obtain();
        Parcel out = Parcel.obtain();
        try {
            // Only the device name is sent; the reply carries just the result code.
            in.writeByteArray(StringUtil.getGBK(deviceName));
            MasterController.getInstance().request(packageName,
                    RequestCode.INSERTCARD_AT1608_WRITEFUSE, in, out);
            return out.readInt();
        } finally {
            in.recycle();
            out.recycle();
        }
    }

    /**
     * 进行卡片认证。<br>
     *
     * <ul>
     *     <li>同IC卡相关接口不同，本接口以阻塞方式实现，分两步向服务请求，最终返回执行结果和剩余尝试次数。</li>
     * </ul>
     *
     * @param scode 用户认证码
     * @param calculator GC计算实现
     * @param leftRetryCount 返回剩余未尝试次数
     * @return 错误码
     * @throws RequestException
     */
    public int authentication(byte[] scode, GcCalculator calculator, IntegerBuffer leftRetryCount) throws RequestException {
        // All three arguments must be non-null before any request is made.
        Precondition.checkNotNull(scode);
        Precondition.checkNotNull(calculator);
        Precondition.checkNotNull(leftRetryCount);
        int ret;
        BytesBuffer nc = new BytesBuffer();
        // First round: on an error code, authentication returns it at once, the calculator is
        // never called and leftRetryCount stays unchanged.
        ret = authenticationStep1(nc);
        if (ERROR_NONE != ret)
            return ret;

        // The calculator runs on the calling thread between the two requests, getting the user
        // code and the nc bytes from the first round.
        byte[] gc = calculator.onCalculate(scode, nc.getData());
        if (null == gc) {
            // A null answer ends the exchange with ERROR_ERRPARAM, and the second request is never
            // sent.
            return ERROR_ERRPARAM;
        }

        // The second round's result code becomes the method's result, and it also reports the
        // remaining retry count.
        return authenticationStep2(gc, leftRetryCount);
    }

    /**
     * Caller-supplied step of authentication: it turns the user code and the first-round nc bytes
     * into gc, or returns null to stop before the second request.
     */
    public interface GcCalculator {
        /**
         * 卡片认证用GC计算接口
         *
         * @param scode 用户认证码
         * @param nc 服务端认证数据
         * @return 计算结果GC
         */
        byte[] onCalculate(byte[] scode, byte[] nc);
    }

    /**
     * Sends only the device name; nc is set only when the reply code is ERROR_NONE.
     */
    private int authenticationStep1(BytesBuffer nc) throws RequestException {
        Parcel in = Parcel.obtain();
        Parcel out = Parcel.obtain();
        try {
            in.writeByteArray(StringUtil.getGBK(deviceName));
            MasterController.getInstance().request(packageName,
                    RequestCode.INSERTCARD_AT1608_AUTHENTICATIONSTEP1, in, out);
            int ret = out.readInt();
            if (ERROR_NONE != ret)
                return ret;
            nc.setData(out.createByteArray());
            return ret;
        } finally {
            in.recycle();
            out.recycle();
        }
    }

    /**
     * Sends the device name then gc; leftRetryCount is filled from the second reply int even when
     * the code is an error.
     */
    private int authenticationStep2(byte[] gc, IntegerBuffer leftRetryCount) throws RequestException {
        Parcel in = Parcel.obtain();
        Parcel out = Parcel.obtain();
        try {
            in.writeByteArray(StringUtil.getGBK(deviceName));
            in.writeByteArray(gc);
            MasterController.getInstance().request(packageName,
                    RequestCode.INSERTCARD_AT1608_AUTHENTICATIONSTEP2, in, out);
            int ret = out.readInt();
            leftRetryCount.setData(out.readInt());
            return ret;
        } finally {
            in.recycle();
            out.recycle();
        }
    }


    /**
     * 读取用户区域认证信息。<br>
     *
     * @param aac AAC
     * @param nc NC
     * @return 错误码
     * @throws RequestException
     */
    public int readAuthInfo(IntegerBuffer aac, BytesBuffer nc) throws RequestException {
        Precondition.checkNotNull(aac);
        Precondition.checkNotNull(nc);
        Parcel in = Parcel.obtain();
        Parcel out = Parcel.obtain();
        try {
            in.writeByteArray(StringUtil.getGBK(deviceName));
            MasterController.getInstance().request(packageName,
                    RequestCode.INSERTCARD_AT1608_READAUTHINFO, in, out);
            int ret = out.readInt();
            // On an error code neither aac nor nc is touched.
            if (ERROR_NONE != ret)
                return ret;

            // The reply order is the AAC int first, then the NC byte array; reading them in
            // another order would misparse the reply.
            aac.setData(out.readInt());
            nc.setData(out.createByteArray());
            return ret;
        } finally {
            in.recycle();
            out.recycle();
        }
    }

    /**
     * 写入用户区域认证信息。<br>
     *
     * @param aac AAC
     * @param nc NC
     * @param gc GC
     * @return 错误码
     * @throws RequestException
     */
    public int writeAuthInfo(int aac, byte[] nc, byte[] gc) throws RequestException {
        Precondition.checkNotNull(nc);
        Precondition.checkNotNull(gc);
        Parcel in = Parcel.obtain();
        Parcel out = Parcel.obtain();
        try {
            in.writeByteArray(StringUtil.getGBK(deviceName));
            // The request layout is device name, aac, nc, gc, the same values readAuthInfo returns
            // plus gc.
            in.writeInt(aac);
            in.writeByteArray(nc);
            in.writeByteArray(gc);
            MasterController.getInstance().request(packageName,
                    RequestCode.INSERTCARD_AT1608_WRITEAUTHINFO, in, out);
            return out.readInt();
        } finally {
            in.recycle();
            out.recycle();
        }
    }

    /**
     * I/O测试
     *
     * @return 错误码
     * @throws RequestException
     */
    public int ioTest() throws RequestException {
        Parcel in = Parcel.obtain();
        Parcel out = Parcel.obtain();
        try {
            // Only the device name is sent; the result is the reply's single code.
            in.writeByteArray(StringUtil.getGBK(deviceName));
            MasterController.getInstance().request(packageName,
                    RequestCode.INSERTCARD_AT1608_IOTEST, in, out);
            return out.readInt();
        } finally {
            in.recycle();
            out.recycle();
        }
    }
}
