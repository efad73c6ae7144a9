/*
 * Checked exception for client misuse, unknown robots and failed requests, with an optional
 * wrapped cause.
 */
package com.altavan.edbot.client;

public class EdbotClientException extends Exception {
    public EdbotClientException(String msg) {
        super(msg);
    }

    public EdbotClientException(Throwable x) {
        super(x);
    }

    public EdbotClientException(String msg, Throwable x) {
        super(msg, x);
    }
}
