package com.landicorp.android.eptapi.device;

/**
 * Thrown by a Printer writer called outside {@link Printer.Progress#doPrint(Printer)}.
 */
public class OnlySupportProgressException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	/**
	 * Unchecked, so Printer writer methods need not declare it.
	 */
	public OnlySupportProgressException() {
		super("only supported inside Printer.Progress.doPrint");
	}
}
