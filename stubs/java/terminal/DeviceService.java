package terminal;

import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;

import com.landicorp.android.eptapi.service.MasterController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * STAND-IN for the terminal's device service (the host process that owns the card readers,
 * printer, scanner and the other devices). It is not part of the library: tests and the example
 * register it as MasterController.DEVICE_SERVICE under Robolectric.
 * <p>
 * Each request arrives as the library's envelope (package name, listener handle, the caller's
 * data). Every simulated device gets the request in turn until one answers it; a code no device
 * answers is refused with {@code writeInt(-1)}, which the calling code reads as a failure, so an
 * unjoined request shows. Events are posted on the main looper to the app's ObserverBinder, so
 * they arrive after the request has returned, as on a terminal.
 */
public class DeviceService extends Binder {
	/**
	 * A simulated device: answers the request codes that are its own.
	 */
	public interface Device {
		/**
		 * @return false when the code is not this device's
		 */
		boolean onRequest(DeviceService service, Request request);
	}

	/**
	 * One request as the device service reads it.
	 */
	public static final class Request {
		public final String packageName;
		public final int code;
		/** the handle of the listener that travelled with the request, 0 for none */
		public final int handle;
		public final Parcel data;
		public final Parcel reply;

		Request(String packageName, int code, int handle, Parcel data, Parcel reply) {
			this.packageName = packageName;
			this.code = code;
			this.handle = handle;
			this.data = data;
			this.reply = reply;
		}
	}

	private final Map<String, IBinder> clients = new HashMap<>();
	private final List<Device> devices = new ArrayList<>();
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	/** every request code received, in order, so that a run can show what reached the terminal */
	public final List<Integer> received = new ArrayList<>();

	public DeviceService() {
		devices.add(new SystemDevices());
		devices.add(new ContactCards());
		devices.add(new ContactlessCards());
		devices.add(new EmvL2Kernel());
		devices.add(new PrinterDevice());
		devices.add(new IdCardReaderDevice());
		devices.add(new ScannerDevice());
		devices.add(new FiscalDevice());
		devices.add(new EmvProcessKernel());
	}

	/**
	 * @return the simulated device of that class, for a run to set up or read
	 */
	public <T extends Device> T device(Class<T> type) {
		for (Device d : devices) {
			if (type.isInstance(d)) return type.cast(d);
		}
		throw new IllegalArgumentException("no device " + type.getName());
	}

	@Override
	protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
		String packageName = data.readString();
		int handle = data.readInt();
		received.add(code);
		if (code == MasterController.REQUEST_LOGIN) {
			clients.put(packageName, data.readStrongBinder());
			return true;
		}
		Request request = new Request(packageName, code, handle, data, reply);
		for (Device d : devices) {
			if (d.onRequest(this, request)) return true;
		}
		if (reply != null) reply.writeInt(-1);
		return true;
	}

	/**
	 * Sends an event to a package's listeners of that id (handle 0: all of them), after the
	 * current request has returned.
	 */
	public void postEvent(String packageName, int eventId, int handle, Consumer<Parcel> payload) {
		mainHandler.post(() -> sendEvent(packageName, eventId, handle, payload));
	}

	/**
	 * Sends an event after delayMillis, unless the device cancels its pending events first.
	 */
	public void postEvent(Device device, long delayMillis, String packageName, int eventId, int handle, Consumer<Parcel> payload) {
		mainHandler.postDelayed(() -> sendEvent(packageName, eventId, handle, payload), device, delayMillis);
	}

	/**
	 * Drops the events that the device has posted and that have not been sent yet.
	 */
	public void cancelEvents(Device device) {
		mainHandler.removeCallbacksAndMessages(device);
	}

	/**
	 * Sends an event at once, on the calling thread.
	 */
	public void sendEvent(String packageName, int eventId, int handle, Consumer<Parcel> payload) {
		IBinder client = clients.get(packageName);
		if (client == null) return;
		Parcel event = Parcel.obtain();
		try {
			event.writeInt(handle);
			payload.accept(event);
			client.transact(eventId, event, null, 0);
		} catch (RemoteException e) {
			throw new IllegalStateException(e);
		} finally {
			event.recycle();
		}
	}
}
