package terminal;

import com.landicorp.android.eptapi.device.InnerScanner;
import com.landicorp.android.eptapi.service.RequestCode;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * STAND-IN for the terminal's inner scanner (the built-in code reader).
 * <p>
 * A start delivers the oldest code that the run has queued, as the bytes of the code in its own
 * encoding, or the timeout error when nothing is queued. Stop, parameters and device choice have
 * nothing to answer but 0.
 */
public class ScannerDevice implements DeviceService.Device {
	/** the scanner's event */
	private static final int EVENT_SCAN = 0x501;
	private final Deque<byte[]> codes = new ArrayDeque<>();

	/**
	 * Puts a code in front of the scanner, for the next start to read.
	 */
	public void queue(byte[] code) {
		codes.add(code);
	}

	@Override
	public boolean onRequest(DeviceService service, DeviceService.Request r) {
		if (r.code != RequestCode.SCANNER_START) return false;
		r.data.readInt(); // the timeout: a queued code is read at once
		byte[] code = codes.poll();
		service.postEvent(r.packageName, EVENT_SCAN, r.handle, event -> {
			if (code == null) {
				event.writeInt(InnerScanner.OnScanListener.ERROR_TIMEOUT);
			} else {
				event.writeInt(InnerScanner.ERROR_NONE);
				event.writeByteArray(code);
			}
		});
		r.reply.writeInt(0);
		return true;
	}
}
