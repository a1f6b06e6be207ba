package com.rentetia.api.exception;

/**
 * Thrown by ZAYKHSMAPI when a call fails.
 */
public class ZAYKException extends Exception {

    /**
     * msg becomes getMessage(); no cause is kept.
     */
    public ZAYKException(String msg) {
        super(msg);
    }
}
