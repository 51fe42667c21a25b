/*
 * Wraps an android.os.Handler so posted runnables and messages can be held back while paused and
 * replayed on resume. Every send or post becomes a MessageItem kept in the shared messages list;
 * CommonState also posts it to the wrapped handler, while PauseState only records it. pause()
 * empties the wrapped queue and switches currentState, and resume() reposts every recorded item
 * relative to the current time, so the list, not the wrapped queue, answers removals and queries.
 * timeMode picks when remaining delays are recomputed. Items run through MessageItem.run, which
 * drops them from the list before executing.
 */
package com.landicorp.android.eptapi.utils;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.Printer;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Handler whose message loop can be paused.
 * 
 */
public class PausableHandler implements IHandler {
	
	/**
	 * Postpone delayed messages.
	 */
	
	public static final int TIMEMODE_PAUSE = 0;
	/**
	 * Count the full delay again when resuming.
	 */
	public static final int TIMEMODE_RECOUNT = 1;
	/**
	 * Keep counting delayed milliseconds while pausing.
	 */
	public static final int TIMEMODE_IN_BACKGROUND = 2;
	private CommonState commonState;
	private PauseState pauseState;
	/**
	 * Volatile because the public methods read it without a lock to choose between posting and
	 * only recording.
	 */
	private volatile IHandler currentState;
	private Handler handler;
	/**
	 * Holds every item not yet run, in either state, and is also the lock that guards all list
	 * changes and the resume switch.
	 */
	private List<MessageItem> messages;
	
	/**
	 * One of the TIMEMODE_ constants. TIMEMODE_RECOUNT matches neither switch in pause() or
	 * resume(), so items keep their full delay and restart it on resume.
	 */
	private int timeMode = TIMEMODE_PAUSE;
	
	/**
	 * Messages that the wrapped handler dispatches land here and go to this class's handleMessage.
	 * Returning true keeps the wrapped Handler's own handleMessage from running.
	 */
	private Handler.Callback callback = new Handler.Callback() {
		
		@Override
		public boolean handleMessage(Message msg) {
			PausableHandler.this.handleMessage(msg);
			return true;
		}
	};

	/**
	 * Initialize the pausableHandler.
	 */
	public PausableHandler() {		
		this(Looper.getMainLooper(),TIMEMODE_PAUSE);
	}

	/**
	 * Initialize the pausableHandler.
	 * 
	 * @param timeMode Handling delayed messages while paused.
	 */
	public PausableHandler(int timeMode) {		
		this(Looper.getMainLooper(),timeMode);
	}

	/**
	 * Initialize the pausableHandler.
	 * 
	 * @param l The {@link Looper} associated with the handler.
	 * @param timeMode Handling delayed messages while paused.
	 */
	public PausableHandler(Looper l,int timeMode) {
		this.timeMode = timeMode;
		handler = new Handler(l, callback);
		messages = new LinkedList<PausableHandler.MessageItem>();
		// Starts unpaused, so sends are posted at once until pause() is called.
		currentState = commonState = new CommonState();
		pauseState = new PauseState();
	}

	/**
	 * Pause the delayed messages.
	 */
	public synchronized void pause() {
		// Guards against pausing twice, which would subtract the elapsed time from each delay a
		// second time, because updateDelayedMillis does not reset the base time.
		if (currentState == pauseState) return;
		// A null token clears the whole wrapped queue. The items stay in messages so resume can
		// repost them.
		handler.removeCallbacksAndMessages(null);
		switch (timeMode) {
		case TIMEMODE_PAUSE:
			// Freezes the remaining delay now. For example, an item posted at 1000 with delay 500
			// and paused at 1200 keeps 300, so a resume at 5000 makes it due at 5300.
			commonState.updateDelayedMillis();
			break;
		}
		currentState = pauseState;
	}

	/**
	 * Resume the delayed messages in MessageQueue.
	 */
	public synchronized void resume() {
		// Resuming while not paused does nothing, so items are never posted twice.
		if (currentState == commonState) return;
		switch (timeMode) {
		case TIMEMODE_IN_BACKGROUND:
			// Counts the paused time as elapsed. The item above, posted at 1000 with delay 500, is
			// due at 1500; resumed at 5000 its delay becomes 0 and it runs at once.
			commonState.updateDelayedMillis();
			break;
		}
		// Reposting and switching state under the list lock makes MessageItem.run, which checks
		// the state under the same lock, wait for the switch rather than treat a reposted item as
		// still paused.
		synchronized (messages) {
			commonState.postAllMessageItems();
			currentState = commonState;
		}
	}

