package com.landicorp.android.eptapi.device;

import com.landicorp.android.eptapi.utils.BytesBuffer;

/**
 * The modem driver's natives in the library eptand_jni, which {@link Modem} loads. Each call takes
 * the value of an open {@link DeviceHandle}.
 */
class IModem {

	native int initDial(int handle, int baudRate, int par, int dbs);

	native int initSdlc(int handle, int baudRate, int sdlcad, int sst);

	native int dial(int handle, String dialparm);

	native int getLineStatus(int handle, BytesBuffer infobuf);

	native int ringDetect(int handle);

	native int answer(int handle, int nDBS, BytesBuffer infobuf);

	native int dialOff(int handle);

	native int clearInputBuffer(int handle);

	native boolean isInputBufferEmpty(int handle);

	native int ioctl(int handle, int op, String param);

	/**
	 * @return the number of bytes written, or a negative error
	 */
	native int write(int handle, int timeout, byte[] buffer);

	/**
	 * @return the number of bytes read into buffer at offset, or a negative error
	 */
	native int read(int handle, int timeout, byte[] buffer, int offset, int length);

	/**
	 * A device opened by name; a failed open still gives a handle, whose error is not 0.
	 */
	static class DeviceHandle {
		private final int value;

		private DeviceHandle(int value) {
			this.value = value;
		}

		/**
		 * Never returns null; check getError() before passing getValue() to a native call.
		 */
		static DeviceHandle open(String name) {
			return new DeviceHandle(openDevice(name));
		}

		/**
		 * Only a negative value is an error; open giving -3 yields error -3, giving 5 yields 0 and
		 * handle 5.
		 */
		int getError() {
			return value < 0 ? value : 0;
		}

		int getValue() {
			return value;
		}

		void close() {
			closeDevice(value);
		}

		private static native int openDevice(String name);

		private static native void closeDevice(int handle);
	}
}
