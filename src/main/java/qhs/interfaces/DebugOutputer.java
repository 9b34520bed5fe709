/*
 * Sink for debug text keyed by a long id, with initialize and finish as lifecycle hooks around
 * calls that pass messages, requests, responses, request and response dynamic table states, and
 * received or sending frames as strings; every method declares Throwable.
 */
package qhs.interfaces;

public interface DebugOutputer
{
	void initialize() throws Throwable;

	void output(long id, String msg) throws Throwable;

	void outputRequest(long id, String request) throws Throwable;

	void outputResponse(long id, String response) throws Throwable;

	void outputRequestDynamicTableState(long id, String state) throws Throwable;

	void outputResponseDynamicTableState(long id, String state) throws Throwable;

	void outputReceivedFrame(long id, String frame) throws Throwable;

	void outputSendingFrame(long id, String frame) throws Throwable;

	void finish() throws Throwable;
}