	/**
	 * @see android.os.Handler#sendEmptyMessage(int)
	 */
	public boolean sendEmptyMessage(int what) {
		// Each public method forwards to the current state, so the same call either posts and
		// records, or only records.
		return currentState.sendEmptyMessage(what);
	}

	/**
	 * @see android.os.Handler#sendEmptyMessageAtTime(int, long)
	 */
	public boolean sendEmptyMessageAtTime(int what, long uptimeMillis) {
		return currentState.sendEmptyMessageAtTime(what, uptimeMillis);
	}

	/**
	 * @see android.os.Handler#sendEmptyMessageDelayed(int, long)
	 */
	public boolean sendEmptyMessageDelayed(int what, long delayMillis) {
		return currentState.sendEmptyMessageDelayed(what, delayMillis);
	}

	/**
	 * @see android.os.Handler#sendMessageAtTime(Message, long)
	 */
	public boolean sendMessageAtTime(Message msg, long uptimeMillis) {
		return currentState.sendMessageAtTime(msg, uptimeMillis);
	}

	/**
	 * @see android.os.Handler#sendMessageDelayed(Message, long)
	 */
	public boolean sendMessageDelayed(Message msg, long delayMillis) {
		return currentState.sendMessageDelayed(msg, delayMillis);
	}

	/**
	 * @see android.os.Handler#sendMessage(Message)
	 */
	public boolean sendMessage(Message msg) {
		return currentState.sendMessage(msg);
	}

	/**
	 * @see android.os.Handler#sendMessageAtFrontOfQueue(Message)
	 */
	public boolean sendMessageAtFrontOfQueue(Message msg) {
		return currentState.sendMessageAtFrontOfQueue(msg);
	}

	/**
	 * @see android.os.Handler#handleMessage(Message)
	 */
	public void handleMessage(Message msg) {
	}

	/**
	 * @see android.os.Handler#dispatchMessage(Message)
	 */
	public void dispatchMessage(Message msg) {
		// PauseState does not override this, so the message is dispatched at once through the
		// wrapped handler even while paused.
		currentState.dispatchMessage(msg);
	}

	/**
	 * @see android.os.Handler#obtainMessage()
	 */
	public Message obtainMessage() {
		// Messages come from the wrapped handler, so their target routes dispatch back through
		// callback to handleMessage.
		return currentState.obtainMessage();
	}

	/**
	 * @see android.os.Handler#obtainMessage(int)
	 */
	public Message obtainMessage(int what) {
		return currentState.obtainMessage(what);
	}

	/**
	 * @see android.os.Handler#obtainMessage(int, Object)
	 */
	public Message obtainMessage(int what, Object obj) {
		return currentState.obtainMessage(what, obj);
	}

	/**
	 * @see android.os.Handler#obtainMessage(int, int, int)
	 */
	public Message obtainMessage(int what, int arg1, int arg2) {
		return currentState.obtainMessage(what, arg1, arg2);
	}

	/**
	 * @see android.os.Handler#obtainMessage(int, int, int, Object)
	 */
	public Message obtainMessage(int what, int arg1, int arg2, Object obj) {
		return currentState.obtainMessage(what, arg1, arg2, obj);
	}

	/**
	 * @see android.os.Handler#post(Runnable)
	 */
	public boolean post(Runnable r) {
		return currentState.post(r);
	}

	/**
	 * @see android.os.Handler#postAtTime(Runnable, long)
	 */
	public boolean postAtTime(Runnable r, long uptimeMillis) {
		return currentState.postAtTime(r, uptimeMillis);
	}

	/**
	 * @see android.os.Handler#postAtTime(Runnable, Object, long)
	 */
	public boolean postAtTime(Runnable r, Object token, long uptimeMillis) {
		return currentState.postAtTime(r, token, uptimeMillis);
	}

	/**
	 * @see android.os.Handler#postDelayed(Runnable, long)
	 */
	public boolean postDelayed(Runnable r, long delayMillis) {
		return currentState.postDelayed(r, delayMillis);
	}

