/*
 * Reads terminal facts from a native library and a system property, and sends clock changes to the
 * master service. The version, the hardware module config and the raw serial numbers come from
 * native calls. getDeviceInfo splits the raw serial into terminal type, version and serial fields.
 * getDevelopState and getDeviceMode map the ro.epay.mode property to a constant or an enum,
 * isModuleExist tests bits of the native config against the EM_CID_ masks, and getTUSN opens the
 * built-in pinpad for a single query and then closes it.
 */
package com.landicorp.android.eptapi.utils;

import android.os.Parcel;

import com.landicorp.android.eptapi.exception.RequestException;
import com.landicorp.android.eptapi.pinpad.Pinpad;
import com.landicorp.android.eptapi.service.MasterController;
import com.landicorp.android.eptapi.service.SystemPropertiesManager;
import com.landicorp.pinpad.TusnInfo;

import java.util.Date;

public class SystemInfomation {
    public static final int DEVELOP_STATE_UNKNOWN = -1;
    public static final int DEVELOP_STATE_PRODUCE = 0;
    public static final int DEVELOP_STATE_NORMAL = 1;
    public static final int DEVELOP_STATE_MAINTAIN = 2;
    public static final int DEVELOP_STATE_MOCKUP = 3;
    /**
     * Each EM_CID_ constant is a single bit of the word returned by getConfig, so several can be
     * ORed into one mask for isModuleExist.
     */
    public static final int EM_CID_LCD = (0x01 << 0);
    public static final int EM_CID_PRINTERTYPE = (0x01 << 1);
    public static final int EM_CID_MAGCARDTYPE = (0x01 << 2);
    public static final int EM_CID_USBD = (0x01 << 3);
    public static final int EM_CID_USBH = (0x01 << 4);
    public static final int EM_CID_ICCARD = (0x01 << 5);
    public static final int EM_CID_SAM = (0x01 << 6);
    public static final int EM_CID_PINPAD = (0x01 << 7);
    public static final int EM_CID_UART = (0x01 << 8);
    public static final int EM_CID_KEYBOARD = (0x01 << 9);
    public static final int EM_CID_MODEM = (0x01 << 10);
    public static final int EM_CID_WIRELESS = (0x01 << 11);
    public static final int EM_CID_ETHERNET = (0x01 << 12);
    public static final int EM_CID_RFCARD = (0x01 << 13);
    public static final int EM_CID_WIFI = (0x01 << 14);
    public static final int EM_CID_SDCARD = (0x01 << 15);
    public static final int EM_CID_AUDIO = (0x01 << 16);
    public static final int EM_CID_PRODUCT = (0x01 << 17);
    public static final int EM_CID_FSK = (0x01 << 19);
    private static final String RO_EPAY_MODE = "ro.epay.mode";
    private SystemInfomation() {
    }

    static {
        // Loaded once when the class initializes; every native method below depends on it.
        System.loadLibrary("eptand_jni");
    }

    public static native String getSystemVersion();

    /**
     * Fills the given buffer with the module bit word; isModuleExist treats a return of 0 as
     * success.
     */
    public static native int getConfig(IntegerBuffer config);

    private static native String getSerialNo();

    private static native String getSpecialPsamID();

    private static native String getSpecialSn();

    /**
     * The date travels as epoch milliseconds in a Parcel under a fixed request code. A
     * RequestException is printed and reported as false, and the parcel is recycled on every path
     * through the try. datetime must not be null.
     */
    public static boolean setCurrentDateTime(Date datetime) {
        Parcel parcel = Parcel.obtain();
        parcel.writeLong(datetime.getTime());
        try {
            MasterController.getInstance().request(-2147483647, parcel);
        } catch (RequestException e) {
            e.printStackTrace();
            return false;
        } finally {
            parcel.recycle();
        }
        return true;
    }

    /**
     * Sends the same request as the one-argument form, but issued on behalf of the given
     * application package.
     */
    public static boolean setCurrentDateTime(String appPkg, Date datetime) {
        Parcel parcel = Parcel.obtain();
        parcel.writeLong(datetime.getTime());
        try {
            MasterController.getInstance().request(appPkg, -2147483647, parcel);
        } catch (RequestException e) {
            e.printStackTrace();
            return false;
        } finally {
            parcel.recycle();
        }
        return true;
    }

    /**
     * Mirrors the DEVELOP_STATE_ constants one to one; getDeviceMode maps to it from the same
     * property values.
     */
    public enum DeviceMode {
        STATE_UNKNOWN(DEVELOP_STATE_UNKNOWN),
        STATE_PRODUCE(DEVELOP_STATE_PRODUCE),
        STATE_NORMAL(DEVELOP_STATE_NORMAL),
        STATE_MAINTAIN(DEVELOP_STATE_MAINTAIN),
        STATE_MOCKUP(DEVELOP_STATE_MOCKUP);
        private int value;

