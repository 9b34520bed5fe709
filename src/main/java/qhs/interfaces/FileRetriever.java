/*
 * Returns a File for a path on behalf of a connection, with initialize, update and finish
 * lifecycle hooks.
 */
package qhs.interfaces;

public interface FileRetriever
{
	void initialize() throws Throwable;

	File retrieve(ThreadContext context, Connection connection, String path) throws Throwable;

	String update(String config) throws Throwable;

	void finish() throws Throwable;
}
