package com.landicorp.android.eptapi.service;

import com.landicorp.android.eptapi.listener.RemoteListener;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * The pending operations of each package: listeners saved under a handle while their operation
 * runs. A listener keeps one non-zero handle for its lifetime, which also names it inside the
 * package's ObserverBinder and in the requests it travels with.
 */
public class ServiceVariable {
	private static final Map<String, Map<Integer, RemoteListener>> sListeners = new HashMap<String, Map<Integer, RemoteListener>>();
	/**
	 * Weak keys let a listener that is referenced only here be collected; its handle is not
	 * reused, because sNextHandle only grows.
	 */
	private static final Map<RemoteListener, Integer> sHandles = new WeakHashMap<RemoteListener, Integer>();
	private static int sNextHandle = 1;

	/**
	 * @return the handle of the listener, 0 for null
	 */
	static synchronized int handleOf(RemoteListener listener) {
		if (listener == null) return 0;
		Integer handle = sHandles.get(listener);
		if (handle == null) {
			// Handles start at 1, so 0 stays free for null and for "every listener" in
			// ObserverBinder.
			handle = sNextHandle++;
			sHandles.put(listener, handle);
		}
		return handle;
	}

	/**
	 * Saves the listener as a pending operation of the package.
	 *
	 * @return its handle
	 */
	public static synchronized int saveListener(String packageName, RemoteListener listener) {
		int handle = handleOf(listener);
		Map<Integer, RemoteListener> listeners = sListeners.get(packageName);
		if (listeners == null) {
			listeners = new HashMap<Integer, RemoteListener>();
			sListeners.put(packageName, listeners);
		}
		// Saving the same listener again for the package overwrites it under its unchanged handle.
		listeners.put(handle, listener);
		return handle;
	}

	/**
	 * @return the saved listener, or null when none is saved under the handle
	 */
	public static synchronized RemoteListener getListener(String packageName, int handle) {
		Map<Integer, RemoteListener> listeners = sListeners.get(packageName);
		return listeners == null ? null : listeners.get(handle);
	}

	/**
	 * @return the handle, or null when nothing was saved under it
	 */
	public static synchronized Integer removeListener(String packageName, int handle) {
		Map<Integer, RemoteListener> listeners = sListeners.get(packageName);
		// Returns the handle boxed, so callers can tell a removed entry from a missing one by
		// null.
		if (listeners == null || listeners.remove(handle) == null) return null;
		return handle;
	}

	/**
	 * Forgets every pending operation of the package.
	 */
	public static synchronized void clear(String packageName) {
		// Only the saved listeners are dropped; the handles that were assigned stay with their
		// listeners.
		sListeners.remove(packageName);
	}
}
