/*
 * Times stretches of code by logging, at each slice, the time since the previous mark or slice and
 * the time since the start.
 */
package com.landicorp.android.eptapi.utils;

import com.landicorp.android.eptapi.log.Logger;

public class TimeSlicer {
    private final static Logger logger = Logger.getLogger(TimeSlicer.class);
    private boolean isInited = false;
    private long beginTimeMillis, currentTimeMillis;

    private TimeSlicer() {
        this.beginTimeMillis = System.currentTimeMillis();
        this.currentTimeMillis = System.currentTimeMillis();
    }

    public static TimeSlicer create() {
        return new TimeSlicer();
    }

    /**
     * Restarts only the total; the next slice still measures its elapsed time from the last mark
     * or slice.
     */
    public void reset() {
        this.beginTimeMillis = System.currentTimeMillis();
    }

    /**
     * Only the first mark moves the start time, so the total counts from that mark rather than
     * from create.
     */
    public void mark() {
        if (!this.isInited) {
            this.beginTimeMillis = System.currentTimeMillis();
            this.isInited = true;
        }
        this.currentTimeMillis = System.currentTimeMillis();
    }

    public void slice(String info) {
        final long totalTime = System.currentTimeMillis() - this.beginTimeMillis;
        final long elapsedTime = System.currentTimeMillis() - this.currentTimeMillis;
        logger.debug(info + " # elapsedTime: " + elapsedTime + "(ms), totalTime: " + totalTime
                + "(ms) #");
        // Moving the marker here makes the next slice measure only the time since this one.
        this.currentTimeMillis = System.currentTimeMillis();
    }
}