	/**
	 * @see android.os.Handler#postAtFrontOfQueue(Runnable)
	 */
	public boolean postAtFrontOfQueue(Runnable r) {
		return currentState.postAtFrontOfQueue(r);
	}

	/**
	 * @see android.os.Handler#removeCallbacks(Runnable)
	 */
	public void removeCallbacks(Runnable r) {
		// Removals and queries are inherited unchanged by PauseState, so they work on the recorded
		// list in both states.
		currentState.removeCallbacks(r);
	}

	/**
	 * @see android.os.Handler#removeCallbacks(Runnable, Object)
	 */
	public void removeCallbacks(Runnable r, Object token) {
		currentState.removeCallbacks(r, token);
	}

	/**
	 * @see android.os.Handler#removeMessages(int)
	 */
	public void removeMessages(int what) {
		currentState.removeMessages(what);
	}

	/**
	 * @see android.os.Handler#removeMessages(int, Object)
	 */
	public void removeMessages(int what, Object object) {
		currentState.removeMessages(what, object);
	}

	/**
	 * @see android.os.Handler#removeCallbacksAndMessages(Object)
	 */
	public void removeCallbacksAndMessages(Object token) {
		currentState.removeCallbacksAndMessages(token);
	}

	/**
	 * @see android.os.Handler#hasMessages(int)
	 */
	public boolean hasMessages(int what) {
		return currentState.hasMessages(what);
	}

	/**
	 * @see android.os.Handler#hasMessages(int, Object)
	 */
	public boolean hasMessages(int what, Object object) {
		return currentState.hasMessages(what, object);
	}

	/**
	 * @see android.os.Handler#getLooper()
	 */
	public Looper getLooper() {
		return currentState.getLooper();
	}

	/**
	 * @see android.os.Handler#dump(Printer, String)
	 */
	public void dump(Printer pw, String prefix) {
		currentState.dump(pw, prefix);
	}
	
	/**
	 * Records each item in messages and posts the MessageItem itself, not the caller's runnable or
	 * message, to the wrapped handler, so run() can check the state and unlist the item before
	 * executing it.
	 */
	class CommonState implements IHandler {
		
		public CommonState() {
		}
		
		/**
		 * @see android.os.Handler#dispatchMessage(Message)
		 */
		public void dispatchMessage(Message msg) {
			handler.dispatchMessage(msg);
		}

		/**
		 * @see android.os.Handler#obtainMessage()
		 */
		public Message obtainMessage() {
			return handler.obtainMessage();
		}

		/**
		 * @see android.os.Handler#obtainMessage(int)
		 */
		public Message obtainMessage(int what) {
			return handler.obtainMessage(what);
		}

		/**
		 * @see android.os.Handler#obtainMessage(int, Object)
		 */
		public Message obtainMessage(int what, Object obj) {
			return handler.obtainMessage(what, obj);
		}

		/**
		 * @see android.os.Handler#obtainMessage(int, int, int)
		 */
		public Message obtainMessage(int what, int arg1, int arg2) {
			return handler.obtainMessage(what, arg1, arg2);
		}

		/**
		 * @see android.os.Handler#obtainMessage(int, int, int, Object)
		 */
		public Message obtainMessage(int what, int arg1, int arg2, Object obj) {
			return handler.obtainMessage(what, arg1, arg2, obj);
		}

		/**
		 * @see android.os.Handler#post(Runnable)
		 */
		public boolean post(Runnable r) {
			synchronized (messages) {
				MessageItem messageItem = new MessageItem(r);
				// The item must be listed before it is posted. Otherwise run() could fire first,
				// fail to remove it from the list and skip it.
				messages.add(messageItem);
				return handler.post(messageItem);
			}
		}

		/**
		 * @see android.os.Handler#postAtTime(Runnable, long)
		 */
		public boolean postAtTime(Runnable r, long uptimeMillis) {
			synchronized (messages) {
				// Turns the absolute time into a delay from now. For example, uptimeMillis 5000 at
				// now 4200 gives 800, and getWhen() gives back 5000. A past time gives a delay of 0.
				MessageItem messageItem = new MessageItem(r, uptimeMillis - SystemClock.uptimeMillis());
				messages.add(messageItem);
				return handler.postAtTime(messageItem, messageItem.getWhen());
			}
		}

