/*
 * Unchecked carrier for a user-code failure. It keeps the trigger beside the original cause so
 * both reach the error handler.
 */
package io.rollout.exceptions;

/**
 * Wraps an exception thrown by user code, with the trigger that ran it.
 */
public class UserHandlerException extends RuntimeException {
    private final ExceptionTrigger trigger;

    public UserHandlerException(ExceptionTrigger trigger, Throwable cause) {
        super(cause);
        this.trigger = trigger;
    }

    public ExceptionTrigger getTrigger() {
        return trigger;
    }
}
