package terminal;

import android.os.Parcel;

import com.landicorp.android.eptapi.device.Fiscal;
import com.landicorp.android.eptapi.service.RequestCode;

import java.util.Arrays;

/**
 * STAND-IN for the terminal's fiscal module, on a loopback line: what is written to it is what
 * is read back. It keeps its power state: it opens only when powered, powering off closes it,
 * and it reads and writes only when open. A read of an empty line times out.
 */
public class FiscalDevice implements DeviceService.Device {
	public boolean powered;
	public boolean open;
	/** the bytes written and not read yet */
	private byte[] line = new byte[0];

	@Override
	public boolean onRequest(DeviceService service, DeviceService.Request r) {
		if (r.code < RequestCode.FISCAL_OPEN || r.code > RequestCode.FISCAL_GET_POWER_STATE) return false;
		Parcel data = r.data;
		Parcel reply = r.reply;
		data.createByteArray(); // the device name
		switch (r.code) {
			case RequestCode.FISCAL_OPEN:
				open = powered;
				reply.writeInt(powered ? Fiscal.ERROR_NONE : Fiscal.ERROR_NO_POWER);
				return true;
			case RequestCode.FISCAL_CLOSE:
				open = false;
				reply.writeInt(Fiscal.ERROR_NONE);
				return true;
			case RequestCode.FISCAL_POWER:
				powered = data.readInt() == 1;
				open &= powered;
				reply.writeInt(Fiscal.ERROR_NONE);
				return true;
			case RequestCode.FISCAL_GET_POWER_STATE:
				reply.writeInt(Fiscal.ERROR_NONE);
				reply.writeInt(powered ? 1 : 0);
				return true;
			case RequestCode.FISCAL_WRITE:
			case RequestCode.FISCAL_READ:
			case RequestCode.FISCAL_READ_AND_WRITE:
				if (!open) {
					reply.writeInt(Fiscal.ERROR_ERRHANDLE);
					return true;
				}
				if (r.code != RequestCode.FISCAL_READ) {
					byte[] written = data.createByteArray();
					line = Arrays.copyOf(line, line.length + written.length);
					System.arraycopy(written, 0, line, line.length - written.length, written.length);
				}
				if (r.code != RequestCode.FISCAL_WRITE) {
					int n = Math.min(data.readInt(), line.length);
					if (n == 0) {
						reply.writeInt(Fiscal.ERROR_CONNECT_TIMEOUT);
						return true;
					}
					reply.writeInt(Fiscal.ERROR_NONE);
					reply.writeByteArray(Arrays.copyOf(line, n));
					line = Arrays.copyOfRange(line, n, line.length);
					return true;
				}
				reply.writeInt(Fiscal.ERROR_NONE);
				return true;
			// Timeout and retry settings are accepted but ignored here, so a read of an empty line
			// fails at once instead of waiting out a timeout.
			default: // timeout and try times
				reply.writeInt(Fiscal.ERROR_NONE);
				return true;
		}
	}
}
