package com.landicorp.android.eptapi.service;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.landicorp.android.eptapi.exception.RequestException;
import com.landicorp.android.eptapi.listener.RemoteListener;
import com.landicorp.android.eptapi.log.Logger;

/**
 * The app's link to the terminal's device service.<br>
 * An app calls {@link #login(Context)} once, then uses the device classes; each of them turns a
 * call into a request that goes through here. Events come back to the listeners installed in the
 * package's {@link ObserverBinder}.
 */
public class MasterController {
	static final Logger logger = Logger.getLogger(MasterController.class);
	/**
	 * The terminal's device service.
	 */
	public static final ComponentName DEVICE_SERVICE = new ComponentName(
			"com.landicorp.android.eptapi.device", "com.landicorp.android.eptapi.device.DeviceService");
	/**
	 * Requests of the session itself, above every device block.
	 */
	public static final int REQUEST_LOGIN = 0x7F000001;
	public static final int REQUEST_SET_TASK_ID = 0x7F000002;

	/**
	 * Created with the class, so getInstance never returns null.
	 */
	private static final MasterController instance = new MasterController();

	private Context context;
	/** login bound the service and no logout has released it */
	private boolean bound;
	/**
	 * Volatile because binder threads set and clear it while callers read it.
	 */
	private volatile IBinder service;

	private final IBinder.DeathRecipient deathRecipient = new IBinder.DeathRecipient() {
		@Override
		public void binderDied() {
			// Runs on a binder thread. Clearing the service makes later requests throw
			// RequestException instead of calling a dead binder.
			logger.error("binderDied | the device service has died");
			onServiceLost();
		}
	};

	private final ServiceConnection connection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			logger.debug("onServiceConnected | " + name);
			try {
				// Registered before the service is published, so a death right after connecting
				// still resets the clients. A failure here is only logged, and the binder is used
				// anyway.
				binder.linkToDeath(deathRecipient, 0);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			// Must be set before the login request, because request reads it and throws while it
			// is null.
			service = binder;
			// login creates this client before binding, so the lookup by package name finds it.
			ClientInfo client = ClientManager.instance().getClient(getDefaultAppName());
			Parcel data = Parcel.obtain();
			try {
				// The app binder goes to the service so it can send events back to the listeners
				// installed there.
				data.writeStrongBinder(client.getAppBinder());
				request(REQUEST_LOGIN, data);
				// Set only after the login request returned without an exception.
				client.setLogin(true);
			} catch (RequestException e) {
				e.printStackTrace();
			} finally {
				data.recycle();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			logger.error("onServiceDisconnected | " + name);
			onServiceLost();
		}
	};

	private MasterController() {
	}

	public static MasterController getInstance() {
		return instance;
	}

	/**
	 * Starts the library: registers the app's package as a client and connects to the device
	 * service. Requests made before the connection is up throw RequestException.
	 */
	public synchronized boolean login(Context context) {
		// Kept for getDefaultAppName and for unbinding in logout.
		this.context = context;
		// The client must exist before binding, because onServiceConnected looks it up by package
		// name.
		ClientManager.instance().newClient(getDefaultAppName());
		Intent intent = new Intent();
		intent.setComponent(DEVICE_SERVICE);
		bound = true; // to be released by logout even when the bind fails
		// true only means the bind has started. The service arrives later in onServiceConnected,
		// and requests throw until then.
		return context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
	}

	/**
	 * Ends the session: the app's listeners are detached, its device instances dropped, and the
	 * device service unbound.
	 */
	public synchronized void logout() {
		// A repeated logout, or a logout without login, does nothing.
		if (!bound) return;
		bound = false;
		ClientManager.instance().logout(getDefaultAppName());
		IBinder binder = service;
		// Unlinked so that the death recipient no longer fires for a binder this session has
		// released.
		if (binder != null) binder.unlinkToDeath(deathRecipient, 0);
		service = null;
		// Uses the context that login stored.
		context.unbindService(connection);
	}

	private void onServiceLost() {
		service = null;
		ClientManager.instance().resetClients();
	}

	public Context getMasterControlContext() {
		return context;
	}

	/**
	 * @return the package name of the logged-in app, null before login
	 */
	public String getDefaultAppName() {
		return context == null ? null : context.getPackageName();
	}

