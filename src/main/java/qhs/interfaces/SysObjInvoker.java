/*
 * Takes a long id plus config, indexes and parameter strings and returns a string; getIDs returns
 * a long array.
 */
package qhs.interfaces;

public interface SysObjInvoker
{
	String invoke(long id, String config, String indexes, String parameter) throws Throwable;

	long[] getIDs();
}
