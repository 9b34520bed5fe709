/*
 * Pluggable request handler named by getID, with invoke and push entry points taking the thread
 * context and connection, plus update and clear.
 */
package qhs.interfaces;

public interface HTTPServiceModule
{
	String getID() throws Throwable;

	void invoke(ThreadContext context, Connection connection) throws Throwable;

	void push(ThreadContext context, Connection connection) throws Throwable;

	String update(String config) throws Throwable;

	void clear() throws Throwable;
}
