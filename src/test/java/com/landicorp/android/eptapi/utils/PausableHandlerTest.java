/*
 * Checks that PausableHandler holds back messages and callbacks while paused and delivers them on
 * resume, on Robolectric's main looper. The tests cover remote events through a listener, delays
 * under each time mode, Handler-style send, post, has and remove calls while paused, and removal
 * by object or token across a pause. Each test records what runs in the ran list.
 */
package com.landicorp.android.eptapi.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.Message;
import android.os.Parcel;
import android.os.SystemClock;

import com.landicorp.android.eptapi.Terminal;
import com.landicorp.android.eptapi.listener.RemoteListener;
import com.landicorp.android.eptapi.service.MasterController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import terminal.DeviceService;

@RunWith(RobolectricTestRunner.class)
public class PausableHandlerTest {
	private final List<String> ran = new ArrayList<String>();
	private final Runnable r = new Runnable() {
		@Override
		public void run() {
			ran.add("runnable");
		}
	};

	/** a handler that records the messages it handles */
	private PausableHandler recording() {
		return new PausableHandler() {
			@Override
			public void handleMessage(Message msg) {
				ran.add("what " + msg.what);
			}
		};
	}

	/**
	 * Advances the main looper's clock by the given milliseconds, running each task that falls
	 * due.
	 */
	private static void idleFor(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	@Test
	public void aListenerGetsItsEventsOnlyAfterResumeInOrder() {
		DeviceService service = Terminal.start();
		String pkg = MasterController.getInstance().getDefaultAppName();
		PausableHandler handler = new PausableHandler();
		MasterController.getInstance().installListener(pkg, new RemoteListener(handler) {
			@Override
			public int getEventId() {
				return 0x7001;
			}

			@Override
			protected void onListened(Parcel data) {
				ran.add("event " + data.readInt());
			}
		});
		// The handler is paused before any event is sent, so all three are queued and
		// Terminal.idle delivers none of them.
		handler.pause();
		for (int i = 21; i <= 23; ++i) {
			final int n = i;
			service.sendEvent(pkg, 0x7001, 0, p -> p.writeInt(n));
		}
		Terminal.idle();
		assertTrue(ran.isEmpty());
		handler.resume();
		Terminal.idle();
		// On resume the queued events come out in the order they were sent.
		assertEquals("[event 21, event 22, event 23]", ran.toString());
	}

	/**
	 * A 100 ms delay, paused after 40 ms for 30 ms: the time left at resume depends on the mode.
	 */
	@Test
	public void delayedMessagesFollowTheTimeMode() {
		int[] modes = {PausableHandler.TIMEMODE_PAUSE, PausableHandler.TIMEMODE_RECOUNT, PausableHandler.TIMEMODE_IN_BACKGROUND};
		// After 40 ms running and 30 ms paused: PAUSE stops the clock and leaves 100−40=60;
		// RECOUNT starts the full 100 again; IN_BACKGROUND keeps counting through the pause and
		// leaves 100−40−30=30.
		long[] leftAtResume = {60, 100, 30};
		for (int i = 0; i < modes.length; ++i) {
			final String name = "mode " + modes[i];
			PausableHandler handler = new PausableHandler(modes[i]);
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					ran.add(name);
				}
			}, 100);
			idleFor(40);
			handler.pause();
			idleFor(30);
			handler.resume();
			// One millisecond short of the time left nothing has run, and the next millisecond
			// runs it, which pins the delay exactly.
			idleFor(leftAtResume[i] - 1);
			assertFalse(name, ran.contains(name));
			idleFor(1);
			assertTrue(name, ran.contains(name));
		}
	}

	@Test
	public void handlerStyleMethodsWorkWhilePaused() {
		PausableHandler handler = recording();
		handler.pause();
		handler.sendEmptyMessage(1);
		handler.sendEmptyMessageDelayed(2, 10);
		handler.sendMessage(handler.obtainMessage(3));
		handler.post(r);
		// Messages queued while paused can still be seen and removed before resume.
		assertTrue(handler.hasMessages(2));
		handler.removeMessages(2);
		handler.removeCallbacks(r);
		assertFalse(handler.hasMessages(2));
		idleFor(50);
		assertTrue(ran.isEmpty());
		handler.resume();
		idleFor(50);
		// Only 1 and 3 run, in send order, because 2 and the runnable were removed while paused.
		assertEquals("[what 1, what 3]", ran.toString());
	}

	@Test
	public void removalByObjectOrTokenHoldsAcrossPauseAndResume() {
		PausableHandler handler = recording();
		Object token = new Object(), obj = new Object();
		handler.sendMessage(handler.obtainMessage(1, obj));
		handler.sendMessage(handler.obtainMessage(2, obj));
		assertTrue(handler.hasMessages(1, obj));
		handler.removeMessages(1, obj);
		handler.postAtTime(r, token, SystemClock.uptimeMillis() + 10);
		handler.pause();
		handler.resume();
		handler.removeCallbacks(r, token);
		// Message 2 runs here; message 1 was removed by its object, and the runnable by its token
		// even after a pause and resume.
		idleFor(50);
		handler.postAtTime(r, token, SystemClock.uptimeMillis() + 10);
		handler.removeCallbacksAndMessages(null); // everything, whatever its token
		handler.pause();
		handler.resume();
		// The second runnable was cleared, so only message 2 from the first round is recorded.
		idleFor(50);
		assertEquals("[what 2]", ran.toString());
	}
}
