package com.landicorp.android.eptapi.service;

import android.os.Binder;
import android.os.Parcel;

import com.landicorp.android.eptapi.listener.EventCode;
import com.landicorp.android.eptapi.listener.RemoteListener;
import com.landicorp.android.eptapi.log.Logger;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The app's binder that the device service sends events to.<br>
 * An event's transaction code is its event id; its data starts with a listener handle (0 for every
 * listener of that event id), then the event's payload, which each matching listener gets as a
 * copy of its own.
 */
public class ObserverBinder extends Binder {
	/**
	 * Shared by all instances; one logger serves the whole class.
	 */
	static final Logger logger = Logger.getLogger(ObserverBinder.class);
	/**
	 * Installed listeners by handle, in the order they were installed.
	 */
	private final Map<Integer, RemoteListener> listeners = new LinkedHashMap<Integer, RemoteListener>();
	private ApplicationController controller;

	public void setApplicationController(ApplicationController controller) {
		this.controller = controller;
	}

	public void installListener(RemoteListener listener) {
		synchronized (listeners) {
			// Installing the same listener again replaces its entry under the same handle and
			// keeps its original place in the order.
			listeners.put(ServiceVariable.handleOf(listener), listener);
		}
	}

	public void uninstallListener(RemoteListener listener) {
		uninstallListener(ServiceVariable.handleOf(listener));
	}

	/**
	 * @return true when a listener was installed under the handle
	 */
	public boolean uninstallListener(int handle) {
		RemoteListener listener;
		synchronized (listeners) {
			listener = listeners.remove(handle);
		}
		// An unknown handle is not an error; onDetached runs only for a listener that was actually
		// removed.
		if (listener == null) return false;
		// Runs outside the lock, so a listener may install or uninstall listeners from onDetached.
		listener.onDetached();
		return true;
	}

	public void uninstallListeners(int eventId) {
		for (RemoteListener listener : removeListeners(eventId, true)) {
			listener.onDetached();
		}
	}

	/**
	 * Tells every installed listener that the device service has died.
	 */
	public void notifySerivceCrash() {
		for (RemoteListener listener : snapshot()) {
			listener.notifyRemoteCrash();
		}
	}

	/**
	 * Uninstalls every listener.
	 */
	public void reset() {
		// The event id is ignored when byEventId is false, so every listener is removed.
		for (RemoteListener listener : removeListeners(0, false)) {
			listener.onDetached();
		}
	}

	private List<RemoteListener> removeListeners(int eventId, boolean byEventId) {
		List<RemoteListener> removed = new ArrayList<RemoteListener>();
		synchronized (listeners) {
			for (RemoteListener listener : listeners.values()) {
				if (!byEventId || listener.getEventId() == eventId) removed.add(listener);
			}
			// Removal happens after the scan because removing while iterating values() would throw
			// ConcurrentModificationException.
			listeners.values().removeAll(removed);
		}
		return removed;
	}

	private List<RemoteListener> snapshot() {
		synchronized (listeners) {
			// Events and crash notices go to this copy, so listeners run without holding the lock
			// and may change the map meanwhile.
			return new ArrayList<RemoteListener>(listeners.values());
		}
	}

	@Override
	protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
		int handle = data.readInt();
		// The position just after the handle, where every copy of the payload starts.
		int payload = data.dataPosition();
		logger.debug("onTransact | event: " + EventCode.getDescription(code) + ", handle: " + handle);
		// The calling pid is set only while listeners run, and the finally block clears it even
		// when a listener throws.
		if (controller != null) controller.setIPCInvokePid(getCallingPid());
		try {
			for (RemoteListener listener : snapshot()) {
				if (listener.getEventId() != code) continue;
				if (handle != 0 && handle != ServiceVariable.handleOf(listener)) continue;
				// Each listener gets its own parcel at position 0, so one listener's reads never
				// move another's.
				Parcel copy = Parcel.obtain();
				copy.appendFrom(data, payload, data.dataSize() - payload);
				copy.setDataPosition(0);
				listener.dispatchEvent(copy);
			}
		} finally {
			if (controller != null) controller.clearIPCInvokePid();
		}
		// Returns true for every code, including events that no listener matched.
		return true;
	}
}
