/*
 * Takes a thread context, a connection and a parsed URI and yields a RewriteResult. A separate
 * call rewrites a bare path string, and getRewriter exposes a ClassDescriptor.
 */
package app.core;

import qhs.interfaces.Connection;
import qhs.interfaces.ThreadContext;
import qhs.interfaces.URIParser;
import qhs.sys.RewriteResult;

/**
 * URI rewriting strategy.
 */
public interface UriRewriter {
    RewriteResult rewriteUri(ThreadContext ctx, Connection conn, URIParser uri) throws Throwable;

    String rewritePath(String tail) throws Throwable;

    ClassDescriptor getRewriter();
}
