/*
 * Declares a single accessor that returns a ParserState.
 */
package app.core;

public interface ConfigProvider {
    ParserState getParserState();
}
