package com.landicorp.pinpad;

/**
 * STAND-IN for the pinpad device library's PinEntryEventListener: gets the PIN entry's events.
 */
public interface PinEntryEventListener {
	int onPinEntryEvent(PinEntryEvent event);
}
