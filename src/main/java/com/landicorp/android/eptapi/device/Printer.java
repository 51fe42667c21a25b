package com.landicorp.android.eptapi.device;

import android.os.Build;
import android.os.Environment;
import android.os.Parcel;
import android.text.TextUtils;

import com.landicorp.android.eptapi.exception.RequestException;
import com.landicorp.android.eptapi.listener.RemoteListener;
import com.landicorp.android.eptapi.log.Logger;
import com.landicorp.android.eptapi.service.MasterController;
import com.landicorp.android.eptapi.service.RequestCode;
import com.landicorp.android.eptapi.utils.IOUtils;
import com.landicorp.android.eptapi.utils.ImageTransformer;
import com.landicorp.android.eptapi.utils.IntegerBuffer;
import com.landicorp.android.eptapi.utils.OdCode;
import com.landicorp.android.eptapi.utils.PausableHandler;
import com.landicorp.android.eptapi.utils.Precondition;
import com.landicorp.android.eptapi.utils.QrCode;
import com.landicorp.android.eptapi.utils.StringUtil;
import com.landicorp.android.eptapi.utils.TimeSlicer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 *
 * 打印机所有的操作执行前（除特殊提示）必须要求保证打印机的有效性。<br/>
 */
public class Printer {
    static final Logger logger = Logger.getLogger(Printer.class);

    /** 模式，虚拟纸张打印模式 */
    public static final int MODE_VIRTUAL = 1;
    /** 模式，直接打印（默认） */
    public static final int MODE_REAL = 2;

    /** 无错误 */
    public static final int ERROR_NONE = 0;
    public static final int ERROR_PAPERENDED = 0xf0; // 240
    public static final int ERROR_HARDERR = 0xf2; // 242
    public static final int ERROR_OVERHEAT = 0xf3; // 243
    public static final int ERROR_BUFOVERFLOW = 0xf5; // 245
    public static final int ERROR_LOWVOL = 0xe1; // 225
    public static final int ERROR_PAPERENDING = 0xf4; // 244
    public static final int ERROR_MOTORERR = 0xfb; // 251
    public static final int ERROR_PENOFOUND = 0xfc; // 252
    public static final int ERROR_PAPERJAM = 0xee;// 238
    public static final int ERROR_NOBM = 0xf6;// 246
    public static final int ERROR_BUSY = 0xf7;// 247
    public static final int ERROR_BMBLACK = 0xf8;// 248
    public static final int ERROR_WORKON = 0xe6;
    public static final int ERROR_LIFTHEAD = 0xe0;// 224
    public static final int ERROR_CUTPOSITIONERR = 0xe2;// 226
    public static final int ERROR_LOWTEMP = 0xe3;// 227
    public static final int ERROR_COMMERR = 0xe5;
    public static final int ERROR_PRNEND = 0xe9;
    /** 切纸刀卡刀 */
    public static final int ERROR_CUTERROR = 0xB0;
    /** 纸仓被打开，需关闭纸仓盖后才能打印 */
    public static final int ERROR_OPENCOVER = 0xB1;
    /** 纸仓堵纸，需清理纸仓 */
    public static final int ERROR_CUTCLEAN = 0xB2;
    /** 切纸刀故障 */
    public static final int ERROR_CUTFAULT = 0xB3;
    /** 底层通信超时 */
    public static final int ERROR_SENDOUTTIME = 0xB6;
    /** 未识别到打印机模块 */
    public static final int ERROR_NOPRINTER = 0xB8;

    protected static final int CMD_BEGIN = 0x0B;
    protected static final int CMD_CONT = 0x0C;
    protected static final int CMD_END = 0x0E;

    private static final int SET_FORMAT = 1;
    private static final int PRINT_TEXT = 2;
    private static final int PRINT_LINE = 3;
    private static final int PRINT_LINE_OFF = 4;
    private static final int PRINT_MIX = 5;
    private static final int PRINT_IMAGE = 7;
    private static final int PRINT_BARCODE = 6; // 一维码
    private static final int FEED_PAPER = 8;
    private static final int SET_GRAY = 9;
    private static final int SET_PAGE_SPACE = 16;
    private static final int SET_MORE_DATA_IN_LINE = 17;
    private static final int SET_LINE_ALLOWED_FOR_LACK = 18;
    private static final int PRINT_TEXT_ALIGN = 19;
    private static final int PRINT_BARCODE_ALIGN = 20;
    private static final int SET_SCALE_MODE = 21;
    private static final int TEXT_LINE_ADJUSTMENT = 22;
    private static final int FEED_MARK = 23;
    private static final int SET_PRINT_MODE = 24;
    private static final int SET_PRINT_FORMAT = 25;
    private static final int PRINT_MONOCHROME_BMP = 26;
    private static final int PRINT_MIX_STYLE_LINE = 27;
    private static final int SET_STYLE = 28;
    private static final int CUTTER_PAPER = 32;
    private static final int AUTO_CUTTER_PAPER = 33;

    private static final int MARK_FORWARD = 0;
    private static final int MARK_BACKWARD = 1;

    private static final int TEXT_ALIGN_MID = 1;

    static final int FORMAT_BACKSUPPORT = 0x1100;
    static final int FORMAT_VALIDAREA = 0x1200;
    static final int FORMAT_BMSUPPORT = 0x1300;
    static final int FORMAT_CUTTERSUPPORT = 0x1400;
    static final int VALUE_VALID = 0x5400;
    static final int VALUE_INVALID = 0x5401;

    static final int DEFAULT_PRINT_WIDTH = 384;

    private static Map<String, Printer> sInstances = new ConcurrentHashMap<String, Printer>();
    private String packageName;
    private int mMode;
    private Parcel mData = null;
    private ParcelCache mCache;
    private boolean useCache;

    protected Printer() {
        mMode = MODE_REAL;// 默认
    }

    public static String getErrorDescription(int error) {
        String desc = null;
        switch (error) {
            case ERROR_NONE:
                desc = "正常状态";
                break;
            case ERROR_PAPERENDED:
                desc = "缺纸，不能打印";
                break;
            case ERROR_HARDERR:
                desc = "硬件错误";
                break;
            case ERROR_OVERHEAT:
                desc = "打印头过热";
                break;
            case ERROR_BUFOVERFLOW:
                desc = "缓冲模式下所操作的位置超出范围 ";
                break;
            case ERROR_LOWVOL:
                desc = "低压保护";
                break;
            case ERROR_PAPERENDING:
                desc = "纸张将要用尽";
                break;
            case ERROR_MOTORERR:
                desc = "打印机芯故障(过快或者过慢)";
                break;
            case ERROR_PENOFOUND:
                desc = "自动定位没有找到对齐位置,纸张回到原来位置";
                break;
            case ERROR_PAPERJAM:
                desc = "卡纸";
                break;
            case ERROR_NOBM:
                desc = "没有找到黑标";
                break;
            case ERROR_BUSY:
                desc = "打印机处于忙状态";
                break;
            case ERROR_BMBLACK:
                desc = "黑标探测器检测到黑色信号";
                break;
            case ERROR_WORKON:
                desc = "打印机电源处于打开状态";
                break;
            case ERROR_LIFTHEAD:
                desc = "打印头抬起";
                break;
            case ERROR_CUTPOSITIONERR:
                desc = "切纸刀不在原位";
                break;
            case ERROR_LOWTEMP:
                desc = "低温保护或AD出错";
                break;
            case ERROR_COMMERR:
                desc = "手座机状态正常，但通讯失败";
                break;
            case ERROR_PRNEND:
                desc = "打印结束";
                break;
            case ERROR_CUTERROR:
                desc = "切纸刀卡刀";
                break;
            case ERROR_OPENCOVER:
                desc = "纸仓被打开";
                break;
            case ERROR_CUTCLEAN:
                desc = "纸仓堵纸，需清理纸仓";
                break;
            case ERROR_CUTFAULT:
                desc = "切纸刀故障";
                break;
            case ERROR_SENDOUTTIME:
                desc = "底层通信超时";
                break;
            case ERROR_NOPRINTER:
                desc = "未识别到打印机模块";
                break;

            default:
                desc = Integer.toHexString(error); // Unknow
                break;
        }
        return desc;
    }

