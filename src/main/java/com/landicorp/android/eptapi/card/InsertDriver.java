package com.landicorp.android.eptapi.card;

import com.landicorp.android.eptapi.exception.RequestException;

/**
 * Driver of a card in a contact reader's slot.
 */
public interface InsertDriver {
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
     * @return the name of the slot the card is in
     */
    String getDeviceName();
}
