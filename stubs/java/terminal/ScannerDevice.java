package terminal;

import com.landicorp.android.eptapi.device.InnerScanner;
import com.landicorp.android.eptapi.service.RequestCode;
import com.landicorp.android.eptapi.utils.StringUtil;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/**
 * STAND-IN for the terminal's inner scanner (the built-in code reader).
 * <p>
 * A start delivers the oldest code that the run has queued, as the bytes of the code in its own
 * encoding. With nothing queued the scan stays pending until its timeout (in seconds, on the main
 * looper's clock) gives the timeout error, or until a stop ends it with no result. It keeps the
 * device and the parameters that the app sets.
 */
public class ScannerDevice implements DeviceService.Device {
	/** the scanner's event */
	private static final int EVENT_SCAN = 0x501;
	private final Deque<byte[]> codes = new ArrayDeque<>();
	/** the device and mode that the app chose, null before it chose one */
	public String deviceName;
	public int mode;
	/** the parameters that the app set, in order */
	public final List<byte[]> parameters = new ArrayList<>();

	/**
	 * Puts a code in front of the scanner, for the next start to read.
	 */
	public void queue(byte[] code) {
		codes.add(code);
	}

	@Override
	public boolean onRequest(DeviceService service, DeviceService.Request r) {
		switch (r.code) {
			case RequestCode.SCANNER_START: {
				int timeout = r.data.readInt();
				byte[] code = codes.poll();
				service.cancelEvents(this);
				service.postEvent(this, code == null ? timeout * 1000L : 0, r.packageName, EVENT_SCAN, r.handle, event -> {
					if (code == null) {
						event.writeInt(InnerScanner.OnScanListener.ERROR_TIMEOUT);
					} else {
						event.writeInt(InnerScanner.ERROR_NONE);
						event.writeByteArray(code);
					}
				});
				break;
			}
			case RequestCode.SCANNER_STOP:
				service.cancelEvents(this);
				break;
			case RequestCode.SCANNER_SET_PARAM:
				// Parameters are only recorded here, while the terminal's own scanner applies them
				// to how it reads codes.
				parameters.add(r.data.createByteArray());
				break;
			case RequestCode.SCANNER_SET_DEVICE:
				deviceName = StringUtil.fromGBK(r.data.createByteArray());
				mode = r.data.readInt();
				break;
			default:
				return false;
		}
		r.reply.writeInt(InnerScanner.ERROR_NONE);
		return true;
	}
}
