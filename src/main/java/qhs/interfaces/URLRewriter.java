/*
 * Takes the context, connection and a URIParser and returns a RewriteResult; update accepts a
 * configuration string.
 */
package qhs.interfaces;

import qhs.sys.RewriteResult;

public interface URLRewriter
{
	RewriteResult rewrite(ThreadContext context, Connection connection, URIParser parser) throws Throwable;

	String update(String config) throws Throwable;
}
