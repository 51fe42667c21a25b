/*
 * Wraps a native modem driver behind one shared instance. open() obtains a device handle for the
 * name "MODEM". Each dial, line, buffer, read/write and ioctl call passes that handle's value to
 * the IModem driver and returns the driver's status code. close() drops the handle, so later calls
 * fail until open() runs again. The trailing constants are the argument and status values these
 * calls exchange with the driver.
 */
package com.landicorp.android.eptapi.device;

import com.landicorp.android.eptapi.utils.BytesBuffer;
import com.landicorp.android.eptapi.utils.BytesUtil;

/**
 * Process-wide singleton wrapping the native modem driver; every device call is serialized on this
 * instance and returns ERROR_INVALID_HANDLE while no handle is open.
 */
public class Modem {

	static {
		// Runs when the class is first initialized, so the native library is loaded before any
		// driver or handle method can be reached.
		System.loadLibrary("eptand_jni");
	}

	private Modem() {
	}

	/**
	 * Created eagerly at class load; getInstance always returns this same object, so every caller
	 * shares one handle.
	 */
	static private Modem instance = new Modem();

	static public Modem getInstance() {
		return instance;
	}

	/**
	 * The handle field doubles as the open flag: null means closed, and every device method checks
	 * it before touching the driver.
	 */
	private IModem driver = new IModem();
	private IModem.DeviceHandle handle;
	private String deviceName = "MODEM";

	/**
	 * Opening twice is a no-op returning 0. A failed open keeps no handle.
	 */
	public synchronized int open() {
		if (handle != null)
			return ERROR_NONE;
		handle = IModem.DeviceHandle.open(deviceName);
		// The error is read from the returned handle object rather than from a null check; a
		// non-zero value means the open failed.
		int error = handle.getError();
		if (error != 0)
			handle = null;
		return error;
	}

	public synchronized boolean isOpen() {
		return (handle != null);
	}

	public synchronized void close() {
		if (handle == null)
			return;
		// The native handle is released before the field is cleared, so a second close() returns
		// early instead of closing it twice.
		handle.close();
		handle = null;
	}

	/**
	 * Returns ERROR_INVALID_HANDLE without an open handle. par takes a PAR_* value and dbs a DBS_*
	 * value.
	 */
	public synchronized int initDial(int baudRate, int par, int dbs) {
		if (handle == null)
			return ERROR_INVALID_HANDLE;
		return driver.initDial(handle.getValue(), baudRate, par, dbs);
	}

	public synchronized int initSdlc(int baudRate, int sdlcad, int sst) {
		if (handle == null)
			return ERROR_INVALID_HANDLE;
		return driver.initSdlc(handle.getValue(), baudRate, sdlcad, sst);
	}

	public synchronized int dial(String dialparm) {
		if (handle == null)
			return ERROR_INVALID_HANDLE;
		return driver.dial(handle.getValue(), dialparm);
	}

	public synchronized int getLineStatus(BytesBuffer infobuf) {
		if (handle == null)
			return ERROR_INVALID_HANDLE;
		// A null buffer is replaced by a local one so the driver call still runs; the caller then
		// only gets the return code.
		if (infobuf == null)
			infobuf = new BytesBuffer();
		return driver.getLineStatus(handle.getValue(), infobuf);
	}

	public synchronized int ringDetect() {
		if (handle == null)
			return ERROR_INVALID_HANDLE;
		return driver.ringDetect(handle.getValue());
	}

	public synchronized int answer(int nDBS, BytesBuffer infobuf) {
		if (handle == null)
			return ERROR_INVALID_HANDLE;

		if (infobuf == null)
			infobuf = new BytesBuffer();

		return driver.answer(handle.getValue(), nDBS, infobuf);
	}

	public synchronized int dialOff() {
		if (handle == null)
			return ERROR_INVALID_HANDLE;
		return driver.dialOff(handle.getValue());
	}

	public synchronized int clearInputBuffer() {
		if (handle == null)
			return ERROR_INVALID_HANDLE;
		return driver.clearInputBuffer(handle.getValue());
	}

	public synchronized boolean isInputBufferEmpty() {
		// This method returns a boolean, so without a handle it reports an empty buffer instead of
		// ERROR_INVALID_HANDLE.
		if (handle == null)
			return true;
		return driver.isInputBufferEmpty(handle.getValue());
	}

