/*
 * Exiting flag that can be set and queried, plus access to the SysObjInvoker.
 */
package qhs.interfaces;

public interface ServerStatus
{
	boolean isServerExiting();

	void setExiting();

	SysObjInvoker getSysObjInvoker();
}
