/*
 * Wraps the cause of a failure as a Throwable; when given only a message, it builds a new
 * Throwable carrying that message as the cause.
 */
package com.ixsaza.common.entity;

public class FailedReason {

    private final Throwable cause;

    public FailedReason(FailedType type, String detailMsg) {
        this.cause = new Throwable(detailMsg);
    }

    public FailedReason(FailedType type, Throwable cause) {
        this.cause = cause;
    }

    public Throwable getCause() {
        return cause;
    }

    public enum FailedType {
        ERROR_IO,
        ERROR_OUT_OF_MEMORY,
        ERROR_UNKNOWN
    }
}