	public synchronized int ioctl(int op, String param) {
		if (handle == null)
			return ERROR_INVALID_HANDLE;
		return driver.ioctl(handle.getValue(), op, param);
	}

	public synchronized int write(int timeout, byte[] buffer) {
		if (handle == null)
			return ERROR_INVALID_HANDLE;
		return driver.write(handle.getValue(), timeout, buffer);
	}

	/**
	 * Not synchronized itself; it passes the sub-range from BytesUtil.subBytes to the synchronized
	 * write, which does the handle check.
	 */
	public int write(int timeout, byte[] buffer, int offset, int length) {
		return write(timeout, BytesUtil.subBytes(buffer, offset, length));
	}

	public synchronized int read(int timeout, byte[] buffer, int offset,
			int length) {
		if (handle == null)
			return ERROR_INVALID_HANDLE;
		return driver.read(handle.getValue(), timeout, buffer, offset, length);
	}

	public synchronized int reset() {
		if (handle == null)
			return ERROR_INVALID_HANDLE;
		// Same driver call as ioctl(CMD_RESET_MODEM, null).
		return driver.ioctl(handle.getValue(), CMD_RESET_MODEM, null);
	}

	/**
	 * These are code indices, not rates, and they are not ordered by speed: for example BPS_300 is
	 * 8, after BPS_33600 at 7.
	 */
	public static final int BPS_DEFAULT = 0;
	public static final int BPS_1200 = 1;
	public static final int BPS_2400 = 2;
	public static final int BPS_9600 = 3;
	public static final int BPS_14400 = 4;
	public static final int BPS_19200 = 5;
	public static final int BPS_28800 = 6;
	public static final int BPS_33600 = 7;
	public static final int BPS_300 = 8;
	public static final int BPS_24000 = 9;
	public static final int BPS_26400 = 10;
	public static final int BPS_56000 = 11;

	/**
	 * The parity values are the character codes of 'N', 'E' and 'O', widened to int.
	 */
	public static final int PAR_NO = 'N';
	public static final int PAR_EVEN = 'E';
	public static final int PAR_ODD = 'O';

	public static final int DBS_7DBS = 7;
	public static final int DBS_8DBS = 8;

	public static final int CMD_RESET_MODEM = 1;
	public static final int CMD_DEBUG_ON = 2;
	public static final int CMD_DEBUG_OFF = 3;
	public static final int CMD_TEST_LINE = 4;
	public static final int CMD_CONNECT_TIME = 5;
	public static final int CMD_SNRM_TIME = 6;
	public static final int CMD_SET_DCDTIMEOUT = 17;

	public static final int ERROR_NONE = 0;
	public static final int ERROR_ERRPARAM = 139;

	/**
	 * Only this negative code is produced by this class itself, never by the driver.
	 */
	public static final int ERROR_INVALID_HANDLE = -1;

	public static final int ERROR_FAIL = 1;

	public static final int ERROR_OTHER = 70;

	public static final int ERROR_PHONEINUSE = 80;

	public static final int ERROR_HANGUP = 79;

	public static final int ERROR_INDIAL = 68;

	public static final int ERROR_RECVNOACK = 71;

	public static final int ERROR_ATCOMRIGHT = 48;

	public static final int ERROR_ATCOMERROR = 69;

	/**
	 * Shares the value 86 with STATE_TIMEOUT, so a returned 86 matches both constants.
	 */
	public static final int ERROR_TIMEOUT = 86;

	public static final int ERROR_NOPATCH = 90;

	public static final int ERROR_NOTSUPPORT = 78;

	public static final int STATE_OK = 0;
	public static final int STATE_ERROR = 1;
	public static final int STATE_LINEBUSY = 55;
	public static final int STATE_INPROCESS = 67;
	public static final int STATE_NOCARRIER = 51;
	public static final int STATE_NODIALTONE = 54;
	public static final int STATE_TIMEOUT = 86;

	public static final int PTC_V22FC = 1;
	public static final int PTC_V22 = 2;
	public static final int PTC_V22BIS = 3;
	public static final int PTC_V29FC = 4;
	public static final int PTC_Bell212 = 5;

	public static final int DTMF_MODE = 84;
	public static final int PLUS_MODE = 80;

	public static final int SDLCAD = 0x30;

	public static final int SST = 5;

}
