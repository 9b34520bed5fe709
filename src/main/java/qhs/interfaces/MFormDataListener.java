/*
 * Callbacks receiving parsed part headers with their count, body bytes with a fill count, and the
 * end of a body area; each returns a boolean.
 */
package qhs.interfaces;

public interface MFormDataListener
{
	boolean parsedHeaders(MFormDataParser.Header[] headers, int headerCount);

	boolean readingBodyArea(byte[] buffer, int fill);

	boolean readBodyArea();
}