        private DeviceMode(int value) {
            this.value = value;
        }
    }

    public static int getDevelopState() {
        // "-1" is the default when the property is unset, so an absent property and any text other
        // than "0" to "3" both give DEVELOP_STATE_UNKNOWN.
        String modeStr = SystemPropertiesManager.getProperty(RO_EPAY_MODE, "-1");
        switch (modeStr) {
            case "0":
                return DEVELOP_STATE_PRODUCE;
            case "1":
                return DEVELOP_STATE_NORMAL;
            case "2":
                return DEVELOP_STATE_MAINTAIN;
            case "3":
                return DEVELOP_STATE_MOCKUP;
            default:
                return DEVELOP_STATE_UNKNOWN;
        }
    }

    public static DeviceMode getDeviceMode() {
        String modeStr = SystemPropertiesManager.getProperty(RO_EPAY_MODE, "-1");
        switch (modeStr) {
            case "0":
                return DeviceMode.STATE_PRODUCE;
            case "1":
                return DeviceMode.STATE_NORMAL;
            case "2":
                return DeviceMode.STATE_MAINTAIN;
            case "3":
                return DeviceMode.STATE_MOCKUP;
            default:
                return DeviceMode.STATE_UNKNOWN;
        }
    }

    /**
     * A plain holder with no setters, filled only by getDeviceInfo, which writes its private
     * fields directly.
     */
    public static class DeviceInfo {
        private String terminalType;
        private String version;
        private String serialNo;
        private String specialPSamId;
        private String specialSerialNo;
        private String hardwareSn;

        public String getTerminalType() {
            return terminalType;
        }

        public String getSerialNo() {
            return serialNo;
        }

        public String getVersion() {
            return version;
        }

        public String getSpecialPSamId() {
            return specialPSamId;
        }

        public String getSpecialSerialNo() {
            return specialSerialNo;
        }

        public String getHardWareSn() {
            return hardwareSn;
        }
    }

    public static DeviceInfo getDeviceInfo() {
        DeviceInfo result = new DeviceInfo();

        String sn = getSerialNo();
        // The raw native serial is kept as hardwareSn whatever its format, even when it is null.
        result.hardwareSn = sn;
        result.specialPSamId = getSpecialPsamID();
        result.specialSerialNo = getSpecialSn();
        // Only a serial that starts with "S" and has at least one more character is parsed;
        // anything else leaves the three parsed fields empty.
        if (sn == null || !sn.startsWith("S") || sn.length() <= 1) {
            result.terminalType = "";
            result.version = "";
            result.serialNo = "";
        } else {
            // Each field is prefixed by a single digit giving its length; a field that the serial
            // cuts short stays empty
            result.terminalType = result.version = result.serialNo = "";
            try {
                // Layout is "S" followed by length-prefixed fields; "S3ABC31.05XYZ01" gives
                // terminal type "ABC", version "1.0" and serial "XYZ01".
                int index = 1;
                // Subtracting '0' turns the digit character into its value. A non-digit can give a
                // negative length, which makes substring throw and ends parsing. Any characters
                // after the third field are ignored.
                int fieldLen = sn.charAt(index++) - '0';
                result.terminalType = sn.substring(index, index + fieldLen);
                index += fieldLen;
                fieldLen = sn.charAt(index++) - '0';
                result.version = sn.substring(index, index + fieldLen);
                index += fieldLen;
                fieldLen = sn.charAt(index++) - '0';
                result.serialNo = sn.substring(index, index + fieldLen);
                index += fieldLen;
            } catch (IndexOutOfBoundsException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    public static TusnInfo getTUSN(int encryptAlgorithm, byte[] sn) {
        TusnInfo result = null;
        // The pinpad is opened just for this call, and a failed open returns null.
        Pinpad pinpad = new Pinpad(0, Pinpad.DEVICE_IPP);
        if (!pinpad.open()) {
            return null;
        } else {
            try {
                result = pinpad.getTUSN(encryptAlgorithm, sn);
            } finally {
                pinpad.close();
            }
        }
        return result;
    }

    public static boolean isModuleExist(int module) {
        IntegerBuffer config = new IntegerBuffer();
        int ret = getConfig(config);
        // A failed native read is treated as if the module were absent.
        if (ret != 0) {
            return false;
        }
        int value = config.getData();
        // Every bit of the mask must be set. With config 0xA0, the mask EM_CID_PINPAD |
        // EM_CID_ICCARD (0x80 | 0x20) is true, but adding EM_CID_SAM (0x40) makes it false. A mask
        // of 0 is true whenever getConfig succeeds.
        if ((value & module) == module)
            return true;
        return false;
    }


}