		/**
		 * @see android.os.Handler#postAtTime(Runnable, Object, long)
		 */
		public boolean postAtTime(Runnable r, Object token, long uptimeMillis) {
			synchronized (messages) {
				// Keeping the token in the item lets resume repost it with the same token and lets
				// removeCallbacks(r, token) find it.
				MessageItem messageItem = new MessageItem(r, token, uptimeMillis - SystemClock.uptimeMillis());
				messages.add(messageItem);
				return handler.postAtTime(messageItem, token, messageItem.getWhen());
			}
		}

		/**
		 * @see android.os.Handler#postDelayed(Runnable, long)
		 */
		public boolean postDelayed(Runnable r, long delayMillis) {
			synchronized (messages) {
				MessageItem messageItem = new MessageItem(r, delayMillis);
				messages.add(messageItem);
				// getWhen() here is creation time plus delay, so posting at that absolute time
				// lets a later resume recompute the same deadline from the item alone.
				return handler.postAtTime(messageItem, messageItem.getWhen());
			}
		}

		/**
		 * @see android.os.Handler#postAtFrontOfQueue(Runnable)
		 */
		public boolean postAtFrontOfQueue(Runnable r) {
			synchronized (messages) {
				MessageItem messageItem = new MessageItem(r);
				// A time of 0 marks a front-of-queue item. postAllMessageItems keeps that 0, so
				// after resume the item is due before any item with a real time.
				messageItem.setUptimeMillis(0);
				messages.add(messageItem);
				return handler.postAtFrontOfQueue(messageItem);
			}
		}

		/**
		 * @see android.os.Handler#removeCallbacks(Runnable)
		 */
		public void removeCallbacks(Runnable r) {
			synchronized (messages) {
				int i = 0;
				while (i < messages.size()) {
					MessageItem messageItem = messages.get(i);
					// Matches by identity and removes every match. continue skips i++ because the
					// removal shifts the next item into index i; for example, with [A, A, B] and r
					// = A, index 0 is checked three times.
					if (messageItem.getCallback() == r) {
						messages.remove(i);
						// The wrapped queue holds the MessageItem, not r, so the item is what must
						// be removed there.
						handler.removeCallbacks(messageItem);
						continue;
					}
					i++;
				}
			}
		}

		/**
		 * @see android.os.Handler#removeCallbacks(Runnable, Object)
		 */
		public void removeCallbacks(Runnable r, Object token) {
			synchronized (messages) {
				int i = 0;
				while (i < messages.size()) {
					MessageItem messageItem = messages.get(i);
					// Both callback and token are compared by identity, so a null token matches
					// only items stored without a token.
					if (messageItem.getCallback() == r && messageItem.getToken() == token) {
						messages.remove(i);
						handler.removeCallbacks(messageItem, token);
						continue;
					}
					i++;
				}
			}
		}

		/**
		 * @see android.os.Handler#sendMessage(Message)
		 */
		public boolean sendMessage(Message msg) {
			synchronized (messages) {
				MessageItem messageItem = new MessageItem(msg);
				messages.add(messageItem);
				// The message is not queued itself; the item is posted as a runnable, and run()
				// later hands the message to its own target.
				return handler.post(messageItem);
			}
		}

		/**
		 * @see android.os.Handler#sendEmptyMessage(int)
		 */
		public boolean sendEmptyMessage(int what) {
			synchronized (messages) {
				// Taken from the wrapped handler so the message's target routes back to
				// handleMessage.
				MessageItem messageItem = new MessageItem(handler.obtainMessage(what));
				messages.add(messageItem);
				return handler.post(messageItem);
			}
		}

		/**
		 * @see android.os.Handler#sendEmptyMessageDelayed(int, long)
		 */
		public boolean sendEmptyMessageDelayed(int what, long delayMillis) {
			synchronized (messages) {
				MessageItem messageItem = new MessageItem(handler
						.obtainMessage(what), delayMillis);
				messages.add(messageItem);
				return handler.postAtTime(messageItem, messageItem.getWhen());
			}
		}

		/**
		 * @see android.os.Handler#sendEmptyMessageAtTime(int, long)
		 */
		public boolean sendEmptyMessageAtTime(int what, long uptimeMillis) {
			synchronized (messages) {
				MessageItem messageItem = new MessageItem(handler
						.obtainMessage(what), uptimeMillis - SystemClock.uptimeMillis());
				messages.add(messageItem);
				return handler.postAtTime(messageItem, messageItem.getWhen());
			}
		}