    protected void prepareForPrint() {
        initCache();
        mData.writeInt(mMode);
    }

    protected Parcel initCache() {
        clearAfterPrint();
        mData = Parcel.obtain();
        mCache = new ParcelCache();
        mCache.init(mMode);
        return mData;
    }

    protected void appendCache() {
        if (mData != null && mData.dataSize() > 0) {
            getInstance().mData.appendFrom(mData, 0, mData.dataSize()); // 同步
        }
    }

    protected void clearAfterPrint() {
        if (mCache != null) {
            mCache.recycle();
        }
        if (mData != null) {
            mData.recycle();
        }
        mData = null;
    }

    public static Printer getInstance() {
        return getInstance(MasterController.getInstance().getDefaultAppName());
    }

    public static Printer getInstance(String packageName) {
        Precondition.checkNotEmpty(packageName);
        synchronized (sInstances) {
            if (sInstances.containsKey(packageName)) {
                return sInstances.get(packageName);
            } else {
                Printer printer = new Printer();
                printer.packageName = packageName;
                sInstances.put(packageName, printer);
                return printer;
            }
        }
    }

    private static void removeInstance(String packageName) {
        synchronized (sInstances) {
            if (sInstances.containsKey(packageName)) {
                sInstances.remove(packageName);
            }
        }
    }

    public static class Format {
        public enum AscSize {
            /** 5*7 */
            DOT5x7(1),
            /** 7*7 */
            DOT7x7(2),
            /** 16*8 */
            DOT16x8(3),
            /** 24*12 */
            DOT24x12(4),
            /** 24*8 */
            DOT24x8(5),
            /** 32*12 **/
            DOT32x12(6),;

            AscSize(int value) {
                mValue = value;
            }

            int getValue() {
                return mValue;
            }

            private int mValue;
        }

        public enum AscScale {
            /** 1*1 */
            SC1x1(1),
            /** 2*1 */
            SC2x1(2),
            /** 2*1 斜体 */
            SC2x1SP(3),
            /** 1*2 */
            SC1x2(4),
            /** 2*2 */
            SC2x2(5),
            /** 1*3 */
            SC1x3(6),
            /** 2*3 */
            SC2x3(7),
            /** 3*1 */
            SC3x1(8),
            /** 3*2 */
            SC3x2(9),
            /** 3*3 */
            SC3x3(10);

            AscScale(int value) {
                mValue = value;
            }

            int getValue() {
                return mValue;
            }

            private int mValue;
        }

        public enum HzSize {
            /** 16*16 */
            DOT16x16(1),
            /** 24*24 */
            DOT24x24(2),
            /** 24*16 */
            DOT24x16(3),
            /** 32*24 **/
            DOT32x24(4),;

            HzSize(int value) {
                mValue = value;
            }

            int getValue() {
                return mValue;
            }

            private int mValue;

        }

        public enum HzScale {
            /** 1*1 */
            SC1x1(1),
            /** 2*1 */
            SC2x1(2),
            /** 1*2 */
            SC1x2(4),
            /** 2*2 */
            SC2x2(5),
            /** 1*3 */
            SC1x3(6),
            /** 2*3 */
            SC2x3(7),
            /** 3*1 */
            SC3x1(8),
            /** 3*2 */
            SC3x2(9),
            /** 3*3 */
            SC3x3(10);

            HzScale(int value) {
                mValue = value;
            }

            int getValue() {
                return mValue;
            }

            private int mValue;
        }

        public enum PicScale {
            /** 1*1 */
            SC1x1(1),
            /** 2*2 */
            SC2x2(2),
            /** 3*3 */
            SC3x3(3);

            PicScale(int value) {
                mValue = value;
            }

            int getValue() {
                return mValue;
            }

            private int mValue;
        }

        /** ASCII字符 5 * 7 */
        public static final AscSize ASC_DOT5x7 = AscSize.DOT5x7;
        /** ASCII字符 7 * 7 */
        public static final AscSize ASC_DOT7x7 = AscSize.DOT7x7;
        /** ASCII字符 16 * 8 */
        public static final AscSize ASC_DOT16x8 = AscSize.DOT16x8;
        /** ASCII字符 24 * 12 */
        public static final AscSize ASC_DOT24x12 = AscSize.DOT24x12;
        /** ASCII字符 24 * 8 */
        public static final AscSize ASC_DOT24x8 = AscSize.DOT24x8;
        /** ASCII字符 32 * 12 */
        public static final AscSize ASC_DOT32x12 = AscSize.DOT32x12;

        /** ASC_SC1x1字符 */
        public static final AscScale ASC_SC1x1 = AscScale.SC1x1;
        /** ASC_SC1x2字符 */
        public static final AscScale ASC_SC1x2 = AscScale.SC1x2;
        /** ASC_SC1x3字符 */
        public static final AscScale ASC_SC1x3 = AscScale.SC1x3;
        /** ASC_SC2x1字符 */
        public static final AscScale ASC_SC2x1 = AscScale.SC2x1;
        /** ASC_SC2x1字符 斜体 */
        public static final AscScale ASC_SC2x1SP = AscScale.SC2x1SP;
        /** ASC_SC2x2字符 */
        public static final AscScale ASC_SC2x2 = AscScale.SC2x2;
        /** ASC_SC2x3字符 */
        public static final AscScale ASC_SC2x3 = AscScale.SC2x3;
        /** ASC_SC3x1字符 */
        public static final AscScale ASC_SC3x1 = AscScale.SC3x1;
        /** ASC_SC3x2字符 */
        public static final AscScale ASC_SC3x2 = AscScale.SC3x2;
        /** ASC_SC3x3字符 */
        public static final AscScale ASC_SC3x3 = AscScale.SC3x3;

        /** 汉字字符 16 * 16 */
        public static final HzSize HZ_DOT16x16 = HzSize.DOT16x16;
        /** 汉字字符 24 * 24 */
        public static final HzSize HZ_DOT24x24 = HzSize.DOT24x24;
        /** 汉字字符 24 * 16 */
        public static final HzSize HZ_DOT24x16 = HzSize.DOT24x16;
        /** 汉字字符 32 * 24 */
        public static final HzSize HZ_DOT32x24 = HzSize.DOT32x24;

        /** HZ_SC1x1字符 */
        public static final HzScale HZ_SC1x1 = HzScale.SC1x1;
        /** HZ_SC1x2字符 */
        public static final HzScale HZ_SC1x2 = HzScale.SC1x2;
        /** HZ_SC1x3字符 */
        public static final HzScale HZ_SC1x3 = HzScale.SC1x3;
        /** HZ_SC2x1字符 */
        public static final HzScale HZ_SC2x1 = HzScale.SC2x1;
        /** HZ_SC2x2字符 */
        public static final HzScale HZ_SC2x2 = HzScale.SC2x2;
        /** HZ_SC2x3字符 */
        public static final HzScale HZ_SC2x3 = HzScale.SC2x3;
        /** HZ_SC3x1字符 */
        public static final HzScale HZ_SC3x1 = HzScale.SC3x1;
        /** HZ_SC3x2字符 */
        public static final HzScale HZ_SC3x2 = HzScale.SC3x2;
        /** HZ_SC3x3字符 */
        public static final HzScale HZ_SC3x3 = HzScale.SC3x3;

