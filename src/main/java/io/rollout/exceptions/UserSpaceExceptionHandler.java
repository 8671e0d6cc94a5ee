/*
 * Caller-supplied callback that receives errors thrown by user code.
 */
package io.rollout.exceptions;

public interface UserSpaceExceptionHandler {
    void handle(ExceptionTrigger trigger, Throwable exception);
}