		/**
		 * @see android.os.Handler#sendMessageDelayed(Message, long)
		 */
		public boolean sendMessageDelayed(Message msg, long delayMillis) {
			synchronized (messages) {
				MessageItem messageItem = new MessageItem(msg, delayMillis);
				messages.add(messageItem);
				return handler.postAtTime(messageItem, messageItem.getWhen());
			}
		}

		/**
		 * @see android.os.Handler#sendMessageAtTime(Message, long)
		 */
		public boolean sendMessageAtTime(Message msg, long uptimeMillis) {
			synchronized (messages) {
				MessageItem messageItem = new MessageItem(msg, uptimeMillis - SystemClock.uptimeMillis());
				messages.add(messageItem);
				return handler.postAtTime(messageItem, messageItem.getWhen());
			}
		}

		/**
		 * @see android.os.Handler#sendMessageAtFrontOfQueue(Message)
		 */
		public boolean sendMessageAtFrontOfQueue(Message msg) {
			synchronized (messages) {
				MessageItem messageItem = new MessageItem(msg);
				messageItem.setUptimeMillis(0);
				messages.add(messageItem);
				return handler.postAtFrontOfQueue(messageItem);
			}
		}

		/**
		 * @see android.os.Handler#removeMessages(int)
		 */
		public void removeMessages(int what) {
			synchronized (messages) {
				int i = 0;
				while (i < messages.size()) {
					MessageItem messageItem = messages.get(i);
					Message message = messageItem.getMessage();
					// Runnable-only items have no message and are skipped.
					if (message != null && message.what == what) {
						messages.remove(i);
						// Uses removeCallbacks because the item was posted as a runnable, not as a
						// message.
						handler.removeCallbacks(messageItem);
						continue;
					}
					i++;
				}
			}
		}

		/**
		 * @see android.os.Handler#removeMessages(int, Object)
		 */
		public void removeMessages(int what, Object object) {
			synchronized (messages) {
				int i = 0;
				while (i < messages.size()) {
					MessageItem messageItem = messages.get(i);
					Message message = messageItem.getMessage();
					if (message != null && message.what == what
							&& (object == null || message.obj == object)) {
						messages.remove(i);
						handler.removeCallbacks(messageItem);
						continue;
					}
					i++;
				}
			}
		}

		/**
		 * @see android.os.Handler#removeCallbacksAndMessages(Object)
		 */
		public void removeCallbacksAndMessages(Object token) {
			synchronized (messages) {
				int i = 0;
				while (i < messages.size()) {
					MessageItem messageItem = messages.get(i);
					// A null token removes every item, as the wrapped handler does.
					if (messageItem != null && (token == null || messageItem.getToken() == token)) {
						messages.remove(i);
						continue;
					}
					i++;
				}
				// Also clears the wrapped queue with the same token after the list has been
				// pruned.
				handler.removeCallbacksAndMessages(token);
			}
		}

		/**
		 * @see android.os.Handler#hasMessages(int)
		 */
		public boolean hasMessages(int what) {
			// Answers from the list, so messages held while paused still count.
			synchronized (messages) {
				for (MessageItem messageItem : messages) {
					Message message = messageItem.getMessage();
					if (message != null && message.what == what) return true;
				}
			}
			return false;
		}

		/**
		 * @see android.os.Handler#hasMessages(int, Object)
		 */
		public boolean hasMessages(int what, Object object) {
			synchronized (messages) {
				for (MessageItem messageItem : messages) {
					Message message = messageItem.getMessage();
					if (message != null && message.what == what && (object == null || message.obj == object)) return true;
				}
			}
			return false;
		}
		
		/**
		 * Reposts every pending item with its token and its base time reset to now, so each one
		 * runs after its remaining delayedMillis. For example, delay 300 resumed at 5000 is due at
		 * 5300. Items whose time is 0 keep it and run before the rest.
		 */
		public void postAllMessageItems() {
			synchronized (messages) {
				// One timestamp for every item keeps their relative order after the repost.
				long now = SystemClock.uptimeMillis();
				for (MessageItem messageItem : messages) {
					if (messageItem.getWhen() != 0)
						messageItem.setUptimeMillis(now);
					// Reposted with the stored token so token-based removal still reaches the
					// wrapped queue.
					handler.postAtTime(messageItem, messageItem.getToken(), messageItem.getWhen());
				}
			}
		}
		
