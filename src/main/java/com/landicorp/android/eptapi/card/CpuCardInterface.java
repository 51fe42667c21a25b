package com.landicorp.android.eptapi.card;

import com.landicorp.android.eptapi.exception.RequestException;
import com.landicorp.android.eptapi.listener.RemoteListener;

/**
 * A CPU card that exchanges APDUs asynchronously.
 *
 * @param <T> the exchange listener type
 */
public interface CpuCardInterface<T extends CpuCardInterface.OnExchangeListener> {
    /**
     * Sends the APDU; the response comes to the listener.
     */
    void exchangeApdu(byte[] apdu, T listener) throws RequestException;

    /**
     * Listener of an APDU exchange.
     */
    abstract class OnExchangeListener extends RemoteListener {
    }
}
