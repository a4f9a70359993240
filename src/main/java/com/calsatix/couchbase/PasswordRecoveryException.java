/*
 * Checked exception whose message is held in its own field and read through getErrorResponse;
 * getMessage stays null.
 */
package com.calsatix.couchbase;

class PasswordRecoveryException extends Exception {

    private final String error;

    public PasswordRecoveryException(String errorMessage) {
        error = errorMessage;
    }

    public String getErrorResponse() {
        return error;
    }

}
