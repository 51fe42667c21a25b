package com.landicorp.android.eptapi.card;

import android.os.Parcel;

import com.landicorp.android.eptapi.exception.RequestException;
import com.landicorp.android.eptapi.listener.RemoteListener;
import com.landicorp.android.eptapi.service.MasterController;
import com.landicorp.android.eptapi.utils.BytesBuffer;
import com.landicorp.android.eptapi.utils.IntegerBuffer;
import com.landicorp.android.eptapi.utils.LongBuffer;
import com.landicorp.android.eptapi.utils.PausableHandler;

/**
 * Mifare card operations. Most come in a listener form and a synchronous form that returns the
 * error code; backup and restore have only the listener form. T1 receives outcome-only results and
 * T2 receives read data, so an implementation can require its own listener subclasses.
 */
public interface MifareInterface<T1 extends MifareInterface.OnResultListener, T2 extends MifareInterface.OnReadListener> {

    /**
     * Mode values for request. Per its doc, 0 looks for cards not put to sleep and 1 looks for all
     * cards.
     */
    int REQUEST_MODE_IDLE = 0;
    int REQUEST_MODE_HALT = 1;

    /**
     * 寻卡操作
     *
     * @param mode              0:寻未睡眠卡；1：寻全部卡
     * @param type              寻到的卡的类型 bit15=0，bit14-8所选卡的协议版本 bit7-0表示卡的类型
     * @return 错误码
     * @throws RequestException e
     */
    int request(int mode, IntegerBuffer type) throws RequestException;

    /**
     * 防冲突操作
     *
     * @param cardNo 4字节卡序列号
     * @return 错误码
     * @throws RequestException e
     */
    int antiCollision(LongBuffer cardNo) throws RequestException;

    /**
     * 选择操作
     *
     * @param cardNo 4字节卡序列号
     * @param size   此卡的容量大小 1：S50 2：S70
     * @return 错误码
     * @throws RequestException e
     */
    int select(long cardNo, IntegerBuffer size) throws RequestException;

    /**
     * 校验密码块<设置监听> 在调用此方法前，必须先调用{#select}
     *
     * @param block    块索引值
     * @param authMode AUTH_MODE_KEYA或者AUTH_MODE_KEYB
     * @param key      6字节密钥
     * @param listener 结果监听器
     * @throws RequestException
     */
    void authBlock(int block, int authMode, byte[] key, T1 listener) throws RequestException;

    /**
     * 校验密码块<同步> 在调用此方法前，必须先调用{#select}
     *
     * @param block    块索引值
     * @param authMode AUTH_MODE_KEYA或者AUTH_MODE_KEYB
     * @param key      6字节密钥
     * @return 错误码
     * @throws RequestException e
     */
    int authBlock(int block, int authMode, byte[] key) throws RequestException;

    /**
     * 校验扇区密码块<设置监听> 在调用此方法前，必须先调用{#select}
     *
     * @param sector   扇区索引值
     * @param authMode AUTH_MODE_KEYA或者AUTH_MODE_KEYB
     * @param key      6字节密钥
     * @param listener 结果监听器
     * @throws RequestException
     */
    void authSector(int sector, int authMode, byte[] key, T1 listener) throws RequestException;

    /**
     * 校验扇区密码块<同步> 在调用此方法前，必须先调用{#select}
     *
     * @param sector   扇区索引值
     * @param authMode AUTH_MODE_KEYA或者AUTH_MODE_KEYB
     * @param key      6字节密钥
     * @return 错误码
     * @throws RequestException e
     */
    int authSector(int sector, int authMode, byte[] key) throws RequestException;

    /**
     * 读块<设置监听> 在调用此方法前，必须先调用{#select}以及{#authBlock}或者{#authSector}
     *
     * @param block    块索引值
     * @param listener 结果监听器
     * @throws RequestException
     */
    void readBlock(int block, T2 listener) throws RequestException;

    /**
     * 读块<同步> 在调用此方法前，必须先调用{#select}以及{#authBlock}或者{#authSector}
     *
     * @param block 块索引值
     * @param data  返回读取到的块数据
     * @return 错误码
     * @throws RequestException e
     */
    int readBlock(int block, BytesBuffer data) throws RequestException;

    /**
     * 写块<设置监听> 在调用此方法前，必须先调用{#select}以及{#authBlock}或者{#authSector}
     *
     * @param block    块索引值
     * @param data     16字节长度的数据
     * @param listener 结果监听器
     * @throws RequestException
     */
    void writeBlock(int block, byte[] data, T1 listener) throws RequestException;

    /**
     * 写块<同步> 在调用此方法前，必须先调用{#select}以及{#authBlock}或者{#authSector}
     *
     * @param block 块索引值
     * @param data  16字节长度的数据
     * @return 错误码
     * @throws RequestException e
     */
    int writeBlock(int block, byte[] data) throws RequestException;

