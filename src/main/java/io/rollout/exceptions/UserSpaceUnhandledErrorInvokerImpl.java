/*
 * Keeps one handler in a volatile field, so setHandler takes effect for later invoke calls on any
 * thread.
 */
package io.rollout.exceptions;

import io.rollout.logging.Logging;

/**
 * Hands user-code errors to the user's handler. With no handler, or a handler that throws, the
 * error is only logged.
 */
public class UserSpaceUnhandledErrorInvokerImpl implements UserSpaceUnhandledErrorInvoker {
    private volatile UserSpaceExceptionHandler handler;

    @Override
    public void invoke(ExceptionTrigger trigger, Throwable exception) {
        // The field is read once into a local so a concurrent setHandler(null) cannot clear it
        // between the check and the call.
        UserSpaceExceptionHandler currentHandler = handler;
        if (currentHandler == null) {
            Logging.getLogger().error("User unhandled exception in " + trigger, exception);
            return;
        }
        try {
            currentHandler.handle(trigger, exception);
        } catch (Throwable handlerException) {
            Logging.getLogger().error("User unhandled exception in the user space exception handler", handlerException);
        }
    }

    @Override
    public void setHandler(UserSpaceExceptionHandler handler) {
        this.handler = handler;
    }
}
