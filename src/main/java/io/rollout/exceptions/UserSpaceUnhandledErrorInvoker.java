/*
 * Routes user-code errors to an optional handler that can be replaced.
 */
package io.rollout.exceptions;

public interface UserSpaceUnhandledErrorInvoker {
    void invoke(ExceptionTrigger trigger, Throwable exception);

    void setHandler(UserSpaceExceptionHandler handler);
}
