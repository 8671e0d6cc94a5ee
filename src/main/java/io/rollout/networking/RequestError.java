/*
 * IOException subtype that carries either a cause, a response, a message, or a message together
 * with a response, depending on the constructor used. The fields are only set by the constructors.
 */
package io.rollout.networking;

import java.io.IOException;

public class RequestError extends IOException {

    private Throwable throwable;
    private Response response;
    private String message;

    public RequestError(Throwable throwable) {

        this.throwable = throwable;
    }

    public RequestError(String message, Response response) {

        this.message = message;
        this.response = response;
    }

    public RequestError(Response response){

        this.response = response;
    }

    public RequestError(String message){

        this.message = message;
    }

    public Throwable getThrowable(){

        return throwable;
    }

    public Response getResponse() {

        return this.response;
    }

    /**
     * Returns just the stored message. It is null when the error was built from only a throwable
     * or only a response.
     */
    @Override
    public String getMessage(){

        return message;
    }
}
