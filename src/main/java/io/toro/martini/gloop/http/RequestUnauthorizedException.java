package io.toro.martini.gloop.http;

/**
 * Thrown when a servlet request is not authenticated.
 */
public class RequestUnauthorizedException extends RuntimeException {

    public RequestUnauthorizedException(String requestUri) {
        super("The request to " + requestUri + " is not authenticated.");
    }
}
