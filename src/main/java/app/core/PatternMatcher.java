/*
 * Declares setting a pattern from a buffer range, with a boolean result, checking for a match, and
 * reading the pattern back.
 */
package app.core;

public interface PatternMatcher {

    boolean setPattern(byte[] buffer, int offset, int length);

    boolean isMatched();

    byte[] getPattern();

    static abstract class ReadCodes extends ReadHandler.ErrorCodes {
        /**
         * 关闭
         */
        public static final int READ_ERROR_CLOSED = -2000;
    }
}
