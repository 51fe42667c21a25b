/*
 * Static guard checks that throw as soon as an argument or a state is bad, so a caller can
 * validate in one line. Each check has a bare form and a message form. The message form passes its
 * text through format, which turns a null message into an empty string so that the exception never
 * carries the word "null". Size, range and index checks add the actual and expected values to the
 * message, while checkInRange and checkNotInRange return a boolean instead of throwing.
 */
package com.landicorp.android.eptapi.utils;

import java.util.Locale;

public final class Precondition {


    /**
     * The private constructor limits the class to its static methods.
     */
    private Precondition() {}


    public static void checkArgument(boolean expression) {
        if (!expression)
            throw new IllegalArgumentException();
    }

    public static void checkArgument(boolean expression, String message) {
        if (!expression)
            throw new IllegalArgumentException(format(message));
    }


    /**
     * Unlike checkArgument, a false condition here signals bad object state, so it throws
     * IllegalStateException.
     */
    public static void checkTrue(boolean condition) {
        if (!condition)
            throw new IllegalStateException();
    }

    public static void checkTrue(boolean condition, String message) {
        if (!condition)
            throw new IllegalStateException(format(message));
    }


    /**
     * Inverts the condition and delegates, so a true condition throws IllegalStateException.
     */
    public static void checkFalse(boolean condition) {
        checkTrue(!condition);
    }

    public static void checkFalse(boolean condition, String message) {
        checkTrue(!condition, message);
    }


    public static <T> void checkNotNull(T object) {
        if (object == null)
            throw new NullPointerException();
    }

    public static <T> void checkNotNull(T object, String message) {
        if (object == null)
            throw new NullPointerException(format(message));
    }


    /**
     * A null array and a zero-length array are both rejected with IllegalArgumentException, not
     * NullPointerException.
     */
    public static <T> void checkNotNullEmpty(T[] array) {
        if (array == null || array.length == 0)
            throw new IllegalArgumentException();
    }

    public static <T> void checkNotNullEmpty(T[] array, String message) {
        if (array == null || array.length == 0)
            throw new IllegalArgumentException(format(message));
    }


    public static void checkArraySize(byte[] array, int size) {
        checkArraySize(array, size, null);
    }

    public static void checkArraySize(byte[] array, int size, String message) {
        // Null is reported as NullPointerException before the length is compared, because reading
        // the length of a null array would fail anyway.
        if (array == null) {
            throw new NullPointerException(format(message));
        }
        if (array.length != size) {
            throw new IllegalArgumentException(format(array, size, message));
        }
    }

    private static String format(byte[] array, int size, String message) {
        String str = "";
        if (message != null) {
            str += message;
        }
        // For size 16 and a 15-byte array with no message, the text is "expected size:<16> but
        // real size:<15>".
        str += "expected size:<" + size + "> but real size:<" + array.length + ">";
        return str;
    }


    public static void checkNotEmpty(byte[] array) {
        checkNotEmpty(array, null);
    }

    public static void checkNotEmpty(byte[] array, String message) {
        if (array == null || array.length == 0) {
            throw new IllegalArgumentException(format(message));
        }
    }


    public static void checkNotEmpty(String str) {
        checkNotEmpty(str, null);
    }

    public static void checkNotEmpty(String str, String message) {
        if (str == null || str.length() == 0) {
            throw new IllegalArgumentException(format(message));
        }
    }

    private static String format(String message) {
        return (message == null) ? "" : message;
    }


    /**
     * Both bounds are inclusive: checkInRange(5, 1, 5) is true, while checkInRange(6, 1, 5) is
     * false.
     */
    public static boolean checkInRange(long actual, long left, long right) {
        return actual >= left && actual <= right;
    }

    /**
     * The exact negation of checkInRange, true only outside the inclusive bounds.
     */
    public static boolean checkNotInRange(long actual, long left, long right) {
        return actual < left || actual > right;
    }

    public static void checkRange(long actual, long left, long right) {
        if (!checkInRange(actual, left, right)) {
            throw new IllegalArgumentException(format(actual, left, right, null));
        }
    }

    public static void checkRange(long actual, long left, long right, String message) {
        if (!checkInRange(actual, left, right)) {
            throw new IllegalArgumentException(format(actual, left, right, message));
        }
    }

    /**
     * Visible within the package; for actual 7, range [0, 5] and message "len", it yields "len
     * actual:<7> but range:[0, 5]".
     */
    static String format(long actual, long left, long right, String message) {
        String str = "";
        if (message != null) {
            str += message + " ";
        }
        str += "actual:<" + actual + "> but range:[" + left + ", " + right + "]";
        return str;
    }


    public static void checkElementIndex(int index, int size) {
        checkElementIndex(index, size, null);
    }

    public static void checkElementIndex(int index, int size, String message) {
        // Valid indexes run from 0 to size - 1, so a size of 0 rejects every index.
        if ((index < 0) || (index >= size)) {
            throw new IndexOutOfBoundsException(badElementIndex(index, size, message));
        }
    }

    private static String badElementIndex(int index, int size, String message) {
        // The most specific reason wins: a negative index first, then a negative size (where every
        // index fails), else an index that is too large. Index 3 with size 3 and no message gives
        // " (3) must be less than size: 3.". Locale.US keeps the digits the same whatever the
        // device locale.
        message = (message == null) ? "" : message;
        if (index < 0) {
            return String.format(Locale.US, "%s (%d) must not be negative.", message, index);
        } else if (size < 0) {
            return String.format(Locale.US, "%s negative size: %d.", message, size);
        } else {
            return String.format(Locale.US, "%s (%d) must be less than size: %d.", message, index, size);
        }
    }
}
