/*
 * Declares one method that turns the start-to-end slice of a char array into a BufferCodec2.
 */
package app.core;

public interface CharArrayParser {
    BufferCodec2 parseChars(char[] charArray, int start, int end);
}
