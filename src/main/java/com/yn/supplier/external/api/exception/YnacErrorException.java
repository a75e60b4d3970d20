/*
 * Unchecked exception carrying one YnacError, whose message it uses; getError exposes the code for
 * comparison.
 */
package com.yn.supplier.external.api.exception;

public class YnacErrorException extends RuntimeException {
    private final YnacError error;

    public YnacErrorException(YnacError error) {
        super(error.getMessage());
        this.error = error;
    }

    public YnacError getError() {
        return error;
    }
}
