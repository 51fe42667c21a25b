/*
 * Checks the static Logger's level filter, handler callback and message formatting. Each line the
 * installed handler receives is collected in out as "level tag message", with " !" added when a
 * throwable is attached. The level is global and is reset after the test. The second half checks
 * the default tag for a null tag name, and the line TimeSlicer logs for a slice.
 */
package com.landicorp.android.eptapi.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.landicorp.android.eptapi.utils.TimeSlicer;

import org.junit.After;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class LoggerTest {
	private final List<String> out = new ArrayList<String>();

	@After
	public void restore() {
		// The level is static and shared by every Logger, so it is put back to verbose after the
		// test.
		Logger.setLogLevel(Logger.LEVEL_VERBOSE);
	}

	@Test
	public void levelFilterHandlerAndFormatting() {
		Logger.setLoggerHandler(new Logger.LoggerHandler() {
			@Override
			public void onOutput(int logLevel, String tagName, String message, Throwable throwable) {
				out.add(logLevel + " " + tagName + " " + message + (throwable == null ? "" : " !"));
			}
		});
		// The first assertion still sees handler output, so a null handler leaves the one already
		// installed in place.
		Logger.setLoggerHandler(null);
		Logger logger = Logger.getLogger(LoggerTest.class);
		Logger.setLogLevel(Logger.LEVEL_WARN);
		// The out-of-range -1 must not lower the filter: the debug call below still gives no
		// output while warn does.
		Logger.setLogLevel(-1);
		logger.debug("hidden %d", 1);
		logger.warn("amount %d of %s", 5, "card");
		// The message has no format arguments, so the lone % passes through as-is and the
		// throwable adds the " !" marker.
		logger.error(new RuntimeException(), "100%");
		// Closing the log silences even wtf and an empty-tag logger.
		Logger.setLogLevel(Logger.LEVEL_CLOSE);
		logger.wtf("closed");
		Logger.getLogger("").info("never");
		assertEquals("[3 LoggerTest amount 5 of card, 4 LoggerTest 100% !]", out.toString());

		Logger.setLogLevel(Logger.LEVEL_VERBOSE);
		Logger.getLogger((String) null).detail("default tag");
		TimeSlicer slicer = TimeSlicer.create();
		slicer.mark();
		slicer.slice("step");
		assertEquals("0 [Logger] default tag", out.get(2));
		// The first two entries come from the first half, so the null-tag line is at index 2 and
		// the TimeSlicer line, at level 1 under its own tag, is at 3.
		assertTrue(out.get(3), out.get(3).matches("1 TimeSlicer step # elapsedTime: \\d+\\(ms\\), totalTime: \\d+\\(ms\\) #"));
	}
}
