/*
 * Declares one handler that receives a RequestHandler and may throw any Throwable.
 */
package app.core;

public interface RequestCallback {
    void handle(RequestHandler requestHandler) throws Throwable;
}
