/*
 * Contract for handling an error on a connection, rewriting a URL and giving a filter descriptor;
 * the first two may throw anything.
 */
package app.core;

import qhs.interfaces.Connection;
import qhs.interfaces.ErrorReason;
import qhs.interfaces.ThreadContext;

public interface ErrorHandler {

    void onError(ThreadContext request, Connection http, ErrorReason reason)
            throws Throwable;

    String rewriteUrl(String url)
            throws Throwable;

    ClassDescriptor getFilter();
}
