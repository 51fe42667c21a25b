package terminal;

import android.os.Parcel;

import com.landicorp.android.eptapi.service.MasterController;
import com.landicorp.android.eptapi.service.RequestCode;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * STAND-IN: the terminal's small devices and services: the flash light, the packet
 * packer, the input-method setting, the app task ids and the clock.
 * <p>
 * A packet is the XML's bytes behind a two-byte length, most significant byte first.
 */
public class SystemDevices implements DeviceService.Device {
	public boolean lightOn;
	public int brightness;
	public boolean googleIME;
	public final Map<String, Integer> taskIds = new HashMap<>();
	/** milliseconds that the terminal's clock runs ahead of this machine's */
	public long clockOffset;

	@Override
	public boolean onRequest(DeviceService service, DeviceService.Request r) {
		Parcel data = r.data;
		switch (r.code) {
			case RequestCode.FLASH_LIGHT_CONTROL:
				lightOn = data.readInt() == 1;
				r.reply.writeInt(0);
				return true;
			case RequestCode.FLASH_LIGHT_BRIGHT:
				brightness = data.readInt();
				r.reply.writeInt(0);
				return true;
			case RequestCode.USE_DEFAULT_IME:
				googleIME = data.dataAvail() >= 4 && data.readInt() == 1;
				return true;
			case MasterController.REQUEST_SET_TASK_ID:
				taskIds.put(r.packageName, data.readInt());
				return true;
			case 0x80000001: // the date and time to set, in milliseconds
				// Only the offset is kept here, while the terminal itself sets its system clock to
				// this time.
				clockOffset = data.readLong() - System.currentTimeMillis();
				return true;
			case RequestCode.PACKET_MAKE_PACK: {
				byte[] xml = data.createByteArray();
				ByteArrayOutputStream packet = new ByteArrayOutputStream();
				packet.write(xml.length >> 8);
				packet.write(xml.length);
				packet.write(xml, 0, xml.length);
				r.reply.writeInt(0);
				r.reply.writeByteArray(packet.toByteArray());
				return true;
			}
			case RequestCode.PACKET_UNPACK: {
				data.createByteArray(); // the response template
				byte[] packet = data.createByteArray();
				int len = packet == null || packet.length < 2 ? -1 : (packet[0] & 0xFF) << 8 | (packet[1] & 0xFF);
				if (len < 0 || packet.length != len + 2) {
					r.reply.writeInt(1);
					return true;
				}
				r.reply.writeInt(0);
				r.reply.writeByteArray(Arrays.copyOfRange(packet, 2, packet.length));
				return true;
			}
			default:
				return false;
		}
	}
}
