/*
 * Decodes a byte range into a String array: a leading byte 1, then for each entry either a zero
 * byte for null, or a marker byte, a four-byte big-endian length and that many UTF-8 bytes.
 */
package qhs.codec;

import java.util.ArrayList;

public class StringArrayDecoder2 {

	private static final int byteMask = 255;

	/**
	 * Masks each byte to 0–255 before shifting; the bytes 00 00 01 02 give 258.
	 */
	public static int readBigEndianInt(byte[] buffer, int pos) {
		return (
			   (buffer[pos] & byteMask) << 24
			| (buffer[pos + 1] & byteMask) << 16
			| (buffer[pos + 2] & byteMask) << 8
			| (buffer[pos + 3]) & byteMask);
	}

	private final String charsetName = "utf-8";

	public String[] decodeStringArray(byte[] buffer, int pos
		, int stop) {

		if (buffer[pos] != 1 || stop > buffer.length) {
			throw new IllegalStateException("格式错误。");
		}
		pos++;

		ArrayList<String> list = new ArrayList<String>();

		int length;

		while (pos < stop) {
			// A zero marker stands for a null entry
			if (buffer[pos] == 0) {
				list.add(null);
				pos++;
				continue;
			}
			pos++;

			if (stop - pos < 4 || buffer.length - pos < 4) {
				throw new IllegalStateException("格式错误。");
			}
			length = readBigEndianInt(buffer, pos);
			pos += 4;

			// Each length is checked against both stop and the array end before it is read.
			if (length < 0 || length > stop - pos || length > buffer.length - pos) {
				throw new IllegalStateException("格式错误。");
			}

			// If a string fails to build it is skipped, but its bytes are still stepped over.
			try {
				list.add(new String(buffer, pos, length, charsetName));
			} catch (Exception e) {
			}
			pos += length;
		}

		String[] names = new String[list.size()];
		list.toArray(names);
		list.clear();

		return names;
	}

}
