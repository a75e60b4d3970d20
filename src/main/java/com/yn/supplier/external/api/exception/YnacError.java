/*
 * Error codes, each holding the message YnacErrorException passes on; the test tells failures
 * apart by these constants, not by message text.
 */
package com.yn.supplier.external.api.exception;

public enum YnacError {
    YNAC_200403("the data belongs to another shop"),
    YNAC_203003("stock is short, or the line is not reserved for the order in that quantity"),
    YNAC_203004("the order's reservation already exists, or does not exist");

    private final String message;

    YnacError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
