/*
 * Supplies an error description as a String through its single get method.
 */
package qhs.interfaces;

public interface ErrorReason
{
	String get();
}