		/**
		 * Turns each item's delay into what remains at the current time. pause() calls it under
		 * TIMEMODE_PAUSE and resume() under TIMEMODE_IN_BACKGROUND.
		 */
		public void updateDelayedMillis() {
			synchronized (messages) {
				long now = SystemClock.uptimeMillis();
				for (MessageItem messageItem : messages) {
					messageItem.updateDelayedMillis(now);
				}
			}
		}

		/**
		 * @see android.os.Handler#getLooper()
		 */
		public Looper getLooper() {
			return handler.getLooper();
		}

		/**
		 * @see android.os.Handler#dump(Printer, String)
		 */
		public void dump(Printer pw, String prefix) {
			handler.dump(pw, prefix);
		}
	}
	
	/**
	 * Only records items, leaving the wrapped queue empty until resume() reposts them. Each
	 * override here returns true because the item is kept. Obtain, dispatch, remove and query
	 * calls come unchanged from CommonState.
	 */
	class PauseState extends CommonState {
		PauseState() {
		}
		
		/**
		 * @see android.os.Handler#sendEmptyMessage(int)
		 */
		public boolean sendEmptyMessage(int what) {
			synchronized (messages) {
				// obtainMessage is inherited, so the message still targets the wrapped handler.
				messages.add(new MessageItem(obtainMessage(what)));
			}
			return true;
		}

		/**
		 * @see android.os.Handler#sendEmptyMessageAtTime(int, long)
		 */
		public boolean sendEmptyMessageAtTime(int what, long uptimeMillis) {
			synchronized (messages) {
				// The delay counts from the moment of this call. Under TIMEMODE_PAUSE and
				// TIMEMODE_RECOUNT resume restarts the full delay, while under
				// TIMEMODE_IN_BACKGROUND the time spent paused is subtracted.
				messages.add(new MessageItem(obtainMessage(what), uptimeMillis - SystemClock.uptimeMillis()));
			}
			return true;
		}

		/**
		 * @see android.os.Handler#sendEmptyMessageDelayed(int, long)
		 */
		public boolean sendEmptyMessageDelayed(int what, long delayMillis) {
			synchronized (messages) {
				messages.add(new MessageItem(obtainMessage(what), delayMillis));
			}
			return true;
		}

		/**
		 * @see android.os.Handler#sendMessageAtTime(Message, long)
		 */
		public boolean sendMessageAtTime(Message msg, long uptimeMillis) {
			synchronized (messages) {
				messages.add(new MessageItem(msg, uptimeMillis - SystemClock.uptimeMillis()));
			}
			return true;
		}

		/**
		 * @see android.os.Handler#sendMessageDelayed(Message, long)
		 */
		public boolean sendMessageDelayed(Message msg, long delayMillis) {
			synchronized (messages) {
				messages.add(new MessageItem(msg, delayMillis));
			}
			return true;
		}

		/**
		 * @see android.os.Handler#sendMessage(Message)
		 */
		public boolean sendMessage(Message msg) {
			synchronized (messages) {
				messages.add(new MessageItem(msg));
			}
			return true;
		}

		/**
		 * @see android.os.Handler#sendMessageAtFrontOfQueue(Message)
		 */
		public boolean sendMessageAtFrontOfQueue(Message msg) {
			synchronized (messages) {
				MessageItem messageItem = new MessageItem(msg);
				// Time 0 makes resume post this item ahead of items with real times.
				messageItem.setUptimeMillis(0);
				messages.add(messageItem);
			}
			return true;
		}

		/**
		 * @see android.os.Handler#post(Runnable)
		 */
		public boolean post(Runnable r) {
			synchronized (messages) {
				messages.add(new MessageItem(r));
			}
			return true;
		}

		/**
		 * @see android.os.Handler#postAtTime(Runnable, long)
		 */
		public boolean postAtTime(Runnable r, long uptimeMillis) {
			synchronized (messages) {
				messages.add(new MessageItem(r, uptimeMillis - SystemClock.uptimeMillis()));
			}
			return true;
		}

		/**
		 * @see android.os.Handler#postAtTime(Runnable, Object, long)
		 */
		public boolean postAtTime(Runnable r, Object token, long uptimeMillis) {
			synchronized (messages) {
				messages.add(new MessageItem(r, token, uptimeMillis - SystemClock.uptimeMillis()));
			}
			return true;
		}

