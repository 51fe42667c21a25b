/*
 * Routes tagged log messages through one replaceable handler, filtered by a single global
 * threshold. getLogger hands out one cached Logger per tag. Each level method on that Logger
 * funnels into output, which drops calls below sLogLevel, formats the message only when arguments
 * are given, and passes level, tag, text and throwable to sLoggerHandler. The default handler maps
 * the six levels onto android.util.Log. setLoggerHandler and setLogLevel change behaviour for
 * every Logger at once.
 */
package com.landicorp.android.eptapi.log;

import android.text.TextUtils;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class Logger {
	public static final int LEVEL_VERBOSE = 0;
	public static final int LEVEL_DEBUG = 1;
	public static final int LEVEL_INFO = 2;
	public static final int LEVEL_WARN = 3;
	public static final int LEVEL_ERROR = 4;
	public static final int LEVEL_FATAL = 5;
	/**
	 * Higher than every real level, so using it as the threshold makes output reject all messages.
	 */
	public static final int LEVEL_CLOSE = 10;

	private static final String TAG_LOGGER = "[Logger]";

	/**
	 * Shared by all instances. It is volatile so a level set on one thread is seen by logging on
	 * other threads, and the default of VERBOSE lets everything through.
	 */
	private static volatile int sLogLevel = LEVEL_VERBOSE;

	public interface LoggerHandler {
		void onOutput(int logLevel, String tagName, String message,
				Throwable throwable);
	}

	/**
	 * A level outside 0 to 5 matches no case in either switch and is dropped without output.
	 */
	private static LoggerHandler sLoggerHandler = new LoggerHandler() {
		@Override
		public void onOutput(int logLevel, String tagName, String message,
				Throwable throwable) {
			if (throwable != null) {
				switch (logLevel) {
				case LEVEL_VERBOSE:
					Log.v(tagName, message, throwable);
					break;
				case LEVEL_DEBUG:
					Log.d(tagName, message, throwable);
					break;
				case LEVEL_INFO:
					Log.i(tagName, message, throwable);
					break;
				case LEVEL_WARN:
					Log.w(tagName, message, throwable);
					break;
				case LEVEL_ERROR:
					Log.e(tagName, message, throwable);
					break;
				case LEVEL_FATAL:
					Log.wtf(tagName, message,throwable);
					break;
				}
			} else {				
				switch (logLevel) {
				case LEVEL_VERBOSE:
					Log.v(tagName, message);
					break;
				case LEVEL_DEBUG:
					Log.d(tagName, message);
					break;
				case LEVEL_INFO:
					Log.i(tagName, message);
					break;
				case LEVEL_WARN:
					Log.w(tagName, message);
					break;
				case LEVEL_ERROR:
					Log.e(tagName, message);
					break;
				case LEVEL_FATAL:
					Log.wtf(tagName, message);
				    break;
				}
			}
		}
	};

	/**
	 * Keyed by the tag as passed, before the empty-name substitution, so null and "" get separate
	 * Logger objects that both log under "[Logger]".
	 */
	private static Map<String, Logger> LOGGER_CACHE = new HashMap<String, Logger>();

	private String tagName;

	private Logger(String tagName) {
		this.tagName = safeGetName(tagName);
	}
	
	private static String safeGetName(String tagName) {
		// A null or empty tag falls back to "[Logger]", so the handler always receives a non-empty
		// tag.
		return TextUtils.isEmpty(tagName) ? TAG_LOGGER : tagName ;
	}

	public static Logger getLogger(String tagName) {		
		// Locking the map makes the check and the insert one step, so concurrent callers asking
		// for the same tag get the same instance.
		synchronized (LOGGER_CACHE) {
			if (LOGGER_CACHE.containsKey(tagName)) {
				return LOGGER_CACHE.get(tagName) ;
			} else {
				Logger logger = new Logger(tagName);
				LOGGER_CACHE.put(tagName, logger) ;
				return logger ;
			}
		}
	}

	public static Logger getLogger(Class<?> clazz) {
		// Uses the simple name, so classes with the same simple name in different packages share
		// one Logger.
		return getLogger(clazz.getSimpleName());
	}	
	
	public static void setLogLevel(int logLevel) {
		// A negative value is ignored and the previous level is kept.
		if (logLevel >= LEVEL_VERBOSE) {
			sLogLevel = logLevel;
		}
	}
	
	public static void setLoggerHandler(LoggerHandler loggerHandler) {
		// Null is ignored, so output never finds sLoggerHandler null.
		if (loggerHandler != null) {
			sLoggerHandler = loggerHandler;
		}
	}
	
	/**
	 * detail is the VERBOSE-level method.
	 */
	public void detail(String message, Object... objects) {
		output(LEVEL_VERBOSE, tagName, null , message, objects);
	}

	public void detail(Throwable throwable, String message, Object... objects) {
		output(LEVEL_VERBOSE, tagName, throwable, message, objects);
	}

	public void debug(String message, Object... objects) {
		output(LEVEL_DEBUG, tagName, null, message, objects);
	}

	public void debug(Throwable throwable, String message, Object... objects) {
		output(LEVEL_DEBUG, tagName, throwable, message, objects);
	}

	public void info(String message, Object... objects) {
		output(LEVEL_INFO, tagName, null, message, objects);
	}

	public void info(Throwable throwable, String message, Object... objects) {
		output(LEVEL_INFO, tagName, throwable, message, objects);
	}

	public void warn(String message, Object... objects) {
		output(LEVEL_WARN, tagName, null, message, objects);
	}

	public void warn(Throwable throwable, String message, Object... objects) {
		output(LEVEL_WARN, tagName, throwable, message, objects);
	}

	public void error(String message, Object... objects) {
		output(LEVEL_ERROR, tagName, null, message, objects);
	}

	public void error(Throwable throwable, String message, Object... objects) {
		output(LEVEL_ERROR, tagName, throwable, message, objects);
	}

	public void wtf(String message, Object... objects) {
		output(LEVEL_FATAL, tagName, null, message, objects);
	}

	public void wtf(Throwable throwable, String message, Object... objects) {
		output(LEVEL_FATAL, tagName, throwable, message, objects);
	}	
	
	private static void output(int logLevel, String tagName,
			Throwable throwable, String message, Object... objects) {
		// Example: with sLogLevel at WARN (3), info (2) returns here without formatting, while
		// error (4) goes on to the handler.
		if (logLevel >= sLogLevel) {
			message = buildMessage(message, objects);
			sLoggerHandler.onOutput(logLevel, tagName, message, throwable);
		}
	}

	private static String buildMessage(String message, Object... objects) {
		// With no arguments the text passes through unformatted, so a literal percent sign in it
		// needs no escaping. With arguments, ("id=%d", 7) gives "id=7", and a format that does not
		// match its arguments throws from String.format back into the caller.
		return (objects == null || objects.length == 0) ? message : String
				.format(message, objects);
	}
}