	public void request(int code) throws RequestException {
		request(null, code, null, null, null);
	}

	public void request(int code, Parcel data) throws RequestException {
		request(null, code, data, null, null);
	}

	public void request(int code, Parcel data, Parcel reply) throws RequestException {
		request(null, code, data, reply, null);
	}

	public void request(String packageName, int code) throws RequestException {
		request(packageName, code, null, null, null);
	}

	public void request(String packageName, int code, Parcel data) throws RequestException {
		request(packageName, code, data, null, null);
	}

	public void request(String packageName, int code, Parcel data, RemoteListener listener) throws RequestException {
		request(packageName, code, data, null, listener);
	}

	public void request(String packageName, int code, Parcel data, Parcel reply) throws RequestException {
		request(packageName, code, data, reply, null);
	}

	/**
	 * Sends a request to the device service: the package name, the handle of the listener that
	 * travels with it (0 for none), then the caller's data. The reply comes back at position 0.
	 */
	public void request(String packageName, int code, Parcel data, Parcel reply, RemoteListener listener) throws RequestException {
		// Read once into a local: the death callback can null the field at any time, and the check
		// and the call must use the same binder.
		IBinder binder = service;
		if (binder == null) {
			throw new RequestException("the device service is not connected");
		}
		Parcel envelope = Parcel.obtain();
		// A caller's reply parcel is filled and left for the caller to recycle. Otherwise a
		// temporary parcel is used and recycled below.
		Parcel answer = reply != null ? reply : Parcel.obtain();
		try {
			// Header first: the package name, then the listener handle, then the caller's data
			// unchanged. Changing this order changes what the service receives.
			envelope.writeString(ClientManager.convertAppNameIfNeeded(packageName));
			envelope.writeInt(ServiceVariable.handleOf(listener));
			// appendFrom copies the data, so the caller still owns data and recycles it. Null data
			// sends only the header.
			if (data != null) envelope.appendFrom(data, 0, data.dataSize());
			// Flag 0 makes a blocking call, so answer is filled by the time transact returns.
			binder.transact(code, envelope, answer, 0);
			// Rewound so the caller reads the reply from its start.
			answer.setDataPosition(0);
		} catch (RemoteException e) {
			// Wrapped so callers handle one exception type; the cause keeps the RemoteException.
			throw new RequestException("request " + RequestCode.getDescription(code) + " failed", e);
		} finally {
			envelope.recycle();
			if (reply == null) answer.recycle();
		}
	}

	/**
	 * Installs the listener in the package's ObserverBinder, then sends the request with it.
	 */
	public void requestCallback(String packageName, int code, Parcel data, RemoteListener listener) throws RequestException {
		// Installed before the request, so an event that comes back before request returns finds
		// its listener.
		installListener(packageName, listener);
		request(packageName, code, data, null, listener);
	}

	public void installListener(String packageName, RemoteListener listener) {
		ClientManager.instance().installListener(packageName, listener);
	}

	public void uninstallListener(String packageName, RemoteListener listener) {
		ClientManager.instance().uninstallListener(packageName, listener);
	}

	/**
	 * Uninstalls the listener that the handle names.
	 */
	public void uninstallListener(String packageName, int handle) {
		ClientInfo client = ClientManager.instance().getClient(packageName);
		// If the package has no client, there is nothing to uninstall.
		if (client != null) client.getAppBinder().uninstallListener(handle);
	}

	/**
	 * Uninstalls the listener from whichever client holds it.
	 */
	public void uninstallListener(RemoteListener listener) {
		ClientManager.instance().uninstallListener(listener);
	}

	public void uninstallListeners(String packageName, int eventId) {
		ClientManager.instance().uninstallListeners(packageName, eventId);
	}

	/**
	 * Tells the device service which task an asynchronous search belongs to.
	 */
	public void setTaskID(String packageName, Activity activity) throws RequestException {
		// A null activity sends task id -1.
		setTaskID(packageName, activity == null ? -1 : activity.getTaskId());
	}

	public void setTaskID(String packageName, int taskId) throws RequestException {
		Parcel data = Parcel.obtain();
		try {
			data.writeInt(taskId);
			request(packageName, REQUEST_SET_TASK_ID, data);
		} finally {
			data.recycle();
		}
	}
}