		/**
		 * @see android.os.Handler#postDelayed(Runnable, long)
		 */
		public boolean postDelayed(Runnable r, long delayMillis) {
			synchronized (messages) {
				messages.add(new MessageItem(r, delayMillis));
			}
			return true;
		}

		/**
		 * @see android.os.Handler#postAtFrontOfQueue(Runnable)
		 */
		public boolean postAtFrontOfQueue(Runnable r) {
			synchronized (messages) {
				MessageItem messageItem = new MessageItem(r);
				messageItem.setUptimeMillis(0);
				messages.add(messageItem);
			}
			return true;
		}
		
	}

	/**
	 * Keep messages even if the Handler is paused, and process them when resuming.
	 */
	class MessageItem implements Runnable {
		/**
		 * Set for message items. Runnable items leave it null.
		 */
		private Message message;
		/**
		 * Set for runnable items. It takes precedence over message in run().
		 */
		private Runnable callback;
		/**
		 * Identity key for token-based removal, and passed again when resume reposts the item.
		 */
		private Object token;
		/**
		 * Base time for getWhen(). It is set at creation, replaced with the current time on
		 * resume, or set to 0 for front-of-queue items.
		 */
		private long uptimeMillisOnCreate = SystemClock.uptimeMillis();
		/**
		 * Milliseconds after the base time. Negative inputs are stored as 0.
		 */
		private long delayedMillis;
		MessageItem(Runnable r, long delayedMillis) {
			setCallback(r);
			this.delayedMillis = delayedMillis;
			// A time already past runs as soon as it is posted, not earlier than its base.
			if (delayedMillis < 0) this.delayedMillis = 0;
		}
		
		MessageItem(Runnable r, Object token, long delayedMillis) {
			setCallback(r);
			setToken(token);
			this.delayedMillis = delayedMillis;
			if (delayedMillis < 0) this.delayedMillis = 0;
		}

		MessageItem(Message message, long delayedMillis) {
			setMessage(message);
			this.delayedMillis = delayedMillis;
			if (delayedMillis < 0) this.delayedMillis = 0;
		}

		MessageItem() {
		}

		MessageItem(Runnable r) {
			setCallback(r);
		}

		MessageItem(Message message) {
			this.message = message;
		}

		Message getMessage() {
			return message;
		}

		void setMessage(Message message) {
			this.message = message;
		}

		@Override
		public void run() {
			// Removing itself first means hasMessages no longer reports it while it runs, and a
			// later resume cannot repost it. An item that a post racing pause() put in the real
			// queue neither runs while paused nor twice after resume reposts it.
			synchronized (messages) {
				// While paused, the item stays listed so resume reposts it. If it is no longer
				// listed, it was removed or has already run, so it is skipped.
				if (currentState == pauseState || !messages.remove(this)) return;
			}
			// A runnable item calls its runnable directly, on the looper thread.
			if (getCallback() != null) {
				getCallback().run();
			} else {
				// A message item is dispatched synchronously to the message's target handler.
				message.getTarget().dispatchMessage(message);
			}
		}

		public Runnable getCallback() {
			return callback;
		}

		public void setCallback(Runnable callback) {
			this.callback = callback;
		}

		public Object getToken() {
			return token;
		}

		public void setToken(Object token) {
			this.token = token;
		}

		/**
		 * Absolute uptime at which the item is due. For example, base 1000 with delay 500 gives
		 * 1500.
		 */
		long getWhen() {
			return uptimeMillisOnCreate + delayedMillis;
		}
		
		/**
		 * Setting 0 together with the default delay 0 makes getWhen() return 0, the front-of-queue
		 * marker that postAllMessageItems keeps.
		 */
		public void setUptimeMillis(long m) {
			this.uptimeMillisOnCreate = m;
		}
		
		/**
		 * If the item is still due after now, the time elapsed since the base is subtracted;
		 * otherwise the delay becomes 0. For example, base 1000, delay 500 and now 1200 leave 300.
		 */
		void updateDelayedMillis(long now) {
			long when = getWhen();
			if (when > now) {
				delayedMillis -= (now - uptimeMillisOnCreate);
				// Keeps the delay at 0 or more, so getWhen() is never earlier than the base.
				if (delayedMillis < 0) delayedMillis = 0;
			} else {
				delayedMillis = 0;
			}
		}
	}
}