        /** 图片 1X1 */
        public static final PicScale PIC_SC1x1 = PicScale.SC1x1;
        /** 图片 2X2 */
        public static final PicScale PIC_SC2x2 = PicScale.SC2x2;
        /** 图片 3X3 */
        public static final PicScale PIC_SC3x3 = PicScale.SC3x3;

        private AscScale mAscScale = null;
        private HzScale mHzScale = null;
        private AscSize mAscSize = null;
        private HzSize mHzSize = null;
        private int mXSpace = -1;
        private int mYSpace = -1;
        private PicScale mPicScale = null;

        public static Format asc(AscSize size, AscScale scale) {
            Format f = new Format();
            f.setAscSize(size);
            f.setAscScale(scale);
            return f;
        }

        public static Format asc(AscSize size) {
            return asc(size, null);
        }

        public static Format asc(AscScale scale) {
            return asc(null, scale);
        }

        public static Format hz(HzSize size, HzScale scale) {
            Format f = new Format();
            f.setHzSize(size);
            f.setHzScale(scale);
            return f;
        }

        public static Format hz(HzSize size) {
            return hz(size, null);
        }

        public static Format hz(HzScale scale) {
            return hz(null, scale);
        }

        public static Format space(int xspace, int yspace) {
            Format f = new Format();
            f.setXSpace(xspace);
            f.setYSpace(yspace);
            return f;
        }

        public AscSize getAscSize() {
            return mAscSize;
        }

        public void setAscSize(AscSize mAscSize) {
            this.mAscSize = mAscSize;
        }

        public AscScale getAscScale() {
            return mAscScale;
        }

        public void setAscScale(AscScale mAscScale) {
            this.mAscScale = mAscScale;
        }

        public HzSize getHzSize() {
            return mHzSize;
        }

        public void setHzSize(HzSize mHzSize) {
            this.mHzSize = mHzSize;
        }

        public HzScale getHzScale() {
            return mHzScale;
        }

        public void setHzScale(HzScale mHzScale) {
            this.mHzScale = mHzScale;
        }

        public static Format pic(PicScale scale) {
            Format f = new Format();
            f.setPicScale(scale);
            return f;
        }

        public PicScale getPicScale() {
            return mPicScale;
        }

        public void setPicScale(PicScale mPicScale) {
            this.mPicScale = mPicScale;
        }

        public int getXSpace() {
            return mXSpace;
        }

        public void setXSpace(int space) {
            mXSpace = space;
        }

        public int getYSpace() {
            return mYSpace;
        }

        public void setYSpace(int space) {
            mYSpace = space;
        }

        private void writeToParcel(Parcel dest) {
            /* 字符集，字符的间距。 打印数据的面积 */
            byte[] data = new byte[7];
            data[0] = (byte) (mAscSize == null ? 0x00 : mAscSize.getValue());
            data[1] = (byte) (mAscScale == null ? 0x00 : mAscScale.getValue());
            data[2] = (byte) (mHzSize == null ? 0x00 : mHzSize.getValue());
            data[3] = (byte) (mHzScale == null ? 0x00 : mHzScale.getValue());
            data[4] = (byte) mXSpace;
            data[5] = (byte) mYSpace;
            data[6] = (byte) (mPicScale == null ? 0x00 : mPicScale.getValue());
            dest.writeByteArray(data);
        }
    }

    /**
     * 打印进度抽象类。<br>
     * {@link #doPrint(Printer)} 打印实现<br>
     * {@link #onFinish(int)} 打印完成后回调。<br>
     * {@link #onFlushError(int)} 打印状态错误回调。可调用 {@link #resume()}
     * 恢复打印；或调用 {@link #abort()} 中断打印。 <br>
     */
    public static abstract class Progress extends RemoteListener {
        private static final int ID = 0x0201;
        private Thread printThread;
        /** set by resume(), so a resume before the wait is not lost */
        private boolean resumed;
        private List<Step> mStepList = new ArrayList<Step>();
        private String packageName;

        private final boolean isPrintThreadStart() {
            return (printThread != null && printThread.isAlive());
        }

        /**
         * 添加打印步骤，在 {@link #doPrint(Printer)} 之前按添加顺序执行。<br>
         * 可多次调用。<br>
         * @param step 连续性的打印。
         */
        public final void addStep(Step step) {
            if (step != null) {
                mStepList.add(step);
            }
        }

        /**
         * 打印实现，由 {@link #start()}、{@link #start(boolean)} 或 {@link #execute()} 调用<br>
         * @param printer 打印机实例
         */
        public abstract void doPrint(Printer printer) throws Exception;

        /**
         * 打印结束回调<br>
         * @param state 状态，为 0 表示成功，其他为失败
         */
        public abstract void onFinish(int state);

        /**
         * 构造，默认回调线程为主线程Handler
         */
        public Progress() {
            this(MasterController.getInstance().getDefaultAppName());
        }

        /**
         * 构造，默认回调线程为主线程Handler
         */
        public Progress(String packageName) {
            this.packageName = packageName;
        }

        /**
         * 构造，自定义回调线程
         * @param handler 若为空，则默认为主线程 Handler
         */
        public Progress(PausableHandler handler) {
            super(handler);
            this.packageName = MasterController.getInstance().getDefaultAppName();
        }

        public Progress(String packageName, PausableHandler handler) {
            super(handler);
            this.packageName = packageName;
        }

        /**
         * onFinish，onFlushError 等回调不切换到主线程回调
         */
        public void setCallbackRunOnIPCThread() {
            setRunOnIPCThread();
        }

        protected Printer getPrinter() {
            return TextUtils.isEmpty(packageName) ? Printer.getInstance() : Printer.getInstance(packageName);
        }

        /**
         * 执行打印。<br>
         * 打印数据提交后立即返回，打印完成时调用 {@link #onFinish(int)}。<br>
         * 若上一个打印线程仍在后台运行，则放弃此次打印。<br/>
         * @throws RequestException IPC 调用异常
         */
        public final void start() throws RequestException {
            synchronized (Progress.class) {

                if (isPrintThreadStart()) {
                    return;
                }

                Printer printer = getPrinter();
                printer.setUseCache(false);
                printer.prepareForPrint();

                try {
                    // 先执行设置步骤
                    for (Step s : mStepList) {
                        s.doPrint(printer);
                    }
                    // 再执行实现
                    doPrint(printer);
                    flushNoWait(printer);
                } catch (RequestException e) {
                    throw e;
                } catch (OnlySupportProgressException e) {
                    // 不在打印流程中，放弃本次打印
                } catch (Exception e) {
                    throw new RuntimeException(e);
                } finally {
                    printer.clearAfterPrint();
                }
            }
        }

