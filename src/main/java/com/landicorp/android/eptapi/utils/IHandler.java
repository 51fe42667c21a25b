/*
 * Mirrors the public methods of android.os.Handler, so code can send, post, remove and inspect
 * messages through a wrapper that keeps a Handler's signatures and meanings.
 */
package com.landicorp.android.eptapi.utils;

import android.os.Looper;
import android.os.Message;
import android.util.Printer;

/**
 * The {@link android.os.Handler} methods that a handler wrapper offers.
 */
public interface IHandler {
	boolean sendEmptyMessage(int what);

	/**
	 * As in Handler, uptimeMillis counts on the SystemClock.uptimeMillis clock, which stops in
	 * deep sleep, not on wall-clock time.
	 */
	boolean sendEmptyMessageAtTime(int what, long uptimeMillis);

	boolean sendEmptyMessageDelayed(int what, long delayMillis);

	boolean sendMessageAtTime(Message msg, long uptimeMillis);

	boolean sendMessageDelayed(Message msg, long delayMillis);

	boolean sendMessage(Message msg);

	boolean sendMessageAtFrontOfQueue(Message msg);

	void dispatchMessage(Message msg);

	Message obtainMessage();

	Message obtainMessage(int what);

	Message obtainMessage(int what, Object obj);

	Message obtainMessage(int what, int arg1, int arg2);

	Message obtainMessage(int what, int arg1, int arg2, Object obj);

	boolean post(Runnable r);

	boolean postAtTime(Runnable r, long uptimeMillis);

	/**
	 * The token lets removeCallbacks(r, token) and removeCallbacksAndMessages(token) pick out this
	 * post later.
	 */
	boolean postAtTime(Runnable r, Object token, long uptimeMillis);

	boolean postDelayed(Runnable r, long delayMillis);

	boolean postAtFrontOfQueue(Runnable r);

	void removeCallbacks(Runnable r);

	void removeCallbacks(Runnable r, Object token);

	void removeMessages(int what);

	void removeMessages(int what, Object object);

	/**
	 * In Handler, a null token removes every pending callback and message.
	 */
	void removeCallbacksAndMessages(Object token);

	boolean hasMessages(int what);

	boolean hasMessages(int what, Object object);

	Looper getLooper();

	void dump(Printer pw, String prefix);
}
