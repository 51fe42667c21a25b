package com.landicorp.android.eptapi.card;

import com.landicorp.android.eptapi.exception.RequestException;

/**
 * Driver of a card in a contactless reader's field.
 */
public interface RFDriver {
    /**
     * Declared to throw RequestException, so callers handle a failed request apart from a false
     * answer.
     */
    boolean exists() throws RequestException;

    void halt() throws RequestException;

    /**
     * @return the name the driver is known by
     */
    String getDriverName();

    /**
     * @return the name of the reader the card is on
     */
    String getDeviceName();
}
