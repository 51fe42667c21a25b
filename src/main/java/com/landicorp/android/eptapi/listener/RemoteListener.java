package com.landicorp.android.eptapi.listener;

import android.os.Parcel;

import com.landicorp.android.eptapi.utils.PausableHandler;

/**
 * Listener of an event that the device service sends back to the app.<br>
 * By default the callbacks run on the listener's handler (the main thread unless a handler is
 * given); after {@link #setRunOnIPCThread()} they run on the thread that delivers the event.
 */
public abstract class RemoteListener {
	private final PausableHandler handler;
	/**
	 * Volatile because it is set on one thread and read on whichever thread delivers events.
	 */
	private volatile boolean runOnIPCThread = false;
	private String packageName;

	public RemoteListener() {
		this(null);
	}

	/**
	 * @param handler the handler the callbacks run on; null for the main thread
	 */
	public RemoteListener(PausableHandler handler) {
		this.handler = handler != null ? handler : new PausableHandler();
	}

	/**
	 * @return the id of the event this listener listens to
	 */
	public abstract int getEventId();

	/**
	 * The event has arrived.
	 *
	 * @param data the event's payload, at position 0
	 */
	protected abstract void onListened(Parcel data);

	/**
	 * The listener was uninstalled.
	 */
	public void onDetached() {
	}

	/**
	 * The device service has died.
	 */
	public void onCrash() {
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public String getPackageName() {
		return packageName;
	}

	/**
	 * Makes the callbacks run on the thread that delivers the event.
	 */
	public void setRunOnIPCThread() {
		runOnIPCThread = true;
	}

	public void runOnUIThread(Runnable r) {
		// Always goes through the handler, whatever setRunOnIPCThread said.
		handler.post(r);
	}

	/**
	 * Runs r where the callbacks run.
	 */
	public void post(Runnable r) {
		if (runOnIPCThread) {
			// Runs on the caller's thread before post returns, so a slow callback holds up that
			// thread.
			r.run();
		} else {
			handler.post(r);
		}
	}

	public void notifyRemoteCrash() {
		post(new Runnable() {
			@Override
			public void run() {
				// Follows the same thread rules as events, so on the handler the crash callback
				// stays in order with the events posted before it.
				onCrash();
			}
		});
	}

	/**
	 * Delivers an event; the listener owns the parcel and recycles it after {@link #onListened}.
	 */
	public void dispatchEvent(final Parcel data) {
		post(new Runnable() {
			@Override
			public void run() {
				try {
					onListened(data);
				} finally {
					// Recycled in finally, so the parcel is returned even when onListened throws.
					// onListened must not keep data or read it after it returns.
					data.recycle();
				}
			}
		});
	}
}
