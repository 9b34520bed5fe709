/*
 * Receives each parsed name and value as a char array with a length; each callback returns a
 * boolean.
 */
package qhs.interfaces;

public interface UFormDataListener
{
	boolean parsedName(char[] name, int length);

	boolean parsedValue(char[] value, int length);
}
