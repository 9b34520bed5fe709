/*
 * Header name and optional value as bytes, readable as arrays, as lengths, or copied into a caller
 * buffer at an offset.
 */
package qhs.interfaces;

public interface RequestHeader
{
	byte[] getName();

	int getName(byte[] buffer, int offset);

	int getNameLength();

	boolean hasValue();

	byte[] getValue();

	int getValue(byte[] buffer, int offset);

	int getValueLength();
}