    /**
     * 备份块数据<设置监听> 在调用此方法前，必须先调用{#select}以及{#authBlock}或者{#authSector}
     *
     * @param block    块索引值
     * @param listener 结果监听器
     * @throws RequestException
     */
    void backup(int block, T1 listener) throws RequestException;

    /**
     * 恢复远程数据到内存
     * <设置监听> 在调用此方法前，必须先调用{#select}以及{#authBlock}或者{#authSector}
     *
     * @param block    块索引值
     * @param listener 结果监听器
     * @throws RequestException
     */
    void restoreRAM(int block, T1 listener) throws RequestException;

    /**
     * 恢复远程数据到内存
     * <同步> 在调用此方法前，必须先调用{#select}以及{#authBlock}或者{#authSector}
     *
     * @param block 块索引值
     * @return 错误码
     * @throws RequestException e
     */
    int restoreRAM(int block) throws RequestException;

    /**
     * 恢复备份快数据<设置监听 且该操作只能组合调用backup一起使用> 在调用此方法前，必须先调用{#select}以及{#authBlock}或者{#authSector}
     *
     * @param block    块索引值
     * @param listener 结果监听器
     * @throws RequestException
     */
    void restore(int block, T1 listener) throws RequestException;

    /**
     * 恢复设备数据到远程
     * <设置监听> 在调用此方法前，必须先调用{#select}以及{#authBlock}或者{#authSector}
     *
     * @param block    块索引值
     * @param listener 结果监听器
     * @throws RequestException
     */
    void transferRAM(int block, T1 listener) throws RequestException;

    /**
     * 恢复设备数据到远程
     * <同步> 在调用此方法前，必须先调用{#select}以及{#authBlock}或者{#authSector}
     *
     * @param block 块索引值
     * @return 错误码
     * @throws RequestException e
     */
    int transferRAM(int block) throws RequestException;

    /**
     * 对"int"型钱包加值<设置监听> 如果要保留修改后的数值，请先对块进行备份再使用
     *
     * @param block    块索引值
     * @param value    值
     * @param listener 结果监听器
     * @throws RequestException
     */
    void increase(int block, int value, T1 listener) throws RequestException;

    /**
     * 对"int"型钱包加值<同步> 如果要保留修改后的数值，请先对块进行备份再使用
     *
     * @param block 块索引值
     * @param value 值
     * @return 错误码
     * @throws RequestException e
     */
    int increase(int block, int value) throws RequestException;

    /**
     * 对"int"型钱包减值<设置监听> 如果要保留修改后的数值，请先对块进行备份再使用
     *
     * @param block    块索引值
     * @param value    值
     * @param listener 结果监听器
     * @throws RequestException
     */
    void decrease(int block, int value, T1 listener) throws RequestException;

    /**
     * 对"int"型钱包减值<同步> 如果要保留修改后的数值，请先对块进行备份再使用
     *
     * @param block 块索引值
     * @param value 值
     * @return 错误码
     * @throws RequestException e
     */
    int decrease(int block, int value) throws RequestException;


    /**
     * Outcome-only callback. The reply parcel starts with an int error code: 0 calls onSuccess,
     * and any other value is passed unchanged to onFail.
     */
    abstract class OnResultListener extends RemoteListener {

        public OnResultListener() {
            super();
        }

        public OnResultListener(PausableHandler pausableHandler) {
            super(pausableHandler);
        }

        /**
         * Unlike OnReadListener, this is not final. A subclass that overrides it takes over the
         * uninstall and the error-code decoding done here.
         */
        @Override
        protected void onListened(Parcel data) {
            // The uninstall runs before the callbacks, so the listener is removed even if
            // onSuccess or onFail throws.
            MasterController.getInstance().uninstallListener(this);
            int errcode = data.readInt();
            if (errcode == 0) {
                onSuccess();
            } else {
                onFail(errcode);
            }
        }

        /**
         * 执行成功时触发该方法
         */
        protected abstract void onSuccess();

        // 失败时触发该方法，参数为失败原因
        protected abstract void onFail(int errcode);
    }

    /**
     * Callback for readBlock. The reply parcel holds an int error code, then a byte array of block
     * data that is read only when the code is 0.
     */
    abstract class OnReadListener extends RemoteListener {

        public OnReadListener() {
            super();
        }

        public OnReadListener(PausableHandler pausableHandler) {
            super(pausableHandler);
        }

        /**
         * Final, so subclasses cannot skip the uninstall or change the code-then-data read order.
         */
        @Override
        protected final void onListened(Parcel data) {
            MasterController.getInstance().uninstallListener(this);
            int errcode = data.readInt();
            if (errcode == 0) {
                // createByteArray returns null when the remote side wrote a null array, so
                // onSuccess can receive null.
                onSuccess(data.createByteArray());
            } else {
                onFail(errcode);
            }
        }

        /**
         * 执行成功时触发该方法，参数为读取到的数据
         */
        protected abstract void onSuccess(byte[] data);

        // 失败时触发该方法，参数为失败原因
        protected abstract void onFail(int errcode);
    }

}
