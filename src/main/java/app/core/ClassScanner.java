/*
 * Declares a scan that reports through a RequestHandler2 callback, name filtering and splitting
 * helpers, parsing of a token into a SessionHolder, and a reset.
 */
package app.core;

public interface ClassScanner {
    void scan(RequestHandler2 callback) throws Throwable;

    boolean isIgnored(String p0);

    String[] splitNames(String path);

    String[] listNames();

    boolean matchesPattern(String pattern);

    boolean hasPrefix(String prefix);

    SessionHolder parseToken(char[] tokenChars, int mask, int limit);

    void reset();
}