        /**
         * 执行打印。<br>
         * supportFlushMode 为 false 时同 {@link #start()}。<br>
         * 为 true 时在后台线程中执行 {@link #addStep(Step)} 的步骤和 {@link #doPrint(Printer)}，随后提交打印数据。<br>
         * 若上一个打印线程仍在运行，会先调用 {@link #abort()} 中断它，500 毫秒内仍未结束则抛出 IllegalStateException。<br>
         * @throws RequestException IPC 调用异常
         */
        public final void start(boolean supportFlushMode) throws RequestException {
            if (!supportFlushMode) {
                start();
                return;
            }

            synchronized (Progress.class) {

                if (isPrintThreadStart()) {
                    long start = System.currentTimeMillis();
                    // 反复中断上一个打印线程，直到其结束或超时
                    while (true) {
                        abort();
                        if (!isPrintThreadStart()) {
                            break;
                        }
                        if (start + 500 < System.currentTimeMillis()) {
                            throw new IllegalStateException("----------the printer was started----------");
                        }
                        try {
                            Progress.class.wait(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }

                printThread = new Thread("printer") {

                    @Override
                    public void run() {
                        final Printer printer = getPrinter();
                        printer.setUseCache(false);
                        printer.prepareForPrint();
                        logger.debug("----------------------- flush mode start ------------------------");
                        try {

                            // 先执行设置步骤
                            for (Step s : mStepList) {
                                s.doPrint(printer);
                            }
                            // 再执行实现
                            doPrint(printer);
                            logger.debug("----------------------- flush final start ------------------------");
                            flushNoWait(printer);
                            logger.debug("----------------------- flush final end ------------------------");
                            return;
                        } catch (RequestException e) {
                            logger.debug("---------------------- req exception -------------------");
                            // 通知远程服务异常
                            notifyRemoteCrash();
                            return;
                        } catch (OnlySupportProgressException e) {
                        } catch (PrintInterruptedException e) {
                            logger.debug("---------------------- interrupt -------------------");
                            // 人为中断，不做任何事
                            return;
                        } catch (Exception e) {
                            logger.debug("---------------------- excpetion -------------------");
                            throw new RuntimeException(e);
                        } finally {
                            synchronized (Progress.class) {
                                printThread = null;
                            }
                            printer.clearAfterPrint();
                        }
                    }

                };

                printThread.start();
            }
        }

        @SuppressWarnings("unused")
        class PrintInterruptedException extends RuntimeException {
            private static final long serialVersionUID = 1L;
        }

        /**
         * 刷新打印机。<br>
         * 提交打印数据后轮询 {@link #getStatus} 。<br>
         * 状态为 {@link #ERROR_NONE} 时返回 <code>true</code>；忙状态时继续轮询。<br>
         * 其他状态时回调 {@link #onFlushError(int)} 并阻塞，直到调用 {@link #resume()} 后返回
         * <code>false</code>；调用 {@link #abort()} 则中断打印。<br>
         * @throws RequestException IPC 调用异常
         */
        protected final boolean flush(final Printer printer) throws RequestException {
            flushNoWaitBlockMode(printer);

            printer.prepareForPrint();
            while (true) {
                int status = printer.getStatus();
                switch (status) {
                    case ERROR_NONE:
                        return true;
                    case ERROR_BUSY:
                        break;
                    default:
                        // 状态非法，通过 post 回调；回调中即可调用 resume()
                        synchronized (this) {
                            resumed = false;
                        }
                        post(new Runnable() {

                            @Override
                            public void run() {
                                onFlushError(status);
                            }
                        });
                        waitForResume();
                        return false;
                }
            }
        }

        private void flushNoWait(Printer printer) throws RequestException {
            MasterController.getInstance().installListener(printer.packageName, this);
            MasterController.getInstance().request(printer.packageName, RequestCode.PRINTER_START_PRINT, printer.mData, this);
        }

        private void flushNoWaitBlockMode(Printer printer) throws RequestException {
            MasterController.getInstance().request(printer.packageName, RequestCode.PRINTER_START_PRINT, printer.mData);
        }

        /**
         * 中断打印
         */
        protected void abort() {
            synchronized (Progress.class) {
                if (printThread != null) {
                    printThread.interrupt();
                }
            }
        }

        /**
         * 唤醒打印
         */
        protected void resume() {
            synchronized (this) {
                resumed = true;
                notify();
            }
        }

        private void waitForResume() {
            synchronized (this) {
                try {
                    // 这个方法不能在主线程执行，否则一直阻塞执行程序，当调用resume时不能继续执行
                    while (!resumed) {
                        wait();
                    }
                } catch (InterruptedException e) {
                    throw new PrintInterruptedException();
                }
            }
        }

        /**
         * 状态错误的回调
         * @param limitedState 打印机状态
         */
        protected void onFlushError(int limitedState) {
            // 需要手动调用 resume()
        }

        @Override
        public final int getEventId() {
            return ID;
        }

        @Override
        protected final void onListened(Parcel data) {
            MasterController.getInstance().uninstallListener(packageName, this);
            final int result = data.readInt();
            int state = result == ERROR_PRNEND ? ERROR_NONE : result;
            onFinish(state);
        }



        /**
         * 执行打印。<br>
         * 打印数据先缓存起来，若缓存的打印数据过多，则会分多次提交。<br>
         * 打印完成时调用 {@link #onFinish(int)}。<br>
         * 若打印线程仍在后台运行，则放弃此次打印。<br>
         * @throws RequestException IPC 调用异常
         */
        public final void execute() throws RequestException {
            synchronized (Progress.class) {
                if (isPrintThreadStart()) {
                    return;
                }

                final Printer printer = getPrinter();
                printer.setUseCache(true);
                printer.prepareForPrint();
                try {
                    // 先执行设置步骤
                    for (Step s : mStepList) {
                        s.doPrint(printer);
                    }
                    // 再执行实现
                    doPrint(printer);
                    flushPrintData(printer);
                } catch (RequestException e) {
                    throw e;
                } catch (OnlySupportProgressException e) {
                } catch (Exception e) {
                    throw new RuntimeException(e);
                } finally {
                    printer.clearAfterPrint();
                }
            }
        }

        private void flushPrintData(Printer printer) throws RequestException {
            TimeSlicer timeSlicer = TimeSlicer.create();
            ParcelCache cache = printer.mCache;

            int count = cache.count();
            logger.debug("Printer | flushPrintData | count = " + count);

            for (int i = 0; i < count; i++) {
                Parcel reply = Parcel.obtain();
                try {
                    Parcel item = cache.get(i);
                    // sync
                    MasterController.getInstance().request(packageName, RequestCode.PRINTER_CACHE_PRINT, item, reply);
                    int result = reply.readInt();
                    logger.debug("Printer | flushPrintData | result = " + result);
                } finally {
                    reply.recycle();
                }
            }

            /* the end */
            Parcel data = Parcel.obtain();
            try {
                data.writeInt(CMD_END);
                // async
                MasterController.getInstance().installListener(packageName, this);
                MasterController.getInstance().request(packageName, RequestCode.PRINTER_CACHE_PRINT, data, this);
            } finally {
                data.recycle();
            }

            timeSlicer.slice("flushPrintData");
        }

    }

    abstract class ParcelWriter {

        public abstract void writeParcelData(Parcel parcel);

        public void apply() {
            Parcel parcel;
            if (useCache) {
                parcel = Parcel.obtain();
                try {
                    writeParcelData(parcel);
                    mCache.put(parcel);
                } finally {
                    parcel.recycle();
                }
            } else {
                writeParcelData(mData);
            }
        }

    }

    private static class ParcelCache {
        private List<Parcel> parcelList = new ArrayList<Parcel>();
        static final long MAX_PARCEL_SIZE = 512 * 1024; // 512K

        public void init(int mode) {
            if (parcelList.isEmpty()) {
                Parcel parcel = Parcel.obtain();
                parcel.writeInt(CMD_BEGIN);
                parcel.writeInt(mode);

                parcelList.add(parcel);
            }
        }

        public void put(Parcel data) {
            if (!checkDataSize(data)) {
                logger.error("# ParcelCache | parcel date size too large!!!");
                return;
            }
            checkIfInitialized();

            int index = parcelList.size() - 1;
            Parcel current = parcelList.get(index);
            logger.debug("ParcelCache | index[" + index + "] current.dataSize = " + current.dataSize() + ", dataSize = "
                    + data.dataSize());
            if (current.dataSize() + data.dataSize() > MAX_PARCEL_SIZE) {
                Parcel newItem = Parcel.obtain();
                newItem.writeInt(CMD_CONT);
                newItem.appendFrom(data, 0, data.dataSize());

                parcelList.add(newItem);

            } else {
                current.appendFrom(data, 0, data.dataSize());
            }
        }

        public Parcel get(int index) {
            if (index >= 0 && index < parcelList.size()) {
                return parcelList.get(index);
            }
            return null;
        }

        public int count() {
            return parcelList.size();
        }

        public void recycle() {
            ListIterator<Parcel> iter = parcelList.listIterator();
            while (iter.hasNext()) {
                Parcel item = iter.next();
                if (item != null) {
                    item.recycle();
                }
            }
            parcelList.clear();
        }

        private static boolean checkDataSize(Parcel data) {
            if (data == null) {
                return false;
            }

            return data.dataSize() > 0 && data.dataSize() <= MAX_PARCEL_SIZE;
        }

        private void checkIfInitialized() {
            if (parcelList.isEmpty()) {
                throw new IllegalStateException("init() should be called first!!!");
            }

        }

    }

    /**
     * 打印步骤，在 {@link Progress#doPrint(Printer)} 之前执行。 <br>
     * {@link #doPrint(Printer)} 执行打印动作。<br>
     */
    public interface Step {
        /**
         * 步骤实现
         * @param printer 打印机实例
         */
        void doPrint(Printer printer) throws Exception;
    }

    /**
     * 设置样式
     * @param format 样式信息
     * @exception OnlySupportProgressException 错误
     */
    public void setStyle(final Format format) throws OnlySupportProgressException {
        Precondition.checkNotNull(format);
        checkIfInProgress();

        new ParcelWriter() {
            public void writeParcelData(Parcel parcel){
                parcel.writeInt(SET_STYLE);
                format.writeToParcel(parcel);
            }
        }.apply();
    }

    /**
     * 设置格式
     * @param format 样式信息
     * @exception OnlySupportProgressException 错误
     */
    public void setFormat(final Format format) throws OnlySupportProgressException {
        checkIfInProgress();

        new ParcelWriter() {
            public void writeParcelData(Parcel parcel){
                parcel.writeInt(SET_FORMAT);
                format.writeToParcel(parcel);
            }
        }.apply();
    }

    /**
     * 设置打印格式
     * @param formatType 格式类型
     * @param formatValue 格式对应的值
     * @exception OnlySupportProgressException 错误
     */
    public void setPrintFormat(final int formatType, final int formatValue) throws OnlySupportProgressException {
        checkIfInProgress();

        new ParcelWriter() {
            public void writeParcelData(Parcel parcel){
                parcel.writeInt(SET_PRINT_FORMAT);
                // 打印数据格式类型
                parcel.writeInt(formatType);
                // 打印数据格式类型对应的值
                parcel.writeInt(formatValue);
            }
        }.apply();
    }

    /**
     * 打印文本
     * @param text，不要带回车，除非需要换行。
     */
    public void printText(final String text) throws OnlySupportProgressException {
        checkIfInProgress();

        new ParcelWriter() {
            public void writeParcelData(Parcel parcel){
                parcel.writeInt(PRINT_TEXT);
                parcel.writeByteArray(getGB18030(text));
            }
        }.apply();
    }

    /**
     * 打印文本，并换行
     * @param text 打印的字符串
     */
    public void println(final String text) throws OnlySupportProgressException {
        checkIfInProgress();

        new ParcelWriter() {
            public void writeParcelData(Parcel parcel){
                parcel.writeInt(PRINT_LINE);
                parcel.writeByteArray(getGB18030(text));
            }
        }.apply();
    }

    /**
     * 居中打印文本
     * @param text 打印的字符串
     */
    public void printMid(final String text) throws OnlySupportProgressException {
        checkIfInProgress();
        new ParcelWriter() {
            public void writeParcelData(Parcel parcel){
                parcel.writeInt(PRINT_TEXT_ALIGN);
                parcel.writeByteArray(getGB18030(text));
                parcel.writeInt(TEXT_ALIGN_MID);
            }
        }.apply();
    }

    /**
     * 打印文本
     * @param align 文字对齐方式
     * @param text  打印的字符串
     */
    public void printText(final Alignment align, final String text) throws OnlySupportProgressException {
        checkIfInProgress();
        new ParcelWriter() {
            public void writeParcelData(Parcel parcel){
                parcel.writeInt(PRINT_TEXT_ALIGN);
                parcel.writeByteArray(getGB18030(text));
                if (align == Alignment.RIGHT) {
                    parcel.writeInt(2);
                } else if (align == Alignment.CENTER) {
                    parcel.writeInt(TEXT_ALIGN_MID);
                } else {
                    parcel.writeInt(0);
                }
            }
        }.apply();
    }

    /**
     * 打印二维码
     * @param position  X偏移位置
     * @param qrCode    二维码
     * @param imageHeight   图片高度
     */
    public void printQrCode(int position, QrCode qrCode, int imageHeight) throws OnlySupportProgressException {
        File tmpFile = new File(tempFilePath("_tmp_qrcode_"));
        if (!qrCode.convertToImage(tmpFile.getAbsolutePath(), imageHeight)) {
            tmpFile.delete();
            return;
        }
        printImage(position, tmpFile.getAbsolutePath());
        tmpFile.delete();
    }

    /**
     * 打印二维码
     * @param align 对齐方式
     * @param qrCode 二维码
     * @param imageHeight 图片高度
     * @exception OnlySupportProgressException
     */
    public void printQrCode(Alignment align, QrCode qrCode, int imageHeight) throws OnlySupportProgressException {
        File tmpFile = new File(tempFilePath("_tmp_qrcode_"));
        if (!qrCode.convertToImage(tmpFile.getAbsolutePath(), imageHeight)) {
            tmpFile.delete();
            return;
        }
        printImage(align, tmpFile.getAbsolutePath());
        tmpFile.delete();
    }

    /**
     * 打印一维码
     * @param position  X偏移位置
     * @param odCode    一维码
     * @param codeWidth 条码宽度
     * @param expectedWidth 期望的图片宽度
     * @param expectedHeight 期望的图片高度
     */
    public void printBarCode(int position, OdCode odCode, int codeWidth, int expectedWidth, int expectedHeight)
            throws OnlySupportProgressException {
        File tmpFile = new File(tempFilePath("_tmp_idcode_"));
        if (!odCode.covertToBmpFile(tmpFile.getAbsolutePath(), codeWidth, expectedWidth, expectedHeight)) {
            logger.error("/// printBarCode | covertToBmpFile failed!!!");
            tmpFile.delete();
            return;
        }
        printImage(position, tmpFile.getAbsolutePath());
        tmpFile.delete();
    }

    /**
     * 打印一维码
     * @param align          对齐方式
     * @param odCode         一维码
     * @param codeWidth      条码宽度
     * @param expectedWidth  期望的图片宽度
     * @param expectedHeight 期望的图片高度
     * @exception OnlySupportProgressException
     */
    public void printBarCode(Alignment align, OdCode odCode, int codeWidth, int expectedWidth, int expectedHeight)
            throws OnlySupportProgressException {
        File tmpFile = new File(tempFilePath("_tmp_idcode_"));
        if (!odCode.covertToBmpFile(tmpFile.getAbsolutePath(), codeWidth, expectedWidth, expectedHeight)) {
            logger.error("/// printBarCode | covertToBmpFile failed!!!");
            tmpFile.delete();
            return;
        }
        printImage(align, tmpFile.getAbsolutePath());
        tmpFile.delete();
    }

    /**
     * 打印的字符串加下划线
     */
    public void startUnderline() throws OnlySupportProgressException {
        printText("\u0007");
    }

    /**
     * 打印的字符串不加下划线
     */
    public void endUnderline() throws OnlySupportProgressException {
        printText("\u0008");
    }

    /**
     * 打印文字串，并换行
     * @param offset 偏移位置，左起
     * @param text   打印的字符串
     */
    public void println(final int offset, final String text) throws OnlySupportProgressException {
        checkIfInProgress();
        new ParcelWriter() {
            public void writeParcelData(Parcel parcel){
                parcel.writeInt(PRINT_LINE_OFF);
                parcel.writeInt(offset);
                parcel.writeByteArray(getGB18030(text));
            }
        }.apply();
    }

    /**
     * printMixStyleLine
     * 使用指定的字体样式和对齐方式打印单行文本。<br>
     * @param offset 偏移位置，左起
     * @param align 文字对齐方式
     * @param format 字体样式
     * @param text 待打印的文本
     */
    public void printMixStyleLine(final int offset, final Alignment align, final Format format, final String text)
            throws OnlySupportProgressException {
        Precondition.checkNotNull(align);
        Precondition.checkNotNull(format);
        checkIfInProgress();
        new ParcelWriter() {
            public void writeParcelData(Parcel parcel){
                parcel.writeInt(PRINT_MIX_STYLE_LINE);
                format.writeToParcel(parcel);

                parcel.writeInt(offset);
                parcel.writeInt((align == Alignment.LEFT) ? 0 : (align == Alignment.CENTER) ? 1 : 2);
                parcel.writeByteArray(getGB18030(text));
            }
        }.apply();
    }

    /**
     * printMixText
     * 混合打印：使用指定的字体样式打印文本。<br>
     * @param format 字体样式
     * @param text 打印的字符串
     */
    public void printMixText(final Format format, final String text) throws OnlySupportProgressException {
        checkIfInProgress();
        new ParcelWriter() {
            public void writeParcelData(Parcel parcel){
                parcel.writeInt(PRINT_MIX);
                format.writeToParcel(parcel);
                parcel.writeByteArray(getGB18030(text));
            }
        }.apply();
    }

    /**
     * printBarCode
     * 打印条形码 <br>
     * @param codeWidth 条码宽度
     * @param codeHeight 条码高度
     * @param columnOff 列偏移
     * @param lineOff 行偏移
     * @param barcode 打印的一维码字符串
     */
    public void printBarCode(final int codeWidth, final int codeHeight, final int columnOff, final int lineOff,
            final String barcode) throws OnlySupportProgressException {
        Precondition.checkNotNull(barcode);
        checkIfInProgress();
        new ParcelWriter() {
            public void writeParcelData(Parcel parcel){
                parcel.writeInt(PRINT_BARCODE);
                parcel.writeInt(codeWidth);
                parcel.writeInt(codeHeight);
                parcel.writeInt(columnOff);
                parcel.writeInt(lineOff);
                parcel.writeByteArray(getGB18030(barcode));
            }
        }.apply();
    }

    /**
     * printBarCode
     * 打印条形码 <br>
     * @param columnOff 列偏移
     * @param lineOff 行偏移
     * @param barcode 打印的一维码字符串
     */
    public void printBarCode(int columnOff, int lineOff, String barcode) throws OnlySupportProgressException {
        printBarCode(-1, -1, columnOff, lineOff, barcode);
    }

    /**
     * printBarCode
     * 打印条形码 <br>
     * @param align 对齐方式
     * @param codeWidth 条码宽度
     * @param codeHeight 条码高度
     * @param barcode 打印的一维码字符串
     */
    public void printBarCode(final Alignment align, final int codeWidth, final int codeHeight, final String barcode)
            throws OnlySupportProgressException {
        checkIfInProgress();
        new ParcelWriter() {
            public void writeParcelData(Parcel parcel){
                parcel.writeInt(PRINT_BARCODE_ALIGN);
                parcel.writeInt((align == Alignment.LEFT) ? 0 : (align == Alignment.CENTER) ? 1 : 2);
                parcel.writeByteArray(getGB18030(barcode));
                parcel.writeInt(codeWidth);
                parcel.writeInt(codeHeight);
            }
        }.apply();
    }

    /**
     * printBarCode
     * 打印条形码 <br>
     * @param align 对齐方式
     * @param barcode 打印的一维码字符串
     */
    public void printBarCode(final Alignment align, final String barcode) throws OnlySupportProgressException {
        checkIfInProgress();
        new ParcelWriter() {
            public void writeParcelData(Parcel parcel){
                parcel.writeInt(PRINT_BARCODE_ALIGN);
                parcel.writeInt((align == Alignment.LEFT) ? 0 : (align == Alignment.CENTER) ? 1 : 2);
                parcel.writeByteArray(getGB18030(barcode));
                parcel.writeInt(-1);
                parcel.writeInt(-1);
            }
        }.apply();
    }

    /**
     * printBarCode
     * 打印条形码 <br>
     * @param barcode 打印的一维码字符串
     */
    public void printBarCode(String barcode) throws OnlySupportProgressException {
        printBarCode(-1, -1, -1, -1, barcode);
    }

    /**
     * printImage
     * 打印单一图片。<br>
     * @param offset X偏移位置
     * @param width 图片的宽度
     * @param height 图片的高度
     * @param imageData 单色图像数据
     * @exception OnlySupportProgressException
     */
    public void printImage(final int offset, final int width, final int height, final byte[] imageData)
            throws OnlySupportProgressException {
        Precondition.checkNotNull(imageData);
        checkIfInProgress();

        logger.debug("# printImage | offset: " + offset + ", width: " + width + ", height: " + height + ", size: "
                + imageData.length);

        // 图像数据长度不能小于 width*height/8
        if (imageData.length < width * height / 8) {
            logger.error("# printImage | print image size error!");
            return;
        }

        new ParcelWriter() {
            public void writeParcelData(Parcel parcel){
                parcel.writeInt(PRINT_IMAGE);
                parcel.writeInt(offset);
                parcel.writeInt(width);
                parcel.writeInt(height);
                parcel.writeByteArray(imageData);
            }
        }.apply();
    }

    /**
     * cutPaper
     * 切纸<br/>
     * @exception OnlySupportProgressException
     */
    public void cutPaper() throws OnlySupportProgressException {
        checkIfInProgress();
        new ParcelWriter() {
            public void writeParcelData(Parcel parcel){
                parcel.writeInt(CUTTER_PAPER);
            }
        }.apply();
    }

    public void autoCutPaper() throws OnlySupportProgressException {
        checkIfInProgress();
        new ParcelWriter() {
            public void writeParcelData(Parcel parcel){
                parcel.writeInt(AUTO_CUTTER_PAPER);
            }
        }.apply();
    }

    /**
     * printImage
     * 打印单一图片。<br>
     * @param offset X偏移位置
     * @param imagePath 图片文件路径
     */
    public void printImage(int offset, String imagePath) throws OnlySupportProgressException {
        try {
            PrintableImage image = PrintableImage.create(imagePath);
            printImage(offset, image.getWidth(), image.getHeight(), image.getImageData());
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            logger.error("# printImage | error: " + e.getMessage());
        }
    }

    /**
     * printImage
     * 打印单一图片。<br>
     * @param offset X偏移位置
     * @param imageStream 图片文件流
     */
    public void printImage(int offset, InputStream imageStream) throws OnlySupportProgressException {
        PrintableImage image = PrintableImage.create(imageStream);
        printImage(offset, image.getWidth(), image.getHeight(), image.getImageData());
    }

    /**
     * printMonochromeBmp
     * 打印BMP图片。<br>
     * 此接口为 printMonochromeBmp(offset, Factor.BMP1X1, bmpPath) 的便捷调用 <br>
     * @param offset 偏移位置，左起
     * @param bmpPath 单色BMP图像文件路径
     */
    public void printMonochromeBmp(int offset, String bmpPath) {
        printMonochromeBmp(offset, Factor.BMP1X1, bmpPath);
    }

    /**
     * 放大系数
     */
    public static enum Factor {
        /** 等比 */
        BMP1X1(1),
        /** 放大2倍 */
        BMP2X2(2),
        /** 放大3倍 */
        BMP3X3(3),
        /** 放大4倍 */
        BMP4X4(4),
        /** 放大5倍 */
        BMP5X5(5);

        private int value;

        Factor(int val) {
            value = val;
        }

        /**
         * 相应值
         * @return 相应值
         */
        public int value() {
            return value;
        }

    }

    /**
     * printMonochromeBmp
     * 打印BMP图片。<br>
     * 放大系数，由 factor 控制。 <br>
     * @param offset 偏移位置，左起
     * @param factor 放大倍数
     * @param bmpPath 单色BMP图像文件路径
     */
    public void printMonochromeBmp(final int offset, final Factor factor, final String bmpPath) {
        if (bmpPath == null || bmpPath.length() <= 0) {
            return;
        }
        new ParcelWriter() {
            public void writeParcelData(Parcel parcel){
                parcel.writeInt(PRINT_MONOCHROME_BMP);
                parcel.writeInt(offset);
                // 数据类型：1 为文件路径
                parcel.writeInt(1);
                parcel.writeInt(factor.value());
                parcel.writeByteArray(getGB18030(bmpPath));
            }
        }.apply();
    }

    /**
     * printMonochromeBmp
     * 打印BMP图片。<br>
     * 放大系数，由 factor 控制。 <br>
     * @param offset 偏移位置，左起
     * @param factor 放大倍数
     * @param bmpData BMP图像文件字节流
     */
    public void printMonochromeBmp(final int offset, final Factor factor, final byte[] bmpData) {
        final ByteArrayOutputStream out = ImageTransformer.convert1BitBmp(bmpData);
        if (out == null) { // 转换失败，放弃本次打印
            logger.error("/// printMonochromeBmp | convert1BitBmp failed!!!");
            return;
        }
        try {
            new ParcelWriter() {
                public void writeParcelData(Parcel parcel){
                    parcel.writeInt(PRINT_MONOCHROME_BMP);
                    parcel.writeInt(offset);
                    // 数据类型：0 为图像数据
                    parcel.writeInt(0);
                    parcel.writeInt(factor.value());
                    parcel.writeByteArray(out.toByteArray());
                }
            }.apply();
        } finally {
            IOUtils.closeQuietly(out);
        }
    }

    /**
     * printMonochromeBmp
     * 打印BMP图片。<br>
     * 此接口为 printMonochromeBmp(offset, Factor.BMP1X1, bmpData) 的便捷调用 <br>
     * @param offset 偏移位置，左起
     * @param bmpData BMP图像文件字节流
     */
    public void printMonochromeBmp(int offset, byte[] bmpData) {
        printMonochromeBmp(offset, Factor.BMP1X1, bmpData);
    }

    /**
     * 居中方式
     */
    public enum Alignment {
        /** 左 */
        LEFT,
        /** 右 */
        RIGHT,
        /** 中 */
        CENTER;
    }

    /**
     * printImage
     * 打印单一图片。<br>
     * @param align 对齐方式
     * @param imagePath 图片文件路径
     */
    public void printImage(Alignment align, String imagePath) throws OnlySupportProgressException {
        try {
            PrintableImage image = PrintableImage.create(imagePath);
            int offset = calculateOffset(align, image.getWidth());
            printImage(offset, image.getWidth(), image.getHeight(), image.getImageData());
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            logger.error("# printImage | error: " + e.getMessage());
        }
    }

    /**
     * printImage
     * 打印单一图片。<br>
     * @param align 对齐方式
     * @param imageStream 图片文件流
     */
    public void printImage(Alignment align, InputStream imageStream) throws OnlySupportProgressException {
        PrintableImage image = PrintableImage.create(imageStream);
        int offset = calculateOffset(align, image.getWidth());
        printImage(offset, image.getWidth(), image.getHeight(), image.getImageData());
    }

    /**
     * printImageNew
     * 将图像数据转换为单色BMP后打印。<br>
     */
    public void printImageNew(Alignment align, byte[] imageStream) throws OnlySupportProgressException {
        ByteArrayOutputStream out = null;
        try {
            out = ImageTransformer.convert1BitBmp(imageStream);
            if (out == null) {
                logger.error("/// printImageNew | convert1BitBmp failed!!!");
                return;
            }
            PrintableImage image = PrintableImage.create(new ByteArrayInputStream(out.toByteArray()));
            int offset = calculateOffset(align, image.getWidth());
            printImage(offset, image.getWidth(), image.getHeight(), image.getImageData());
        } finally {
            IOUtils.closeQuietly(out);
        }
    }

    private int calculateOffset(Alignment align, int imageWidth) {
        int offset = 0;
        int validWidth = getValidWidth();
        switch (align) {
            case LEFT:
                offset = 0;
                break;
            case RIGHT:
                offset = validWidth - imageWidth;
                break;
            case CENTER:
                offset = (validWidth - imageWidth) / 2;
                break;
            default:
                //Do nothing
        }
        return offset;
    }

    /**
     * 走纸几个点 <br>
     * @param length 走纸点数
     */
    public void feedPix(final int length) throws OnlySupportProgressException {
        checkIfInProgress();
        new ParcelWriter() {
            public void writeParcelData(Parcel parcel){
                // 步骤编号
                parcel.writeInt(FEED_PAPER);
                // 走纸的类型, 0 点数，1 行数
                parcel.writeByte((byte) 0);
                // 方向，0：反向 1：正向
                parcel.writeByte((byte) (length > 0 ? 1 : 0));
                // 步距，纸的点数
                parcel.writeInt(length > 0 ? length : -length);
            }
        }.apply();

    }

    /**
     * 走纸几行 <br>
     * @param line 打印行数
     */
    public void feedLine(final int line) throws OnlySupportProgressException {
        checkIfInProgress();
        new ParcelWriter() {
            public void writeParcelData(Parcel parcel){
                parcel.writeInt(FEED_PAPER);
                // 走纸的类型
                parcel.writeByte((byte) 1);
                // 方向，0：反向 1：正向
                parcel.writeByte((byte) (line > 0 ? 1 : 0));
                // 步距，行数
                parcel.writeInt(line > 0 ? line : -line);
            }
        }.apply();
    }

    /**
     * feedToNextMark
     * 前进至下一标记位置 <br>
     * @exception OnlySupportProgressException
     */
    public void feedToNextMark() throws OnlySupportProgressException {
        checkIfInProgress();
        feedToMark(MARK_FORWARD);
    }

    /**
     * feedToPrevMark
     * 回退到上一标记位置 <br>
     * @exception OnlySupportProgressException
     */
    public void feedToPrevMark() throws OnlySupportProgressException {
        checkIfInProgress();
        feedToMark(MARK_BACKWARD);
    }

    /**
     * feedToMark
     * 走纸至标记位置 <br>
     * @param direction 搜寻黑标方向
     * @exception OnlySupportProgressException 当前未处于打印模式
     */
    private void feedToMark(final int direction) throws OnlySupportProgressException {
        checkIfInProgress();
        new ParcelWriter() {
            public void writeParcelData(Parcel parcel){
                parcel.writeInt(FEED_MARK);
                parcel.writeInt(direction);
            }
        }.apply();
    }

    /**
     * 设置页的间距
     * @param space 单位像素
     */
    public void setPageSpace(final int space) throws OnlySupportProgressException {
        checkIfInProgress();
        new ParcelWriter() {
            public void writeParcelData(Parcel parcel){
                parcel.writeInt(SET_PAGE_SPACE);
                parcel.writeInt(space);
            }
        }.apply();
    }

    /**
     * 超出打印区域的数据是否截止
     * @param enable 打印区域的数据是否截断
     */
    public void setAutoTrunc(final boolean enable) throws OnlySupportProgressException {
        checkIfInProgress();
        new ParcelWriter() {
            public void writeParcelData(Parcel parcel){
                parcel.writeInt(SET_MORE_DATA_IN_LINE);
                parcel.writeByte((byte) (enable ? 1 : 0));
            }
        }.apply();
    }

    /**
     * 当一笔数据超过指定打印宽度时，应该允许数据的打印占用多少行。 <br>
     * @param lines 打印的行数
     */
    public void setLinesAllowedForLack(final int lines) {
        new ParcelWriter() {
            public void writeParcelData(Parcel parcel){
                parcel.writeInt(SET_LINE_ALLOWED_FOR_LACK);
                parcel.writeInt(lines);// 数据过多时，允许的最多行数
            }
        }.apply();
    }

    /**
     * 重复已写入的打印数据指定的次数。 <br>
     * @param times 重复的次数
     */
    public void repeat(int times) {
        if (times <= 0) {
            return;
        }
        Parcel oldData = Parcel.obtain();
        try {
            // 跳过开头的模式字段，复制其后的全部打印数据
            oldData.appendFrom(mData, 4, mData.dataSize() - 4);
            for (int i = 0; i < times; i++) {
                mData.appendFrom(oldData, 0, oldData.dataSize());
            }
        } finally {
            oldData.recycle();
        }

    }

    /**
     * 获取打印机状态
     * @return 0: 打印机正常 非0: 打印机异常
     * @throws RequestException 异常
     */
    public int getStatus() throws RequestException {
        Parcel parcel = Parcel.obtain();
        try {
            MasterController.getInstance().request(packageName, RequestCode.PRINTER_GET_STATUS, null, parcel);
            return parcel.readInt();
        } finally {
            parcel.recycle();
        }
    }

    private int validWidth;

    /**
     * getValidWidth
     * 获取打印机打印有效区域 <br>
     * @return 有效宽度，获取失败时返回默认宽度
     */
    public int getValidWidth() {

        if (validWidth != 0) {
            return validWidth;
        }
        int width = DEFAULT_PRINT_WIDTH;
        IntegerBuffer value = new IntegerBuffer();
        try {
            int ret = getFormat(FORMAT_VALIDAREA, value);
            if (ret == 0 && value.getData() > 0) {
                width = value.getData();
                validWidth = width;
            }
        } catch (RequestException e) {
            e.printStackTrace();
        }
        return width;
    }

    /**
     * isSupportBM
     * 是否支持黑标探测 <br>
     * @return 支持返回true，不支持false 异常, 返回false.
     */
    public boolean isSupportBM() {
        IntegerBuffer value = new IntegerBuffer();
        try {
            int ret = getFormat(FORMAT_BMSUPPORT, value);
            if (ret != 0) {
                return false;
            }
            return value.getData() == VALUE_VALID;
        } catch (RequestException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * isSupportBack
     * 是否支持前后道 <br>
     * @return 支持返回true，不支持false 异常, 返回false.
     */
    public boolean isSupportBack() {
        IntegerBuffer value = new IntegerBuffer();
        try {
            int ret = getFormat(FORMAT_BACKSUPPORT, value);
            if (ret != 0) {
                return false;
            }
            return value.getData() == VALUE_VALID;
        } catch (RequestException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * isSupportCutter
     * 是否支持切纸 <br>
     * @return 支持返回true，不支持false 异常, 返回false.
     */
    public boolean isSupportCutter() {
        IntegerBuffer value = new IntegerBuffer();
        try {
            int ret = getFormat(FORMAT_CUTTERSUPPORT, value);
            if (ret != 0) {
                return false;
            }
            return value.getData() == VALUE_VALID;
        } catch (RequestException e) {
            e.printStackTrace();
            return false;
        }
    }

    private int getFormat(int type, IntegerBuffer value) throws RequestException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInt(type);
            MasterController.getInstance().request(packageName, RequestCode.PRINTER_GET_FORMAT, data, reply);
            int ret = reply.readInt();
            int vdata = reply.readInt();
            if (ret == 0 && vdata > 0) {
                value.setData(vdata);
            }
            return ret;

        } finally {
            data.recycle();
            reply.recycle();
        }
    }

    /**
     * 设置打印灰度 <br>
     * @param g 灰度
     */
    public void setGray(final int g) throws OnlySupportProgressException {
        checkIfInProgress();

        new ParcelWriter() {
            public void writeParcelData(Parcel parcel){
                parcel.writeInt(SET_GRAY);
                parcel.writeByte((byte) g);

            }
        }.apply();
    }

    private static String tempFilePath(String prefix) {
        StringBuilder builder = new StringBuilder();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.append(Environment.getExternalStorageDirectory().getPath()).append('/').append(prefix)
                    .append(android.os.Process.myPid()).append(".dat");
        } else {
            builder.append("/tmp/").append(prefix).append(android.os.Process.myPid()).append(".dat");
        }

        return builder.toString();
    }

    /**
     * 缩放模式
     */
    public enum ScaleMode {
        /** 正常缩放模式：所有字符按自定义大小缩放 */
        NORMAL,
        /** ASCII(16-32)区的代码按16*8大小打印，其余进行类似NORMAL的放大缩小设置 */
        BASE16X8;
    }

    /**
     * setScaleMode
     * 设置缩放模式 <br>
     * @param mode 缩放模式
     */
    public void setScaleMode(final ScaleMode mode) throws OnlySupportProgressException {
        checkIfInProgress();
        new ParcelWriter() {
            public void writeParcelData(Parcel parcel){
                parcel.writeInt(SET_SCALE_MODE);
                parcel.writeByte((byte) mode.ordinal());
            }
        }.apply();
    }

    /**
     * 速度模式
     */
    public enum SpeedMode {
        /** 慢速 */
        SLOWMODE,
        /** 快速 */
        FASTMODE;
    }

    /**
     * setSpeedMode
     * 设置速度模式 <br>
     * @param mode 速度模式
     */
    public void setSpeedMode(final SpeedMode mode) throws OnlySupportProgressException {
        checkIfInProgress();
        new ParcelWriter() {
            public void writeParcelData(Parcel parcel){
                parcel.writeInt(SET_PRINT_MODE);
                parcel.writeByte((byte) mode.ordinal());
            }
        }.apply();
    }


    /**
     * 自动调整文本行追加打印效果
     */
    public void ajustTextLine() {
        new ParcelWriter() {
            public void writeParcelData(Parcel parcel){
                parcel.writeInt(TEXT_LINE_ADJUSTMENT);
                parcel.writeByte((byte) 1);
            }
        }.apply();
    }

    /**
     * 恢复自动调整文本行追加打印效果
     */
    public void restoreTextLineAjustment() {
        new ParcelWriter() {
            public void writeParcelData(Parcel parcel){
                parcel.writeInt(TEXT_LINE_ADJUSTMENT);
                parcel.writeByte((byte) 0);
            }
        }.apply();

    }

    public void setMode(int mode) {
        mMode = mode;
    }

    private void setUseCache(boolean value) {
        useCache = value;
    }

    protected void checkIfInProgress() throws OnlySupportProgressException {
        if (mData == null) {
            throw new OnlySupportProgressException();
        }
    }

    private byte[] getGB18030(String strValue) {
        return StringUtil.getGB18030(strValue);
    }
}
