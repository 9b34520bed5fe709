/*
 * Declares reads of a disposition type and its name and filename parameter values, either as a
 * length, a new array, or through a caller-supplied buffer, plus a name comparison.
 */
package app.core;

public interface ContentDisposition {
    int getDispositionTypeLength();

    byte[] getDispositionType();

    int getDispositionType(byte[] buffer);

    int getNameParameterValueLength();

    byte[] getNameParameterValue();

    boolean compareNameParameterValue(byte[] value);

    int getFilenameParameterValueLength();

    byte[] getFilenameParameterValue();

    int getFilenameParameterValue(byte[] buffer);

    /**
     * Adds codes -2000 to -2004 to ReadHandler.ErrorCodes; -2000 also equals PatternMatcher's
     * READ_ERROR_CLOSED.
     */
    static abstract class Errors extends ReadHandler.ErrorCodes {
        /**
         * 关闭
         */
        public static final int ERROR_CLOSED = -2000;

        /**
         * 超时
         */
        public static final int ERROR_TIMEOUT = -2001;

        public static final int ERROR_OVERFLOW = -2002;

        public static final int ERROR_INVALID_STATE = -2003;

        public static final int ERROR_UNKNOWN = -2004;
    }
}
