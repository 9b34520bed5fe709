/*
 * Declares one boolean check over a request context, storage, two strings and arguments.
 */
package app.core;

import qhs.codec.Argument;

public interface RequestFilter {
    boolean matches(RequestContext tc, VirtualFileSystem storage, String begin, String plain,
            Argument[] var_name);
}
